/*
 * Shows orders in a pull-to-refresh expandable list grouped by package. The caller supplies a
 * refresh listener and an API helper. A pull starts the spinner and calls that listener. The
 * caller then delivers results through setOrderList, which groups and renders them, or stops the
 * spinner through releaseRefreshLayout. Tapping an order fetches its details through the API
 * helper behind a progress dialog and opens OrderInfoActivity with the parsed model. The last list
 * passed in is kept so onCreateView can draw it again when the view is rebuilt.
 */
package ru.brisavia.couirier.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.brisavia.couirier.OrderInfoActivity;
import ru.brisavia.couirier.R;
import ru.brisavia.couirier.adapter.OrderExpandableListAdapter;
import ru.brisavia.couirier.api.OnRequestFinished;
import ru.brisavia.couirier.api.parser.OrderInfoParser;
import ru.brisavia.couirier.helper.CouirierApiServiceHelper;
import ru.brisavia.couirier.helper.LogSDHelper;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.helper.ToastHelper;
import ru.brisavia.couirier.model.GroupOrderListItemModel;
import ru.brisavia.couirier.model.OrderInfoModel;
import ru.brisavia.couirier.model.OrderListItemModel;
import ru.brisavia.couirier.model.api.ErrorApiModel;

public class OrdersListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ExpandableListView.OnChildClickListener {
    public static final String TAG = "Order List Fragment";

    private OrderExpandableListAdapter mOrderExpandableListAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Supplied by the caller through setRefreshCallback. It must be set before the user can pull,
     * or onRefresh dereferences null.
     */
    private SwipeRefreshLayout.OnRefreshListener mSwipeRefreshCallback;
    /**
     * Holds the list exactly as the caller passed it, not the grouped copy, so the view can be
     * rebuilt from it.
     */
    private List<OrderListItemModel> mOrderList = new ArrayList<>();
    private ExpandableListView mExpandableListView;
    private ProgressDialogHelper mProgressDialogHelper;
    private CouirierApiServiceHelper mCouirierApiServiceHelper;

