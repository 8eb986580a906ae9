/*
 * Renders a flat list of OrderListItemModel into the same item_list_order layout the expandable
 * adapter uses for child rows. The list is held by reference and read on every call. getView looks
 * up its text views on every call rather than caching them, and fills status, date, addresses and
 * sum, toggling the cash-service and return labels.
 */
package ru.brisavia.couirier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.brisavia.couirier.R;
import ru.brisavia.couirier.model.OrderListItemModel;

public class OrdersListAdapter extends BaseAdapter {
    private List<OrderListItemModel> mListOrders;
    private LayoutInflater mLayoutInflater;

    public OrdersListAdapter(Context context, List<OrderListItemModel> models){
        mListOrders = models;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mListOrders.size();
    }

    @Override
    public Object getItem(int position) {
        return mListOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the row id, so ids follow row order rather than order
        // identity.
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {

        // A recycled view is reused as is; only a missing view is inflated.
        if (converView == null)
            converView = mLayoutInflater.inflate(R.layout.item_list_order, null);

        TextView tvStatus = (TextView) converView.findViewById(R.id.tvStatus);
        TextView tvDateFrom = (TextView) converView.findViewById(R.id.tvDateFrom);
        TextView tvAddressFrom = (TextView) converView.findViewById(R.id.tvAddressFrom);
        TextView tvAddressTo = (TextView) converView.findViewById(R.id.tvAddressTo);
        TextView tvSumm = (TextView) converView.findViewById(R.id.tvSumm);
        TextView tvCashService = (TextView) converView.findViewById(R.id.tvCashServices);
        TextView tvReturnMode = (TextView) converView.findViewById(R.id.tvReturnMode);

        OrderListItemModel model = mListOrders.get(position);
        tvStatus.setText(model.getStatusName());
        tvDateFrom.setText(model.getDateFrom());
        tvAddressFrom.setText(model.getAdressFrom());
        tvAddressTo.setText(model.getAddresTo());
        tvSumm.setText(model.getSum());
        // A null list and an empty list both hide the cash-service label.
        if (model.getOrderPositionItems()!=null && model.getOrderPositionItems().size() != 0) {
            tvCashService.setVisibility(View.VISIBLE);
        } else {
            tvCashService.setVisibility(View.GONE);
        }
        if(model.getReturnOrder() == OrderListItemModel.ReturnMode.WithReturn){
            tvReturnMode.setVisibility(View.VISIBLE);
        }
        else {
            tvReturnMode.setVisibility(View.GONE);
        }

        // The tag holds the order id as a boxed integer, unlike the expandable adapter whose child
        // row tags hold a view holder.
        converView.setTag(model.getId());

        return converView;
    }
}
