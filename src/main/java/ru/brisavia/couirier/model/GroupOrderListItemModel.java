/*
 * Models a group of orders shown as one block in an order list, with its id, title, orders and
 * summary values. recalculateOrderList sorts the orders by start time, then takes the earliest and
 * latest orders for the group's date and time range. It sums reward and weight, then rebuilds the
 * list so that orders sharing a pickup address sit under a header item. Last, it appends a footer
 * item.
 */
package ru.brisavia.couirier.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.brisavia.couirier.helper.TimeHelper;

public class GroupOrderListItemModel {
    private long mId;
    private String mTitle;
    private String mGroupDate;
    private String mGroupStartTime;
    private String mGroupEndTime;
    /**
     * Both totals start at 0, and recalculation adds each order's value onto the total as it
     * stands.
     */
    private double mGroupReword = 0;
    private double mTotalGroupWeight = 0;
    /**
     * Both stay null until recalculateOrderList runs with a nonzero id.
     */
    private OrderListItemModel mMinOrderListItemModel;
    private OrderListItemModel mMaxOrderListItemModel;
    /**
     * The constructor and setOrdersList store the caller's list itself, so sorting and removals
     * during recalculation change that list too.
     */
    private List<OrderListItemModel> mOrderListItemModels = new ArrayList<OrderListItemModel>();

    public GroupOrderListItemModel() { }

    public GroupOrderListItemModel(long id, String title) {
        mId = id;
        mTitle = title;
    }

    public GroupOrderListItemModel(long id, String title, List<OrderListItemModel> items) {
        this(id, title);
        mOrderListItemModels = items;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getId() {
        return this.mId;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return this.mTitle;
    }

    /**
     * Sets orders list
     * @param list
     */
    public void setOrdersList(List<OrderListItemModel> list) {
        mOrderListItemModels = list;
    }

    /**
     * Returns list of order list item models
     * @return
     */
    public List<OrderListItemModel> getOrderListItems() {
        return mOrderListItemModels;
    }

    /**
     * Returns order list item with min date
     * @return
     */
    public OrderListItemModel getMinOrderListItemModel() { return mMinOrderListItemModel; }

    /**
     * Returns order list item with max date
     * @return
     */
    public OrderListItemModel getMaxOrderListItemModel() { return mMaxOrderListItemModel; }

    public double getGroupReword() {
        return mGroupReword;
    }

    public void setGroupReword(double reword) {
        mGroupReword = reword;
    }

    public void setGroupDate(String groupDate) {
        this.mGroupDate = groupDate;
    }

    public String getGroupDate() {
        return this.mGroupDate;
    }

    public void setGroupStartTime(String groupStartTime) {
        this.mGroupStartTime = groupStartTime;
    }

    public String getGroupStartTime() {
        return this.mGroupStartTime;
    }

    public void setGroupEndTime(String groupEndTime) {
        this.mGroupEndTime = groupEndTime;
    }

    public void setTotalGroupWeight(double totalGroupWeight) {
        this.mTotalGroupWeight = totalGroupWeight;
    }

    public double getTotalGroupWeight() {
        return this.mTotalGroupWeight;
    }

    public String getGroupEndTime() {
        return this.mGroupEndTime;
    }

    /**
     * Sorts orders by start time, computes group totals and times,
     * groups orders by pickup address and appends a footer item
     */
    public void recalculateOrderList() {
        // With id 0 nothing is computed; with a nonzero id the list must hold at least one order,
        // since element 0 is read.
        if (mId != 0) {
            Collections.sort(mOrderListItemModels, new Comparator<OrderListItemModel>() {
                public int compare(OrderListItemModel order1, OrderListItemModel order2) {
                    // Long.compare orders the times without the overflow that subtracting two
                    // longs could cause.
                    return Long.compare(order1.getStartTimeInMills(), order2.getStartTimeInMills());
                }
            });

            // After sorting, the maximum is the order that starts last, so the group end time
            // comes from that order's end, not from the latest end overall.
            mMinOrderListItemModel      = mOrderListItemModels.get(0);
            mMaxOrderListItemModel      = mOrderListItemModels.get(mOrderListItemModels.size() - 1);

            for (OrderListItemModel itemModel : mOrderListItemModels) {
                mGroupReword += itemModel.getReword();
            }

            // Date and start time come from the earliest order's start, and end time from the
            // last-starting order's end, via TimeHelper.
            mGroupDate = TimeHelper.getDate(mMinOrderListItemModel.getDateFrom());
            mGroupStartTime = TimeHelper.getTime(mMinOrderListItemModel.getDateFrom());
            mGroupEndTime = TimeHelper.getTime(mMaxOrderListItemModel.getDateTo());

            calculateTotalWeight();
            // Grouping works on the list sorted above, so the orders inside each address group
            // keep their start-time order.
            addressGroup();

            OrderListItemModel footer = new OrderListItemModel();
            footer.setPackageId(-1);
            // Added after grouping, so the footer is never part of an address group and is always
            // the last item.
            mOrderListItemModels.add(footer);
        }
    }

    private void calculateTotalWeight() {
        for (OrderListItemModel itemModel : mOrderListItemModels) {
            mTotalGroupWeight += itemModel.getWeight();
        }
    }

    /**
     * Example: sorted [A at X, B at Y, C at X] becomes [header X, A, C, B]; each group takes the
     * position of its first order, and later matches are pulled forward from their own places.
     */
    private void addressGroup() {
        List<OrderListItemModel> correctOrderItemModels = new ArrayList<OrderListItemModel>();
        List<OrderListItemModel> fakeOrderModels;
        OrderListItemModel orderModel;
        OrderListItemModel fakeOrderModel;
        boolean isContainsInAddressGroup;

        for (int i = 0; i < mOrderListItemModels.size(); i++) {
            orderModel = mOrderListItemModels.get(i);
            isContainsInAddressGroup = false;
            fakeOrderModels = null;

            for (int j = i + 1; j < mOrderListItemModels.size(); j++) {
                // The outer order's pickup address must not be null, since equals is called on it.
                if (orderModel.getAdressFrom().equals(mOrderListItemModels.get(j).getAdressFrom())) {
                    if (fakeOrderModels == null) {
                        fakeOrderModels = new ArrayList<OrderListItemModel>();
                    }

                    isContainsInAddressGroup = true;
                    mOrderListItemModels.get(j).setIsContainsInAddressGroup(true);
                    fakeOrderModels.add(mOrderListItemModels.get(j));
                    // Removes the match from the source list, which is the caller's list, and
                    // steps j back so the element shifted into slot j is checked next.
                    mOrderListItemModels.remove(j--);
                }
            }

            if (isContainsInAddressGroup) {
                // The header item holds only the shared address and the first-of-group flag.
                fakeOrderModel = new OrderListItemModel();
                fakeOrderModel.setIsContainsInAddressGroup(true);
                fakeOrderModel.setIsFirstOfAddressGroup(true);
                fakeOrderModel.setAdressFrom(orderModel.getAdressFrom());
                orderModel.setIsContainsInAddressGroup(true);

                // Two inserts at index 0 give header, then the first order, then the later
                // matches.
                fakeOrderModels.add(0, orderModel);
                fakeOrderModels.add(0, fakeOrderModel);
                correctOrderItemModels.addAll(fakeOrderModels);
            } else {
                correctOrderItemModels.add(orderModel);
            }
        }

        mOrderListItemModels = correctOrderItemModels;
    }
}
