/*
 * Shows and edits the driver's profile (name, address, phone, description) and keeps it in step
 * with the server by comparing timestamps. Every network step passes through mHandler: LOAD,
 * UPLOAD and CHECK messages each start a NetTask, and its callbacks post PARSE back so that
 * parseData handles the response and updates views on the main thread. On creation, and when the
 * fragment is shown before any successful load, CHECK fetches the server's update_time, and
 * parseData queues LOAD or UPLOAD depending on how that compares with lastTime. Editing swaps the
 * TextViews for EditTexts; saveEdit copies the edits back, stamps lastTime and queues UPLOAD.
 */
package com.talritix.driver.module.userInfo;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends Fragment {

    private String TAG = "UserInfo";

    /**
     * Supplies the base request parameters through getData for every request.
     */
    private RuntimeInfo runtimeInfo;

    /**
     * Shared queue taken from the host, so the fragment must be attached to a MainActivity or the
     * cast in onCreateView fails.
     */
    private RequestQueue mQueue;

    private View rootView;

    private TextView UserNameText;
    private TextView AddressText;
    private TextView PhoneText;
    private TextView SignText;

    private EditText UserNameEditor;
    private EditText AddressEditor;
    private EditText SignEditor;

    private TextView EditActive;
    private Button saveButton;

    /**
     * Set only when a LOAD response parses successfully; until then onHiddenChanged reruns CHECK
     * every time the fragment becomes visible.
     */
    private boolean hasLoad = false;

    /**
     * Local modification stamp as a 14-digit yyyyMMddHHmmss string, empty until an edit is saved
     * or a load copies tmpLastTime; CHECK compares it with the server's update_time.
     */
    private String lastTime = "";
    /**
     * Holds the update_time that CHECK saw when it found the server newer, until the LOAD it
     * queued succeeds and copies it into lastTime.
     */
    private String tmpLastTime = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_info_fragment, container, false);

        mQueue = ((MainActivity)getActivity()).getRequestQueue();

        runtimeInfo = RuntimeInfo.getRuntimeInfo(rootView.getContext());

        initView();

        // lastTime is still empty here, so the CHECK branch of parseData falls through to queueing
        // LOAD.
        mHandler.sendEmptyMessage(EVENT.CHECK);//初始化数据

        return rootView;
    }

    private void initView() {

        EditActive = (TextView) rootView.findViewById(R.id.user_info_edit_save_text);

        UserNameText = (TextView) rootView.findViewById(R.id.user_info_user_name);
        UserNameEditor = (EditText) rootView.findViewById(R.id.user_info_user_name_editor);

        AddressText = (TextView) rootView.findViewById(R.id.user_info_address_value);
        AddressEditor = (EditText) rootView.findViewById(R.id.user_info_address_value_editor);

        PhoneText = (TextView) rootView.findViewById(R.id.user_info_phone_value);

        SignText = (TextView) rootView.findViewById(R.id.user_info_sign_value);
        SignEditor = (EditText) rootView.findViewById(R.id.user_info_sign_value_editor);

        RelativeLayout editArea = (RelativeLayout) rootView.findViewById(R.id.user_info_edit_save);
        editArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label holds the edit state: it reads cancel while editing and edit
                // otherwise, so a tap toggles the mode, and any other text does nothing.
                if (getResources().getString(R.string.user_info_title_cancel).equals(EditActive.getText().toString()))
                    cancelEdit();
                else if (getResources().getString(R.string.user_info_title_edit).equals(EditActive.getText().toString()))
                    enableEdit();
            }
        });

        saveButton = (Button) rootView.findViewById(R.id.user_info_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEdit();
            }
        });
    }

    private void enableEdit(){
        EditActive.setText(getResources().getString(R.string.user_info_title_cancel));

        UserNameText.setVisibility(View.GONE);
        AddressText.setVisibility(View.GONE);
        SignText.setVisibility(View.GONE);

        // Editors start from the displayed values, so cancelling only needs to hide them and
        // leaves the TextViews untouched.
        UserNameEditor.setText(UserNameText.getText());
        AddressEditor.setText(AddressText.getText());
        SignEditor.setText(SignText.getText());

        UserNameEditor.setVisibility(View.VISIBLE);
        AddressEditor.setVisibility(View.VISIBLE);
        SignEditor.setVisibility(View.VISIBLE);

        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to view mode without writing to the TextViews, so anything typed is discarded.
     */
    private void cancelEdit()
    {
        EditActive.setText(getResources().getString(R.string.user_info_title_edit));

        UserNameEditor.setVisibility(View.GONE);
        AddressEditor.setVisibility(View.GONE);
        SignEditor.setVisibility(View.GONE);

        UserNameText.setVisibility(View.VISIBLE);
        AddressText.setVisibility(View.VISIBLE);
        SignText.setVisibility(View.VISIBLE);

        saveButton.setVisibility(View.GONE);

    }

    private void saveEdit()
    {
        EditActive.setText(getResources().getString(R.string.user_info_title_edit));

        UserNameEditor.setVisibility(View.GONE);
        AddressEditor.setVisibility(View.GONE);
        SignEditor.setVisibility(View.GONE);

        String UserName = UserNameEditor.getText().toString();
        String UserAddress = AddressEditor.getText().toString();
        String UserSign = SignEditor.getText().toString();

        // The TextViews are filled before UPLOAD is queued because uploadData reads its values
        // from them, not from the editors.
        UserNameText.setText(UserName);
        AddressText.setText(UserAddress);
        SignText.setText(UserSign);

        UserNameText.setVisibility(View.VISIBLE);
        AddressText.setVisibility(View.VISIBLE);
        PhoneText.setVisibility(View.VISIBLE);
        SignText.setVisibility(View.VISIBLE);

        saveButton.setVisibility(View.GONE);

        // Fixed-width fields ordered from year down to second let plain string comparison in
        // parseData order two stamps chronologically; the fixed locale keeps the formatting from
        // depending on device locale settings.
        SimpleDateFormat sdf   =   new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        lastTime = sdf.format(date);

        // Queued rather than called, so uploadData runs on a later pass of the main loop after
        // this method returns.
        mHandler.sendEmptyMessage(EVENT.UPLOAD);
    }

    /**
     * Network callbacks are funnelled here so parsing and view updates run on the main thread. For
     * PARSE, arg1 is the request kind (LOAD, UPLOAD or CHECK) and obj is the response, or null
     * on a network error.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT.LOAD:
                    loadData();
                    break;
                case EVENT.UPLOAD:
                    uploadData();
                    break;
                case EVENT.CHECK:
                    checkData();
                    break;
                case EVENT.PARSE:
                    // netResult comes from whether obj is set, because only the error listeners
                    // post a null response; control then falls into default, which just breaks.
                    parseData(msg.arg1, msg.obj != null, (String) msg.obj);
                default:
                    break;
            }
        }
    };

    private void loadData()
    {
        // Only the base parameters are sent; the response is told apart as a load by arg1 = LOAD
        // in the PARSE message.
        Map<String, String> mData = runtimeInfo.getData();

        NetTask mTask = new NetTask(Request.Method.GET,
                                    NetTask.APIAction.USER_INFO_GET,
                                    mQueue,
                                    rootView.getContext(),
                                    new NetTask.Listener(){

                                        @Override
                                        public void onResponse(String response) {
                                            Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.LOAD, 0, response);
                                            mHandler.sendMessage(msg);
                                        }
                                    },
                                    new NetTask.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A null obj marks the network failure for parseData.
                                            Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.LOAD, 0, null);
                                            mHandler.sendMessage(msg);
                                        }
                                    },
                                    mData,
                                    null
        );

        mTask.start();
    }

    private void uploadData()
    {
        Map<String, String> mData = runtimeInfo.getData();
        // Sends the displayed values together with lastTime, so the stamp that later CHECKs
        // compare against goes out with the data; phone is sent even though it has no editor.
        mData.put("name", UserNameText.getText().toString());
        mData.put("phone", PhoneText.getText().toString());
        mData.put("addr", AddressText.getText().toString());
        mData.put("description", SignText.getText().toString());
        mData.put("time", lastTime);

        NetTask mTask = new NetTask(Request.Method.GET,
                                    NetTask.APIAction.USER_INFO_SUBMIT,
                                    mQueue,
                                    rootView.getContext(),
                                    new NetTask.Listener(){

                                        @Override
                                        public void onResponse(String response) {
                                            Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.UPLOAD, 0, response);
                                            mHandler.sendMessage(msg);
                                        }
                                    },
                                    new NetTask.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.UPLOAD, 0, null);
                                            mHandler.sendMessage(msg);
                                        }
                                    },
                                    mData,
                                    null
        );

        mTask.start();
    }

    private void checkData()
    {
         Map<String, String> mData = runtimeInfo.getData();

        // Asks for the server's update_time only; the decision to load or upload is made in
        // parseData.
        NetTask mTask = new NetTask(Request.Method.GET,
                                    NetTask.APIAction.USER_INFO_CHECK_LAST_TIME,
                                    mQueue,
                                    rootView.getContext(),
                                    new NetTask.Listener(){

                                        @Override
                                        public void onResponse(String response) {
                                            Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.CHECK, 0, response);
                                            mHandler.sendMessage(msg);
                                        }
                                    },
                                    new NetTask.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Message msg = mHandler.obtainMessage(EVENT.PARSE, EVENT.CHECK, 0, null);
                                            mHandler.sendMessage(msg);
                                        }
                                    },
                                    mData,
                                    null
        );

        mTask.start();
    }

    /////////////////////////////////////////////////
    // task  parse
    /////////////////////////////////////////////////
    private void parseData(int parseType, boolean netResult, String response) {
        // A network error yields the default protocol message; an unreadable body yields the data
        // error message further down.
        if (netResult) {
            JSONObject result = ProtocolUtility.extractData(response);
            if (result != null) {
                try {

                    // Status 0 is success and is then split by parseType; any other status carries
                    // an error object with a code.
                    if (result.getInt("status") == 0) {

                        if (parseType == EVENT.LOAD){

                            try {
                                JSONObject ret = result.getJSONObject("data").getJSONObject("result");
                                UserNameText.setText(ret.getString("name"));
                                // The phone shown is the logged-in user from AppInfoHelper, not a
                                // field of the response.
                                PhoneText.setText(AppInfoHelper.getUser(rootView.getContext()));
                                AddressText.setText(ret.getString("addr"));
                                SignText.setText(ret.getString("description"));

                                // lastTime takes the update_time that CHECK stored when it queued
                                // this load from the earlier-than branch; otherwise it takes
                                // whatever tmpLastTime already holds.
                                lastTime = tmpLastTime;
                                hasLoad = true;

                            }
                            catch (Exception e){
                                Log.e(TAG, e.toString());
                            }
                        }
                        else if (parseType == EVENT.UPLOAD){
                            // showType is passed straight to CustomToast: 0 for this success
                            // message, 1 for every error message in this method.
                            showToast(rootView.getContext().getString(R.string.save_success), 0);
                        }
                        else if (parseType == EVENT.CHECK){

                            String updateTime = "";

                            try {
                                JSONObject ret = result.getJSONObject("data").getJSONObject("result");
                                updateTime = ret.getString("update_time");

                                // Both stamps use the same 14-digit format, so compareTo below
                                // gives chronological order.
                                if (!updateTime.equals("") && !lastTime.equals("")){

                                    // A lastTime earlier than update_time queues LOAD. A later
                                    // one queues UPLOAD. Equal values do nothing.
                                    if (lastTime.compareTo(updateTime) < 0){
                                        mHandler.sendEmptyMessage(EVENT.LOAD);
                                        // Stored for the queued LOAD, which copies it into
                                        // lastTime once the new data is displayed.
                                        tmpLastTime = updateTime;
                                    }
                                    else if (lastTime.compareTo(updateTime) > 0){
                                        // The local stamp is newer, so the local copy shown in the
                                        // TextViews is pushed to the server.
                                        mHandler.sendEmptyMessage(EVENT.UPLOAD);
                                    }
                                    else{
                                        //相同直接返回 什么也不做
                                    }
                                }
                                else{
                                    // Reached when either stamp is empty, such as the first check
                                    // after creation, so the server copy is loaded.
                                    mHandler.sendEmptyMessage(EVENT.LOAD);
                                }

                            }
                            catch (Exception e){
                                Log.e(TAG, e.toString());
                            }
                        }
                    }
                    else {
                        /**********************/
                        // 判断是否需要注销  取消登录
                        /**********************/
                        if (ProtocolUtility.needLogout(result.getJSONObject("error").getString("code"))){
                            ((MainActivity)getActivity()).logout(true);
                        }
                        // The error code is turned into toast text by NetErrorConvert; the toast
                        // is shown even after a logout has been requested.
                        showToast(NetErrorConvert.converter(rootView.getContext(), result.getJSONObject("error").getString("code")), 1);
                    }
                }catch (JSONException ex) {
                    // Raised when status, or the error object or its code, is missing, and
                    // reported as a data error.
                    Log.e(TAG, ex.toString());
                    showToast(rootView.getContext().getString(R.string.msg_notice_network_data_error), 1);
                }
            }
            else{
                showToast(rootView.getContext().getString(R.string.msg_notice_network_data_error), 1);
            }
        } else {
            showToast(rootView.getContext().getString(R.string.msg_protocol_code_default), 1);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // Only becoming visible before a successful load triggers a new CHECK; once hasLoad is
        // set, showing the fragment sends nothing.
        if (!hidden && !hasLoad)
        {
            mHandler.sendEmptyMessage(EVENT.CHECK);
        }
    }

    private void showToast(String msg, int showType)
    {
        // showType is passed straight to CustomToast without interpretation here.
        CustomToast.MakeText(rootView.getContext(), msg, Toast.LENGTH_SHORT, showType).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page tracking, paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("UserInfoPage");
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("UserInfoPage");
        super.onPause();
    }

    /**
     * Handler message codes. LOAD, UPLOAD and CHECK are also the PARSE arg1 values.
     */
    private interface EVENT {
        /**
         * Request kinds; PARSE must stay distinct from all three because it shares the same what
         * space in mHandler.
         */
        int LOAD   = 0;
        int UPLOAD = 1;
        int CHECK  = 2;
        int PARSE  = 3;
    }
}
