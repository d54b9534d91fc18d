/*
 * Robolectric tests drive LoginActivity against the stub server through its phone and code inputs,
 * its SMS and voice code buttons and its login button. Small helpers set the inputs, click views,
 * read the progress dialog and advance the main looper's clock, so each countdown can be checked
 * second by second without real waiting. logIn is the shared end of every successful flow: the
 * activity finishes, MainActivity is started next, and user, uid and session are stored. ask sends
 * a NetTask built the way the app builds one, so the last test can show that the stored session
 * cookie is what lets a protected request through, both after login and after startFresh.
 */
package com.talritix.driver.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.talritix.driver.AppTest;
import com.talritix.driver.R;
import com.talritix.driver.StubServer;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.internet.NetTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** SMS and voice codes, the login, and the session cookie kept across restarts. */
public class LoginTest extends AppTest {

    /**
     * setup runs the activity through create, start and resume before the phone is written, so the
     * input view already exists. A null intent starts the activity with no extras.
     */
    private LoginActivity start(Intent intent, String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.login_username_input)).setText(phone);
        return login;
    }

    private static void click(LoginActivity login, int id) {
        login.findViewById(id).performClick();
    }

    private static void enterCode(LoginActivity login, String code) {
        ((TextView) login.findViewById(R.id.login_identifying_code_input)).setText(code);
    }

    /**
     * The latest dialog is taken to be the send progress dialog. The result is false when no
     * dialog has been shown yet or when it has been dismissed.
     */
    private static boolean sending() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /**
     * The main looper is paused under Robolectric, so idleFor runs every task posted to fall due
     * within that many seconds. This is what moves the countdown timers forward.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Logs in with the code and checks that MainActivity opens with the login stored. */
    private void logIn(LoginActivity login, String code) {
        enterCode(login, code);
        click(login, R.id.login_button);
        // Finishing marks the end of the login round trip. Only after that are the started
        // activity and the stored values checked.
        waitUntil("the login", login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStartedActivity(login).getComponent().getClassName());
        assertEquals(PHONE, AppInfoHelper.getUser(app));
        assertEquals("10001", AppInfoHelper.getUid(app));
        // The stored session is a cookie value, checked only by its name prefix.
        assertTrue(AppInfoHelper.getSession(app).startsWith("SESSIONID="));
        assertTrue(AppInfoHelper.hasUserLogin(app));
    }

    /** A request for a protected action made as the app makes it; returns the reply's JSON. */
    private JSONObject ask(int action) throws Exception {
        // A one-element array lets both lambdas write the reply. The error callback also fills it,
        // with the failure's text under "error", so the wait below ends on failure as well as on
        // success.
        String[] got = new String[1];
        // The runtime info data is passed as the app passes it, so the stored session goes out
        // with the request.
        new NetTask(Request.Method.GET, action, Volley.newRequestQueue(app), app, r -> got[0] = r,
                e -> got[0] = "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}", RuntimeInfo.getRuntimeInfo(app).getData(), null).start();
        waitUntil("the reply to action " + action, () -> got[0] != null);
        return new JSONObject(got[0]);
    }

    @Test
    public void smsCodeCountsDownAndLogsIn() {
        LoginActivity login = start(null, PHONE);
        Button sms = login.findViewById(R.id.login_sms_button);
        // The count is read before the click, so codeAfter can pick the code issued by this click
        // and not one left over from an earlier test.
        int codes = StubServer.count("SMS code for " + PHONE);
        click(login, R.id.login_sms_button);
        assertTrue(sending());
        // The button stops being clickable only once the reply arrives and the countdown starts.
        waitUntil("the SMS code", () -> !sms.isClickable());
        assertFalse(sending());
        assertEquals(login.getString(R.string.msg_notice_sms_auth_success), toast());
        // The countdown label starts at 59.
        assertEquals("重新获取(59)", sms.getText().toString());
        // After 59 more seconds the label still shows a count and the button stays locked. One
        // more second restores the default label and the click, so the lock lasts 60 seconds in
        // all.
        idle(59);
        assertTrue(sms.getText().toString().startsWith("重新获取("));
        assertFalse(sms.isClickable());
        idle(1);
        assertEquals("获取验证码", sms.getText().toString());
        assertTrue(sms.isClickable());

        logIn(login, codeAfter(codes, PHONE, "SMS"));
        // After login the server's own success message is toasted.
        assertEquals("操作成功", toast());
    }

    @Test
    public void voiceCodeLogsInAndIsNotAskedAgainWhileItsCountdownRuns() {
        LoginActivity login = start(null, PHONE);
        click(login, R.id.login_voice);
        assertTrue(sending());
        waitUntil("the voice code", () -> !sending());
        assertEquals(login.getString(R.string.msg_notice_voice_auth_success), toast());

        // A second click while the voice countdown runs opens no progress dialog and shows the
        // voice notice instead.
        click(login, R.id.login_voice);
        assertFalse(sending());
        assertEquals(login.getString(R.string.msg_notice_voice_enable), toast());

        // Sixty seconds end the countdown. The count is taken after that, so the second voice code
        // is the one used to log in.
        idle(60);
        int codes = StubServer.count("VOICE code for " + PHONE);
        click(login, R.id.login_voice);
        assertTrue(sending());
        waitUntil("the second voice code", () -> !sending());
        logIn(login, codeAfter(codes, PHONE, "VOICE"));
    }

    @Test
    public void emptyPhoneOrCodeShowsItsToastAndSendsNothing() {
        LoginActivity login = start(null, "");
        String phoneNotice = login.getString(R.string.cmm_input_phone_notice);
        click(login, R.id.login_sms_button);
        assertEquals(phoneNotice, toast());
        click(login, R.id.login_voice);
        assertEquals(phoneNotice, toast());
        enterCode(login, "123456");
        click(login, R.id.login_button);
        assertEquals(phoneNotice, toast());
        // Exactly three toasts, one for each click, so the login button checks the phone before
        // the code.
        assertEquals(3, ShadowToast.shownToastCount());

        ((TextView) login.findViewById(R.id.login_username_input)).setText(PHONE);
        enterCode(login, "");
        click(login, R.id.login_button);
        assertEquals(login.getString(R.string.msg_notice_input_ver_code), toast());
        // No dialog was ever shown, which means no request went out.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // One idle second lets any posted work run before the test checks that the activity stayed
        // open.
        idle(1);
        assertFalse(login.isFinishing());
        assertFalse(AppInfoHelper.hasUserLogin(app));
    }

    @Test
    public void unknownPhoneAndWrongCodeShowTheServersMessage() {
        // This number is unknown to the stub server, which replies with code 101 and its message.
        LoginActivity login = start(null, "13900000000");
        Button sms = login.findViewById(R.id.login_sms_button);
        click(login, R.id.login_sms_button);
        waitUntil("the 101 message", () -> "该手机号未注册".equals(toast()));
        // After an error reply the button keeps its default label and stays clickable: the
        // countdown starts only after a successful send.
        assertTrue(sms.isClickable());
        assertEquals("获取验证码", sms.getText().toString());

        ((TextView) login.findViewById(R.id.login_username_input)).setText("13800000002");
        click(login, R.id.login_sms_button);
        waitUntil("the SMS code", () -> !sms.isClickable());
        enterCode(login, "1"); // the server issues six digits
        click(login, R.id.login_button);
        waitUntil("the 102 message", () -> "验证码错误".equals(toast()));
        assertFalse(login.isFinishing());
        assertFalse(AppInfoHelper.hasUserLogin(app));
    }

    @Test
    public void forcedLogoutStartShowsTheReloginNotice() {
        // A "data" bundle with type "main" is the extra for a forced-logout start. The notice
        // dialog is already showing right after setup.
        Bundle data = new Bundle();
        data.putString("type", "main");
        start(new Intent(app, LoginActivity.class).putExtra("data", data), "");
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(shadowOf(notice.getWindow().getDecorView()).innerText().contains("您的登录已失效，请重新登录"));
        clickDialogButton("确定");
        assertFalse(notice.isShowing());
    }

    @Test
    public void sessionCookieIsSentAfterLoginAndAfterARestart() throws Exception {
        // Before login the protected action is refused with code 401.
        assertEquals("401", ask(NetTask.APIAction.USER_INFO_CHECK_LAST_TIME).getJSONObject("error").getString("code"));
        login(null, PHONE);
        assertEquals(0, ask(NetTask.APIAction.USER_INFO_CHECK_LAST_TIME).getInt("status"));

        startFresh(); // a new process: the cookie comes from the stored session only
        assertEquals(0, ask(NetTask.APIAction.USER_INFO_CHECK_LAST_TIME).getInt("status"));
    }
}
