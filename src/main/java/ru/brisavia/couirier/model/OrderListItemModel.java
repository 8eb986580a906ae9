/*
 * Holds the summary fields of an order: identity, description and sum, pickup and drop-off points
 * and times, status, return mode, package, reward and its positions. Most members are plain
 * setter/getter pairs. setDateFrom also parses the pickup date into mStartTimeInMills,
 * getTotalWeight sums the positions, and isAvailable maps a numeric availability code to a
 * boolean. The address-group flags are only stored here for callers to set and read.
 */
package ru.brisavia.couirier.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderListItemModel {

    /**
     * Shared by every instance to parse pickup dates in the pattern year-month-day
     * hour:minute:second, using the device's default time zone.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public enum ReturnMode {
        WithoutReturn, WithReturn;
    }

    protected double mReword;
    protected boolean mIsFirstItemOfAddressGroup = false;
    protected boolean mIsContainsInAddressGroup = false;

    /**
     * -1 means no value has been set, and isAvailable counts it as available, the same as 1.
     */
    protected int mAvailable = -1;
    protected int mId;
    protected String mDescription;
    protected String mSum;
    protected int mMode;
    protected String mLatitudeFrom;
    protected String mLongitudeFrom;
    protected String mAdressFrom;
    protected String mAddresTo;
    protected String mDateFrom;
    protected String mDateTo;
    protected int mStatusId;
    protected String mStatusName;
    protected ReturnMode mReturnOrder;
    protected long mPackageId;
    /**
     * Set only by setDateFrom; the full constructor assigns mDateFrom directly, so this stays 0
     * until setDateFrom is called.
     */
    protected long mStartTimeInMills;
    protected double mWeight;

    public OrderListItemModel() {
        super();
    }

    /**
     * May be null until setOrderPositionItemsList runs; getTotalWeight treats null as no
     * positions. The setter stores the caller's list itself, so later changes to that list show up
     * here.
     */
    protected List<OrderPositionModel> mOrderPositionItems;

    /**
     * Copies each argument into its field without parsing, so mStartTimeInMills is not derived
     * from dateFrom and mAvailable stays -1.
     */
    public OrderListItemModel(int id, String desc, String sum, int mode,
                              String latitudeFrom, String longitudeFrom, String addresFrom,
                              String addresTo, String dateFrom, String dateTo, int statusId, String statusName,
                              ReturnMode returnOrder, long packageId, double reword, double weight) {
        super();

        mId = id;
        mDescription = desc;
        mSum = sum;
        mMode = mode;
        mLatitudeFrom = latitudeFrom;
        mLongitudeFrom = longitudeFrom;
        mAdressFrom = addresFrom;
        mAddresTo = addresTo;
        mDateFrom = dateFrom;
        mDateTo = dateTo;
        mStatusId = statusId;
        mStatusName = statusName;
        mReturnOrder = returnOrder;
        mPackageId = packageId;
        mReword = reword;
        mWeight = weight;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getSum() {
        return mSum;
    }

    public void setSum(String sum) {
        mSum = sum;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public String getLatitudeFrom() {
        return mLatitudeFrom;
    }

    public void setLatitudeFrom(String latitude) {
        mLatitudeFrom = latitude;
    }

    public String getLongitudeFrom() {
        return mLongitudeFrom;
    }

    public void setLongitudeFrom(String longitude) {
        mLongitudeFrom = longitude;
    }

    public String getAdressFrom() {
        return mAdressFrom;
    }

    public void setAdressFrom(String adressFrom) {
        mAdressFrom = adressFrom;
    }

    public String getAddresTo() {
        return mAddresTo;
    }

    public void setAddresTo(String addresTo) {
        mAddresTo = addresTo;
    }

    public String getDateFrom() {
        return mDateFrom;
    }

    /**
     * Parses dateFrom with SIMPLE_DATE_FORMAT into milliseconds since the epoch; parse ignores any
     * text after a matching prefix. Text that does not start with the pattern, such as a bare time
     * like 12:30, throws ParseException, which is printed and sets the start time to 0, while
     * mDateFrom still keeps the raw text.
     */
    public void setDateFrom(String dateFrom) {
        this.mDateFrom = dateFrom;

        try {
            Date starTime = SIMPLE_DATE_FORMAT.parse(dateFrom);
            mStartTimeInMills = starTime.getTime();
        } catch (ParseException e) {
            mStartTimeInMills = 0;
            e.printStackTrace();
        }
    }

    public String getDateTo() {
        return mDateTo;
    }

    public void setDateTo(String dateTo) {
        this.mDateTo = dateTo;
    }

    public int getStatusId() {
        return mStatusId;
    }

    public void setStatusId(int statusId) {
        this.mStatusId = statusId;
    }

    public String getStatusName() {
        return mStatusName;
    }

    public void setStatusName(String statusName) {
        this.mStatusName = statusName;
    }

    public void setOrderPositionItemsList(List<OrderPositionModel> orderPositionModels) {
        mOrderPositionItems = orderPositionModels;
    }

    public List<OrderPositionModel> getOrderPositionItems() {
        return mOrderPositionItems;
    }

    public ReturnMode getReturnOrder() {
        return mReturnOrder;
    }

    public void setReturnOrder(ReturnMode retrunOrder) {
        this.mReturnOrder = retrunOrder;
    }

    public void setPackageId(long packageId) {
        this.mPackageId = packageId;
    }

    public long getPackageId() {
        return mPackageId;
    }

    public long getStartTimeInMills() {
        return mStartTimeInMills;
    }

    public double getWeight() {
        return mWeight;
    }

    public void setWeight(double weight) {
        this.mWeight = weight;
    }

    /**
     * Sums weight times quantity over the positions and ignores mWeight; for example, positions of
     * 0.5 × 4 and 1.2 × 1 give 3.2. A null or empty list gives 0.
     */
    public double getTotalWeight() {
        double totalWeight = 0;
        if (mOrderPositionItems != null) {
            for (OrderPositionModel orderPositionModel : mOrderPositionItems) {
                totalWeight += orderPositionModel.getWeight() * orderPositionModel.getQuantity();
            }
        }
        return totalWeight;
    }

    public void setReword(double reword) {
        mReword = reword;
    }

    public double getReword() {
        return mReword;
    }

    public void setIsFirstOfAddressGroup(boolean isFirstOfAddressGroup) {
        mIsFirstItemOfAddressGroup = isFirstOfAddressGroup;
    }

    public void setIsContainsInAddressGroup(boolean isContainsInAddressGroup) {
        mIsContainsInAddressGroup = isContainsInAddressGroup;
    }

    public boolean isFirstOfAddressGroup() {
        return mIsFirstItemOfAddressGroup;
    }

    public boolean isContainsInAddressGroup() {
        return mIsContainsInAddressGroup;
    }

    /**
     * True for 1 and for the unset default -1; 0 or any other code gives false, so setAvailable(0)
     * makes the order unavailable.
     */
    public boolean isAvailable() {
        return mAvailable == 1 || mAvailable == -1;
    }

    public void setAvailable(int available) {
        mAvailable = available;
    }

}
