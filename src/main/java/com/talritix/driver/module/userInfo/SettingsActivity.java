/*
 * Runs the driver's settings screen, with toggles for location sending, mobile data and GPS, plus
 * logout and a back button. onResume calls checkCurrentState, so every toggle is reread from
 * AppInfoHelper and NetworkUtils whenever the screen returns, including after a system settings
 * page opened by GPSCl or MobileNetCl. Below KITKAT_WATCH, mobile data is flipped in the app by a
 * background MobileChangeTask, which reports the final state through mHandler on the main thread.
 * On later releases the user is offered the system settings page instead. Logout asks for
 * confirmation in a dialog, then calls AppInfoHelper.logout and opens LoginActivity.
 */
package com.talritix.driver.module.userInfo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talritix.driver.R;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.module.LoginActivity;
import com.talritix.driver.module.widget.CustomToast;
import com.talritix.driver.utility.LogoutUtils;
import com.talritix.driver.utility.NetworkUtils;
import com.gc.materialdesign.widgets.Dialog;

public class SettingsActivity extends Activity {

    private ToggleButton SendLocationButton;
    private ToggleButton MobileNetButton;
    private ToggleButton GPSButton;
    private RelativeLayout logoutButton;
    private RelativeLayout MobileNetSwitcher;
    private RelativeLayout GPSSwitcher;

    /**
     * The what code of the only message mHandler acts on; MobileChangeTask posts it with the
     * resulting mobile data state as a Boolean in obj.
     */
    final  int EVENT_REPORT_MOBILE_NET_STATE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Registers this activity with LogoutUtils; the logout path below then calls exit() on the
        // same LogoutUtils instance.
        LogoutUtils.getInstance().addActivity(this);

        SendLocationButton = (ToggleButton) findViewById(R.id.util_send_location_button);
        SendLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the inverse of the stored flag rather than reading the button, so the
                // saved preference stays the source of truth; checkCurrentState brings the button
                // back in line on resume.
                AppInfoHelper.setSendLocation(SettingsActivity.this, !AppInfoHelper.canSendLocation(SettingsActivity.this));
            }
        });

        MobileNetSwitcher = (RelativeLayout) findViewById(R.id.util_mobile_network_fragment);
        // The row and its toggle share one listener, so tapping either one behaves the same; the
        // GPS row and toggle below do likewise.
        MobileNetSwitcher.setOnClickListener(MobileNetCl);

        MobileNetButton = (ToggleButton) findViewById(R.id.util_mobile_network);
        MobileNetButton.setOnClickListener(MobileNetCl);

        GPSSwitcher = (RelativeLayout) findViewById(R.id.util_mobile_gps_fragment);
        GPSSwitcher.setOnClickListener(GPSCl);

        GPSButton = (ToggleButton) findViewById(R.id.util_mobile_gps);
        GPSButton.setOnClickListener(GPSCl);

        logoutButton = (RelativeLayout) findViewById(R.id.util_logout_fragment);
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(SettingsActivity.this, "是否确定退出？");
                dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AppInfoHelper.logout(SettingsActivity.this);

                        Intent it = new Intent(SettingsActivity.this, LoginActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP reuses a LoginActivity already in the task and
                        // removes the activities above it instead of stacking a new one.
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(it);

                        LogoutUtils.getInstance().exit();
                    }
                });
                dialog.addCancelButton(SettingsActivity.this.getString(R.string.cancel));
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();
            }
        });

        findViewById(R.id.settings_go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // State is reread here rather than only in onCreate, so changes made in a system settings
        // page show up when the user comes back.
        checkCurrentState();
    }

    private void checkCurrentState() {
        SendLocationButton.setChecked(AppInfoHelper.canSendLocation(this));
        MobileNetButton.setChecked(NetworkUtils.getMobileDataState(SettingsActivity.this, null));
        GPSButton.setChecked(NetworkUtils.isGpsEnabled(this));
    }

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch views posted from MobileChangeTask's worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_REPORT_MOBILE_NET_STATE:
                    MobileNetButton.setChecked((Boolean) msg.obj);
                    break;

                default:
                    break;
            }
        }
    };

    View.OnClickListener GPSCl = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                // If no activity handles the location settings action, the same intent is retried
                // with the general settings screen; a failure there is only logged.
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                intent.setAction(Settings.ACTION_SETTINGS);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("Step>>", e.toString());
                }
            }

            // The toast appears after either start attempt, even when both failed.
            CustomToast.MakeText(SettingsActivity.this, SettingsActivity.this.getString(R.string.msg_notice_location_setting), Toast.LENGTH_SHORT, 1).show();
        }
    };

    View.OnClickListener MobileNetCl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // KITKAT_WATCH is API level 20: below it the state is toggled in-app by
            // MobileChangeTask, and from level 20 on the user is routed to system settings through
            // a dialog.
            if (AppInfoHelper.getOSVersionCode()<Build.VERSION_CODES.KITKAT_WATCH){
                MobileChangeTask mct = new MobileChangeTask();
                mct.execute();
            }else{
                // Only the system settings change mobile data here: the tapped toggle keeps the real state.
                MobileNetButton.setChecked(NetworkUtils.getMobileDataState(SettingsActivity.this, null));
                final Dialog dialog = new Dialog(SettingsActivity.this, getString(R.string.msg_notice_open_mobile_network_settings));
                dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            // Same fallback as GPSCl: the roaming settings page first, then the
                            // general settings screen, with a second failure only logged.
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            intent.setAction(Settings.ACTION_SETTINGS);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e("Step>>", e.toString());
                            }
                        }

                    }
                });
                dialog.addCancelButton(getString(R.string.cancel));
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();
            }
        }

    };

    /**
     * Flips mobile data off the main thread and reports what the state actually became, since the
     * flip may not take effect.
     */
    private class MobileChangeTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {

            boolean NetState = NetworkUtils.getMobileDataState(SettingsActivity.this, null);
            // Sets the opposite of the state read just before, so a tap always requests a toggle.
            NetworkUtils.setMobileData(SettingsActivity.this, !NetState);

            try {
                // Waits 2000 ms so the change has time to apply before the state is read back; an
                // interrupted or failed sleep just ends the wait early.
                Thread.sleep(2000);
            } catch (Exception e) {
            }

            boolean NetResult = NetworkUtils.getMobileDataState(SettingsActivity.this, null);

            // The view is not touched from this worker thread; the result reaches MobileNetButton
            // through mHandler instead.
            Message msg = mHandler.obtainMessage(EVENT_REPORT_MOBILE_NET_STATE, Boolean.valueOf(NetResult));
            mHandler.sendMessage(msg);

            return null;
        }
    }
}