    public final static String BUNDLE_KEY = "MODE";
    public final static int ARGUMENT_ORDERS = 1;
    public final static int ARGUMENT_MY_ORDERS = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_list, container, false);


        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark);
        hackDistanceSwipe();
        mExpandableListView = (ExpandableListView) v.findViewById(android.R.id.list);
        // The spinner shows from the start and keeps going until setOrderList renders or
        // releaseRefreshLayout stops it.
        mSwipeRefreshLayout.setRefreshing(true);
        mExpandableListView.setOnChildClickListener(this);
        mExpandableListView.setEmptyView(v.findViewById(android.R.id.empty));


        // A list delivered earlier, or kept while the view was destroyed, is rendered again
        // straight away.
        if (!mOrderList.isEmpty()) {
            setOrderList(mOrderList);
        }
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());
        return v;
    }

    // Shortens the pull distance needed to trigger a refresh by setting a private field of SwipeRefreshLayout
    private void hackDistanceSwipe() {
        final ViewTreeObserver vto = mSwipeRefreshLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The trigger distance is 60% of the parent's height, capped at 200dp. For
                // example, a 500px parent at density 2 gives min(300, 400) = 300px.
                float distanceToTriggerSync = Math.min(((View) mSwipeRefreshLayout.getParent()).getHeight() * 0.6f, 200 * metrics.density);

                try {
                    Field field = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
                    field.setAccessible(true);
                    field.setFloat(mSwipeRefreshLayout, distanceToTriggerSync);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The listener removes itself so the field is set once, after the first layout has
                // a real parent height.
                mSwipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    public static OrdersListFragment newInstance(String text) {
        return new OrdersListFragment();
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        // The actual loading belongs to the caller's listener. This fragment only shows the
        // spinner.
        mSwipeRefreshCallback.onRefresh();
    }


    public void setOrderList(List<OrderListItemModel> ordersList) {
        // When detached, the call is ignored entirely and the stored list is not replaced.
        if (getActivity() != null) {
            this.mOrderList = ordersList;
            // Grouping takes the orders out of the list, so it works on a copy and the caller's
            // list stays whole for the map tab and for the reload in onStart.
            ordersList = new ArrayList<>(ordersList);
            // The toast shows the count followed by the noun form that getNumEnding picks for it.
            Toast.makeText(getActivity(),
                    String.format("%s %d %s", getString(R.string.has_loaded), ordersList.size(), getNumEnding(ordersList.size())),
                    Toast.LENGTH_LONG).show();
            List<GroupOrderListItemModel> groupList = new ArrayList<>();
            OrderListItemModel itemModel;
            GroupOrderListItemModel groupOrderListItem;
            long currentPackageId;
            // Orders sharing a package go into one group; consecutive orders without a package form their own group
            for (int i = 0; i < ordersList.size(); i++) {
                itemModel = ordersList.get(i);
                currentPackageId = itemModel.getPackageId();
                if (currentPackageId != 0L) {
                    groupOrderListItem = new GroupOrderListItemModel(currentPackageId,
                            String.format(getString(R.string.group_title_pattern), currentPackageId));
                    // The inner scan takes every order with this package id from anywhere later in
                    // the list, not just the neighbouring ones. j-- is needed because remove
                    // shifts the next item into slot j.
                    for (int j = i; j < ordersList.size(); j++) {
                        itemModel = ordersList.get(j);
                        if (itemModel.getPackageId() == currentPackageId) {
                            groupOrderListItem.getOrderListItems().add(itemModel);
                            ordersList.remove(j);
                            j--;
                        }
                    }
                    // Undoes the loop's i++ so the next pass starts at the item that now occupies
                    // the removed head slot.
                    i--;
                    groupList.add(groupOrderListItem);
                } else {
                    groupOrderListItem = new GroupOrderListItemModel(currentPackageId, "");
                    int j = i;
                    // Collects package-less orders only while they are adjacent. It stops at the
                    // first packaged order or when the list runs out.
                    while (ordersList.size() > 0) {
                        itemModel = ordersList.get(j);
                        if (itemModel.getPackageId() == 0L) {
                            groupOrderListItem.getOrderListItems().add(itemModel);
                            // j stays at i, because the next item has shifted into the removed
                            // slot.
                            ordersList.remove(j);
                        } else {
                            break;
                        }
                    }
                    groupList.add(groupOrderListItem);
                    i--;
                }
            }

            for (GroupOrderListItemModel group : groupList)
                group.recalculateOrderList();

            // The view can be missing when setOrderList runs before onCreateView. The stored
            // mOrderList is then drawn once the view exists.
            if (mExpandableListView != null && getActivity() != null) {
                mOrderExpandableListAdapter = new OrderExpandableListAdapter(getActivity(), groupList);
                mSwipeRefreshLayout.setRefreshing(false);
                mExpandableListView.setAdapter(mOrderExpandableListAdapter);
                // Only package-less groups, which have id 0, start expanded. Package groups start
                // collapsed.
                for (int i = 0; i < groupList.size(); i++)
                    if (groupList.get(i).getId() == 0L)
                        mExpandableListView.expandGroup(i);
                // A transparent drawable hides the default expand and collapse arrow.
                mExpandableListView.setGroupIndicator(getResources().getDrawable(android.R.color.transparent));
                mExpandableListView.setOnChildClickListener(this);
            }
        }
    }

    public void releaseRefreshLayout() {
        // Null-checked because this can be called before the view exists.
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Picks one of three noun forms from order_list_format by the last two digits. Index 0 is for
     * 1, 21 and 101. Index 1 is for endings 2–4, such as 23. Index 2 is for 0, 5–9 and 11–19. The
     * array needs at least three entries.
     */
    private String getNumEnding(int number) {
        String[] nouns = getResources().getStringArray(R.array.order_list_format);

        // Taking the remainder lets the teens rule apply at any size. For example, 112 becomes 12,
        // which falls in 11–19 and so takes nouns[2].
        number = number % 100;
        if (number >= 11 && number <= 19) {
            return nouns[2];
        } else {
            switch (number % 10) {
                case 1:
                    return nouns[0];
                case 2:
                case 3:
                case 4:
                    return nouns[1];
                default:
                    return nouns[2];
            }
        }
    }


    public void setApiServiceHelper(CouirierApiServiceHelper couirierApiServiceHelper) {
        this.mCouirierApiServiceHelper = couirierApiServiceHelper;
    }

    public void setRefreshCallback(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        this.mSwipeRefreshCallback = onRefreshListener;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
        // A child whose adapter id is 0 collapses its group instead of loading an order.
        if (id == 0) {
            mExpandableListView.collapseGroup(groupPosition);
            mExpandableListView.invalidate();
        } else {
            mProgressDialogHelper.initProgressDialog(getString(R.string.title_pd_load_order_info), getString(R.string.message_pd_login));
            mProgressDialogHelper.show();
            // The adapter's view holder stored in the tag carries the order id and its
            // availability.
            final OrderExpandableListAdapter.OrderItemViewHolder holder = (OrderExpandableListAdapter.OrderItemViewHolder) v.getTag();
            mCouirierApiServiceHelper.getOrderItemInfo(holder.orderId, new OnRequestFinished() {
                @Override
                public void onRequestSucced(String action, int code, String resposne) {
                    LogSDHelper.writeLog(TAG, "getOrderItemInfo succed");
                    // The fragment may have been detached while the request ran. In that case the
                    // response is dropped and nothing touches the dialog or starts an activity.
                    if (getActivity() != null) {
                        mProgressDialogHelper.dismiss();
                        OrderInfoParser parser = new OrderInfoParser(resposne);
                        parser.parse();
                        OrderInfoModel orderInfoModel = parser.getOrderInfo();
                        mProgressDialogHelper.dismiss();
                        Intent orderInfoIntent = new Intent(getActivity(), OrderInfoActivity.class);
                        Bundle b = new Bundle();
                        b.putParcelable("bundle_order_info", orderInfoModel);
                        // An order not marked available opens with the "action_order_show" action,
                        // so OrderInfoActivity can tell the two cases apart.
                        if (!((OrderExpandableListAdapter.OrderItemViewHolder) v.getTag()).available){
                            orderInfoIntent.setAction("action_order_show");
                        }
                        orderInfoIntent.putExtras(b);
                        startActivity(orderInfoIntent);
                    }
                }

                @Override
                public void onRequsetFailed(String action, int code, ErrorApiModel errorModel) {
                    if (getActivity() != null) {
                        mProgressDialogHelper.dismiss();
                        ToastHelper.showErrorMessage(getActivity(), errorModel, getString(R.string.error_occured));
                    }
                }
            });
        }
        // Returning true marks every child click as handled, including the collapse case.
        return true;
    }
}
