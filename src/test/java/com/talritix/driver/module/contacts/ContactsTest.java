/*
 * Robolectric tests run the contacts tab inside a logged-in MainActivity against the stub server,
 * on a fixed 360x640 dp screen so list rows and the 27-slot letter bar have known sizes.
 * contactList opens the tab and waits for the fragment view and its first rows. A contact's detail
 * is opened by building the activity from the intent MainActivity started. Rows are read back as
 * strings through the adapters' getView, and the detail's paging is checked by counting
 * get_contact_detail URLs logged under the addTask2Queue tag. The last test counts live Volley
 * NetworkDispatcher threads to check that destroying a detail stops the queue it started.
 */
package com.talritix.driver.module.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.gc.pulltorefresh.library.PullToRefreshListView;
import com.talritix.driver.AppTest;
import com.talritix.driver.R;
import com.talritix.driver.module.MainActivity;
import com.talritix.driver.module.WaybillDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

/** The contacts tab, its letter side bar and a contact's detail with its records. */
@Config(qualifiers = "w360dp-h640dp")
public class ContactsTest extends AppTest {

    @Test
    public void contactsTabListsByPinyinAndOpensADetailThatPagesOpensARecordAndCalls() {
        MainActivity main = loggedInMain();
        ListView lv = contactList(main);
        // A heading letter appears only on the first row of its letter. The company that starts
        // with a digit is filed under "#" and listed last.
        assertEquals("A 安达物流有限公司 王建国 13911110001|B 百盛商贸有限公司 李秀英 13911110002|C 诚信货运有限公司 张伟 13911110003|"
                + "H 华通快运有限公司 刘洋 13911110004|S 顺达运输有限公司 陈静 13911110005|X 新华建材有限公司 杨磊 13911110006|"
                + "Z 众鑫物流有限公司 周强 13911110008|# 8号仓储服务有限公司 赵敏 13911110007", rows(lv));

        // The click goes to the row's item container, which starts the detail intent on
        // MainActivity.
        lv.getChildAt(0).findViewById(R.id.contacts_list_item).performClick();
        ContactsDetailActivity detail = openDetail(main);
        // Fields in profile order: company, company phone, person, phone, total, paid and unpaid.
        // Here 13800 total minus 10800 paid leaves 3000 unpaid.
        assertEquals("安达物流有限公司 021-58880001 王建国 13911110001 13800 10800 3000", profile(detail));

        // Page one (3 of 5); scrolling to its last row loads page two once, the end of page two nothing.
        PullToRefreshListView pull = detail.findViewById(R.id.contacts_detail_pull_to_refresh);
        ListView records = pull.getRefreshableView();
        // page_no counts from 0, so page one is page_no=0 and no page_no=1 request exists before
        // scrolling.
        waitUntil("page one", () -> records.getAdapter().getCount() == 3 && !refreshing(pull));
        assertEquals(0, requests("page_no=1&"));
        // Selecting the last row of page one triggers the second page.
        records.setSelection(2);
        waitUntil("page two", () -> records.getAdapter().getCount() == 5);
        records.setSelection(4);
        waitUntil("the end", () -> records.getLastVisiblePosition() == 4);
        // The half-second idle gives any further load time to be queued before the counts are
        // taken. The five records cover every page, so no page_no=2 request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, requests("page_no=0&"));
        assertEquals(1, requests("page_no=1&"));
        assertEquals(0, requests("page_no=2&"));
        assertEquals("上海 宁波 2024-06-14 10:00 3000|上海 宁波 2024-05-20 07:00 2700|宁波 上海 2024-05-16 13:00 2100|"
                + "上海 南京 2024-05-12 08:15 2850|杭州 南通 2024-05-08 06:40 3150", recordRows(records));

        // A ListView holds only its visible rows, so the child index is the adapter position minus
        // the first visible position.
        records.getChildAt(4 - records.getFirstVisiblePosition()).performClick();
        Intent waybill = nextStartedActivity(detail);
        assertEquals(WaybillDetailActivity.class.getName(), waybill.getComponent().getClassName());
        Bundle data = waybill.getBundleExtra("data");
        // The record opens as waybill type "1", with its id, inside the "data" bundle.
        assertEquals("1", data.getString("waybill_detail_type"));
        assertEquals("CR240514", data.getString("carrecord_id"));

        // A pull from the top starts again from page one alone.
        records.setSelection(0);
        waitUntil("the top", () -> records.getFirstVisiblePosition() == 0);
        pull(pull);
        // A second page_no=0 request and three rows in the adapter show that the refresh replaces
        // the list instead of appending to it.
        waitUntil("the refresh", () -> requests("page_no=0&") == 2 && !refreshing(pull));
        assertEquals(3, records.getAdapter().getCount());

        assertCallsAfterAsking(detail, R.id.contacts_detail_tel, "13911110001");
    }

