/*
 * Signs a user in with a phone number and a verification code sent by SMS or by voice call. The
 * SMS button, the voice link and the login button each read the phone field into CrtUser, add it
 * to the request parameters from runtimeInfo, show the shared progress dialog and start a NetTask
 * GET request. Success callbacks close the dialog and post the raw response string to mHandler;
 * error callbacks close it and show one generic toast. mHandler parses the JSON: status 0 starts a
 * 60-second code countdown or, for login, saves user, uid and slog_id and opens MainActivity,
 * while any other status shows the server's error code translated by NetErrorConvert. When a
 * countdown ends, its timer posts a reset event back to the same handler.
 */
package com.talritix.driver.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.talritix.driver.R;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.internet.NetTask;
import com.talritix.driver.module.protocol.NetErrorConvert;
import com.talritix.driver.module.widget.CustomToast;
import com.talritix.driver.utility.MonitorCountDownTimer;
import com.gc.materialdesign.widgets.Dialog;
import com.gc.materialdesign.widgets.ProgressDialog;

import java.util.Map;

import org.json.JSONObject;

/**
 * 登陆主页
 * 输入手机号和验证码登录
 */
public class LoginActivity extends Activity {

    private final String TAG = "Login";
    /**
     * Replaced by the "type" string from the "data" bundle extra in onCreate; only the value
     * "main" changes behaviour, by showing the sign-in-again notice.
     */
    private String StartType = "launcher"; // 默认为launcher, 也可指定为main(在主页面重新登录的情况)
    private RuntimeInfo runtimeInfo;
    private RequestQueue mQueue;
    private boolean isSmsCounterRunning = false;
    /**
     * Set true when the voice countdown starts and false when it ends; the voice click handler
     * checks it to refuse repeat requests within those 60 seconds.
     */
    private boolean isVoiceCounterRunning = false;
    /**
     * Both timers run for 60 000 ms with 1 000 ms ticks; they are built during initView but
     * started only from mHandler after a status-0 response.
     */
    private MonitorCountDownTimer smsCountDownTimer;
    private MonitorCountDownTimer voiceCountDownTimer;
    /**
     * One dialog is shared by all three requests; the next two lines make it impossible to dismiss
     * by hand, so only a network callback closes it.
     */
    private ProgressDialog progressDialog;

    private EditText AccountInputEditText;
    private EditText AuthCodeInputEditText;
    private Button SmsAuthButton;
    private TextView VoiceAuthTextView;
    private Button LoginButton;
    /**
     * CrtUser holds the phone number from the latest click on any of the three controls; the
     * EVENT_LOGIN branch saves it as "user".
     */
    private String CrtUser;
    private String CrtCode;

    /**
     * These are Message.what codes for mHandler and must stay distinct; the PACK and LOGIN events
     * carry the response string in obj, and the RESET events carry nothing.
     */
    private final int EVENT_GET_SMS_AUTH_PACK = 4;
    private final int EVENT_GET_SMS_AUTH_RESET = 1;
    private final int EVENT_GET_VOICE_AUTH_PACK = 5;
    private final int EVENT_GET_VOICE_AUTH_RESET = 3;
    private final int EVENT_LOGIN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 关联布局
        setContentView(R.layout.login_activity);

        // 初始化参数
        mQueue = Volley.newRequestQueue(this);
        // runtimeInfo supplies the base parameters for every request and stores the login results.
        runtimeInfo = RuntimeInfo.getRuntimeInfo(this);
        isSmsCounterRunning = false;
        isVoiceCounterRunning = false;

        // 获取启动模式
        Intent in = this.getIntent();
        // Without the extra, StartType keeps "launcher" and no notice is shown.
        if (in != null && in.hasExtra("data")) {

            Bundle bd = in.getBundleExtra("data");
            StartType = bd.getString("type");

        }

        // 初始化界面
        initView();

