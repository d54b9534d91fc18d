/*
 * Shows the driver's profile page: a phone number from stored app info, an editable user name, and
 * links to settings, update check and about. Network steps run as messages on mHandler: CHECK asks
 * the server for the profile's update time, LOAD fetches the profile, and UPLOAD submits the local
 * name. Each request's reply or failure comes back as a PARSE message tagged with the request
 * type. parseData compares the server time with lastTime, the local edit stamp, to decide whether
 * to pull the server copy or push the local one. A CHECK is queued when the view is created, and
 * again whenever the page is shown before a load has succeeded.
 */
package com.talritix.driver.module.userInfo;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.talritix.driver.R;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.internet.NetTask;
import com.talritix.driver.module.MainActivity;
import com.talritix.driver.module.protocol.NetErrorConvert;
import com.talritix.driver.module.protocol.ProtocolUtility;
import com.talritix.driver.module.widget.CustomToast;
import com.talritix.driver.utility.UpdateService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPageFragment extends Fragment {
    private String TAG = "UserInfo";

    /**
     * Inflated layout; every view lookup and Context used by this fragment comes from it, so it
     * must be set before initView or any request runs.
     */
    private View rootView;
    private RequestQueue mQueue;
    private RuntimeInfo runtimeInfo;
    private TextView EditActive;
    private TextView UserNameText;
    private EditText UserNameEditor;
    private TextView PhoneText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_page_fragment, container, false);
        // Assumes the host activity is MainActivity; all requests here go through its shared
        // Volley queue.
        mQueue = ((MainActivity) getActivity()).getRequestQueue();
        runtimeInfo = RuntimeInfo.getRuntimeInfo(rootView.getContext());
        initView();
        // mHandler is a field initializer, so it already exists here; the check is queued rather
        // than run inline, after initView has bound the views its reply will update.
        mHandler.sendEmptyMessage(EVENT.CHECK);
        return rootView;
    }

    private void initView() {
        EditActive = (TextView) rootView.findViewById(R.id.user_info_edit_save_text);
        UserNameText = (TextView) rootView.findViewById(R.id.user_info_user_name);
        UserNameEditor = (EditText) rootView.findViewById(R.id.user_info_user_name_editor);
        PhoneText = (TextView) rootView.findViewById(R.id.user_info_phone_value);
        PhoneText.setText(AppInfoHelper.getUser(rootView.getContext()));

        EditActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存
                if (EditActive.getText().toString().equals(getResources().getString(R.string.save))) {
                    saveEdit();
                    // 编辑
                } else if (EditActive.getText().toString().equals(getResources().getString(R.string.user_info_title_edit))) {
                    enableEdit();
                }
            }
        });
        // 功能设置
        rootView.findViewById(R.id.util_settings_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(rootView.getContext(), SettingsActivity.class);
                rootView.getContext().startActivity(intent);
            }
        });

        // 检查更新
        ((TextView) rootView.findViewById(R.id.current_version)).setText(getString(R.string.msg_notice_version_current)
                + runtimeInfo.getData().get("app_name"));
        rootView.findViewById(R.id.util_update_version_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UpdateService(rootView.getContext(), mQueue, runtimeInfo, false).checkUpdate();
            }
        });

        // 关于
        rootView.findViewById(R.id.util_about_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(rootView.getContext(), AboutActivity.class);
                rootView.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Enters edit mode: hides the name label and shows the editor pre-filled with the current
     * name.
     */
    private void enableEdit() {
        EditActive.setText(getResources().getString(R.string.save));
        UserNameText.setVisibility(View.GONE);
        UserNameEditor.setText(UserNameText.getText());
        UserNameEditor.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves edit mode and submits. The label is updated and lastTime is stamped before UPLOAD is
     * queued, because uploadData reads both. lastTime becomes the current local time as a 14-digit
     * yyyyMMddHHmmss string, the same layout parseData compares against the server's update_time.
     */
    private void saveEdit() {
        EditActive.setText(getResources().getString(R.string.user_info_title_edit));
        UserNameEditor.setVisibility(View.GONE);
        String UserName = UserNameEditor.getText().toString();
        UserNameText.setText(UserName);
        UserNameText.setVisibility(View.VISIBLE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        lastTime = sdf.format(date);
        mHandler.sendEmptyMessage(EVENT.UPLOAD);
    }

    /**
     * Asks the server for the profile's last update time. Both the reply and a failure are posted
     * as PARSE with arg1 CHECK; a failure carries a null body, so parseData sees netResult false.
     */
    private void checkData() {
        Map<String, String> mData = runtimeInfo.getData();

        new NetTask(Request.Method.GET, NetTask.APIAction.USER_INFO_CHECK_LAST_TIME, mQueue, rootView.getContext(),
                new NetTask.Listener() {
                    @Override
                    public void onResponse(String response) {
                        Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.CHECK, 0, response);
                        mHandler.sendMessage(msg);
                    }
                }, new NetTask.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.CHECK, 0, null);
                mHandler.sendMessage(msg);
            }
        }, mData, null).start();
    }

    /**
     * Fetches the full profile; replies and failures are tagged LOAD in the same way as checkData.
     */
    private void loadData() {
        Map<String, String> mData = runtimeInfo.getData();

        new NetTask(Request.Method.GET, NetTask.APIAction.USER_INFO_GET, mQueue, rootView.getContext(),
                new NetTask.Listener() {
                    @Override
                    public void onResponse(String response) {
                        Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.LOAD, 0, response);
                        mHandler.sendMessage(msg);
                    }
                }, new NetTask.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.LOAD, 0, null);
                mHandler.sendMessage(msg);
            }
        }, mData, null).start();
    }

    /**
     * Submits the displayed name and phone with the lastTime stamp, sending empty address and
     * description. The fields are put into the map returned by runtimeInfo.getData() before it is
     * handed to NetTask.
     */
    private void uploadData() {
        Map<String, String> mData = runtimeInfo.getData();
        mData.put("name", UserNameText.getText().toString());
        mData.put("phone", PhoneText.getText().toString());
        mData.put("addr", "");
        mData.put("description", "");
        mData.put("time", lastTime);

        new NetTask(Request.Method.GET, NetTask.APIAction.USER_INFO_SUBMIT, mQueue, rootView.getContext(),
                new NetTask.Listener() {
                    @Override
                    public void onResponse(String response) {
                        Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.UPLOAD, 0, response);
                        mHandler.sendMessage(msg);
                    }
                }, new NetTask.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.UPLOAD, 0, null);
                mHandler.sendMessage(msg);
            }
        }, mData, null).start();
    }

    /**
     * Handles every reply. When netResult is false the request failed, and a generic toast is
     * shown. Otherwise the body goes through ProtocolUtility.extractData; a null result or an
     * unreadable status gives a data-error toast. A nonzero status reads error.code, logs out when
     * ProtocolUtility.needLogout says so, and toasts the converted message. Status 0 is dispatched
     * on parseType, and JSON faults inside that branch are only logged.
     */
    private void parseData(int parseType, boolean netResult, String response) {
        if (netResult == true) {
            JSONObject result = ProtocolUtility.extractData(response);
            if (result != null) {
                try {
                    if (result.getInt("status") == 0) {
                        try {
                            if (parseType == EVENT.CHECK) {
                                String updateTime = result.getJSONObject("data").getJSONObject("result").getString("update_time");
                                // An empty time on either side leaves nothing to compare, so the
                                // server copy is loaded. Both times are 14-digit strings of the
                                // same layout, so string order matches time order. A later server
                                // time loads and is remembered in tmpLastTime, an earlier one
                                // uploads the local name, and equal times do nothing.
                                if (updateTime.equals("") || lastTime.equals("")) {
                                    mHandler.sendEmptyMessage(EVENT.LOAD);
                                } else if (lastTime.compareTo(updateTime) < 0) {
                                    mHandler.sendEmptyMessage(EVENT.LOAD);
                                    // Setting this after queuing LOAD is still in time: the
                                    // handler runs one message at a time, so LOAD cannot start
                                    // until this parse returns.
                                    tmpLastTime = updateTime;
                                } else if (lastTime.compareTo(updateTime) > 0) {
                                    mHandler.sendEmptyMessage(EVENT.UPLOAD);
                                }
                            } else if (parseType == EVENT.LOAD) {
                                JSONObject ret = result.getJSONObject("data").getJSONObject("result");
                                UserNameText.setText(ret.getString("name"));
                                // lastTime only adopts the server time once the profile has
                                // actually loaded. On the empty-time path tmpLastTime still holds
                                // its previous value, which starts as empty.
                                lastTime = tmpLastTime;
                                // Stops onHiddenChanged from starting further checks.
                                hasLoad = true;
                            } else if (parseType == EVENT.UPLOAD) {
                                showToast(rootView.getContext().getString(R.string.save_success), 0);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    } else {
                        String errCode = result.getJSONObject("error").getString("code");
                        if (ProtocolUtility.needLogout(errCode)) {
                            ((MainActivity) getActivity()).logout(true);
                        }
                        showToast(NetErrorConvert.converter(rootView.getContext(),
                                result.getJSONObject("error").getString("code")), 1);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    showToast(rootView.getContext().getString(R.string.msg_notice_network_data_error),
                            1);
                }
            } else {
                showToast(rootView.getContext().getString(R.string.msg_notice_network_data_error),
                        1);
            }
        } else {
            showToast(rootView.getContext().getString(R.string.msg_protocol_code_default), 1);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Re-checks each time the page becomes visible until a load has succeeded; a failed check,
        // an upload or equal times all leave hasLoad false.
        if (hidden == false && hasLoad == false) {
            mHandler.sendEmptyMessage(EVENT.CHECK);
        }
    }

    /**
     * showType is passed straight to CustomToast; this fragment uses 0 for success and 1 for
     * errors.
     */
    private void showToast(String msg, int showType) {
        CustomToast.MakeText(rootView.getContext(), msg, Toast.LENGTH_SHORT, showType).show();
    }

    /**
     * Message codes for mHandler. A PARSE message carries one of the other three in arg1 to say
     * which request replied.
     */
    private interface EVENT {
        int LOAD = 0;
        int UPLOAD = 1;
        int CHECK = 2;
        int PARSE = 3;
    }

    /**
     * Set only after a LOAD reply has been applied.
     */
    private boolean hasLoad = false;
    /**
     * Server update time seen by CHECK, held until the matching LOAD succeeds.
     */
    private String tmpLastTime = "";
    /**
     * Local stamp of the last edit or load; empty means no known time.
     */
    private String lastTime = "";
    /**
     * Built with the default constructor, so it runs on the looper of the thread that creates the
     * fragment. Request callbacks post here, and all parsing and view updates happen in
     * handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT.CHECK:
                    checkData();
                    break;
                case EVENT.LOAD:
                    loadData();
                    break;
                case EVENT.UPLOAD:
                    uploadData();
                    break;
                case EVENT.PARSE:
                    // A null obj marks a failed request.
                    parseData(msg.arg1, msg.obj != null, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
}
