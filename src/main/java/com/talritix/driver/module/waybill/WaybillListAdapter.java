/*
 * Binds waybill groups to an ExpandableListView: a group row shows the company name and, when the
 * last group is bound, posts LOAD_MORE_DATA to the caller's handler; a child row shows one city
 * entry read by key from a string map. Rows are recycled through holders stored in each row's tag.
 */
package com.talritix.driver.module.waybill;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talritix.driver.R;
import com.talritix.driver.module.WaybillDetailActivity;

import java.util.List;
import java.util.Map;

/**
 * Each group is one WaybillDataSet (its company), and its children are the entries of desc: the
 * start city (city_type "0") followed by the stops (city_type "1").
 */
public class WaybillListAdapter extends BaseExpandableListAdapter {

    /**
     * Used both to inflate rows and to start WaybillDetailActivity.
     */
    private Context mContext;
    private List<WaybillDataSet> mData;
    /**
     * Receives LOAD_MORE_DATA; getGroupView sends to it without a null check, so it must be given.
     */
    private Handler mHandler;

    /**
     * Cached lookup of the header row's text view, kept as the row's tag so a recycled row skips
     * findViewById.
     */
    private class GroupViewHolder {
        public TextView companyNameView;
    }

    /**
     * Cached views of one body row; timeView is shown only for the start city and stopView only
     * for stops.
     */
    private class ChildViewHolder {
        public TextView cityTypeView;
        public TextView cityView;
        public TextView telView;
        public TextView timeView;
        public View stopView;
        public TextView addressView;
        public TextView personView;
        public TextView collectionView;
        public TextView ordersView;
        public TextView receiptView;
        public TextView numbersView;
        public TextView weightView;
        public TextView volumeView;
        public TextView remarkView;
    }

    public WaybillListAdapter(Context c, List<WaybillDataSet> dataSets, Handler handler, int waybillState) {
        mContext = c;
        // Keeps the caller's list itself. Later changes to it appear after notifyDataSetChanged.
        mData = dataSets;
        mHandler = handler;
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose desc is empty has no children; a null desc would throw here, so every data
        // set needs a list.
        return mData.get(groupPosition).desc.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).desc.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions that shift when the list changes, so they are declared unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.waybill_list_item_header, null);
            groupViewHolder.companyNameView = (TextView) convertView.findViewById(R.id.waybill_list_item_company);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        groupViewHolder.companyNameView.setText(mData.get(groupPosition).companyName);
        // A clickable header takes the tap itself, so the list does not treat it as a group click.
        convertView.setClickable(true);
        // Binding the last group asks the content view for the next page, as SettleListAdapter does.
        if (groupPosition == mData.size() - 1) {
            // Sent on every bind of the last group, rebinds while scrolling included, so the same
            // request can arrive several times. Example: with 10 groups, binding position 9 sends
            // it.
            mHandler.sendEmptyMessage(WaybillContentView.EVENT.LOAD_MORE_DATA);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Final because the click listener reads record_id and to_uid from this map after
        // getChildView returns.
        final Map<String, String> mContent = mData.get(groupPosition).desc.get(childPosition);
        ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.waybill_list_item_body, null);
            holder.cityTypeView = (TextView) convertView.findViewById(R.id.waybill_list_item_city_type);
            holder.cityView = (TextView) convertView.findViewById(R.id.waybill_list_item_city);
            holder.telView = (TextView) convertView.findViewById(R.id.waybill_list_item_tel);
            holder.timeView = (TextView) convertView.findViewById(R.id.waybill_list_item_time);
            holder.stopView = convertView.findViewById(R.id.waybill_list_item_stop);
            holder.addressView = (TextView) convertView.findViewById(R.id.waybill_list_item_address);
            holder.personView = (TextView) convertView.findViewById(R.id.waybill_list_item_person);
            holder.collectionView = (TextView) convertView.findViewById(R.id.waybill_list_item_collection);
            holder.ordersView = (TextView) convertView.findViewById(R.id.waybill_list_item_orders);
            holder.receiptView = (TextView) convertView.findViewById(R.id.waybill_list_item_receipt);
            holder.numbersView = (TextView) convertView.findViewById(R.id.waybill_list_item_numbers);
            holder.weightView = (TextView) convertView.findViewById(R.id.waybill_list_item_weight);
            holder.volumeView = (TextView) convertView.findViewById(R.id.waybill_list_item_volume);
            holder.remarkView = (TextView) convertView.findViewById(R.id.waybill_list_item_remark);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // The start city carries only its phone and date; a stop carries the rest.
        boolean isStop = "1".equals(mContent.get("city_type"));
        // Any city_type other than "1", a missing one included, is treated as the start city.
        holder.cityTypeView.setText(isStop ? R.string.waybill_stop_city : R.string.waybill_start_city);
        holder.cityView.setText(mContent.get("city"));
        holder.telView.setText(mContent.get("contact_tel"));
        holder.timeView.setText(mContent.get("start_time"));
        // The start city shows its time and hides the stop block; a stop does the reverse.
        holder.timeView.setVisibility(isStop ? View.GONE : View.VISIBLE);
        holder.stopView.setVisibility(isStop ? View.VISIBLE : View.GONE);
        // All fields are set on every bind, even those hidden for the start city, so a recycled
        // row never keeps an earlier stop's text; a missing key gives null, which a TextView shows
        // as empty.
        holder.addressView.setText(mContent.get("address"));
        holder.personView.setText(mContent.get("contact_person"));
        holder.collectionView.setText(mContent.get("collection"));
        holder.ordersView.setText(mContent.get("total_orders"));
        holder.receiptView.setText(mContent.get("total_receipt"));
        holder.numbersView.setText(mContent.get("total_numbers"));
        holder.weightView.setText(mContent.get("total_weight"));
        holder.volumeView.setText(mContent.get("total_volume"));
        holder.remarkView.setText(mContent.get("remark"));

        // Only a stop opens the detail. The listener is replaced on every bind, so a recycled row
        // always opens the stop it currently shows.
        convertView.findViewById(R.id.waybill_list_item_body).setOnClickListener(isStop ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The detail screen receives a fixed waybill_detail_type of "0" plus this stop's
                // record_id and to_uid, wrapped in a Bundle under "data".
                bundle.putString("waybill_detail_type", "0");
                bundle.putString("record_id", mContent.get("record_id"));
                bundle.putString("to_uid", mContent.get("to_uid"));
                Intent intent = new Intent(mContext, WaybillDetailActivity.class);
                intent.putExtra("data", bundle);
                mContext.startActivity(intent);
            }
        } : null);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Taps are handled by the row body's own listener.
        return false;
    }
}
