package com.talritix.driver.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.gc.pulltorefresh.library.PullToRefreshExpandableListView;
import com.talritix.driver.AppTest;
import com.talritix.driver.R;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.module.settlements.SettleContentView;
import com.talritix.driver.module.settlements.SettleDataSet;
import com.talritix.driver.module.settlements.SettleFragment;
import com.talritix.driver.module.userInfo.UserInfoFragment;
import com.talritix.driver.module.utilsInfo.UtilsInfoFragment;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The screens MainActivity does not put on a tab, hosted by a logged-in MainActivity the way
 * it adds its tabs.
 */
@Config(qualifiers = "w360dp-h640dp")
public class HostedScreensTest extends AppTest {

    private MainActivity main;

    private View host(Fragment fragment) {
        main = loggedInMain();
        main.getFragmentManager().beginTransaction().add(R.id.main_page_content, fragment).commit();
        waitUntil("the fragment's view", () -> fragment.getView() != null);
        return fragment.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays the list out tall enough for every row, so the adapter binds (and pages) them all. */
    private static ExpandableListAdapter bindAll(ExpandableListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        return list.getExpandableListAdapter();
    }

    @Test
    public void settlementsListUnpaidCompaniesWithTheirPagedRowsAndOpenTheWaybill() {
        View root = host(new SettleFragment());
        waitUntil("the unpaid badge", () -> "5".equals(text(root, R.id.settle_indicator_wait_text_icon)));
        assertEquals(View.VISIBLE, root.findViewById(R.id.settle_indicator_wait_text_icon).getVisibility());

        // Page 0 of the unpaid tab; binding the last company asks for page 1, binding C03's last
        // row asks for its page 1.
        ExpandableListView l = ((PullToRefreshExpandableListView) root.findViewById(R.id.pull_to_refresh)).getRefreshableView();
        waitUntil("both company pages and C03's rows", () -> {
            ExpandableListAdapter a = bindAll(l);
            return a.getGroupCount() == 5 && a.getChildrenCount(1) == 4;
        });
        ExpandableListAdapter adapter = l.getExpandableListAdapter();
        assertEquals(1, adapter.getChildrenCount(0));
        bindAll(l);
        View c01 = l.getChildAt(0);
        assertEquals("安达物流有限公司", text(c01, R.id.settle_company));
        assertEquals("3000", text(c01, R.id.settle_unpaid_freight));
        View c01Row = l.getChildAt(l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)) - l.getFirstVisiblePosition());
        assertEquals("上海", text(c01Row, R.id.settle_list_item_body_startCity));
        assertEquals("宁波", text(c01Row, R.id.settle_list_item_body_desCity));
        View c03Last = l.getChildAt(l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 3)) - l.getFirstVisiblePosition());
        assertEquals("苏州", text(c03Last, R.id.settle_list_item_body_startCity));
        assertEquals("2100", text(c03Last, R.id.settle_list_item_body_unpaidFreight));

        c03Last.findViewById(R.id.settle_list_item_body).performClick();
        Intent detail = nextStartedActivity(main);
        assertEquals(WaybillDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getBundleExtra("data").getString("waybill_detail_type"));
        assertEquals("CR240510", detail.getBundleExtra("data").getString("carrecord_id"));

        // The paid tab loads its own companies (action 16) into its own badge.
        root.findViewById(R.id.settle_indicator_done).performClick();
        waitUntil("the paid badge", () -> "4".equals(text(root, R.id.settle_indicator_done_text_icon)));
        assertEquals("5", text(root, R.id.settle_indicator_wait_text_icon));
        // Rebinding asked for the same pages again meanwhile: each page is still listed once.
        assertEquals(5, adapter.getGroupCount());
        assertEquals(4, adapter.getChildrenCount(1));
    }

    /** A network that holds each request whose URL a gate's pattern matches until that gate opens. */
    private static class GatedStack extends HurlStack {
        final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
        final List<String> held = new CopyOnWriteArrayList<>();
        final List<String> done = new CopyOnWriteArrayList<>();

        @Override
        public HttpResponse performRequest(Request<?> request, Map<String, String> headers) throws IOException, AuthFailureError {
            for (Map.Entry<String, CountDownLatch> gate : gates.entrySet()) {
                if (request.getUrl().matches(gate.getKey())) {
                    held.add(request.getUrl());
                    try {
                        gate.getValue().await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
            HttpResponse response = super.performRequest(request, headers);
            done.add(request.getUrl());
            return response;
        }
    }

    @Test
    public void companyRowsAskedForBeforeARefreshAreDropped() {
        login(null, PHONE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GatedStack stack = new GatedStack();
        String c07Rows = ".*get_yundan_unpaid.*corp_id=C07.*";
        String companiesPageTwo = ".*get_corps_unpaid.*&page_no=1";
        stack.gates.put(c07Rows, new CountDownLatch(1));
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(stack));
        queue.start();
        try {
            SettleContentView settle = new SettleContentView(host, SettleContentView.SETTLE_STATE.TODO, queue,
                    RuntimeInfo.getRuntimeInfo(host), new SettleContentView.Notify() {
                @Override
                public void UpdateMessageTotal(int settleType, int totalMsg) {
                }

                @Override
                public void needToLogout() {
                }
            });
            host.setContentView(settle);
            settle.checkData();
            PullToRefreshExpandableListView pull = settle.findViewById(R.id.pull_to_refresh);
            ExpandableListView l = pull.getRefreshableView();
            // Both company pages are listed; the rows of C07 (the fourth company) are on their way.
            waitUntil("both company pages", () -> bindAll(l).getGroupCount() == 5 && !stack.held.isEmpty());
            stack.gates.put(companiesPageTwo, new CountDownLatch(1));
            pull.setRefreshing(true);
            waitUntil("the refreshed first page", () -> bindAll(l).getGroupCount() == 3 && !refreshing(pull));

            // C07's rows come back while the list holds three companies: they are dropped.
            stack.gates.get(c07Rows).countDown();
            waitUntil("C07's old rows", () -> stack.done.stream().anyMatch(url -> url.matches(c07Rows)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(3, l.getExpandableListAdapter().getGroupCount());

            stack.gates.get(companiesPageTwo).countDown();
            waitUntil("C07's rows asked for again", () -> bindAll(l).getGroupCount() == 5 && l.getExpandableListAdapter().getChildrenCount(3) == 2);
            assertEquals("C07", ((SettleDataSet) l.getExpandableListAdapter().getGroup(3)).companyId);
        } finally {
            for (CountDownLatch gate : stack.gates.values()) {
                gate.countDown();
            }
            queue.stop();
        }
    }

    @Test
    public void utilitiesShowVersionCheckUpdateToggleLocationAndLogOut() {
        View root = host(new UtilsInfoFragment());
        assertEquals("当前版本：1.2.0 build 3", text(root, R.id.current_version));

        boolean sending = AppInfoHelper.canSendLocation(main);
        root.findViewById(R.id.util_send_location_button).performClick();
        assertEquals(!sending, AppInfoHelper.canSendLocation(main));

        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        boolean data = phone.isDataEnabled();
        ToggleButton mobile = root.findViewById(R.id.util_mobile_network);
        root.findViewById(R.id.util_mobile_network_fragment).performClick();
        waitUntil("mobile data switched", () -> phone.isDataEnabled() != data && mobile.isChecked() != data);

        ShadowToast.reset();
        root.findViewById(R.id.util_update_version_fragment).performClick();
        waitUntil("the no-update toast", () -> "当前已是最新版本".equals(toast()));

        root.findViewById(R.id.util_logout_fragment).performClick();
        clickDialogButton("确定");
        Intent login = nextStartedActivity(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(login.getBundleExtra("data"));
        assertTrue(main.isFinishing());
        assertFalse(AppInfoHelper.hasUserLogin(main));
    }

    @Test
    public void userInfoLoadsThenSavesTheEditToTheServer() throws Exception {
        View root = host(new UserInfoFragment());
        waitUntil("the profile", () -> "马师傅".equals(text(root, R.id.user_info_user_name)));
        assertEquals(PHONE, text(root, R.id.user_info_phone_value));
        assertEquals("上海市宝山区沪太路1888号", text(root, R.id.user_info_address_value));
        assertEquals("9.6米厢式货车，常跑江浙沪皖", text(root, R.id.user_info_sign_value));

        root.findViewById(R.id.user_info_edit_save).performClick();
        assertEquals("马师傅", text(root, R.id.user_info_user_name_editor));
        ((TextView) root.findViewById(R.id.user_info_user_name_editor)).setText("马建军");
        ((TextView) root.findViewById(R.id.user_info_address_value_editor)).setText("上海市嘉定区");
        ((TextView) root.findViewById(R.id.user_info_sign_value_editor)).setText("冷链");
        root.findViewById(R.id.user_info_save).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.user_info_save).getVisibility());
        assertEquals("马建军", text(root, R.id.user_info_user_name));
        waitUntil("the save toast", () -> "保存成功".equals(toast()));

        try {
            String held = new String(get("/user/get_userinfo?uid=10001"), StandardCharsets.UTF_8);
            assertTrue(held, held.contains("\"name\": \"马建军\"") && held.contains("\"addr\": \"上海市嘉定区\"")
                    && held.contains("\"description\": \"冷链\""));
        } finally {
            // The server is shared by every test of the run: put the profile back.
            get("/user/submit_userinfo?uid=10001&time=20240301093000&name=" + enc("马师傅")
                    + "&addr=" + enc("上海市宝山区沪太路1888号") + "&description=" + enc("9.6米厢式货车，常跑江浙沪皖"));
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

}
