/*
 * Robolectric tests cover the user tab of a logged-in MainActivity, its SettingsActivity and
 * AboutActivity, and the update check, all against the stub server. userTab opens the tab and
 * waits for the loaded name. serverName reads the name straight from the server for comparison.
 * texts and latestDialog flatten the showing dialog into lines so its message and buttons can be
 * matched. The update tests change the installed package's versionCode and the runtime
 * "app_version_code" value to move between no update, an optional update and a forced one.
 */
package com.talritix.driver.module.userInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talritix.driver.AppTest;
import com.talritix.driver.R;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.module.LoginActivity;
import com.talritix.driver.module.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The user tab, its settings, about and the update check. */
public class UserPageTest extends AppTest {


    /** Opens the user tab and waits for the name the server holds. */
    private static TextView userTab(MainActivity main) {
        main.findViewById(R.id.bottom_menu_userinfo).performClick();
        // The tab's views appear before the server's name is bound, so there are two waits: first
        // for the view, then for its text.
        waitUntil("the user tab", () -> main.findViewById(R.id.user_info_user_name) != null);
        TextView name = (TextView) main.findViewById(R.id.user_info_user_name);
        waitUntil("the loaded name", () -> name.getText().length() > 0);
        return name;
    }

    private String serverName() throws Exception {
        // The raw reply bytes are read from the stub server, and the name is taken from
        // data.result.name.
        return new JSONObject(new String(get("/user/get_userinfo?"), StandardCharsets.UTF_8))
                .getJSONObject("data").getJSONObject("result").getString("name");
    }

    /** Every text shown in the view tree, one per line. */
    private static String texts(View v) {
        // Every TextView, buttons included, adds its text, depth first in child order.
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static String latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty string means no dialog is showing, so tests compare with "" to check that
        // nothing is open.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    @Test
    public void nameIsLoadedFromTheServerEditedAndSaved() throws Exception {
        // The second driver (no stamp on the server yet); the first one's name stays as it is.
        String phone = "13800000002";
        MainActivity main = startMain(login(null, phone));
        TextView name = userTab(main);
        assertEquals(phone, ((TextView) main.findViewById(R.id.user_info_phone_value)).getText().toString());
        assertEquals(serverName(), name.getText().toString());

        TextView editSave = (TextView) main.findViewById(R.id.user_info_edit_save_text);
        TextView editor = (TextView) main.findViewById(R.id.user_info_user_name_editor);
        // The first click enters edit mode: the label turns to save, and the editor appears
        // holding the current name.
        editSave.performClick();
        assertEquals(main.getString(R.string.save), editSave.getText().toString());
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(name.getText().toString(), editor.getText().toString());
        // The time suffix makes the name differ from any value the stub server already holds, so
        // the check below shows a real change.
        String newName = "新名字" + System.nanoTime() % 1000;
        editor.setText(newName);
        editSave.performClick();
        // The shown name changes at once. The toast marks the end of the server save.
        assertEquals(newName, name.getText().toString());
        assertEquals(View.GONE, editor.getVisibility());
        waitUntil("the saved toast", () -> main.getString(R.string.save_success).equals(toast()));
        assertEquals(newName, serverName());

        // A later start of the main screen checks and shows the saved name.
        MainActivity later = startMain(new Intent(app, MainActivity.class));
        assertEquals(newName, userTab(later).getText().toString());
    }

    @Test
    public void settingsToggleLocationOpenSystemScreensAndLogOut() {
        // Mobile data is enabled before the screens open, so the network toggle starts checked.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        MainActivity main = loggedInMain();
        userTab(main);
        main.findViewById(R.id.util_settings_fragment).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStartedActivity(main)).setup().get();
        assertTrue(((ToggleButton) settings.findViewById(R.id.util_mobile_network)).isChecked());

        ToggleButton send = (ToggleButton) settings.findViewById(R.id.util_send_location_button);
        assertTrue(send.isChecked());
        // Each click flips both the stored preference and the runtime "location_enable" value,
        // between "0" and "1".
        send.performClick();
        assertFalse(AppInfoHelper.canSendLocation(app));
        assertEquals("0", RuntimeInfo.getRuntimeInfo(app).getData().get("location_enable"));
        send.performClick();
        assertTrue(AppInfoHelper.canSendLocation(app));
        assertEquals("1", RuntimeInfo.getRuntimeInfo(app).getData().get("location_enable"));

        // The network row asks first in a dialog. Confirming opens the data roaming settings.
        settings.findViewById(R.id.util_mobile_network_fragment).performClick();
        assertTrue(latestDialog().contains(settings.getString(R.string.msg_notice_open_mobile_network_settings)));
        clickDialogButton("确定");
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, nextStartedActivity(settings).getAction());

