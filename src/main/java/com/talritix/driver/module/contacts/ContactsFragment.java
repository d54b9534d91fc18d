/*
 * Lists contacts from a single CONTACT_LIST request, sorted into letter sections, with a side
 * letter bar that jumps to a section. On create it posts EVENT_AUTO_LOAD, which after 300 ms puts
 * the list into its refreshing state. The pull listener calls loadData, and its reply or error
 * returns to mHandler as EVENT_PARSE. parseData builds ContactModel objects, and addData refills
 * SourceDateList, the list ContactAdapter was built on. The host must be MainActivity, which
 * supplies the request queue and the logout call.
 */
package com.talritix.driver.module.contacts;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.talritix.driver.R;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.internet.NetTask;
import com.talritix.driver.module.MainActivity;
import com.talritix.driver.module.protocol.NetErrorConvert;
import com.talritix.driver.module.protocol.ProtocolUtility;
import com.talritix.driver.module.widget.CustomToast;
import com.gc.pulltorefresh.library.PullToRefreshBase;
import com.gc.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends Fragment{

	private View rootView;
	private View emptyView;
	private String TAG = "Contacts";
	private PullToRefreshListView mPullRefreshListView;
	private ContactAdapter adapter;
	private RuntimeInfo runtimeInfo;
	private RequestQueue mQueue;

	private final int EVENT_AUTO_LOAD = 0;
	private final int EVENT_PARSE = 1;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Handed to ContactAdapter in initView. addData clears and refills it in place so the adapter
	 * keeps showing this same list.
	 */
	private List<ContactModel> SourceDateList;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contacts_fragment, container, false);
		emptyView = inflater.inflate(R.layout.empty_page_layout, container, false);
		// This cast means the fragment only works inside MainActivity.
		mQueue =((MainActivity)getActivity()).getRequestQueue();
		runtimeInfo = RuntimeInfo.getRuntimeInfo(this.rootView.getContext());
		SourceDateList = new ArrayList<ContactModel>();
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		initView();
		// The first load goes through the same refresh path as a manual pull.
		mHandler.sendEmptyMessage(EVENT_AUTO_LOAD);
		return rootView;
	}

	private void initView() {
		mPullRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh);

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TAG, "refreshing");
				loadData();
			}
		});

		mPullRefreshListView.setScrollingWhileRefreshingEnabled(false);
		mPullRefreshListView.getRefreshableView().setDivider(null);
		mPullRefreshListView.setEmptyView(emptyView);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);


		adapter = new ContactAdapter(rootView.getContext(),SourceDateList);
		mPullRefreshListView.getRefreshableView().setAdapter(adapter);

		LetterListView sideBar = (LetterListView) rootView.findViewById(R.id.contacts_letter_lv);
		TextView dialog = (TextView) rootView.findViewById(R.id.contacts_dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// The side bar's first letter is looked up among the sort letters, and a position
				// of -1 leaves the list where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mPullRefreshListView.getRefreshableView().setSelection(position);
				}

			}
		});
	}


	/**
	 * A contact matches if its name contains the filter, ignoring case, or if the pinyin of its
	 * name from CharacterParser starts with the filter. The result is sorted and sent to the
	 * adapter. With an empty filter the result is SourceDateList itself, so the sort reorders it
	 * in place.
	 */
	private void filterData(String filterStr) {
		List<ContactModel> filterDateList = new ArrayList<ContactModel>();
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (ContactModel sortModel : SourceDateList) {
				String name = sortModel.getName();
				if (name.toUpperCase().contains(filterStr.toUpperCase()) ||
						characterParser.getSelling(name).toUpperCase().startsWith(
								filterStr.toUpperCase())) {
					filterDateList.add(sortModel);
				}
			}
		}
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}


	/**
	 * Asks for the whole list in one request, with no paging parameters beyond the runtime data.
	 */
	private void loadData() {
		Map<String, String> data = runtimeInfo.getData();
		new NetTask(Request.Method.GET, NetTask.APIAction.CONTACT_LIST, mQueue, this.rootView.getContext(),
				new NetTask.Listener() {

			@Override
			public void onResponse(String response) {
				Message msg = mHandler.obtainMessage(EVENT_PARSE, response);
				mHandler.sendMessage(msg);
			}
		}, new NetTask.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Message msg = mHandler.obtainMessage(EVENT_PARSE, null);
				mHandler.sendMessage(msg);
			}
		}, data, null).start();
	}


	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case EVENT_AUTO_LOAD:
					// Delays the refresh state by 300 ms, which the pull listener turns into the
					// actual request.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							mPullRefreshListView.setRefreshing(true);
						}
					}, 300);
					break;
				case EVENT_PARSE:
					if (msg.obj != null) {
						parseData((String) msg.obj);
					} else {
						showToast(getString(R.string.msg_protocol_code_default), 1);
					}
					// Runs after success and failure alike, so the spinner stops either way.
					mPullRefreshListView.onRefreshComplete();
					break;
			}
		}
	};

	private void parseData(String response) {
		JSONObject result = ProtocolUtility.extractData(response);
		if(result!=null){
			try {
				if(result.getInt("status")==0){
					if(ProtocolUtility.hasAnyData(result)){
						JSONObject data = result.getJSONObject("data");
						// A data object without "result" leaves the current list untouched.
						if (data.has("result")) {
							JSONArray mDataS = data.getJSONArray("result");
							List<ContactModel> mData = new ArrayList<>();
							for (int k = 0; k < mDataS.length(); k++) {
								// A record lacking any required field is skipped silently.
								// corp_tel alone is optional and defaults to an empty string.
								try {
									JSONObject every = (JSONObject) mDataS.get(k);
									ContactModel i = new ContactModel();
									i.setCompanyId(every.getString("corp_id"));
									i.setName(every.getString("main_name"));
									i.setTel(every.getString("main_phone"));
									i.setCompany(every.getString("corp_name"));
									i.setPaidFreight(every.getString("paid"));
									i.setUnpaidFreight(every.getString("unpaid"));
									i.setTotalFreight(every.getString("freight"));
									if (every.has("corp_tel")) {
										i.setCompanyTel(every.getString("corp_tel"));
									} else {
										i.setCompanyTel("");
									}
									mData.add(i);
								} catch (Exception e) {
								}
							}
							addData(mData);
						}
					}
				} else {
					// When needLogout accepts the error code, MainActivity logs out before the
					// error toast is shown.
					if(ProtocolUtility.needLogout(result.getJSONObject("error").getString("code"))){
						((MainActivity)getActivity()).logout(true);
					}
					showToast(NetErrorConvert.converter(rootView.getContext(),result.getJSONObject("error").getString("code")),1);
				}
			} catch (JSONException e) {
				Log.e(TAG,e.toString());
				showToast(rootView.getContext().getString(R.string.msg_notice_network_data_error),1);
			}
		} else {
			showToast(rootView.getContext().getString(R.string.msg_notice_network_data_error),1);
		}
	}

	/**
	 * Replaces the whole list. Each contact's sort letter is the upper-cased first character of
	 * the pinyin of its company name when that is A to Z, and "#" otherwise. Example: pinyin
	 * starting with "b" gives "B", and one starting with "3" gives "#".
	 */
	public void addData(List<ContactModel> mData) {
		SourceDateList.clear();
		for(int i = 0 ; i<mData.size();i++){
			ContactModel data = mData.get(i);
			// An empty company name has no first letter and sorts under "#".
			String selling = characterParser.getSelling(data.getCompany());
			String sortString = selling.isEmpty() ? "#" : selling.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				data.setSortLetters(sortString.toUpperCase());
			} else {
				data.setSortLetters("#");
			}
			SourceDateList.add(data);
			// The list is sorted again after each add. Because the sort is stable, the final order
			// equals one sort after the loop.
			Collections.sort(SourceDateList, pinyinComparator);
		}
		adapter.notifyDataSetChanged();
	}


	private void showToast(String text, int toastType) {
		CustomToast.MakeText(rootView.getContext(), text, Toast.LENGTH_SHORT, toastType).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the start of this page for Umeng analytics, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("ContactPage");
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("ContactPage");
		super.onPause();
	}
}
