/*
 * Drives the waybill screens in Robolectric against the app's server stub. Each test starts from a
 * logged-in MainActivity or a login done through AppTest's helpers, and then polls with waitUntil,
 * because lists and details load asynchronously. The private helpers read the screens back as
 * plain values. list finds a pager page by where it was laid out, groups and row turn an
 * expandable list into counts and strings, fields joins a detail's text views, and hasText
 * searches a view tree for a string.
 */
package com.talritix.driver.module.waybill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.gc.pulltorefresh.library.PullToRefreshExpandableListView;
import com.talritix.driver.AppTest;
import com.talritix.driver.R;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.module.LoginActivity;
import com.talritix.driver.module.MainActivity;
import com.talritix.driver.module.WaybillDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The waybill lists, the waybill detail and the forced logout from a list. */
@Config(qualifiers = "w360dp-h640dp")
public class WaybillTest extends AppTest {

    @Test
    public void inProgressListPagesRefreshesAndOpensAStopsDetail() {
        MainActivity main = loggedInMain();
        // The badge below reads 4 while only three groups are loaded, so the badge shows the
        // server's total rather than the rows on screen; page two later brings the count to four.
        waitUntil("page one", () -> groups(list(main, 0)) == 3 && !refreshing(list(main, 0)));
        // The list is looked up only after the wait, because list() returns null until the pager
        // has a width.
        PullToRefreshExpandableListView doing = list(main, 0);
        TextView badge = main.findViewById(R.id.waybill_indicator_ing_text_icon);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("4", badge.getText().toString());
        assertEquals("诚信货运有限公司 上海 苏州 无锡 常州", row(doing, 0));
        assertEquals("新华建材有限公司 上海 嘉兴 杭州", row(doing, 1));
        assertEquals("8号仓储服务有限公司 合肥 南京 苏州 上海", row(doing, 2));

        // The first stop of the first waybill is on screen: flat position 2 (header, start, stop).
        ExpandableListView lv = doing.getRefreshableView();
        // getChildAt takes an index among the views on screen, so the flat position is shifted by
        // the first visible one; with the list at its top, flat position 2 is child 2.
        View stop = lv.getChildAt(2 - lv.getFirstVisiblePosition());
        assertEquals("苏州", ((TextView) stop.findViewById(R.id.waybill_list_item_city)).getText().toString());
        stop.performClick();
        // The intent the click started is kept and reused below to build the detail of this same
        // stop.
        Intent open = nextStartedActivity(main);
        assertEquals(WaybillDetailActivity.class.getName(), open.getComponent().getClassName());

        // Scrolling to the last waybill loads page two; a pull from the top reloads page one alone.
        assertTrue(lv.getLastVisiblePosition() < lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)));
        assertEquals(3, groups(doing));
        // Bringing the last group into view is what triggers page two.
        lv.setSelectedGroup(2);
        waitUntil("page two", () -> groups(doing) == 4 && !refreshing(doing));
        assertEquals("诚信货运有限公司 南京 常州 无锡", row(doing, 3));
        lv.setSelection(0);
        // The pull needs the list laid out at its top, so the test waits for children and a first
        // visible position of 0.
        waitUntil("the top", () -> lv.getChildCount() > 0 && lv.getFirstVisiblePosition() == 0);
        pull(doing);
        // The refresh flag is already set right after the pull; the wait below then sees the
        // groups drop back from four to three.
        assertTrue(refreshing(doing));
        waitUntil("the refresh", () -> groups(doing) == 3 && !refreshing(doing));

        WaybillDetailActivity detail = Robolectric.buildActivity(WaybillDetailActivity.class, open).setup().get();
        // Both conditions are needed: the text shows that data arrived, and the stopped refresh
        // shows that the request finished.
        waitUntil("the stop's detail", () -> !text(detail, R.id.waybill_detail_des_city).isEmpty() && !refreshing(detail.findViewById(R.id.pull_to_refresh)));
        // The remark is empty here, so the joined string ends with the single space that fields()
        // puts before it.
        assertEquals("上海 苏州 2024-06-12 08:30 孙丽 13700000001 苏州市吴中区东吴北路23号 1 12 0 5.5 1.85 600 0 600 ", fields(detail));

        assertCallsAfterAsking(detail, R.id.waybill_detail_contact_tel, "13700000001");
    }

    @Test
    public void eachTabLoadsItsOwnListOnFirstSelection() {
        MainActivity main = loggedInMain();
        // Only the first tab's list is awaited, so the later checks show what the tab click alone
        // loaded.
        waitUntil("the in-progress list", () -> groups(list(main, 0)) == 3);
        main.findViewById(R.id.waybill_indicator_done).performClick();
        waitUntil("the finished list", () -> groups(list(main, 2)) == 3 && !refreshing(list(main, 2)));
        assertEquals("诚信货运有限公司 上海 南京 合肥", row(list(main, 2), 0));
        // The badge reads 9 while three groups are shown, again a server total rather than a row
        // count.
        assertEquals("9", text(main, R.id.waybill_indicator_done_text_icon));
        // The waiting tab was never selected: nothing loaded, no badge.
        assertEquals(0, groups(list(main, 1)));
        assertEquals(View.GONE, main.findViewById(R.id.waybill_indicator_wait_text_icon).getVisibility());
        assertEquals(3, groups(list(main, 0)));
    }

    @Test
    public void recordDetailShowsItsFieldsAndAMissingOneTheServersMessage() {
        loggedInMain();
        WaybillDetailActivity detail = detail("CR240510");
        waitUntil("the record's detail", () -> !text(detail, R.id.waybill_detail_des_city).isEmpty());
        // Unlike the stop above, this record has a remark, so the string has no trailing space.
        assertEquals("苏州 南京 2024-05-25 09:30 张伟 13911110003 南京市江宁区天元东路9号 9 188 8 20 5.55 2700 600 2100 注意防雨", fields(detail));

        // Toasts from earlier steps stay counted, so the test waits for the count to rise above
        // this baseline instead of checking for any toast.
        int toasts = ShadowToast.shownToastCount();
        WaybillDetailActivity missing = detail("CR000000");
        waitUntil("the error", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(missing.getString(R.string.msg_protocol_code_201), toast());
        assertFalse(refreshing(missing.findViewById(R.id.pull_to_refresh)));
        // The failed request leaves the fields blank and stops the refresh instead of leaving it
        // spinning.
        assertEquals("", text(missing, R.id.waybill_detail_des_city));
    }

    @Test
    public void aSessionTheServerRefusesLogsOutToLoginWithTheNotice() throws Exception {
        Intent toMain = login(null, PHONE);
        // The session ends on the server (a logout with its cookie): the server now answers it with 401.
        get("/login/loginout?");
        MainActivity main = startMain(toMain);
        waitUntil("the logout", main::isFinishing);
        // The refusal clears the stored login before MainActivity finishes and starts
        // LoginActivity.
        assertFalse(AppInfoHelper.hasUserLogin(app));
        assertEquals(app.getString(R.string.msg_protocol_code_401), toast());
        Intent toLogin = nextStartedActivity(main);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The relogin notice only appears once LoginActivity is built from the intent that the
        // logout started.
        Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.msg_notice_relogin)));
    }

    @Test
    public void aListBuiltWithAttributesReportsItsTotal() {
        login(null, PHONE);
        // The list is hosted in a bare Activity rather than MainActivity's pager, so only its own
        // Notify callback reports the total.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous callback write the total; -1 marks that no total
        // has been reported.
        int[] total = {-1};
        WaybillContentView list = new WaybillContentView(host, WaybillContentView.WAYBILL_STATE.DOING,
                Volley.newRequestQueue(host), RuntimeInfo.getRuntimeInfo(host), new WaybillContentView.Notify() {
            @Override
            public void needToLogout() {
            }

            @Override
            public void UpdateMessageTotal(int waybillState, int totalMsg) {
                total[0] = totalMsg;
            }
        }, null);
        host.setContentView(list);
        // checkData starts the load; the total of 4 matches the in-progress badge in the first
        // test.
        list.checkData();
        waitUntil("the total", () -> total[0] == 4);
    }

    /** The list of the pager's page at the position (the page laid out there). */
    private static PullToRefreshExpandableListView list(MainActivity main, int position) {
        ViewGroup pager = main.findViewById(R.id.waybill_pagers);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages are matched by their left edge rather than their child index; page 2 on a
            // pager of width W sits at left 2W. Before layout the width is 0, nothing matches, and
            // the method returns null.
            if (pager.getWidth() > 0 && page.getLeft() == position * pager.getWidth()) {
                return page.findViewById(R.id.pull_to_refresh);
            }
        }
        return null;
    }

    private static int groups(PullToRefreshExpandableListView list) {
        // -1 for a missing list keeps waitUntil conditions such as "== 3" false until the pager
        // has laid the page out.
        return list == null ? -1 : list.getRefreshableView().getExpandableListAdapter().getGroupCount();
    }

    /** The company of the group and the cities of its start and stops. */
    @SuppressWarnings("unchecked")
    private static String row(PullToRefreshExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getRefreshableView().getExpandableListAdapter();
        StringBuilder s = new StringBuilder(((WaybillDataSet) adapter.getGroup(group)).companyName);
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            // Each child is a map whose "city" entry is the start or a stop, so the row reads the
            // company name followed by the cities in order.
            s.append(' ').append(((Map<String, String>) adapter.getChild(group, i)).get("city"));
        }
        return s.toString();
    }

    private WaybillDetailActivity detail(String carrecordId) {
        Intent intent = new Intent(app, WaybillDetailActivity.class);
        Bundle bundle = new Bundle();
        // The detail reads its type and carrecord_id from the bundle stored under "data".
        bundle.putString("waybill_detail_type", "1");
        bundle.putString("carrecord_id", carrecordId);
        intent.putExtra("data", bundle);
        return Robolectric.buildActivity(WaybillDetailActivity.class, intent).setup().get();
    }

    private static String fields(WaybillDetailActivity detail) {
        int[] ids = {R.id.waybill_detail_start_city, R.id.waybill_detail_des_city, R.id.waybill_detail_start_time,
                R.id.waybill_detail_contact_person, R.id.waybill_detail_contact_tel, R.id.waybill_detail_address,
                R.id.waybill_detail_total_waybills, R.id.waybill_detail_total_numbers, R.id.waybill_detail_total_receipt,
                R.id.waybill_detail_total_volume, R.id.waybill_detail_total_weight, R.id.waybill_detail_total_freight,
                R.id.waybill_detail_paid_freight, R.id.waybill_detail_unpaid_freight, R.id.waybill_detail_remark};
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // A space goes in only once something has been written, so empty leading fields add
            // nothing, while an empty field later adds a space followed by nothing.
            s.append(s.length() == 0 ? "" : " ").append(text(detail, id));
        }
        return s.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares the characters of the view's CharSequence, so styled text matches
        // by its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // The instanceof check in the loop condition lets leaf views end the loop at once;
        // children are searched depth first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

}