        // 显示提醒
        if (StartType.equals("main")) {

            // 自定义对话框
            Dialog noticeDialog = new Dialog(this, getString(R.string.msg_notice_relogin));
            // The accept listener does no further work, so the dialog only shows the message.
            noticeDialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            noticeDialog.setCanceledOnTouchOutside(false);
            noticeDialog.show();
        }

    }

    // 初始化界面
    private void initView() {

        // 初始化对话框
        progressDialog = new ProgressDialog(this, getString(R.string.sending));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // 编辑框
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Both fields are checked on every edit, so the button looks enabled only when
                // both hold text; for example, clearing the code field switches it back to the
                // untouchable shape. This affects only the background, and the click handler
                // validates the fields again.
                if (AccountInputEditText.getText().length() > 0 && AuthCodeInputEditText.getText().length() > 0) {
                    LoginButton.setBackgroundResource(R.drawable.shape_button_able);
                } else {
                    LoginButton.setBackgroundResource(R.drawable.shape_button_untouch);
                }


            }

        };

        // The same watcher is attached to both fields, so an edit to either one re-checks both.
        AccountInputEditText = (EditText) findViewById(R.id.login_username_input);
        AccountInputEditText.addTextChangedListener(tw);
        AuthCodeInputEditText = (EditText) findViewById(R.id.login_identifying_code_input);
        AuthCodeInputEditText.addTextChangedListener(tw);

        // 绑定事件
        setSmsAuthEvent();
        setVoiceAuthEvent();
        setLoginEvent();

        findViewById(R.id.login_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the background panel acts only while one of the fields has focus;
                // toggleSoftInput flips the keyboard, so with HIDE_NOT_ALWAYS it hides a keyboard
                // the user opened by tapping a field.
                if (AccountInputEditText.hasFocus() || AuthCodeInputEditText.hasFocus()) {

                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                }
            }
        });

    }

    // 设置短信验证码
    private void setSmsAuthEvent() {

        // 定时器
        smsCountDownTimer = new MonitorCountDownTimer(60 * 1000, 1000, new MonitorCountDownTimer.OnTickListener() {
            @Override
            public void onTickEvent(long millisUntilFinished) {

                // The remaining time is shown in whole seconds using integer division: 45 300 ms
                // left shows "(45)".
                SmsAuthButton.setText(getResources().getText(R.string.login_page_get_sms_retry) + "(" + (millisUntilFinished / 1000) + ")");

            }
        }, new MonitorCountDownTimer.OnFinishListener() {
            @Override
            public void onFinishEvent() {

                // The reset is posted to mHandler rather than done here, so every button state
                // change happens in the handler's switch.
                mHandler.sendEmptyMessage(EVENT_GET_SMS_AUTH_RESET);
            }
        });

        // 获取验证码
        SmsAuthButton = (Button) findViewById(R.id.login_sms_button);

        SmsAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only emptiness is checked; the phone text is sent as typed, without format
                // checks.
                CrtUser = AccountInputEditText.getText().toString();

                // 获取手机验证码
                if (CrtUser.length() > 0) {

                    Map<String, String> mData = runtimeInfo.getData();
                    mData.put("phone", CrtUser);

                    // 显示阻塞对话框
                    progressDialog.setTitle(getString(R.string.sending));
                    progressDialog.show();

                    // 启动网络访问
                    new NetTask(Request.Method.GET, NetTask.APIAction.AUTH_SMS, mQueue, LoginActivity.this, new NetTask.Listener() {
                        @Override
                        public void onResponse(String response) {

                            // 关闭阻塞对话框
                            progressDialog.dismiss();

                            // 发送消息给UI线程
                            Message msg = mHandler.obtainMessage(EVENT_GET_SMS_AUTH_PACK, response);
                            mHandler.sendMessage(msg);

                        }
                    }, new NetTask.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // 关闭阻塞对话框
                            progressDialog.dismiss();

                            // 显示提示
                            CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_protocol_code_default), Toast.LENGTH_SHORT, 1).show();
                        }
                    }, mData, null).start();

                } else {
                    CustomToast.MakeText(LoginActivity.this, getString(R.string.cmm_input_phone_notice), Toast.LENGTH_SHORT, 1).show();
                }

            }
        });

    }

    // 设置语音验证码
    private void setVoiceAuthEvent() {

        // 定时器
        voiceCountDownTimer = new MonitorCountDownTimer(60 * 1000, 1000, null, new MonitorCountDownTimer.OnFinishListener() {
            @Override
            public void onFinishEvent() {

                mHandler.sendEmptyMessage(EVENT_GET_VOICE_AUTH_RESET);
            }
        });

        // 语音验证码
        VoiceAuthTextView = (TextView) findViewById(R.id.login_voice);

        VoiceAuthTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the SMS button is counting down it is blocked with setClickable(false),
                // but the voice link stays clickable, and this flag is what stops a second
                // request.
                if (!isVoiceCounterRunning) {

                    CrtUser = AccountInputEditText.getText().toString();

                    // 获取语音验证码
                    if (CrtUser.length() > 0) {

                        Map<String, String> mData = runtimeInfo.getData();
                        mData.put("phone", CrtUser);

                        // 显示阻塞对话框
                        progressDialog.show();

                        // 启动网络访问
                        new NetTask(Request.Method.GET, NetTask.APIAction.AUTH_VOICE, mQueue, LoginActivity.this, new NetTask.Listener() {
                            @Override
                            public void onResponse(String response) {

                                // 关闭阻塞对话框
                                progressDialog.dismiss();

                                // 发送消息给UI线程
                                Message msg = mHandler.obtainMessage(EVENT_GET_VOICE_AUTH_PACK, response);
                                mHandler.sendMessage(msg);

                            }
                        }, new NetTask.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // 关闭阻塞对话框
                                progressDialog.dismiss();

                                // 显示提示
                                CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_protocol_code_default), Toast.LENGTH_SHORT, 1).show();
                            }
                        }, mData, null).start();

                    } else {
                        CustomToast.MakeText(LoginActivity.this, getString(R.string.cmm_input_phone_notice), Toast.LENGTH_SHORT, 1).show();
                    }
                } else {
                    // Shown for a tap during the 60 seconds after a successful voice request.
                    CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_notice_voice_enable), Toast.LENGTH_SHORT, 1).show();
                }
            }
        });

    }

    // 设置登录
    private void setLoginEvent() {

        // 登录
        LoginButton = (Button) findViewById(R.id.login_button);

        LoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CrtUser = AccountInputEditText.getText().toString();
                CrtCode = AuthCodeInputEditText.getText().toString();

                // 登录
                if (CrtUser.length() == 0) {
                    CustomToast.MakeText(LoginActivity.this, getString(R.string.cmm_input_phone_notice), Toast.LENGTH_SHORT, 1).show();
                } else if (CrtCode.length() == 0) {
                    CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_notice_input_ver_code), Toast.LENGTH_SHORT, 1).show();
                } else {

                    Map<String, String> mData = runtimeInfo.getData();
                    mData.put("phone", CrtUser);
                    // The login request sends the typed code with the phone number on top of the
                    // base parameters.
                    mData.put("auth_code", CrtCode);

                    // 显示阻塞对话框
                    progressDialog.show();

                    // 启动网络访问
                    new NetTask(Request.Method.GET, NetTask.APIAction.AUTH_LOGIN, mQueue, LoginActivity.this, new NetTask.Listener() {
                        @Override
                        public void onResponse(String response) {

                            // 关闭阻塞对话框
                            progressDialog.dismiss();

                            // 发送消息给UI线程
                            Message msg = mHandler.obtainMessage(EVENT_LOGIN, response);
                            mHandler.sendMessage(msg);

                        }
                    }, new NetTask.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // 关闭阻塞对话框
                            progressDialog.dismiss();

                            // 显示提示
                            CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_protocol_code_default), Toast.LENGTH_SHORT, 1).show();
                        }
                    }, mData, null).start();

                }

            }
        });

    }

    // UI线程异步消息处理
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Each case below reads the reply from msg.obj, which the network callbacks set to the
            // response string.
            switch (msg.what) {

                // 短信验证码请求返回
                case EVENT_GET_SMS_AUTH_PACK:

                    String response = msg.obj.toString();

                    try {
                        JSONObject result = new JSONObject(response);

                        // A reply counts as success only when "status" is 0. Otherwise the code is
                        // read from error.code. Bad JSON, a missing status or a missing error
                        // object throws, and the catch shows the data error toast instead.
                        if (result.getInt("status") == 0) {

                            // 触发定时器
                            SmsAuthButton.setClickable(false);
                            // The button is disabled and greyed before the timer starts; only
                            // EVENT_GET_SMS_AUTH_RESET, posted when the timer finishes, enables it
                            // again.
                            SmsAuthButton.setBackgroundResource(R.drawable.shape_button_disable);
                            smsCountDownTimer.start();
                            isSmsCounterRunning = true;
                            CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_notice_sms_auth_success), Toast.LENGTH_SHORT, 0).show();

                        } else {
                            CustomToast.MakeText(LoginActivity.this, NetErrorConvert.converter(LoginActivity.this, result.getJSONObject("error").getString("code")), Toast.LENGTH_SHORT, 1).show();
                        }

                    } catch (Exception e) {
                        CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_notice_network_data_error), Toast.LENGTH_SHORT, 1).show();
                    }

                    break;

                case EVENT_GET_SMS_AUTH_RESET:

                    // 重置短信按钮
                    SmsAuthButton.setText(R.string.login_page_get_sms);
                    // Restores the label, clickability and enabled shape that the SMS success
                    // branch changed.
                    SmsAuthButton.setClickable(true);
                    SmsAuthButton.setBackgroundResource(R.drawable.shape_button_able);
                    isSmsCounterRunning = false;

                    break;

                case EVENT_GET_VOICE_AUTH_PACK:

                    // This reuses the response variable declared in the SMS case, because all
                    // cases of a switch share one scope.
                    response = msg.obj.toString();

                    try {
                        JSONObject result = new JSONObject(response);

                        if (result.getInt("status") == 0) {

                            // 触发定时器
                            voiceCountDownTimer.start();
                            // Arms the 60-second block checked in the voice click handler.
                            isVoiceCounterRunning = true;
                            CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_notice_voice_auth_success), Toast.LENGTH_SHORT, 0).show();

                        } else {
                            CustomToast.MakeText(LoginActivity.this, NetErrorConvert.converter(LoginActivity.this, result.getJSONObject("error").getString("code")), Toast.LENGTH_SHORT, 1).show();
                        }

                    } catch (Exception e) {
                        CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_notice_network_data_error), Toast.LENGTH_SHORT, 1).show();
                    }

                    break;

                case EVENT_GET_VOICE_AUTH_RESET:

                    // 重置语音计时状态
                    isVoiceCounterRunning = false;

                    break;

                case EVENT_LOGIN:

                    String res = msg.obj.toString();

                    try {
                        JSONObject result = new JSONObject(res);

                        // On success the phone number, plus uid and slog_id from the "meta"
                        // object, are saved through runtimeInfo before the page is replaced.
                        if (result.getInt("status") == 0) {

                            CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_protocol_code_000), Toast.LENGTH_SHORT, 0).show();

                            // 记录数据
                            runtimeInfo.setData(LoginActivity.this, "user", CrtUser);
                            runtimeInfo.setData(LoginActivity.this, "uid", result.getJSONObject("meta").getString("uid"));
                            runtimeInfo.setData(LoginActivity.this, "slog_id", result.getJSONObject("meta").getString("slog_id"));

                            // 转到主页面
                            loginSuccess();

                        } else {
                            CustomToast.MakeText(LoginActivity.this, NetErrorConvert.converter(LoginActivity.this, result.getJSONObject("error").getString("code")), Toast.LENGTH_SHORT, 1).show();
                        }

                    } catch (Exception e) {
                        CustomToast.MakeText(LoginActivity.this, getString(R.string.msg_notice_network_data_error), Toast.LENGTH_SHORT, 1).show();
                    }

                    break;

                default:
                    break;
            }

        }

    };


    /**
     * Only the default view state is saved; the countdown flags and CrtUser are not kept when the
     * activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    // 登录成功
    private void loginSuccess() {

        Intent it = new Intent(LoginActivity.this, MainActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if a MainActivity is already in the task, as when
        // StartType is "main", the activities above it are cleared and it is brought forward
        // instead of being stacked again.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        // Finishing removes the login page, so Back from the main page does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        // A countdown still running would go on updating this finished page.
        smsCountDownTimer.cancel();
        voiceCountDownTimer.cancel();
        // The queue was created by this activity in onCreate, so it is stopped here along with the
        // timers.
        mQueue.stop();
        super.onDestroy();
    }

}
