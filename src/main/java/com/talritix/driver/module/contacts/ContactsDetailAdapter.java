/*
 * Binds each ContactsDetailItem to a row showing start city, destination, start time and freight.
 * Tapping a row opens WaybillDetailActivity with that record's id. It also drives paging: binding
 * the last row posts a load-more message to the handler it was given. It keeps the caller's list
 * rather than a copy, so rows added by the owner appear after notifyDataSetChanged.
 */
package com.talritix.driver.module.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talritix.driver.R;
import com.talritix.driver.module.WaybillDetailActivity;

import java.util.List;

public class ContactsDetailAdapter extends BaseAdapter {

	/**
	 * The same list object the owner fills. The constructor stores the reference, and getCount
	 * reads its current size.
	 */
	private List<ContactsDetailItem> mData = null;
	private Context mContext;
	private Handler mHandler;

	public ContactsDetailAdapter(Context context, Handler handler, List<ContactsDetailItem> data) {
		this.mData = data;
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the item. Row data is read from mData by position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(this.mContext).inflate(R.layout.contacts_detail_list_item, null);
			viewHolder.StartCityView = (TextView) convertView.findViewById(R.id.contacts_detail_list_item_start_city);
			viewHolder.DesCityView = (TextView) convertView.findViewById(R.id.contacts_detail_list_item_des_city);
			viewHolder.StartTimeView = (TextView) convertView.findViewById(R.id.contacts_detail_list_item_start_time);
			viewHolder.FreightView = (TextView) convertView.findViewById(R.id.contacts_detail_list_item_total_freight);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.StartCityView.setText(mData.get(position).startCity);
		viewHolder.DesCityView.setText(mData.get(position).descCity);
		viewHolder.StartTimeView.setText(mData.get(position).startTime);
		viewHolder.FreightView.setText(mData.get(position).totalFreight);

		convertView.setClickable(true);
		// Set again on every bind, so a recycled row opens the record at its current position, not
		// its old one.
		convertView.findViewById(R.id.contacts_detail_list_item).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The detail screen receives the record id and a type flag inside a Bundle under
				// "data".
				bundle.putString("carrecord_id", mData.get(position).recordId);
				Intent intent = new Intent(mContext, WaybillDetailActivity.class);
				bundle.putString("waybill_detail_type", "1");
				intent.putExtra("data", bundle);
				mContext.startActivity(intent);
			}
		});
		// Binding the last row posts EVENT.LOAD_MORE (1) to the activity.
		if (position == mData.size() - 1) {
			mHandler.sendEmptyMessage(1);
		}
		return convertView;
	}

	private class ViewHolder {
		public TextView StartCityView;
		public TextView DesCityView;
		public TextView StartTimeView;
		public TextView FreightView;
	}
}
