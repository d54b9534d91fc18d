/*
 * Shows one waybill's details fetched from the server, with pull-to-refresh to reload them. The
 * intent's "data" bundle chooses one of two detail requests and supplies their ids. Both network
 * callbacks post to mHandler, which parses the response into a map with one fixed set of keys and
 * fills the text views. The server returns two field-name shapes, and both map to the same keys.
 * Tapping the contact phone number opens a confirm dialog that places a call.
 */
package com.talritix.driver.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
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
import com.talritix.driver.module.protocol.ProtocolUtility;
import com.talritix.driver.module.widget.CustomToast;
import com.talritix.driver.utility.LogoutUtils;
import com.gc.materialdesign.widgets.Dialog;
import com.gc.pulltorefresh.library.PullToRefreshBase;
import com.gc.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WaybillDetailActivity extends Activity {

    private String TAG = "WaybillDetail";

    private RequestQueue mQueue;
    private RuntimeInfo runtimeInfo;

    private PullToRefreshScrollView refreshView;

    private TextView TextViewStartCity;
    private TextView TextViewDescCity;
    private TextView TextViewStartTime;
    private TextView TextViewContactPerson;
    private TextView TextViewContactTel;
    private TextView TextViewAddress;
    private TextView TextViewTotalOrders;
    private TextView TextViewTotalNumbers;
    private TextView TextViewTotalReceipt;
    private TextView TextViewTotalVolume;
    private TextView TextViewTotalWeight;
    private TextView TextViewTotalFreight;
    private TextView TextViewPaidFreight;
    private TextView TextViewUnpaidFreight;
    private TextView TextViewRemark;
    /**
     * The bundle the caller put under "data"; loadData reads "waybill_detail_type" and the
     * matching ids from it on every reload.
     */
    private Bundle CrtAction;

    /**
     * -1 means no request was chosen; loadData resets it on each call so a stale action never
     * carries over.
     */
    private int ApiAction = -1;

    /**
     * Message codes for mHandler. A PARSE message carries the response string, or null when the
     * request failed.
     */
    private interface EVENT {
        int RELOAD = 0;
        int PARSE = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogoutUtils.getInstance().addActivity(this);

        setContentView(R.layout.waybill_detail_activity);
        CrtAction = getIntent().getBundleExtra("data");

        initView();

        // 500 ms after creation this puts the view into its refreshing state; through the
        // OnRefreshListener set in initView, that starts the first load.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.setRefreshing(true);
            }
        }, 500);
    }

    private void initView() {
        // Each detail screen has its own queue, which onDestroy stops.
        mQueue = Volley.newRequestQueue(this);
        runtimeInfo = RuntimeInfo.getRuntimeInfo(this);

        refreshView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh);
        // Only a pull from the top starts a reload, and the content cannot scroll while a load is
        // running.
        refreshView.setScrollingWhileRefreshingEnabled(false);
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull does not load directly; it posts RELOAD so loadData runs as a handler
                // message.
                mHandler.sendEmptyMessage(EVENT.RELOAD);
            }
        });

        TextViewStartCity = (TextView) findViewById(R.id.waybill_detail_start_city);
        TextViewDescCity = (TextView) findViewById(R.id.waybill_detail_des_city);
        TextViewStartTime = (TextView) findViewById(R.id.waybill_detail_start_time);
        TextViewContactPerson = (TextView) findViewById(R.id.waybill_detail_contact_person);
        TextViewContactTel = (TextView) findViewById(R.id.waybill_detail_contact_tel);
        TextViewAddress = (TextView) findViewById(R.id.waybill_detail_address);
        TextViewTotalOrders = (TextView) findViewById(R.id.waybill_detail_total_waybills);
        TextViewTotalNumbers = (TextView) findViewById(R.id.waybill_detail_total_numbers);
        TextViewTotalReceipt = (TextView) findViewById(R.id.waybill_detail_total_receipt);
        TextViewTotalVolume = (TextView) findViewById(R.id.waybill_detail_total_volume);
        TextViewTotalWeight = (TextView) findViewById(R.id.waybill_detail_total_weight);
        TextViewTotalFreight = (TextView) findViewById(R.id.waybill_detail_total_freight);
        TextViewPaidFreight = (TextView) findViewById(R.id.waybill_detail_paid_freight);
        TextViewUnpaidFreight = (TextView) findViewById(R.id.waybill_detail_unpaid_freight);
        TextViewRemark = (TextView) findViewById(R.id.waybill_detail_remark);

        findViewById(R.id.waybill_detail_go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The type string picks the request. "0" sends ORDER_DETAILS2 with record_id, and user_id
     * taken from the bundle's to_uid; "1" sends ORDER_DETAILS with carrecord_id. Any other value
     * sends nothing. The parameters are added to the map returned by runtimeInfo.getData.
     */
    private void loadData() {
        ApiAction = -1;
        Map<String, String> mData = runtimeInfo.getData();
        if (CrtAction.getString("waybill_detail_type").equals("0")) {
            ApiAction = NetTask.APIAction.ORDER_DETAILS2;
            mData.put("record_id", CrtAction.getString("record_id"));
            mData.put("user_id", CrtAction.getString("to_uid"));
        } else if (CrtAction.getString("waybill_detail_type").equals("1")) {
            ApiAction = NetTask.APIAction.ORDER_DETAILS;
            mData.put("carrecord_id", CrtAction.getString("carrecord_id"));
        }

        if (ApiAction != -1) {
            // The request is a GET, and both listeners post the same PARSE event, so success and
            // failure are handled in one place.
            NetTask mTask = new NetTask(Request.Method.GET, ApiAction, mQueue, this,
                    new NetTask.Listener() {
                        @Override
                        public void onResponse(String response) {
                            Message msg = mHandler.obtainMessage(EVENT.PARSE, response);
                            mHandler.sendMessage(msg);
                        }
                    },
                    new NetTask.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A null payload is how parseData learns the network call failed.
                            Message msg = mHandler.obtainMessage(EVENT.PARSE, null);
                            mHandler.sendMessage(msg);
                        }
                    }, mData, null);
            mTask.start();
        }
    }

    /**
     * Outcomes in order: a null response shows the default protocol notice; unextractable data
     * shows the data-error notice; a non-zero status shows the server error code converted to
     * text. Status 0 with dictionary data fills the views, while status 0 without it changes
     * nothing. A JSONException shows the data-error notice. Every one of these paths then stops
     * the refresh spinner.
     */
    private void parseData(boolean netResult, String response) {
        if (netResult) {
            JSONObject result = ProtocolUtility.extractData(response);
            if (result != null) {
                try {
                    if (result.getInt("status") == 0) {
                        if (ProtocolUtility.hasAnyDicData(result)) {
                            Map<String, String> mData = new HashMap<>();
                            JSONObject data = result.getJSONObject("data").getJSONObject("result");

                            // The presence of "startCity" selects the camel-case shape (truckTime,
                            // orderCount, transPrice...); otherwise the snake-case shape
                            // (start_date, order_count, freight...) is read. Both fill the same
                            // map keys. If any key of the chosen shape is missing, getString
                            // throws before refreshData runs, so no view is partly updated.
                            if (data.has("startCity")) {
                                mData.put("start_city", data.getString("startCity"));
                                mData.put("des_city", data.getString("city"));
                                mData.put("start_time", data.getString("truckTime"));
                                mData.put("contact_person", data.getString("UserName"));
                                mData.put("contact_tel", data.getString("phone"));
                                mData.put("address", data.getString("addr"));
                                mData.put("total_orders", data.getString("orderCount"));
                                mData.put("total_numbers", data.getString("totalNumbers"));
                                mData.put("total_volume", data.getString("totalVolume"));
                                mData.put("total_receipt", data.getString("receiptCount"));
                                mData.put("total_weight", data.getString("totalWeight"));
                                mData.put("freight_total", data.getString("transPrice"));
                                mData.put("freight_paid", data.getString("payPrice"));
                                mData.put("freight_unpaid", data.getString("unpaidPrice"));
                                mData.put("remark", data.getString("remark"));
                            } else {
                                mData.put("start_city", data.getString("start_city"));
                                mData.put("des_city", data.getString("to_city"));
                                mData.put("start_time", data.getString("start_date"));
                                mData.put("contact_person", data.getString("name"));
                                mData.put("contact_tel", data.getString("phone"));
                                mData.put("address", data.getString("addr"));
                                mData.put("total_orders", data.getString("order_count"));
                                mData.put("total_numbers", data.getString("total_numbers"));
                                mData.put("total_volume", data.getString("total_volume"));
                                mData.put("total_receipt", data.getString("total_receipt"));
                                mData.put("total_weight", data.getString("total_weight"));
                                mData.put("freight_total", data.getString("freight"));
                                mData.put("freight_paid", data.getString("paid"));
                                mData.put("freight_unpaid", data.getString("unpaid"));
                                mData.put("remark", data.getString("remark"));
                            }

                            refreshData(mData);
                        }
                    } else {
                        // On a non-zero status the response is expected to carry error.code;
                        // NetErrorConvert turns that code into the message shown.
                        showToast(NetErrorConvert.converter(this,
                                result.getJSONObject("error").getString("code")), 1);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    showToast(getString(R.string.msg_notice_network_data_error), 1);
                }
            } else {
                showToast(getString(R.string.msg_notice_network_data_error), 1);
            }
        } else {
            showToast(getString(R.string.msg_protocol_code_default), 1);
        }

        // Runs after every branch above, so the pull-to-refresh indicator does not stay spinning
        // after a handled response or failure.
        refreshView.onRefreshComplete();
    }


    /**
     * Expects the map keys written by parseData; any exception while filling the views is only
     * logged.
     */
    private void refreshData(Map<String, String> mData) {
        try {
            // Captured as final so the click listener dials the number from this refresh; each
            // refresh installs a new listener.
            final String tel = mData.get("contact_tel");
            TextViewDescCity.setText(mData.get("des_city"));
            TextViewStartCity.setText(mData.get("start_city"));
            TextViewStartTime.setText(mData.get("start_time"));
            TextViewContactPerson.setText(mData.get("contact_person"));
            TextViewContactTel.setText(tel);
            TextViewContactTel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog dialog = new Dialog(WaybillDetailActivity.this,
                            getString(R.string.call), tel);
                    dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_CALL starts the call directly instead of opening the dialer,
                            // so the dialog's accept button is the only confirmation step.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                            startActivity(intent);
                        }
                    });
                    dialog.addCancelButton(getString(R.string.cancel));
                    // The dialog can be dismissed by touching outside it or pressing back, as well
                    // as with the cancel button.
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    dialog.show();
                }
            });

            TextViewAddress.setText(mData.get("address"));
            TextViewTotalOrders.setText(mData.get("total_orders"));
            TextViewTotalNumbers.setText(mData.get("total_numbers"));
            TextViewTotalReceipt.setText(mData.get("total_receipt"));
            TextViewTotalVolume.setText(mData.get("total_volume"));
            TextViewTotalWeight.setText(mData.get("total_weight"));
            TextViewTotalFreight.setText(mData.get("freight_total"));
            TextViewPaidFreight.setText(mData.get("freight_paid"));
            TextViewUnpaidFreight.setText(mData.get("freight_unpaid"));
            TextViewRemark.setText(mData.get("remark"));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Every caller here passes showType 1.
     */
    private void showToast(String msg, int showType) {
        CustomToast mToast = CustomToast.MakeText(WaybillDetailActivity.this, msg,
                Toast.LENGTH_SHORT, showType);
        mToast.show();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT.RELOAD:
                    loadData();
                    break;
                case EVENT.PARSE:
                    // A non-null payload is treated as network success. For example, the error
                    // listener posts null, so netResult is false and the default notice is shown.
                    parseData(msg.obj != null, (String) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The page name is paired with onPageEnd in onPause, so analytics counts time on this
        // screen between resume and pause.
        MobclickAgent.onPageStart("OrderDetailPage");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("OrderDetailPage");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the dispatcher threads of the queue created in initView.
        mQueue.stop();
        super.onDestroy();
    }
}