        // The GPS row opens the location settings directly and shows a toast.
        settings.findViewById(R.id.util_mobile_gps_fragment).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedActivity(settings).getAction());
        assertEquals(settings.getString(R.string.msg_notice_location_setting), toast());

        settings.findViewById(R.id.util_logout_fragment).performClick();
        assertTrue(latestDialog().contains("是否确定退出？"));
        // Confirming logout starts LoginActivity, finishes both settings and main, and clears the
        // stored login.
        clickDialogButton("确定");
        assertEquals(LoginActivity.class.getName(), nextStartedActivity(settings).getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        assertFalse(AppInfoHelper.hasUserLogin(app));
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = loggedInMain();
        userTab(main);
        // The shown version is the notice prefix followed by "1.2.0".
        String version = main.getString(R.string.msg_notice_version_current) + "1.2.0";
        assertEquals(version, ((TextView) main.findViewById(R.id.current_version)).getText().toString());
        main.findViewById(R.id.util_about_fragment).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStartedActivity(main)).setup().get();
        assertEquals(version, ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void currentVersionChecksSilentlyOnOpenAndToastsNoUpdate() {
        MainActivity main = loggedInMain();
        userTab(main);
        // At the current version the check on opening is silent: no dialog and no no-update toast.
        assertEquals("", latestDialog());
        String noUpdate = main.getString(R.string.msg_notice_update_no_need);
        assertNotEquals(noUpdate, toast());
        // The manual check shows a progress dialog, then the toast, then closes the dialog.
        main.findViewById(R.id.util_update_version_fragment).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil("the no-update toast", () -> noUpdate.equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void olderVersionOffersTheUpdateDownloadsItAndStartsTheInstaller() throws Exception {
        // Setting versionCode to 2 puts the app behind the server's release. Mounted external
        // storage gives the download somewhere to go.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = loggedInMain();
        // Optional: the check on opening offers it with a later button.
        waitUntil("the optional update dialog", () -> latestDialog().contains("确定"));
        assertTrue(latestDialog().contains("1.2.0"));
        clickDialogButton(main.getString(R.string.msg_notice_update_later));
        assertEquals("", latestDialog());

        // Forced (below the minimum): from the user tab, no later button.
        userTab(main);
        // With runtime "app_version_code" set to "1", the manual check shows a dialog without the
        // later button.
        RuntimeInfo.getRuntimeInfo(app).setData(app, "app_version_code", "1");
        main.findViewById(R.id.util_update_version_fragment).performClick();
        waitUntil("the forced update dialog", () -> latestDialog().contains("确定"));
        assertFalse(latestDialog().contains(main.getString(R.string.msg_notice_update_later)));
        clickDialogButton("确定");
        // After confirming, the dialog shows the loading text, which gains a percentage in
        // parentheses as the download runs.
        assertTrue(latestDialog().contains(main.getString(R.string.loading)));
        waitUntil("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .matches("(?s).*" + main.getString(R.string.loading) + "\\(\\d+%\\).*"));

        Intent install = nextStartedActivity(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file", install.getData().getScheme());
        // The installer intent views a file URI under external storage. Its bytes must equal the
        // server's APK.
        File apk = new File(install.getData().getPath());
        assertTrue(apk.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(get("/download/1.2.0.apk"), Files.readAllBytes(apk.toPath()));
    }
}
