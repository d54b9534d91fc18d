/*
 * Shows one settlement screen as a pull-to-refresh expandable list. Its groups are companies with
 * freight totals, and its children are each company's detail rows. A refresh or load-more sends
 * the summary request. The reply comes back as a handler message, is parsed, and its companies are
 * appended; each new group is then expanded and posted a detail request, whose reply appends rows
 * under it. Every network callback posts to mHandler, and the page counters in DataSet and in each
 * SettleDataSet stop a page from being requested or added twice. Totals and logout needs go out
 * through Notify.
 */
package com.talritix.driver.module.settlements;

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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettleContentView extends FrameLayout {
	
	private Context mContext;
	private RequestQueue mQueue;
	private DataSet mDataSet;
	private PullToRefreshExpandableListView refreshListView;
	private RuntimeInfo runtimeInfo;
	private int crtSettleState;
	
	
	private Notify mNotify;
	
	public interface SETTLE_STATE {
		final int 		TODO			=				0;
		final int 		DONE			=				1;
		final int 		TODO_LIST		=				2;
		final int 		DONE_LIST		=				3;
	}
	
	
	private final String TAG = "Settle";
	
	/**
	 * Message codes for mHandler. LOAD_LIST_DATA carries the detail type in arg1 and the company
	 * index in arg2. PARSE_DATA carries the summary type, the LOAD_TYPE and the raw reply.
	 * PARSE_LIST_DATA carries the detail type, the company index and the reply, with page_no and
	 * corp_id in the message data.
	 */
	public interface EVENT {
		final int		AUTO_LOAD		=				0;
		final int		REFRESH_DATA	=				1;
		final int		LOAD_MORE_DATA	=				2;
		final int		LOAD_LIST_DATA	=				3;
		final int		PARSE_DATA		=				4;
		final int		PARSE_LIST_DATA	=				5;
		final int		ADD_DATA		=				6;
		final int		ADD_LIST_DATA	=				7;
	}
	
	/**
	 * A refresh always asks for page 0 and replaces the list; a load-more asks for the next page
	 * and appends it.
	 */
	public interface LOAD_TYPE {
		final int REFRESH = 0;
		final int LOAD_MORE = 1;
	}
	
	/**
	 * mDataSet must be set before initView, which stores a new adapter in it. mHandler is already
	 * set, because field initializers run right after super().
	 */
	public SettleContentView(Context context, int settleType, RequestQueue mQueue, RuntimeInfo runtimeInfo, Notify mNotify) {
		super(context);
		this.mDataSet = new DataSet();
		this.mQueue = mQueue;
		this.runtimeInfo = runtimeInfo;
		this.mNotify = mNotify;
		initView(context, settleType);
	}

	public SettleContentView(Context context, int settleType, RequestQueue mQueue, RuntimeInfo runtimeInfo, Notify mNotify,
			AttributeSet attrs) {
		super(context, attrs);
		this.mDataSet = new DataSet();
		this.mQueue = mQueue;
		this.runtimeInfo = runtimeInfo;
		this.mNotify = mNotify;
		initView(context, settleType);
	}

	public SettleContentView(Context context, int settleType, RequestQueue mQueue, RuntimeInfo runtimeInfo, Notify mNotify,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mDataSet = new DataSet();
		this.mQueue = mQueue;
		this.runtimeInfo = runtimeInfo;
		this.mNotify = mNotify;
		initView(context, settleType);
	}
	
	/**
	 * Inflates the pager layout into this view and wires up the list. Only pulling from the top is
	 * enabled, and it posts REFRESH_DATA instead of loading directly, so every request starts from
	 * the handler.
	 */
	private void initView(Context context, final int settleType) {
		mContext = context;
		crtSettleState = settleType;
		LayoutInflater.from(context).inflate(R.layout.pager_layout, this);
		View emptyView = LayoutInflater.from(context).inflate(R.layout.empty_page_layout, null);
		refreshListView = (PullToRefreshExpandableListView) findViewById(R.id.pull_to_refresh);
		refreshListView.setScrollingWhileRefreshingEnabled(false);
		refreshListView.setEmptyView(emptyView);
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				mHandler.sendEmptyMessage(EVENT.REFRESH_DATA);
			}
		});
		refreshListView.getRefreshableView().setGroupIndicator(null);
		refreshListView.getRefreshableView().setDivider(null);
		// The adapter gets the same mData list object and the handler, and each change to that
		// list below is followed by notifyDataSetChanged.
		mDataSet.adapter = new SettleListAdapter(context, mDataSet.mData, mHandler, settleType);
		refreshListView.getRefreshableView().setAdapter(mDataSet.adapter);
	}
	
	/**
	 * pageNo is the next summary page to ask for, pagesList holds the pages already added, and
	 * hasMore is the flag from the last added reply.
	 */
	private class DataSet {
		int pageNo = 0;
		boolean hasMore = true;
		List<Integer> pagesList = new ArrayList<Integer>();
		List<SettleDataSet> mData = new ArrayList<SettleDataSet>();
		SettleListAdapter adapter;
		public DataSet() {}
	}
	
	/**
	 * Acts only when the list is empty; AUTO_LOAD then puts the list into its refreshing state
	 * after 300 ms.
	 */
	public void checkData() {
		mHandler.sendEmptyMessage(EVENT.AUTO_LOAD);
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the view, and replies are handled there one at a time.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT.AUTO_LOAD:
				if (mDataSet.mData.size() == 0) {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							refreshListView.setRefreshing(true);
						}
					}, 300);
				}
				break;
				
			case EVENT.REFRESH_DATA:
				refreshList(crtSettleState);
				break;
				
			case EVENT.LOAD_MORE_DATA:
				loadMoreList(crtSettleState);
				break;
			case EVENT.LOAD_LIST_DATA:
				loadListData(msg.arg1, msg.arg2);
				break;
				
			case EVENT.PARSE_DATA:
				// A null obj marks a failed request, because the error listeners post null.
				// A load-more reply is added only as the page the list expects next: a repeat, or a
				// reply asked for before a refresh, is dropped.
				if (msg.obj == null || msg.arg2 == LOAD_TYPE.REFRESH || msg.getData().getInt("page_no") == mDataSet.pageNo) {
					parseData(msg.arg1, msg.arg2, msg.obj != null, (String) msg.obj);
				}
				break;
			case EVENT.PARSE_LIST_DATA:
				// Rows are added only to the company they were asked for, as the page it expects
				// next: a reply asked for before a refresh replaced the list is dropped.
				if (msg.obj == null || (msg.arg2 < mDataSet.mData.size()
						&& mDataSet.mData.get(msg.arg2).companyId.equals(msg.getData().getString("corp_id"))
						&& mDataSet.mData.get(msg.arg2).pageNo == msg.getData().getInt("page_no"))) {
					parseDetailData(msg.arg1, msg.arg2, msg.obj != null, (String) msg.obj);
				}
				break;
				
			}
		}
	};
	
	private void refreshList(int type) {
		loadData(type, LOAD_TYPE.REFRESH);
	}
	
	private void loadMoreList(int type) {
		loadData(type, LOAD_TYPE.LOAD_MORE);
	}
	
	/**
	 * Picks the summary API from the type. Detail types leave ApiAction at -1, and then nothing is
	 * sent.
	 */
	private void loadData(final int _SettleType, final int loadType) {
		// API action ids for the company summary lists
		int ApiAction = -1;
		if (_SettleType == SETTLE_STATE.TODO) {
			ApiAction = NetTask.APIAction.SETTLEMENT_UNPAID_LIST;
		} else if (_SettleType == SETTLE_STATE.DONE) {
			ApiAction = NetTask.APIAction.SETTLEMENT_PAID_LIST;
		}
		
		// A refresh is always sent. A load-more is sent only while the last reply said has_more
		// and the current page is not already added; otherwise the refresh indicator is just
		// ended.
		if (((loadType == LOAD_TYPE.LOAD_MORE && mDataSet.hasMore && !mDataSet.pagesList.contains(mDataSet.pageNo)) || loadType == LOAD_TYPE.REFRESH)
				&& ApiAction != -1) {
			Map<String, String> mData = runtimeInfo.getData();
			// Example: after pages 0 and 1 are added, pageNo is 2, so a load-more asks for 2 and a
			// refresh asks for 0.
			final int pageNo = (loadType == LOAD_TYPE.LOAD_MORE ? mDataSet.pageNo : 0);
			mData.put("page_no", String.valueOf(pageNo));
			new NetTask(Request.Method.GET, ApiAction, mQueue, mContext, new NetTask.Listener() {
				
				@Override
				public void onResponse(String response) {
					Message msg = mHandler.obtainMessage(EVENT.PARSE_DATA, _SettleType, loadType, response);
					// The requested page travels with the reply, so PARSE_DATA can drop a reply
					// whose page no longer matches mDataSet.pageNo.
					msg.getData().putInt("page_no", pageNo);
					mHandler.sendMessage(msg);
				}
			}, new NetTask.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					// A null reply marks the failure. No page_no is attached, since PARSE_DATA
					// passes null replies straight through to show the error.
					Message msg = mHandler.obtainMessage(EVENT.PARSE_DATA, _SettleType, loadType, null);
					mHandler.sendMessage(msg);
				}
			}, mData, null).start();
		} else {
			refreshListView.onRefreshComplete();
		}
		
	}
	
	/**
	 * Requests the next detail page for the company at CompanyIndex, which must lie inside mData.
	 * It does nothing when that company has no more rows or its current page is already added.
	 */
	private void loadListData(final int _SettleType, final int CompanyIndex) {
		// API action ids for the per-company detail lists
		int ApiAction = -1;
		if (_SettleType == SETTLE_STATE.TODO_LIST) {
			ApiAction = NetTask.APIAction.SETTLEMENT_UNPAID_DETAIL_LIST;
		} else if (_SettleType == SETTLE_STATE.DONE_LIST) {
			ApiAction = NetTask.APIAction.SETTLEMENT_PAID_DETAIL_LIST;
		}
		
		if (mDataSet.mData.get(CompanyIndex).hasMore && !mDataSet.mData.get(CompanyIndex).pageNoList.contains(mDataSet.mData.get(CompanyIndex).pageNo)) {
			if (ApiAction != -1) {
				Map<String, String> mData = runtimeInfo.getData();
				// The page and company id are captured now, so PARSE_LIST_DATA can check they
				// still match the entry at that index when the reply arrives.
				final int pageNo = mDataSet.mData.get(CompanyIndex).pageNo;
				final String companyId = mDataSet.mData.get(CompanyIndex).companyId;
				mData.put("page_no", String.valueOf(pageNo));
				mData.put("corp_id", companyId);
				new NetTask(Request.Method.GET, ApiAction, mQueue, mContext, new NetTask.Listener() {
					
					@Override
					public void onResponse(String response) {
						Message msg = mHandler.obtainMessage(EVENT.PARSE_LIST_DATA, _SettleType, CompanyIndex, response);
						msg.getData().putInt("page_no", pageNo);
						msg.getData().putString("corp_id", companyId);
						mHandler.sendMessage(msg);
					}
				}, new NetTask.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						Message msg = mHandler.obtainMessage(EVENT.PARSE_LIST_DATA, _SettleType, CompanyIndex, null);
						mHandler.sendMessage(msg);
					}
				}, mData, null).start();
			}
		}
	}
	
	/**
	 * Turns a summary reply into SettleDataSet entries and hands them to addData. On a failed
	 * request, a bad envelope, a non-zero status or a parse error, it shows a toast instead. It
	 * then ends the refresh indicator.
	 */
	private void parseData(final int _SettleType, final int loadType, boolean netResult, String response) {
		if (netResult) {
			JSONObject jo = ProtocolUtility.extractData(response);
			if (jo != null) {
				try {
					if (jo.getInt("status") == 0) {
						if (ProtocolUtility.hasAnyData(jo)) {
							Log.e(TAG, response);
							JSONObject data = jo.getJSONObject("data");
							boolean hasMore = false;
							int totalMsg = -1;
							List<SettleDataSet> mData = new ArrayList<SettleDataSet>();
							// A missing total_number is reported as 0. has_more defaults to false,
							// so a reply without it stops later load-more requests.
							if (data.has("total_number")) {
								totalMsg = data.getInt("total_number");
								mNotify.UpdateMessageTotal(crtSettleState, totalMsg);
							} else {
								mNotify.UpdateMessageTotal(crtSettleState, 0);
							}
							if (data.has("has_more")) {
								hasMore = data.getBoolean("has_more");
							}
							if (data.has("result")) {
								JSONArray mDataS = data.getJSONArray("result");
								// An item missing any of these keys throws JSONException, which
								// drops the whole page and shows the data-error toast.
								for (int i = 0; i < mDataS.length(); i++) {
									JSONObject item = (JSONObject) mDataS.get(i);
									SettleDataSet d = new SettleDataSet();
									d.companyName = item.getString("corp_name");
									d.companyId = item.getString("corp_id");
									// Each new company starts its detail paging at page 0.
									d.pageNo = 0;
									d.totalFreight = item.getString("freight");
									d.paidFreight = item.getString("paid");
									d.unpaidFreight = item.getString("unpaid");
									mData.add(d);
								}
							}
							addData(_SettleType, hasMore, totalMsg, loadType, mData);
						} else {
							// No data is an empty page, as in the waybill lists: a refresh clears the list.
							mNotify.UpdateMessageTotal(crtSettleState, 0);
							addData(_SettleType, false, 0, loadType, new ArrayList<SettleDataSet>());
						}
					} else {
						// Codes 401 and 402 ask the owner to log out; the toast for the code is
						// shown either way.
						if (ProtocolUtility.needLogout(jo.getJSONObject("error").getString("code"))) {
							mNotify.needToLogout();
						}
						showToast(NetErrorConvert.converter(mContext, jo.getJSONObject("error").getString("code")), 1);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					showToast(mContext.getString(R.string.msg_notice_network_data_error), 1);
				}
			} else {
				showToast(mContext.getString(R.string.msg_notice_network_data_error), 1);
			}
		} else {
			showToast(mContext.getString(R.string.msg_protocol_code_default), 1);
		}
		refreshListView.onRefreshComplete();
	}
	
	/**
	 * Same flow as parseData, for one company's detail rows. It never ends the refresh indicator,
	 * and a reply with no rows changes nothing, leaving that company's page and hasMore as they
	 * were.
	 */
	private void parseDetailData(final int _SettleType, final int companyIndex, boolean netResult, String response) {
		if (netResult) {
			JSONObject jo = ProtocolUtility.extractData(response);
			if (jo != null) {
				try {
					if (jo.getInt("status") == 0) {
						if (ProtocolUtility.hasAnyData(jo)) {
							JSONObject data = jo.getJSONObject("data");
							JSONArray ret = data.getJSONArray("result");
							boolean hasMore = false;
							List<SettleItem> mData = new ArrayList<SettleItem>();
							if (data.has("has_more")) {
								hasMore = data.getBoolean("has_more");
							}
							for (int i = 0; i < ret.length(); i++) {
								// A bad row is logged and skipped, so the rest of the page is
								// still added.
								try {
									JSONObject item = (JSONObject) ret.get(i);
									SettleItem mm = new SettleItem();
									mm.startCity = item.getString("start_city");
									mm.descCity = item.getString("to_city");
									mm.startTime = item.getString("start_date");
									mm.totalFreight = item.getString("freight");
									mm.paidFreight = item.getString("paid");
									mm.unpaidFreight = item.getString("unpaid");
									mm.recordId = item.getString("carrecord_id");
									mData.add(mm);
								} catch (Exception e) {
									Log.e(TAG, e.toString());
								}
							}
							addDetailData(_SettleType, hasMore, companyIndex, mData);
						}
					} else {
						if (ProtocolUtility.needLogout(jo.getJSONObject("error").getString("code"))) {
							mNotify.needToLogout();
						}
						showToast(NetErrorConvert.converter(mContext, jo.getJSONObject("error").getString("code")), 1);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					showToast(mContext.getString(R.string.msg_notice_network_data_error), 1);
				}
			} else {
				showToast(mContext.getString(R.string.msg_notice_network_data_error), 1);
			}
		} else {
			showToast(mContext.getString(R.string.msg_protocol_code_default), 1);
		}
	}
	
	/**
	 * Adds one summary page. The pagesList guard stops a page from being added twice. A refresh
	 * first empties the list and the paging, so its rows land as page 0.
	 */
	private void addData(int _SettleType, boolean hasMore, int totalMsg, final int loadType, List<SettleDataSet> mData) {
		synchronized (this) {
			if (!mDataSet.pagesList.contains(mDataSet.pageNo)) {
				if (loadType == LOAD_TYPE.REFRESH) {
					mDataSet.mData.clear();
					mDataSet.pagesList.clear();
					mDataSet.pageNo = 0;
				}
				// Records the page and moves pageNo on; after a refresh this leaves pagesList [0]
				// and pageNo 1.
				mDataSet.pagesList.add(mDataSet.pageNo++);
				int startIndex = mDataSet.mData.size();
				for (SettleDataSet data : mData) {
					mDataSet.mData.add(data);
				}
				mDataSet.adapter.notifyDataSetChanged();
				int endIndex = mDataSet.mData.size();
				// Example: 3 companies appended to 5 existing ones get indexes 5, 6 and 7. Each is
				// expanded and posted a LOAD_LIST_DATA for its page 0 detail rows.
				for (int i=startIndex; i<endIndex; i++) {
					refreshListView.getRefreshableView().expandGroup(i);
					Message msg = mHandler.obtainMessage(EVENT.LOAD_LIST_DATA, _SettleType == SETTLE_STATE.TODO ? SETTLE_STATE.TODO_LIST : SETTLE_STATE.DONE_LIST, i);
					mHandler.sendMessage(msg);
				}
				// Set last, so the next load-more uses the flag from this page.
				mDataSet.hasMore = hasMore;
			}
		}
	}
	
	/**
	 * Same guard as addData, kept per company. The company's current page is recorded and its
	 * pageNo moved on before the rows are appended; then the group is expanded.
	 */
	private void addDetailData(int _SettleType, boolean hasMore, int companyIndex, List<SettleItem> mData) {
		synchronized (this) {
			if (!mDataSet.mData.get(companyIndex).pageNoList.contains(mDataSet.mData.get(companyIndex).pageNo)) {
				mDataSet.mData.get(companyIndex).pageNoList.add(mDataSet.mData.get(companyIndex).pageNo++);
				for (SettleItem item : mData) {
					mDataSet.mData.get(companyIndex).orderList.add(item);
				}
				mDataSet.adapter.notifyDataSetChanged();
				mDataSet.mData.get(companyIndex).hasMore = hasMore;
				refreshListView.getRefreshableView().expandGroup(companyIndex);
			}
		}
	}
	
	/**
	 * Callbacks to the owner. UpdateMessageTotal gets crtSettleState and the reply's total_number,
	 * or 0 when it is absent. needToLogout is called for error codes 401 and 402.
	 */
	public interface Notify {
		void UpdateMessageTotal(int settleType, int totalMsg);
		void needToLogout();
	}
	
	/**
	 * type is passed on to CustomToast unchanged; every caller here passes 1.
	 */
	private void showToast(String msg, int type) {
		CustomToast.MakeText(mContext, msg, Toast.LENGTH_SHORT, type).show();
	}
}
