/*
 * Feeds a two-level expandable list. Each SettleDataSet is a group row carrying a company name and
 * freight totals, and its orderList entries are the SettleItem child rows. Binding rows also
 * drives paging: binding the last group asks the handler for more groups, and binding the last
 * child of a group that still hasMore asks for more of that group's orders. Tapping a child opens
 * WaybillDetailActivity for that order's recordId. The caller's list is held by reference and read
 * on every call, so counts and rows reflect it as it grows.
 */
package com.talritix.driver.module.settlements;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talritix.driver.R;
import com.talritix.driver.module.WaybillDetailActivity;

import java.util.List;

public class SettleListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<SettleDataSet> mData;
    /**
     * Receives the LOAD_MORE_DATA and LOAD_LIST_DATA messages posted while binding; the handler's
     * owner does the actual loading.
     */
    private Handler mHandler;
    /**
     * Chooses arg1 of paging messages: TODO sends TODO_LIST, any other value DONE_LIST.
     */
    private int crtSettleState;

    /**
     * Cached in the recycled header view's tag, so a reused row skips the findViewById lookups.
     */
    private class GroupViewHolder {
        public TextView companyNameView;
        public TextView totalFreightView;
        public TextView paidFreightView;
        public TextView unpaidFreightView;
    }

    private class ChildViewHolder {
        public TextView startCityView;
        public TextView desCityView;
        public TextView startTimeCityView;
        public TextView totalFreightView;
        public TextView unpaidFreightView;
        public TextView paidFreightView;
    }

    public SettleListAdapter(Context c, List<SettleDataSet> dataSets, Handler handler, int crtSettleState) {
        mContext = c;
        mData = dataSets;
        mHandler = handler;
        this.crtSettleState = crtSettleState;
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // This is the current size of the group's orderList, so it grows as LOAD_LIST_DATA results
        // are appended.
        return mData.get(groupPosition).orderList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).orderList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * The ids are plain positions, which shift whenever the data changes, so they are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.settle_list_item_header, null);
            groupViewHolder.companyNameView = (TextView) convertView.findViewById(R.id.settle_company);
            groupViewHolder.totalFreightView = (TextView) convertView.findViewById(R.id.settle_total_freight);
            groupViewHolder.paidFreightView = (TextView) convertView.findViewById(R.id.settle_paid_freight);
            groupViewHolder.unpaidFreightView = (TextView) convertView.findViewById(R.id.settle_unpaid_freight);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        groupViewHolder.companyNameView.setText(mData.get(groupPosition).companyName);
        groupViewHolder.totalFreightView.setText(mData.get(groupPosition).totalFreight);
        groupViewHolder.paidFreightView.setText(mData.get(groupPosition).paidFreight);
        groupViewHolder.unpaidFreightView.setText(mData.get(groupPosition).unpaidFreight);
        convertView.setClickable(true);
        // Binding the last group posts LOAD_MORE_DATA. It posts again every time that row is
        // rebound, not just once.
        if(groupPosition == mData.size()-1) {
            mHandler.sendEmptyMessage(SettleContentView.EVENT.LOAD_MORE_DATA);
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // This is final so the click listener below captures this row's own item.
        final SettleItem mContent = mData.get(groupPosition).orderList.get(childPosition);
        // Binding the last child of a group with hasMore posts LOAD_LIST_DATA, with arg2 set to the
        // group index. This repeats on each rebind until hasMore becomes false.
        if(childPosition == mData.get(groupPosition).orderList.size() - 1 && mData.get(groupPosition).hasMore) {
            Message msg = mHandler.obtainMessage(SettleContentView.EVENT.LOAD_LIST_DATA, (crtSettleState == SettleContentView.SETTLE_STATE.TODO ? SettleContentView.SETTLE_STATE.TODO_LIST : SettleContentView.SETTLE_STATE.DONE_LIST), groupPosition);
            mHandler.sendMessage(msg);
        }
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            childViewHolder = new ChildViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.settle_list_item_body, null);
            childViewHolder.startCityView = (TextView) convertView.findViewById(R.id.settle_list_item_body_startCity);
            childViewHolder.desCityView = (TextView) convertView.findViewById(R.id.settle_list_item_body_desCity);
            childViewHolder.startTimeCityView = (TextView) convertView.findViewById(R.id.settle_list_item_body_startTime);
            childViewHolder.totalFreightView = (TextView) convertView.findViewById(R.id.settle_list_item_body_totalFreight);
            childViewHolder.paidFreightView = (TextView) convertView.findViewById(R.id.settle_list_item_body_paidFreight);
            childViewHolder.unpaidFreightView = (TextView) convertView.findViewById(R.id.settle_list_item_body_unpaidFreight);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        childViewHolder.startCityView.setText(mContent.startCity);
        childViewHolder.startTimeCityView.setText(mContent.startTime);
        childViewHolder.desCityView.setText(mContent.descCity);
        childViewHolder.totalFreightView.setText(mContent.totalFreight);
        childViewHolder.paidFreightView.setText(mContent.paidFreight);
        childViewHolder.unpaidFreightView.setText(mContent.unpaidFreight);
        // The listener is reattached on every bind, so a recycled row opens the record of the item
        // it now shows rather than the one it was first built for.
        convertView.findViewById(R.id.settle_list_item_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras are nested in a Bundle under the key "data": carrecord_id holds the
                // row's recordId and waybill_detail_type is "1".
                Bundle bundle = new Bundle();
                bundle.putString("carrecord_id", mContent.recordId);
                Intent intent = new Intent(mContext, WaybillDetailActivity.class);
                bundle.putString("waybill_detail_type", "1");
                intent.putExtra("data", bundle);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Returning false keeps the list from handling child selection, so a tap on a child only
     * reaches the listener set on the body view.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