    @Test
    public void letterBarJumpsToALetterAndAContactWithoutCompanyPhoneShowsThePlaceholder() {
        MainActivity main = loggedInMain();
        ListView lv = contactList(main);
        View bar = main.findViewById(R.id.contacts_letter_lv);
        TextView shown = main.findViewById(R.id.contacts_dialog);
        // Index 2 is the C slot. Row C is at position 2, and the jump puts it on top.
        touch(bar, MotionEvent.ACTION_DOWN, 'C' - 'A');
        assertEquals("C", shown.getText().toString());
        waitUntil("row C on top", () -> lv.getFirstVisiblePosition() == 2);
        // No contact under D: the list stays.
        touch(bar, MotionEvent.ACTION_MOVE, 'D' - 'A');
        touch(bar, MotionEvent.ACTION_UP, 'D' - 'A');
        assertEquals(View.INVISIBLE, shown.getVisibility());
        // The 200 ms idle lets any late scroll run before the position is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, lv.getFirstVisiblePosition());
        // Index 23 is X. Row X is at position 5, which is checked to be on screen.
        touch(bar, MotionEvent.ACTION_DOWN, 'X' - 'A');
        touch(bar, MotionEvent.ACTION_UP, 'X' - 'A');
        waitUntil("row X on screen", () -> lv.getFirstVisiblePosition() > 2 && lv.getLastVisiblePosition() >= 5);

        View row = lv.getChildAt(5 - lv.getFirstVisiblePosition());
        assertEquals("新华建材有限公司", text(row, R.id.contacts_list_item_company));
        row.findViewById(R.id.contacts_list_item).performClick();
        ContactsDetailActivity detail = openDetail(main);
        // The missing company phone shows a placeholder. With nothing paid, unpaid equals the
        // total: 6750 - 0.
        assertEquals("新华建材有限公司 暂无电话 杨磊 13911110006 6750 0 6750", profile(detail));
        // The placeholder still opens the call dialog; cancelling it dials nothing.
        detail.findViewById(R.id.company_number).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton("取消");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStartedActivity(detail));
    }

    @Test
    public void aContactWithoutCompanyNameIsListedUnderHash() {
        MainActivity main = loggedInMain();
        ListView lv = contactList(main);
        ContactModel noName = new ContactModel();
        noName.setCompany("");
        noName.setName("钱进");
        noName.setTel("13911110009");
        ((ContactsFragment) main.getFragmentManager().findFragmentById(R.id.main_page_content)).addData(Arrays.asList(noName));
        assertEquals("#  钱进 13911110009", rows(lv));
    }

    @Test
    public void closingAContactsDetailEndsItsNetworkThreads() {
        MainActivity main = loggedInMain();
        contactList(main).getChildAt(0).findViewById(R.id.contacts_list_item).performClick();
        // The count is taken before the detail is built, since its setup starts a request queue
        // whose dispatcher threads raise the count.
        long before = networkThreads();
        ActivityController<ContactsDetailActivity> detail = Robolectric.buildActivity(ContactsDetailActivity.class, nextStartedActivity(main)).setup();
        assertTrue(networkThreads() > before);
        detail.pause().stop().destroy();
        // Destroying the detail has to bring the count back to its earlier level.
        waitUntil("the detail's network threads to end", () -> networkThreads() <= before);
    }

    private static long networkThreads() {
        // Every live NetworkDispatcher in the JVM counts, including those of other queues, so
        // callers compare counts rather than test exact numbers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    private static ListView contactList(MainActivity main) {
        // The fragment's view appears only after the tab change is processed, so the fragments are
        // polled. The first ContactsFragment that has a view is used.
        main.findViewById(R.id.bottom_menu_contacts).performClick();
        final View[] tab = new View[1];
        waitUntil("the contacts tab", () -> {
            for (Fragment f : main.getFragmentManager().getFragments()) {
                if (f instanceof ContactsFragment && f.getView() != null) {
                    tab[0] = f.getView();
                }
            }
            return tab[0] != null;
        });
        PullToRefreshListView pull = tab[0].findViewById(R.id.pull_to_refresh);
        // The wait needs both bound rows and an ended refresh, so the list is fully loaded.
        waitUntil("the contacts", () -> pull.getRefreshableView().getChildCount() > 0 && !refreshing(pull));
        return pull.getRefreshableView();
    }

    private ContactsDetailActivity openDetail(MainActivity main) {
        // The started intent is checked to target the detail before the activity is built from it.
        Intent open = nextStartedActivity(main);
        assertEquals(ContactsDetailActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ContactsDetailActivity.class, open).setup().get();
    }

    /** A finger on the side bar at the middle of the letter with the index (A = 0, "#" = 26). */
    private static void touch(View bar, int action, int letter) {
        // A bar with no height would put every touch at y 0. For example, on 270 px, index 2 gives
        // y 25, the middle of the 20 to 30 slot.
        assertTrue(bar.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() / 2f, (letter + 0.5f) * bar.getHeight() / 27, 0));
    }

    /** Every row as the adapter binds it: heading letter (when shown), company, person, phone. */
    private static String rows(ListView lv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so every
            // row is read, not only the visible ones.
            View row = lv.getAdapter().getView(i, null, lv);
            TextView letter = row.findViewById(R.id.contacts_list_item_letter);
            // The heading letter is included only when the adapter made it visible.
            s.append(i == 0 ? "" : "|").append(letter.getVisibility() == View.VISIBLE ? letter.getText() + " " : "")
                    .append(text(row, R.id.contacts_list_item_company)).append(' ')
                    .append(text(row, R.id.contacts_list_item_name)).append(' ')
                    .append(text(row, R.id.contacts_list_item_tel));
        }
        return s.toString();
    }

    private static String recordRows(ListView lv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            s.append(i == 0 ? "" : "|").append(text(row, R.id.contacts_detail_list_item_start_city)).append(' ')
                    .append(text(row, R.id.contacts_detail_list_item_des_city)).append(' ')
                    .append(text(row, R.id.contacts_detail_list_item_start_time)).append(' ')
                    .append(text(row, R.id.contacts_detail_list_item_total_freight));
        }
        return s.toString();
    }

    private static String profile(Activity detail) {
        // The ids follow the field order of the expected profile strings.
        int[] ids = {R.id.custom, R.id.company_number, R.id.contacts_detail_person, R.id.contacts_detail_tel,
                R.id.contacts_detail_total, R.id.contacts_detail_paid, R.id.contacts_detail_unpaid};
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() == 0 ? "" : " ").append(((TextView) detail.findViewById(id)).getText());
        }
        return s.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Contact-record requests the app sent whose URL holds the text. */
    private static int requests(String part) {
        int n = 0;
        // This counts only what the app logged under this tag, so a request that was never logged
        // is not counted.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("addTask2Queue")) {
            if (item.msg.contains("get_contact_detail") && item.msg.contains(part)) {
                n++;
            }
        }
        return n;
    }
}
