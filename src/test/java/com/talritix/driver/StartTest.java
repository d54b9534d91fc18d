/*
 * End-to-end start-up tests built on AppTest's login and looper helpers. MainActivity started bare
 * shows no main page and hands over to LoginActivity after a delay. Logging in leads back to
 * MainActivity with the waybill tab selected. The first tab still appears when the screen is
 * stopped before its delayed selection runs. Two back presses in a row finish the main screen.
 */
package com.talritix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.talritix.driver.module.LoginActivity;
import com.talritix.driver.module.MainActivity;
import com.talritix.driver.module.waybill.WaybillFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The launcher, then the login, then the main screen with its three tabs. */
public class StartTest extends AppTest {

    @Test
    public void startsOnTheLauncherThenLogsInToTheWaybillTab() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no intent, MainActivity has no main page content yet and has started nothing.
        assertNull(launcher.findViewById(R.id.main_page_content));
        assertNull(nextStartedActivity(launcher));

        // 900 ms of looper time lets the delayed step start LoginActivity and finish this screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Intent toLogin = nextStartedActivity(launcher);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        Intent toMain = login(toLogin, PHONE);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = startMain(toMain);
        assertTrue(main.getFragmentManager().getFragments().get(0) instanceof WaybillFragment);
        // Colours come from resources, and only the waybill label should use the selected one.
        int selected = main.getResources().getColor(R.color.cmm_nav_menu_select);
        int unselected = main.getResources().getColor(R.color.cmm_nav_menu_unselect);
        assertEquals(selected, ((TextView) main.findViewById(R.id.bottom_menu_waybill_text)).getCurrentTextColor());
        assertEquals(unselected, ((TextView) main.findViewById(R.id.bottom_menu_contacts_text)).getCurrentTextColor());
        assertEquals(unselected, ((TextView) main.findViewById(R.id.bottom_menu_userinfo_text)).getCurrentTextColor());
        // The other two tabs are only checked to exist, not to be opened.
        assertNotNull(main.findViewById(R.id.bottom_menu_contacts));
        assertNotNull(main.findViewById(R.id.bottom_menu_userinfo));
    }

    @Test
    public void leavingBeforeTheFirstTabIsChosenShowsItOnReturn() {
        // setup() runs create, start and resume, so the 300 ms first-tab delay is still pending
        // when the screen is paused.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, login(null, PHONE)).setup();
        // Home within the first tab's 300 ms delay: the state is saved and the screen stopped.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // 400 ms passes the 300 ms delay, so the pending selection comes due while the screen is
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        controller.restart().resume();
        assertTrue(controller.get().getFragmentManager().getFragments().get(0) instanceof WaybillFragment);
    }

    @Test
    public void backTwiceWithinASecondQuits() {
        MainActivity main = loggedInMain();
        // The first press only shows the quit notice toast and keeps the screen open.
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_notice_app_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // No looper time passes between the presses, so the second one counts as within the window
        // and finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
