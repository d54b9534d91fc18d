/*
 * Shows one waybill state's list in a pull-to-refresh expandable list and pages its data in from
 * the server. A pull, a checkData call and a load-more request all become messages on mHandler,
 * which calls loadData to send a GET request for the list action of that state. The reply or
 * failure comes back as a PARSE_DATA message carrying the state, the load type and the page asked
 * for. parseData turns the JSON into WaybillDataSet groups and reports totals and logout needs
 * through Notify, and addData merges them into the list the adapter shares while recording which
 * pages are already added. parseData and the skip branch of loadData both call onRefreshComplete
 * to end the refresh animation.
 */
package com.talritix.driver.module.waybill;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.talritix.driver.R;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.internet.NetTask;
import com.talritix.driver.module.protocol.NetErrorConvert;
import com.talritix.driver.module.protocol.ProtocolUtility;
import com.talritix.driver.module.widget.CustomToast;
import com.gc.pulltorefresh.library.PullToRefreshBase;
import com.gc.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaybillContentView extends FrameLayout {

    private final String TAG = "Waybill";

    private Context mContext;
    private PullToRefreshExpandableListView refreshListView;
    private DataSet mDataSet;
    private RequestQueue mQueue;
    /**
     * Supplies the request parameter map that loadData adds page_no to.
     */
    private RuntimeInfo runtimeInfo;
    /**
     * Host callbacks for logout and for the per-state total count.
     */
    private Notify mNotify;

    /**
     * One of the WAYBILL_STATE values. It picks the list API in loadData and is the state reported
     * with totals.
     */
    private int crtWaybillState;

    /**
     * All three constructors store the same collaborators and then call initView. mHandler is
     * already set by its field initializer, which runs before the constructor body, so the adapter
     * built in initView receives a live handler.
     */
    public WaybillContentView(Context context, int waybillState, RequestQueue queue, RuntimeInfo runtimeInfo, Notify notify) {
        super(context);
        mDataSet = new DataSet();
        mQueue = queue;
        this.runtimeInfo = runtimeInfo;
        mNotify = notify;
        initView(context, waybillState);
    }

    public WaybillContentView(Context context, int waybillState, RequestQueue queue, RuntimeInfo runtimeInfo, Notify notify, AttributeSet attrs) {
        super(context, attrs);
        mDataSet = new DataSet();
        mQueue = queue;
        this.runtimeInfo = runtimeInfo;
        mNotify = notify;
        initView(context, waybillState);
    }

    public WaybillContentView(Context context, int waybillState, RequestQueue queue, RuntimeInfo runtimeInfo, Notify notify, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDataSet = new DataSet();
        mQueue = queue;
        this.runtimeInfo = runtimeInfo;
        mNotify = notify;
        initView(context, waybillState);
    }

    private void initView(Context context, int waybillState) {

        mContext = context;
        crtWaybillState = waybillState;
        // Inflated into this view, so the findViewById below finds the pull-to-refresh list.
        LayoutInflater.from(context).inflate(R.layout.pager_layout, this);

        // Inflated without a parent and handed to the list, which shows it while the adapter has
        // no rows.
        View empty = LayoutInflater.from(context).inflate(R.layout.empty_page_layout, null);
        refreshListView = (PullToRefreshExpandableListView) findViewById(R.id.pull_to_refresh);
        refreshListView.setScrollingWhileRefreshingEnabled(false);
        refreshListView.setEmptyView(empty);
        // Only pulling from the top is enabled, so load-more never comes from the gesture; it
        // arrives as a LOAD_MORE_DATA message.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // The pull only posts REFRESH_DATA; the request itself is started from the
                // handler.
                mHandler.sendEmptyMessage(EVENT.REFRESH_DATA);
            }
        });

        // Removes the default group arrow and the dividers between rows.
        refreshListView.getRefreshableView().setGroupIndicator(null);
        refreshListView.getRefreshableView().setDivider(null);

        // The adapter is given mDataSet.mData itself, so the changes addData makes to that list
        // are what it displays. It also receives mHandler, the handler that LOAD_MORE_DATA
        // messages are handled on.
        this.mDataSet.adapter = new WaybillListAdapter(context, mDataSet.mData, mHandler, crtWaybillState);
        refreshListView.getRefreshableView().setAdapter(mDataSet.adapter);

    }

    /**
     * Called by the fragment each time this tab is selected. It leads to a refresh only while the
     * list has no rows yet.
     */
    public void checkData() {
        mHandler.sendEmptyMessage(EVENT.AUTO_LOAD);
    }

    /**
     * Codes carried in Message.what for mHandler.
     */
    public interface EVENT {
        int AUTO_LOAD = 0;
        int REFRESH_DATA = 1;
        int LOAD_MORE_DATA = 2;
        int PARSE_DATA = 3;
        int ADD_DATA = 4;
    }

    /**
     * The values are also indexes into the fragment's tab array and positions in its pager.
     */
    public interface WAYBILL_STATE {
        int DOING = 0;
        int TODO = 1;
        int DONE = 2;
    }

    /**
     * Carried in Message.arg2 so the reply knows which kind of load it answers.
     */
    public interface LOAD_TYPE {
        int REFRESH = 0;
        int LOAD_MORE = 1;
    }

    /**
     * Every loading step goes through this handler, so requests start and replies are applied in
     * message order on one thread. A Handler built with no looper uses the looper of the thread
     * that creates the view.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case EVENT.AUTO_LOAD:
                    if (mDataSet.mData.size() == 0) {
                        // Runs 300 ms later and puts the list into its refreshing state; the load
                        // itself starts when REFRESH_DATA arrives.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshListView.setRefreshing(true);
                            }
                        }, 300);
                    }
                    break;
                case EVENT.REFRESH_DATA:
                    refreshList(crtWaybillState);
                    break;
                case EVENT.LOAD_MORE_DATA:
                    loadMoreList(crtWaybillState);
                    break;
                case EVENT.PARSE_DATA:
                    // The error listener reports failure with a null obj, so netResult is false
                    // only in that case.
                    // A load-more reply is added only as the page the list expects next: a repeat,
                    // or a reply asked for before a refresh, is dropped.
                    if (msg.obj == null || msg.arg2 == LOAD_TYPE.REFRESH || msg.getData().getInt("page_no") == mDataSet.pageNo) {
                        // Example: after pages 0 and 1 are added, pageNo is 2. A late reply tagged
                        // page_no 1 fails the check and is dropped, while a reply tagged 2 is
                        // parsed. A non-null obj becomes netResult true.
                        parseData(msg.arg1, msg.arg2, (msg.obj != null), (String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void refreshList(int waybillType) {
        loadData(waybillType, LOAD_TYPE.REFRESH);
    }

    private void loadMoreList(int waybillType) {
        loadData(waybillType, LOAD_TYPE.LOAD_MORE);
    }

    /**
     * Maps the state to a list action, decides whether this load may run, and sends a GET request
     * with page_no. The final pageNo, waybillRecord and loadType are captured by the listeners, so
     * each reply is tagged with what was asked for.
     */
    private void loadData(final int waybillRecord, final int loadType) {
        int apiAction = -1;
        // An unknown state leaves apiAction at -1, and the load is skipped.
        if (waybillRecord == WAYBILL_STATE.DONE) {
            apiAction = NetTask.APIAction.WAYBILL_DONE_LIST;
        } else if (waybillRecord == WAYBILL_STATE.DOING) {
            apiAction = NetTask.APIAction.WAYBILL_DOING_LIST;
        } else if (waybillRecord == WAYBILL_STATE.TODO) {
            apiAction = NetTask.APIAction.WAYBILL_TODO_LIST;
        }

        // A refresh always runs. A load-more runs only while the last reply said there is more and
        // the next page is not yet added. Example: after a refresh pageNo is 1 and pagesList is
        // [0], so a load-more asks for page 1; with hasMore false it only ends the refresh
        // animation.
        if (((loadType == LOAD_TYPE.LOAD_MORE && mDataSet.hasMore && !mDataSet.pagesList.contains(mDataSet.pageNo)) || (loadType == LOAD_TYPE.REFRESH)) && apiAction != -1) {
            final Map<String, String> mData = runtimeInfo.getData();
            // A refresh asks for page 0 and a load-more asks for the next expected page. The
            // handler later matches this value against pageNo.
            final int pageNo = (loadType == LOAD_TYPE.LOAD_MORE) ? mDataSet.pageNo : 0;
            mData.put("page_no", String.valueOf(pageNo));

            NetTask mNetTask = new NetTask(
                    Request.Method.GET,
                    apiAction,
                    mQueue,
                    mContext,
                    new NetTask.Listener() {

                        @Override
                        public void onResponse(String response) {
                            // arg1 holds the state, arg2 the load type and obj the raw body. The
                            // requested page goes into the message's data bundle for the
                            // PARSE_DATA check.
                            Message msg = mHandler.obtainMessage(EVENT.PARSE_DATA, waybillRecord, loadType, response);
                            msg.getData().putInt("page_no", pageNo);
                            mHandler.sendMessage(msg);
                        }
                    },
                    new NetTask.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A null obj marks failure. No page_no is attached because the handler
                            // skips the page check when obj is null.
                            Message msg = mHandler.obtainMessage(EVENT.PARSE_DATA, waybillRecord, loadType, null);
                            mHandler.sendMessage(msg);
                        }
                    },
                    mData,
                    null
            );

            mNetTask.start();

        } else {
            // A skipped load still ends the animation that a pull or checkData started.
            refreshListView.onRefreshComplete();
        }

    }

    /**
     * Turns a reply into WaybillDataSet groups and passes them to addData. It shows a toast
     * instead for a failed request, an unreadable body, an error status or malformed JSON, and it
     * ends the refresh animation after each of these outcomes.
     */
    private void parseData(int waybillRecord, int loadType, boolean netResult, String response) {
        if (netResult) {
            // A null from extractData means the body could not be read, so only a data-error toast
            // is shown.
            JSONObject result = ProtocolUtility.extractData(response);
            if (result != null) {
                try {
                    // 检查网络请求状态
                    if (result.getInt("status") == 0) {

                        List<WaybillDataSet> mData;

                        if (ProtocolUtility.hasAnyData(result)) {

                            // 解析 data 子目录
                            JSONObject data = result.getJSONObject("data");

                            boolean hasMore = false;
                            int totalMsg = -1;

                            mData = new ArrayList<WaybillDataSet>();

                            // The tab badge gets total_number, or 0 when the field is absent.
                            if (data.has("total_number")) {
                                totalMsg = data.getInt("total_number");
                                mNotify.UpdateMessageTotal(crtWaybillState, totalMsg);
                            } else {
                                mNotify.UpdateMessageTotal(crtWaybillState, 0);
                            }

                            // hasMore defaults to false when has_more is missing, and that stops
                            // later load-more requests.
                            if (data.has("has_more")) {
                                hasMore = data.getBoolean("has_more");
                            }

                            // When result is absent nothing is added, so the rows, pagesList and
                            // hasMore stay as they were.
                            if (data.has("result")) {
                                JSONArray mDataS = data.getJSONArray("result");

                                for (int i = 0; i < mDataS.length(); i++) {
                                    // Each result element holds its waybill under settlement_info.
                                    // A missing key throws JSONException, and the catch below
                                    // discards the whole reply, so a page is never added in part.
                                    JSONObject item = mDataS.getJSONObject(i).getJSONObject("settlement_info");
                                    WaybillDataSet dd = new WaybillDataSet();
                                    dd.companyName = item.getString("corp_name"); //公司名称
                                    dd.companyId = item.getString("corp_id"); // 公司ID

                                    // The first desc entry is the start point, marked city_type 0;
                                    // each stop after it is marked 1.
                                    HashMap<String, String> stCity = new HashMap<String, String>();
                                    JSONObject begin = item.getJSONObject("begin");
                                    stCity.put("city_type", "0");
                                    stCity.put("city", begin.getString("city"));
                                    stCity.put("contact_tel", begin.getString("phone"));
                                    stCity.put("start_time", begin.getString("date"));
                                    dd.desc.add(stCity);

                                    // midways is an array whose first element is itself the array
                                    // of stop objects, and only that first element is read.
                                    JSONArray mids = (JSONArray) item.getJSONArray("midways").get(0);
                                    for (int j = 0; j < mids.length(); j++) {
                                        JSONObject mid = (JSONObject) mids.get(j);
                                        HashMap<String, String> midMap = new HashMap<String, String>();
                                        midMap.put("record_id", mid.getString("recordId"));
                                        midMap.put("to_uid", mid.getString("toUid"));
                                        midMap.put("city", mid.getString("city"));
                                        midMap.put("city_type", "1");
                                        midMap.put("address", mid.getString("addr"));
                                        midMap.put("contact_person", mid.getString("UserName"));
                                        midMap.put("contact_tel", mid.getString("phone1"));
                                        midMap.put("collection", mid.getString("delivery"));
                                        midMap.put("total_orders", mid.getString("orderCount"));
                                        midMap.put("total_receipt", mid.getString("receiptCount"));
                                        midMap.put("total_numbers", mid.getString("totalNumbers"));
                                        midMap.put("total_weight", mid.getString("totalWeight"));
                                        midMap.put("total_volume", mid.getString("totalVolume"));
                                        midMap.put("remark", mid.getString("remark"));
                                        dd.desc.add(midMap);
                                    }
                                    mData.add(dd);
                                }

                                // Reached only after every item of the page has parsed.
                                addData(waybillRecord, hasMore, totalMsg, loadType, mData);
                            }
                        } else {
                            // A success with no data clears the badge and passes an empty page. A
                            // refresh then empties the list, and load-more stops because hasMore
                            // is false.
                            mNotify.UpdateMessageTotal(crtWaybillState, 0);
                            addData(waybillRecord, false, 0, loadType, new ArrayList<WaybillDataSet>());
                        }
                    } else {

                        // The error code decides whether the host must log the user out; the toast
                        // is shown in either case.
                        if (ProtocolUtility.needLogout(result.getJSONObject("error").getString("code"))) {
                            mNotify.needToLogout();
                        }

                        showToast(NetErrorConvert.converter(mContext, result.getJSONObject("error").getString("code")), 1);
                    }
                } catch (JSONException e) {
                    // Malformed JSON: nothing from this reply is added.
                    Log.e(TAG, e.toString());
                    showToast(mContext.getString(R.string.msg_notice_network_data_error), 1);
                }
            } else {
                showToast(mContext.getString(R.string.msg_notice_network_data_error), 1);
            }
        } else {
            // Reached for failures reported by the error listener.
            showToast(mContext.getString(R.string.msg_protocol_code_default), 1);
        }
        refreshListView.onRefreshComplete();
    }

    /**
     * Merges one parsed page. A refresh first clears the rows and page records; after that, both
     * load types record the current pageNo and advance it. Example: a refresh reply leaves
     * pagesList [0] and pageNo 1, and the next load-more reply leaves [0, 1] and pageNo 2, with
     * its rows appended after the old ones.
     */
    private void addData(int waybillRecord, boolean hasMore, int totalMsg, int loadType, List<WaybillDataSet> mData) {
        synchronized (this) {
            // 加载更多时同一页只添加一次，刷新时重置后重新添加
            if ((loadType == LOAD_TYPE.LOAD_MORE && !mDataSet.pagesList.contains(mDataSet.pageNo)) || (loadType == LOAD_TYPE.REFRESH)) {
                if (loadType == LOAD_TYPE.REFRESH) {
                    mDataSet.mData.clear();
                    mDataSet.pagesList.clear();
                    mDataSet.pageNo = 0;
                }
                mDataSet.pagesList.add(mDataSet.pageNo++);

                // startIndex is 0 after a refresh, so every group is expanded then; after a
                // load-more only the new groups are expanded.
                int startIndex = mDataSet.mData.size();

                for (WaybillDataSet data : mData) {
                    mDataSet.mData.add(data);
                }
                // The adapter reads mData, so it is notified before expandGroup uses the new group
                // positions.
                mDataSet.adapter.notifyDataSetChanged();
                int endIndex = mDataSet.mData.size();
                for (int i = startIndex; i < endIndex; i++) {
                    refreshListView.getRefreshableView().expandGroup(i);
                }
                // Taken from this page, it gates the next load-more in loadData.
                mDataSet.hasMore = hasMore;
            }

        }
    }

    /**
     * 显示提示框
     *
     * @param msg       提示内容
     * @param showType  提示类型
     */
    private void showToast(String msg, int showType) {
        // showType is passed straight to CustomToast; every call in this class passes 1.
        CustomToast.MakeText(mContext, msg, Toast.LENGTH_SHORT, showType).show();
    }

    /**
     * Holds the paging state and the rows for this view.
     */
    private class DataSet {
        /**
         * The next page to add. After a refresh reply it is 1.
         */
        int pageNo;
        /**
         * Starts true so a load-more is allowed before any reply has arrived.
         */
        boolean hasMore;
        /**
         * Pages already added. It is checked before a load-more request and again before a
         * load-more page is added.
         */
        List<Integer> pagesList;
        WaybillListAdapter adapter;
        /**
         * The same list object the adapter reads.
         */
        List<WaybillDataSet> mData;

        public DataSet() {
            pageNo = 0;
            hasMore = true;
            pagesList = new ArrayList<Integer>();
            mData = new ArrayList<WaybillDataSet>();
        }
    }

    /**
     * Implemented by the host. UpdateMessageTotal receives this view's state and a total that is 0
     * when the server sent none.
     */
    public interface Notify {
        void needToLogout();

        void UpdateMessageTotal(int waybillState, int totalMsg);
    }
}
