/*
 * Shows one contact company's figures, read from the Bundle passed under "data", above a
 * pull-to-refresh list of that company's records, fetched page by page. All work goes through
 * mHandler. A pull or the delayed start-up refresh posts REFRESH, and the adapter posts LOAD_MORE
 * when it binds the last row. Each NetTask reply comes back as PARSE, with the load type in arg1
 * and the requested page in arg2. parseData turns the JSON into ContactsDetailItem objects, and
 * addData merges them into the shared DataSet, whose list the adapter reads directly.
 */
package com.talritix.driver.module.contacts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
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
import com.gc.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsDetailActivity extends Activity {

	private final String TAG = "ContactsDetailActivity";

	private RuntimeInfo runtimeInfo;
	private RequestQueue mQueue;

	/**
	 * Message codes for mHandler. The adapter sends LOAD_MORE as the literal 1, so these values
	 * must keep their numbers.
	 */
	private interface EVENT {
		final int REFRESH = 0;
		final int LOAD_MORE = 1;
		final int PARSE = 2;
	}

	/**
	 * Sent as corp_id with every page request. It is set once in initView from the launching
	 * Bundle.
	 */
	private String companyId;

	private TextView mCustomName;
	private TextView mCompanyNumber;
	private TextView personTextView;
	private TextView telTextView;
	private TextView totalTextView;
	private TextView unpaidTextView;
	private TextView paidTextView;

	private PullToRefreshListView refreshListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogoutUtils.getInstance().addActivity(this);

		setContentView(R.layout.contacts_detail_activity);
		// The activity owns this queue, and onDestroy stops it.
		mQueue = Volley.newRequestQueue(this);
		runtimeInfo = RuntimeInfo.getRuntimeInfo(this);

		// initView reads this Bundle without a null check, so the launching Intent must carry a
		// "data" extra with every key used there.
		Bundle profileInfo = getIntent().getBundleExtra("data");

		initView(profileInfo);

		// refresh.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// onCreate sends no request itself. The first page load depends on this refresh
				// state reaching the OnRefreshListener set in initView.
				refreshListView.setRefreshing(true);
			}
		}, 500);

	}

	/**
	 * Must run before the delayed refresh and before any message uses refreshListView or
	 * mDataSet.adapter, since both are first assigned here.
	 */
	private void initView(final Bundle profileInfo) {
		refreshListView = (PullToRefreshListView) this.findViewById(R.id.contacts_detail_pull_to_refresh);
		refreshListView.setScrollingWhileRefreshingEnabled(false);
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// The adapter gets the same list object that addData fills, so notifyDataSetChanged is
		// enough to show new rows. mDataSet.mData must stay the same object.
		mDataSet.adapter = new ContactsDetailAdapter(this, mHandler, mDataSet.mData);
		refreshListView.getRefreshableView().setAdapter(mDataSet.adapter);
		refreshListView.getRefreshableView().setDivider(null);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				mHandler.sendEmptyMessage(EVENT.REFRESH);
			}
		});

		companyId = profileInfo.getString("company_id");

		personTextView = (TextView) this.findViewById(R.id.contacts_detail_person);
		personTextView.setText(profileInfo.getString("contact_person"));

		paidTextView = (TextView) this.findViewById(R.id.contacts_detail_paid);
		paidTextView.setText(profileInfo.getString("freight_paid"));

		unpaidTextView = (TextView) this.findViewById(R.id.contacts_detail_unpaid);
		unpaidTextView.setText(profileInfo.getString("freight_unpaid"));

		totalTextView = (TextView) this.findViewById(R.id.contacts_detail_total);
		totalTextView.setText(profileInfo.getString("freight_total"));

		mCustomName = (TextView) this.findViewById(R.id.custom);
		mCustomName.setText(profileInfo.getString("company"));

		mCompanyNumber = (TextView) this.findViewById(R.id.company_number);
		// An empty corp_tel shows the contact_tel_status text instead. The equals call needs
		// corp_tel to be present in the Bundle.
		mCompanyNumber.setText(profileInfo.getString("corp_tel").equals("") ? getString(R.string.contact_tel_status) : profileInfo
				.getString("corp_tel"));
		mCompanyNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(ContactsDetailActivity.this, getString(R.string.call), profileInfo.getString("corp_tel"));
				dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// ACTION_CALL places the call straight away, which Android allows only
						// with the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + profileInfo.getString("corp_tel")));
						ContactsDetailActivity.this.startActivity(intent);
					}
				});
				dialog.addCancelButton(getString(R.string.cancel));
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.show();
			}
		});

		telTextView = (TextView) this.findViewById(R.id.contacts_detail_tel);
		telTextView.setText(profileInfo.getString("contact_tel"));
		telTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same confirm-then-call flow as the company number, but for the contact person's
				// number.
				final Dialog dialog = new Dialog(ContactsDetailActivity.this, getString(R.string.call), profileInfo.getString("contact_tel"));
				dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + profileInfo.getString("contact_tel")));
						ContactsDetailActivity.this.startActivity(intent);
					}
				});
				dialog.addCancelButton(getString(R.string.cancel));
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.show();
			}
		});

		this.findViewById(R.id.contacts_detail_go_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContactsDetailActivity.this.onBackPressed();
			}
		});
	}

	/**
	 * Created with the activity on the main thread, so network callbacks posted here run on the UI
	 * thread, one at a time, which orders all access to mDataSet.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case EVENT.REFRESH:
					refreshData();
					break;
				case EVENT.LOAD_MORE:
					loadMoreData();
					break;
				case EVENT.PARSE:
					// A null obj marks a network failure. A successful response always carries a
					// string.
					// arg2 is the page asked for: a load-more reply is merged only as the page
					// expected next, so a repeat, or one asked for before a refresh, is dropped.
					if (msg.obj == null || msg.arg1 == EVENT.REFRESH || msg.arg2 == mDataSet.pageNo) {
						parseData(msg.arg1, msg.obj != null, (String) msg.obj);
					}
					break;
			}
		}
	};


	private void refreshData() {
		loadData(EVENT.REFRESH);
	}

	private void loadMoreData() {
		loadData(EVENT.LOAD_MORE);
	}

	/**
	 * Sends one CONTACT_DETAIL GET. A refresh always goes out and asks for page 0. A load-more
	 * goes out only while the last reply said has_more and pageNo is not yet in pagesList, and it
	 * asks for that pageNo. Example: after a refresh, pageNo is 1 and pagesList is [0]. Every
	 * LOAD_MORE before page 1 arrives passes this test and asks for page 1 again.
	 */
	private void loadData(final int loadType) {
		if ((loadType == EVENT.LOAD_MORE && mDataSet.hasMore && !mDataSet.pagesList.contains(mDataSet.pageNo)) || loadType == EVENT.REFRESH) {
			Map<String, String> data = runtimeInfo.getData();
			// Captured now, so the reply reports the page that was actually requested even if
			// mDataSet.pageNo moves before it returns.
			final int pageNo = loadType == EVENT.LOAD_MORE ? mDataSet.pageNo : 0;
			data.put("page_no", String.valueOf(pageNo));
			data.put("corp_id", companyId);
			new NetTask(Request.Method.GET, NetTask.APIAction.CONTACT_DETAIL, mQueue, this, new NetTask.Listener(){

				@Override
				public void onResponse(String response) {
					Message msg = mHandler.obtainMessage(EVENT.PARSE, loadType, pageNo, response);
					mHandler.sendMessage(msg);
				}}, new NetTask.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// An error carries a null obj, which the handler passes through whatever arg2
					// holds, so the 0 here is never compared.
					Message msg = mHandler.obtainMessage(EVENT.PARSE, loadType, 0, null);
					mHandler.sendMessage(msg);
				}}, data, null).start();
		}
	}

	/**
	 * Each reply ends in one of these outcomes. Items go to addData. A server error code becomes a
	 * toast through NetErrorConvert. Malformed JSON or a null from extractData shows the
	 * data-error message. A failed request shows the default protocol message.
	 */
	private void parseData(int loadType, boolean netResult, String strData) {
		if (netResult) {
			JSONObject result = ProtocolUtility.extractData(strData);
			if(result!=null){
				try {
					if(result.getInt("status")==0){
						// When hasAnyData returns false, addData is not called, so the list and
						// hasMore keep their old values.
						if(ProtocolUtility.hasAnyData(result)){
							JSONObject data = result.getJSONObject("data");
							JSONArray ret = data.getJSONArray("result");
							List<ContactsDetailItem> mData = new ArrayList<ContactsDetailItem>();
							// A missing has_more throws JSONException and ends in the data-error
							// toast, with nothing added.
							boolean hasMore = data.getBoolean("has_more");
							for(int i =0;i<ret.length();i++){
								// A record lacking any of the five fields is logged and skipped,
								// so the rest of the page still loads.
								try {
									JSONObject every = (JSONObject) ret.get(i);
									ContactsDetailItem dd = new ContactsDetailItem();
									dd.recordId = every.getString("carrecord_id");
									dd.startCity = every.getString("start_city");
									dd.startTime = every.getString("start_date");
									dd.descCity = every.getString("to_city");
									dd.totalFreight = every.getString("freight");
									mData.add(dd);
								} catch (Exception e) {
									Log.e(TAG, e.toString());
								}
							}
							addData(loadType, hasMore, mData);
						}
					} else {
						showToast(NetErrorConvert.converter(this, result.getJSONObject("error").getString("code")), 1);
					}
				} catch (JSONException e) {
					Log.e(TAG,e.toString());
					showToast(getString(R.string.msg_notice_network_data_error), 1);
				}
			} else {
				showToast(getString(R.string.msg_notice_network_data_error), 1);
			}

		} else {
			showToast(getString(R.string.msg_protocol_code_default), 1);
		}
		// Reached after each of the outcomes above, so the spinner stops whether the reply was
		// used or not.
		refreshListView.onRefreshComplete();
	}

	/**
	 * Requests for the same pageNo can overlap, because a page is recorded only when its response
	 * arrives. The handler drops the later duplicate. Example: refresh gives pagesList [0] and
	 * pageNo 1, then load-more gives [0, 1] and pageNo 2.
	 */
	private void addData(int loadType, boolean hasMore, List<ContactsDetailItem> mData) {
		synchronized (this) {
			// A load-more is merged only while its page slot is unrecorded. A refresh first clears
			// the rows, the pages and the counter, so it always lands as page 0.
			if ((loadType == EVENT.LOAD_MORE && !mDataSet.pagesList.contains(mDataSet.pageNo)) || loadType == EVENT.REFRESH) {
				if (loadType == EVENT.REFRESH) {
					mDataSet.mData.clear();
					mDataSet.pagesList.clear();
					mDataSet.pageNo = 0;
				}
				// Records the page just merged and moves pageNo to the page the next load-more
				// will request.
				mDataSet.pagesList.add(mDataSet.pageNo++);
				for (ContactsDetailItem data : mData) {
					mDataSet.mData.add(data);
				}
				mDataSet.adapter.notifyDataSetChanged();
				// The has_more of this reply decides whether loadData sends another load-more.
				mDataSet.hasMore = hasMore;
			}
		}
	}

	private DataSet mDataSet = new DataSet();

	/**
	 * Paging state shared by loadData, the handler and addData. pageNo is the next page to fetch,
	 * pagesList holds the pages already merged, hasMore is the server's last has_more, and mData
	 * holds the rows the adapter shows.
	 */
	private class DataSet {
		int pageNo = 0;
		boolean hasMore = true;
		List<Integer> pagesList = new ArrayList<Integer>();
		List<ContactsDetailItem> mData = new ArrayList<ContactsDetailItem>();
		ContactsDetailAdapter adapter;
	}

	private void showToast(String text, int toastType) {
		CustomToast.MakeText(this, text, Toast.LENGTH_SHORT, toastType).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports this screen's start and resume to the Umeng analytics library, matched by the
		// calls in onPause.
		MobclickAgent.onPageStart("ContactDetailPage");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPageEnd("ContactDetailPage");
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the dispatch threads of the queue created in onCreate.
		mQueue.stop();
		super.onDestroy();
	}

}
