package com.talritix.driver.module.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import com.talritix.driver.R;

/**
 * Contact rows from the fragment's own list, which is passed in, not copied. The first row of each
 * sort letter shows that letter as a heading. A tap opens ContactsDetailActivity.
 */
public class ContactAdapter extends BaseAdapter {

	private List<ContactModel> mData = null;
	private Context mContext;

	public ContactAdapter(Context context, List<ContactModel> data) {
		this.mContext = context;
		this.mData = data;
	}

	/**
	 * 当ListView数据发生变化时, replaces the list with the given one and redraws.
	 */
	public void updateListView(List<ContactModel> data) {
		this.mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		final ContactModel mContent = mData.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(this.mContext).inflate(R.layout.contacts_list_item, null);
			viewHolder.letterView = (TextView) convertView.findViewById(R.id.contacts_list_item_letter);
			viewHolder.companyView = (TextView) convertView.findViewById(R.id.contacts_list_item_company);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.contacts_list_item_name);
			viewHolder.telView = (TextView) convertView.findViewById(R.id.contacts_list_item_tel);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The heading is shown only on the first row of its letter.
		if (position == 0 || !mContent.getSortLetters().equals(mData.get(position - 1).getSortLetters())) {
			viewHolder.letterView.setVisibility(View.VISIBLE);
			viewHolder.letterView.setText(mContent.getSortLetters());
		} else {
			viewHolder.letterView.setVisibility(View.GONE);
		}
		viewHolder.companyView.setText(mContent.getCompany());
		viewHolder.nameView.setText(mContent.getName());
		viewHolder.telView.setText(mContent.getTel());

		// The listener is set on every bind so that a recycled row opens the contact it shows now.
		convertView.findViewById(R.id.contacts_list_item).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every key ContactsDetailActivity reads must be present.
				Bundle bundle = new Bundle();
				bundle.putString("company_id", mContent.getCompanyId());
				bundle.putString("company", mContent.getCompany());
				bundle.putString("contact_person", mContent.getName());
				bundle.putString("contact_tel", mContent.getTel());
				bundle.putString("corp_tel", mContent.getCompanyTel());
				bundle.putString("freight_total", mContent.getTotalFreight());
				bundle.putString("freight_paid", mContent.getPaidFreight());
				bundle.putString("freight_unpaid", mContent.getUnpaidFreight());
				Intent intent = new Intent(mContext, ContactsDetailActivity.class);
				intent.putExtra("data", bundle);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * The position of the first row whose sort letter starts with the given char, or -1 when no
	 * row does.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			if (mData.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	private class ViewHolder {
		public TextView letterView;
		public TextView companyView;
		public TextView nameView;
		public TextView telView;
	}
}
