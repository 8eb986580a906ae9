/*
 * Supplies an ExpandableListView with delivery orders grouped under group headers, reading a list
 * of GroupOrderListItemModel that it holds by reference and never copies, so every count, item and
 * id call reflects that list as it is at that moment. Group rows show dates, title, reward, weight
 * and expand arrows only for groups with a non-zero id. Each child row is drawn in one of three
 * forms chosen from its model: a group footer, an address-group header showing a pickup address,
 * or a full order row. The full order row is tinted when it matches the order held by
 * TimerSingleton or belongs to an address group. Both row kinds cache their looked-up views in a
 * holder stored as the view tag, so recycled rows skip the findViewById calls.
 */
package ru.brisavia.couirier.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.brisavia.couirier.R;
import ru.brisavia.couirier.helper.timewaited.TimerSingleton;
import ru.brisavia.couirier.model.GroupOrderListItemModel;
import ru.brisavia.couirier.model.OrderListItemModel;

public class OrderExpandableListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mLayoutInflater;
    private List<GroupOrderListItemModel> mGroupOrderListItemModels;
    /**
     * Paddings are in density-independent units and are multiplied by mDensity before use.
     */
    private static final int PADDING_ITEM_DEFAULT = 10;
    private static final int PADDING_ITEM_IN_GROUP = 30;
    /**
     * Screen density factor, e.g. 2.0 turns the 10 and 30 unit paddings into 20 and 60 pixels.
     */
    private float mDensity;
    /**
     * Kept to read the weight format string when rows are bound.
     */
    private Context mContext;

    public OrderExpandableListAdapter(Context context, List<GroupOrderListItemModel> groupOrderListItemModels) {
        mLayoutInflater = LayoutInflater.from(context);
        mGroupOrderListItemModels = groupOrderListItemModels;
        mDensity = context.getResources().getDisplayMetrics().density;
        mContext = context;
    }

    @Override
    public int getGroupCount(){
        return mGroupOrderListItemModels.size();
    }

    @Override
    public int getChildrenCount(int groupPosition){
        // Counts every entry of the group's order list, including footer and address-group header
        // entries, since those are rendered as child rows too.
        return mGroupOrderListItemModels.get(groupPosition).getOrderListItems().size();
    }

    @Override
    public Object getGroup(int groupPosition){
        return mGroupOrderListItemModels.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition){
        return mGroupOrderListItemModels.get(groupPosition).getOrderListItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition){
        // Because hasStableIds returns true, the list view treats these model ids as naming the
        // same group across data changes.
        return mGroupOrderListItemModels.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition){
        // Child ids come straight from the order models, footer and header entries included.
        return mGroupOrderListItemModels.get(groupPosition).getOrderListItems().get(childPosition).getId();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition){
        // Every child, including footer and address-group header rows, reports itself selectable.
        return true;
    }

    @Override
    public boolean hasStableIds(){
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
        GroupViewHodler groupViewHodler;
        View rootView = convertView;
        GroupOrderListItemModel groupOrderListItemModel = mGroupOrderListItemModels.get(groupPosition);
        if (rootView == null) {
            // Inflating with a null parent means the layout's own root layout parameters are not
            // applied against the list.
            rootView = mLayoutInflater.inflate(R.layout.item_group_list_order, null);
            groupViewHodler = new GroupViewHodler();
            groupViewHodler.llDateFromMin = (LinearLayout) rootView.findViewById(R.id.llDateFromMin);
            groupViewHodler.llDateFromMax = (LinearLayout) rootView.findViewById(R.id.llDateFromMax);
            groupViewHodler.llTitleGroup = (LinearLayout) rootView.findViewById(R.id.llTitleGroup);
            groupViewHodler.llGroupReword = (LinearLayout) rootView.findViewById(R.id.llRewordLayout);
            groupViewHodler.llGroupWeight = (LinearLayout) rootView.findViewById(R.id.llTotalWeightGroup);
            groupViewHodler.tvGroupTitle = (TextView) rootView.findViewById(R.id.tvGroupTitle);
            groupViewHodler.llDateGroup = (LinearLayout) rootView.findViewById(R.id.llDateGroup);
            groupViewHodler.ivCollapseExpand1 = (ImageView) rootView.findViewById(R.id.ivCollapseExpand1);
            groupViewHodler.ivCollapseExpand2 = (ImageView) rootView.findViewById(R.id.ivCollapseExpand2);
            groupViewHodler.tvDateFromMin = (TextView) rootView.findViewById(R.id.tvDateFromMin);
            groupViewHodler.tvDateFromMax = (TextView) rootView.findViewById(R.id.tvDateFromMax);
            groupViewHodler.tvDateGroup = (TextView) rootView.findViewById(R.id.tvDateGroup);
            groupViewHodler.tvGroupReword = (TextView) rootView.findViewById(R.id.tvGroupReword);
            groupViewHodler.tvGroupWeight = (TextView) rootView.findViewById(R.id.tvTotalWeightGroup);

            // The holder rides on the view tag so the else branch can recover it when this view is
            // recycled.
            rootView.setTag(groupViewHodler);

        }else{
            groupViewHodler = (GroupViewHodler) rootView.getTag();
        }

        // A group with id 0 holds ungrouped orders and shows no group header details
        groupViewHodler.llDateFromMin.setVisibility((groupOrderListItemModel.getId()!=0) ? View.VISIBLE : View.GONE);
        groupViewHodler.llDateFromMax.setVisibility((groupOrderListItemModel.getId()!=0) ? View.VISIBLE : View.GONE);
        groupViewHodler.llDateGroup.setVisibility((groupOrderListItemModel.getId()!=0) ? View.VISIBLE : View.GONE);
        groupViewHodler.llTitleGroup.setVisibility((groupOrderListItemModel.getId()!=0) ? View.VISIBLE : View.GONE);
        groupViewHodler.llGroupReword.setVisibility((groupOrderListItemModel.getId()!=0) ? View.VISIBLE : View.GONE);
        groupViewHodler.llGroupWeight.setVisibility((groupOrderListItemModel.getId()!=0) ? View.VISIBLE : View.GONE);

        // For id-0 groups these texts are left untouched; the containers holding them were hidden
        // above, so stale text from a recycled view is not seen.
        if(groupOrderListItemModel.getId()!=0) {
            groupViewHodler.tvDateFromMin.setText(groupOrderListItemModel.getGroupStartTime());
            groupViewHodler.tvDateFromMax.setText(groupOrderListItemModel.getGroupEndTime());
            groupViewHodler.tvDateGroup.setText(groupOrderListItemModel.getGroupDate());
            // The reward is printed with Double.toString, so 150 appears as "150.0".
            groupViewHodler.tvGroupReword.setText(Double.toString(groupOrderListItemModel.getGroupReword()));
            // The R.string.weight pattern receives the weight already turned into text, e.g. 2.5
            // becomes "2.5".
            groupViewHodler.tvGroupWeight.setText(String.format(mContext.getString(R.string.weight),Double.toString(groupOrderListItemModel.getTotalGroupWeight())));
        }

        if(groupOrderListItemModel.getId()!=0){
            groupViewHodler.tvGroupTitle.setVisibility(View.VISIBLE);
            groupViewHodler.tvGroupTitle.setText(groupOrderListItemModel.getTitle());
                // Both arrow images follow the expanded state; for an id-0 group they are not
                // changed here.
                if(isExpanded){
                    groupViewHodler.ivCollapseExpand1.setImageResource(R.drawable.ic_action_collapse);
                    groupViewHodler.ivCollapseExpand2.setImageResource(R.drawable.ic_action_collapse);
                } else {
                    groupViewHodler.ivCollapseExpand1.setImageResource(R.drawable.ic_action_expand);
                    groupViewHodler.ivCollapseExpand2.setImageResource(R.drawable.ic_action_expand);
                }
        }else {
            groupViewHodler.tvGroupTitle.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Views of one inflated group row, found once and reused while the row is recycled.
     */
    static class GroupViewHodler{
        public LinearLayout llDateFromMin;
        public LinearLayout llDateFromMax;
        public LinearLayout llGroupReword;
        public LinearLayout llGroupWeight;
        public LinearLayout llTitleGroup;
        public TextView tvGroupTitle;
        public LinearLayout llDateGroup;
        public ImageView ivCollapseExpand1;
        public ImageView ivCollapseExpand2;

        public TextView tvDateFromMin;
        public TextView tvDateFromMax;
        public TextView tvDateGroup;
        public TextView tvGroupReword;
        public TextView tvGroupWeight;
    }

    /**
     * Builds or reuses a child row, then sets padding by group kind and picks the footer,
     * address-header or full-order form from the model; every path sets the background colour,
     * which clears the tint a recycled row may carry.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
        OrderItemViewHolder viewHolder;
        View rootView = convertView;
        if(rootView == null){
            viewHolder = new OrderItemViewHolder();
            rootView = mLayoutInflater.inflate(R.layout.item_list_order, null);
            viewHolder.tvStatus = (TextView) rootView.findViewById(R.id.tvStatus);
            viewHolder.tvDateFrom = (TextView) rootView.findViewById(R.id.tvDateFrom);
            viewHolder.tvAddressFrom = (TextView) rootView.findViewById(R.id.tvAddressFrom);
            viewHolder.tvAddressTo = (TextView) rootView.findViewById(R.id.tvAddressTo);
            viewHolder.tvSumm = (TextView) rootView.findViewById(R.id.tvSumm);
            viewHolder.tvCashService = (TextView) rootView.findViewById(R.id.tvCashServices);
            viewHolder.tvReturnMode = (TextView) rootView.findViewById(R.id.tvReturnMode);
            viewHolder.llOrderListItem = (LinearLayout)rootView.findViewById(R.id.llOrderListItem);
            viewHolder.llFooterListItem = (LinearLayout)rootView.findViewById(R.id.llFooterChildListView);
            viewHolder.llReword = (LinearLayout)rootView.findViewById(R.id.llReword);
            viewHolder.llAddressFromOrder = (LinearLayout)rootView.findViewById(R.id.llAddressFromOrder);
            viewHolder.llTotalWeight = (LinearLayout)rootView.findViewById(R.id.llTotalWeight);
            viewHolder.tvReword = (TextView)rootView.findViewById(R.id.tvReword);
            viewHolder.llHeaderListItem = (LinearLayout)rootView.findViewById(R.id.llHeaderChildListView);
            viewHolder.tvAddressGroup = (TextView)rootView.findViewById(R.id.tvAddressGroup);
            viewHolder.tvTotalWeight = (TextView)rootView.findViewById(R.id.tvTotalWeight);
            rootView.setTag(viewHolder);
        }else{
            viewHolder = (OrderItemViewHolder) rootView.getTag();
        }

        GroupOrderListItemModel groupOrderListItemModel = mGroupOrderListItemModels.get(groupPosition);

        // Rows inside a real group get a wider left indent, e.g. at density 1.5 the padding
        // becomes 45 on the left and 15 elsewhere; rows of the id-0 group get 15 on all sides.
        if(groupOrderListItemModel.getId()!= 0) {
            int padding = (int) (PADDING_ITEM_DEFAULT * mDensity);
            int paddingGroud = (int) (PADDING_ITEM_IN_GROUP * mDensity);
            rootView.setPadding(paddingGroud, padding, padding, padding);
        }else{
            int padding = (int) (PADDING_ITEM_DEFAULT * mDensity);
            rootView.setPadding(padding, padding, padding, padding);
        }

        final OrderListItemModel model = mGroupOrderListItemModels.get(groupPosition).getOrderListItems().get(childPosition);
        // A package id of -1 marks the footer row of a group
        if(model.getPackageId() == -1) {
            viewHolder.llOrderListItem.setVisibility(View.GONE);
            viewHolder.llHeaderListItem.setVisibility(View.GONE);
            viewHolder.llFooterListItem.setVisibility(View.VISIBLE);
            // Footer rows overwrite the padding set above with zero and a white background.
            rootView.setPadding(0,0,0,0);
            rootView.setBackgroundColor(Color.WHITE);
        }
        else
        {
            viewHolder.llOrderListItem.setVisibility(View.VISIBLE);
            viewHolder.llFooterListItem.setVisibility(View.GONE);
            // The first entry of an address group is shown only as a header carrying its pickup
            // address, with no padding; that entry's own order details are not drawn in this row.
            if(model.isFirstOfAddressGroup()){
                viewHolder.llHeaderListItem.setVisibility(View.VISIBLE);
                viewHolder.tvAddressGroup.setText(model.getAdressFrom());
                viewHolder.llOrderListItem.setVisibility(View.GONE);
                rootView.setPadding(0,0,0,0);
                rootView.setBackgroundColor(Color.WHITE);
            }
            else{
                viewHolder.llHeaderListItem.setVisibility(View.GONE);
                viewHolder.llOrderListItem.setVisibility(View.VISIBLE);
                viewHolder.tvStatus.setText(model.getStatusName());
                viewHolder.tvDateFrom.setText(model.getDateFrom());
                viewHolder.tvAddressFrom.setText(model.getAdressFrom());
                viewHolder.tvAddressTo.setText(model.getAddresTo());
                viewHolder.tvSumm.setText(model.getSum());
                // Package id -1 was handled above, so the reward shows here only for non-zero
                // rewards on entries whose package id is zero or another negative value.
                if(model.getReword()!=0 && model.getPackageId()<=0) {
                    viewHolder.llReword.setVisibility(View.VISIBLE);
                    viewHolder.tvReword.setText(Double.toString(model.getReword()));
                }else{
                    viewHolder.llReword.setVisibility(View.GONE);
                }

                // A null list and an empty list both hide the cash-service label.
                if (model.getOrderPositionItems() != null && model.getOrderPositionItems().size() != 0) {
                    viewHolder.tvCashService.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvCashService.setVisibility(View.GONE);
                }
                if (model.getReturnOrder() == OrderListItemModel.ReturnMode.WithReturn) {
                    viewHolder.tvReturnMode.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvReturnMode.setVisibility(View.GONE);
                }
                viewHolder.tvTotalWeight.setText(String.format(mContext.getString(R.string.weight),Double.toString(model.getWeight())));
                // Order id and availability are copied into the holder so anything that reads the
                // row's tag can get them without the model.
                viewHolder.orderId = model.getId();
                viewHolder.available = model.isAvailable();
                // The order whose id matches TimerSingleton is tinted. This check comes before the
                // address-group check, so that order is highlighted even when it also belongs to
                // an address group; its pickup address is shown as for any other order.
                if(model.getId() == TimerSingleton.getInstance().getOrderId()){
                    viewHolder.llAddressFromOrder.setVisibility(model.isContainsInAddressGroup() ? View.GONE : View.VISIBLE);
                    // Alpha 50 of 255 gives a light translucent red tint over the list background.
                    rootView.setBackgroundColor(Color.argb(50,150,30,30));
                }else if(model.isContainsInAddressGroup()){
                    viewHolder.llAddressFromOrder.setVisibility(View.GONE);
                    rootView.setBackgroundColor(Color.argb(50,150,30,30));
                }else{
                    viewHolder.llAddressFromOrder.setVisibility(View.VISIBLE);
                    rootView.setBackgroundColor(Color.WHITE);
                }
            }
        }

        return rootView;
    }

    /**
     * Views and values of one child row; public so code outside the adapter can read it from a
     * row's tag.
     */
    public static class OrderItemViewHolder {
        public LinearLayout llFooterListItem;
        public LinearLayout llOrderListItem;
        public TextView tvStatus;
        public TextView tvDateFrom;
        public TextView tvAddressFrom;
        public TextView tvAddressTo;
        public TextView tvSumm;
        public TextView tvCashService;
        public TextView tvReturnMode;
        public int orderId;
        public boolean available;
        public LinearLayout llReword;
        public LinearLayout llAddressFromOrder;
        public LinearLayout llTotalWeight;
        public TextView tvReword;
        public TextView tvTotalWeight;
        public LinearLayout llHeaderListItem;
        public TextView tvAddressGroup;
    }
}
