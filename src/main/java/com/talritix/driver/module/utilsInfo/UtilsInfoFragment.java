/*
 * Settings page with toggles for location reporting, mobile data and GPS, plus update check and
 * logout. The toggles are not the source of truth: checkCurrentState re-reads the stored
 * preference, the mobile data state and the GPS state whenever the page resumes or is shown again.
 * Mobile data is switched on a background AsyncTask that waits for the change and posts the result
 * to mHandler, which sets the toggle on the handler's thread. GPS is not switched here; its
 * controls open the system location settings instead.
 */
package com.talritix.driver.module.utilsInfo;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.talritix.driver.R;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.module.MainActivity;
import com.talritix.driver.module.widget.CustomToast;
import com.talritix.driver.utility.NetworkUtils;
import com.talritix.driver.utility.UpdateService;
import com.gc.materialdesign.widgets.Dialog;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.umeng.analytics.MobclickAgent;

public class UtilsInfoFragment extends Fragment {
    private String TAG = "UtilsInfo";

    private View rootView;
    private RuntimeInfo runtimeInfo;
    private RequestQueue mQueue;
    private ToggleButton SendLocationButton;
    private ToggleButton MobileNetButton;
    private ToggleButton GPSButton;
    private RelativeLayout MobileNetSwitcher;
    private RelativeLayout GPSSwitcher;
    private RelativeLayout logoutButton;
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.utilsinfo_fragment, container, false);
        initView();
        return rootView;
    }

    private void initView() {
        runtimeInfo = RuntimeInfo.getRuntimeInfo(rootView.getContext());
        mQueue = ((MainActivity) getActivity()).getRequestQueue();
        progressDialog = new ProgressDialog(rootView.getContext(), "");
        SendLocationButton = (ToggleButton) rootView.findViewById(R.id.util_send_location_button);
        SendLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored preference from its current value rather than reading the
                // button; checkCurrentState later sets the button from the preference.
                AppInfoHelper.setSendLocation(rootView.getContext(), !AppInfoHelper.canSendLocation(rootView.getContext()));
            }
        });
        MobileNetSwitcher = (RelativeLayout) rootView.findViewById(R.id.util_mobile_network_fragment);
        // The row and its button share one listener, so tapping either does the same thing.
        MobileNetSwitcher.setOnClickListener(MobileNetCl);
        MobileNetButton = (ToggleButton) rootView.findViewById(R.id.util_mobile_network);
        MobileNetButton.setOnClickListener(MobileNetCl);
        GPSSwitcher = (RelativeLayout) rootView.findViewById(R.id.util_mobile_gps_fragment);
        GPSSwitcher.setOnClickListener(GPSCl);
        GPSButton = (ToggleButton) rootView.findViewById(R.id.util_mobile_gps);
        GPSButton.setOnClickListener(GPSCl);

        // 检查更新
        ((TextView) rootView.findViewById(R.id.current_version)).setText(getString(R.string.msg_notice_version_current)
                + runtimeInfo.getData().get("app_name")
                + " build " + runtimeInfo.getData().get("app_version_code"));
        rootView.findViewById(R.id.util_update_version_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UpdateService(rootView.getContext(), mQueue, runtimeInfo, false).checkUpdate();
            }
        });

        logoutButton = (RelativeLayout) rootView.findViewById(R.id.util_logout_fragment);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout asks for confirmation first. Only the accept button calls
                // MainActivity.logout; cancel, back or an outside touch just dismiss the dialog.
                Dialog dialog = new Dialog(rootView.getContext(), "是否确定退出？");
                dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).logout(true);
                    }
                });
                dialog.addCancelButton(rootView.getContext().getString(R.string.cancel));
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing a hidden fragment does not call onResume, so the state is re-read here as well.
        if (hidden == false) {
            checkCurrentState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkCurrentState();
        // Page-view analytics: each onPageStart here is paired with the onPageEnd in onPause.
        MobclickAgent.onPageStart("UtilityPage");
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("UtilityPage");
        super.onPause();
    }

    private void checkCurrentState() {
        SendLocationButton.setChecked(AppInfoHelper.canSendLocation(rootView.getContext()));
        MobileNetButton.setChecked(NetworkUtils.getMobileDataState(rootView.getContext(), null));
        GPSButton.setChecked(NetworkUtils.isGpsEnabled(rootView.getContext()));
    }


    /**
     * Message code; obj carries the resulting mobile data state as a Boolean.
     */
    final int EVENT_REPORT_MOBILE_NET_STATE = 0;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_REPORT_MOBILE_NET_STATE:
                    // Runs on the handler's thread, so the toggle is updated here rather than from
                    // the background task.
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
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                rootView.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Falls back to the general settings screen when no activity handles the location
                // settings action; a failure there is only logged.
                intent.setAction(Settings.ACTION_SETTINGS);
                try {
                    rootView.getContext().startActivity(intent);
                } catch (Exception e) {
                    Log.e("Step>>", e.toString());
                }
            }
            // The notice is shown whether or not a settings screen opened.
            CustomToast.MakeText(rootView.getContext(), getString(R.string.msg_notice_location_setting),
                    Toast.LENGTH_SHORT, 1).show();
        }
    };

    View.OnClickListener MobileNetCl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new MobileChangeTask().execute();
        }
    };

    /**
     * Switches mobile data off the UI thread, because it waits by sleeping between state reads.
     */
    private class MobileChangeTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... v) {
            boolean nowType = NetworkUtils.getMobileDataState(rootView.getContext(), null);

            // Toggle mobile data and poll until the state actually changes (at most 6 tries)
            int i = 0;
            // nowType starts as the current state. Each pass that still sees that state requests
            // the opposite and sleeps 100 ms, and the first pass that sees a change flips nowType
            // and stops. For example, with data on, pass 0 reads on, requests off and sleeps; pass
            // 1 reads off, and nowType becomes off. After six unchanged passes (about 600 ms),
            // nowType keeps the original state, and the toggle is set back to it.
            for (; i < 6; ++i) {
                boolean tmpType = NetworkUtils.getMobileDataState(rootView.getContext(), null);
                if (tmpType == nowType) {
                    NetworkUtils.setMobileData(rootView.getContext(), !nowType);
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                } else {
                    nowType = !nowType;
                    break;
                }
            }

            Message msg = mHandler.obtainMessage(EVENT_REPORT_MOBILE_NET_STATE, Boolean.valueOf(nowType));
            mHandler.sendMessage(msg);
            return null;
        }
    }
}
