package com.talritix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gc.pulltorefresh.library.PullToRefreshBase;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.internet.LocalStringRequest;
import com.talritix.driver.module.LoginActivity;
import com.talritix.driver.module.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the stand-in server runs, the app's process-wide state starts fresh, and
 * the main looper is driven until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String PHONE = "13800000001";

    protected Application app;

    @Before
    public void startFresh() throws Exception {
        StubServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a Robolectric test: a new process would start without them.
        Field runtime = RuntimeInfo.class.getDeclaredField("runtimeInfo");
        runtime.setAccessible(true);
        runtime.set(null, null);
        Field header = LocalStringRequest.class.getDeclaredField("mHeader");
        header.setAccessible(true);
        ((Map<?, ?>) header.get(null)).clear();
    }

    /** Runs the main looper, with the clock moving, until the condition holds (15 s at most). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Logs in through LoginActivity as a user does, with the SMS code the server issued, and
     * returns the intent it opens the main screen with.
     */
    protected Intent login(Intent start, String phone) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, start).setup();
        LoginActivity login = controller.get();
        ((TextView) login.findViewById(R.id.login_username_input)).setText(phone);
        int codes = StubServer.count("SMS code for " + phone);
        login.findViewById(R.id.login_sms_button).performClick();
        ((TextView) login.findViewById(R.id.login_identifying_code_input)).setText(codeAfter(codes, phone, "SMS"));
        login.findViewById(R.id.login_button).performClick();
        waitUntil("the login", () -> login.isFinishing());
        return nextStartedActivity(login);
    }

    /** The newest code of the kind ("SMS" or "VOICE") once the server has printed more than the given count. */
    protected static String codeAfter(int count, String phone, String kind) {
        waitUntil("a new " + kind + " code", () -> StubServer.count(kind + " code for " + phone) > count);
        return StubServer.lastCode(phone, kind);
    }

    /** Logs in, then starts MainActivity as LoginActivity does and waits for its first tab. */
    protected MainActivity loggedInMain() {
        return startMain(login(null, PHONE));
    }

    protected MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitUntil("the waybill tab", () -> main.getFragmentManager().getFragments().size() > 0);
        return main;
    }

    /** The text of the newest CustomToast, or null. */
    protected static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** A GET to the stand-in server with the app's stored session cookie; the reply's bytes. */
    protected byte[] get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.logistics.example:8018" + path).openConnection();
        c.setRequestProperty("Cookie", AppInfoHelper.getSession(app));
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** A finger pulls the view down from its top by 200 px and lets go. */
    protected static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        int[] ys = {50, 80, 150, 250, 400};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** The header above the refreshable view shows while a refresh runs. */
    protected static boolean refreshing(PullToRefreshBase<?> view) {
        return view.getChildAt(0).getVisibility() == View.VISIBLE;
    }

    protected static Intent nextStartedActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Tapping the phone view asks in a dialog; accepting it dials the number. */
    protected static void assertCallsAfterAsking(Activity activity, int phoneViewId, String number) {
        activity.findViewById(phoneViewId).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton("确定");
        Intent call = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    /** Clicks the button with the given text in the newest dialog. */
    protected static void clickDialogButton(String text) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Button button = findButton(root, text);
        assertTrue("no button " + text, button != null);
        button.performClick();
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
