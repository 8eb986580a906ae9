/*
 * Holds the full detail of one courier order on top of the fields it inherits, and lets Android
 * pass it between components as a Parcelable. writeToParcel flattens the inherited and own fields
 * into a Parcel in one fixed sequence. CREATOR rebuilds an instance through the private Parcel
 * constructor, which reads them back in that same sequence. Outside of parceling the class is a
 * plain holder: each getter returns the field its setter stored, with no checks or conversion.
 */
package ru.brisavia.couirier.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Extends OrderListItemModel, so the Parcel layout below also covers inherited fields such as mId,
 * mDescription, mSum, mStatusId, the from/to addresses and dates, the position list and mReword.
 */
public class OrderInfoModel extends OrderListItemModel implements Parcelable {
    protected int mPlaces;
    protected int mLength;
    protected int mWidth;
    protected int mHeight;
    /**
     * Hides the base class's mWeight; the overridden getWeight and setWeight and both Parcel
     * methods use this field, so the inherited one stays at 0 for instances of this class.
     */
    protected double mWeight;
    protected double mDelivertSumm;
    protected String mCreatedDay;
    protected int mUrgent;
    protected String mClientFrom;
    protected String mPhoneFrom;
    protected String mCommentFrom;
    protected String mClientTo;
    protected String mPhoneTo;
    protected String mCommentTo;
    protected String mLatTo;
    protected String mLonTo;

    protected String mAppartmentFrom;
    protected String mAppartmentTo;

    protected String mPaymentStatus;
    protected String mPaymentMethodName;
    protected String mPaymentMethodCode;
    protected String mReceiptStatus;
    protected ApiConfig mApiConfig;
    protected double mItemsCost;
    /**
     * These four start as empty strings, not null, so an instance built with the public
     * constructor returns non-null values from their getters until a setter runs.
     */
    protected String mSeller = "";
    protected String mInn = "";
    protected String mOfferText = "";
    protected String mPromoText = "";

    /**
     * Fixed payment method codes; nothing in this class sets or compares against them.
     */
    public static final String PAYMENT_METHOD_CODE_PAID = "paid";
    public static final String PAYMENT_METHOD_CODE_NOT_PAID = "not_paid";

    /**
     * Reads fields in exactly the order and with the same types that writeToParcel writes them.
     * Parcel data carries no field names, so adding, removing or reordering a field on one side
     * only shifts every later read and yields wrong values. Assignments go straight to the fields
     * and bypass the setters, so setDateFrom's parsing does not run and mStartTimeInMills stays 0
     * after unparceling.
     */
    private OrderInfoModel(Parcel in) {
        mId = in.readInt();
        mPlaces = in.readInt();
        mLength = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mWeight = in.readDouble();
        mDelivertSumm = in.readDouble();
        mUrgent = in.readInt();
        mDescription = in.readString();
        mSum = in.readString();
        mMode = in.readInt();
        mStatusId = in.readInt();
        mCreatedDay = in.readString();
        mClientFrom = in.readString();
        mPhoneFrom = in.readString();
        mAdressFrom = in.readString();
        mDateFrom = in.readString();
        mCommentFrom = in.readString();
        mClientTo = in.readString();
        mPhoneTo = in.readString();
        mAddresTo = in.readString();
        mDateTo = in.readString();
        mCommentTo = in.readString();
        mStatusName = in.readString();
        mLatitudeFrom = in.readString();
        mLongitudeFrom = in.readString();
        mLatTo = in.readString();
        mLonTo = in.readString();
        mAppartmentFrom = in.readString();
        mAppartmentTo = in.readString();
        mPaymentStatus = in.readString();
        mPaymentMethodName = in.readString();
        mPaymentMethodCode = in.readString();
        mReceiptStatus = in.readString();

        // A fresh list is created because readList adds into the list it is given; this class's
        // loader resolves each element's type, which must be one that writeList can write.
        mOrderPositionItems = new ArrayList<OrderPositionModel>();
        in.readList(mOrderPositionItems, getClass().getClassLoader());
        // writeParcelable accepts null, so a missing mApiConfig round-trips as null.
        mApiConfig = in.readParcelable(ApiConfig.class.getClassLoader());
        mItemsCost = in.readDouble();
        mSeller = in.readString();
        mInn = in.readString();
        mOfferText = in.readString();
        mPromoText = in.readString();
        // mReword is last on both sides; other inherited fields such as mReturnOrder, mPackageId,
        // mAvailable and the address-group flags are not in the layout and come back at their
        // declared defaults (null, 0, -1, false).
        mReword = in.readDouble();
    }

    /**
     * Leaves every field at its declared default; callers fill the order through the setters.
     */
    public OrderInfoModel() {
        super();
    }

    public int getPlaces() {
        return mPlaces;
    }

    public void setPlaces(int places) {
        mPlaces = places;
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int length) {
        mLength = length;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    @Override
    public double getWeight() {
        return mWeight;
    }

    @Override
    public void setWeight(double weight) {
        mWeight = weight;
    }

    public double getDelivertSumm() {
        return mDelivertSumm;
    }

    public void setDelivertSumm(double delivertSumm) {
        mDelivertSumm = delivertSumm;
    }

    public String getCreatedDay() {
        return mCreatedDay;
    }

    public void setCreatedDay(String createdDay) {
        mCreatedDay = createdDay;
    }

    public int getUrgent() {
        return mUrgent;
    }

    public void setUrgent(int urgent) {
        mUrgent = urgent;
    }

    public String getClientFrom() {
        return mClientFrom;
    }

    public void setClientFrom(String clientFrom) {
        mClientFrom = clientFrom;
    }

    public String getPhoneFrom() {
        return mPhoneFrom;
    }

    public void setPhoneFrom(String phoneFrom) {
        mPhoneFrom = phoneFrom;
    }

    public String getCommentFrom() {
        return mCommentFrom;
    }

    public void setCommentFrom(String commentFrom) {
        mCommentFrom = commentFrom;
    }

    public String getClientTo() {
        return mClientTo;
    }

    public void setClientTo(String clientTo) {
        mClientTo = clientTo;
    }

    public String getPhoneTo() {
        return mPhoneTo;
    }

    public void setPhoneTo(String phoneTo) {
        mPhoneTo = phoneTo;
    }

    public String getCommentTo() {
        return mCommentTo;
    }

    public void setCommentTo(String commentTo) {
        mCommentTo = commentTo;
    }

    public void setLatTo(String lat) {
        mLatTo = lat;
    }

    public void setLonTo(String lon) {
        mLonTo = lon;
    }

    public String getLatTo() {
        return mLatTo;
    }

    public String getLonTo() {
        return mLonTo;
    }

    public void setAppartmentFrom(String appartment) {
        mAppartmentFrom = appartment;
    }

    public void setAppartmentTo(String app) {
        mAppartmentTo = app;
    }

    public String getAppartmentFrom() {
        return mAppartmentFrom;
    }

    public String getAppartmentTo() {
        return mAppartmentTo;
    }

    public void setPaymentStatus(String status) {
        mPaymentStatus = status;
    }

    public void setPaymentMethodName(String name) {
        mPaymentMethodName = name;
    }

    public String getPaymentStatus() {
        return mPaymentStatus;
    }

    public String getPaymentMethodName() {
        return mPaymentMethodName;
    }

    public void setPaymenMethodCode(String paymentMethodCode) {
        mPaymentMethodCode = paymentMethodCode;
    }

    public String getPaymentMethodCode() {
        return mPaymentMethodCode;
    }

    public void setReceiptStatus(String receiptStatus) {
        mReceiptStatus = receiptStatus;
    }

    public String getReceiptStatus() {
        return mReceiptStatus;
    }

    public void setApiConfig(ApiConfig apiConfig) {
        mApiConfig = apiConfig;
    }

    public ApiConfig getApiConfig() {
        return mApiConfig;
    }

    /**
     * Stores the value that getItemsCost returns; the setter and getter names differ.
     */
    public void setItemCost(double itemCost) {
        mItemsCost = itemCost;
    }

    public double getItemsCost() {
        return mItemsCost;
    }

    public void setSeller(String seller) {
        mSeller = seller;
    }

    public String getSeller() {
        return mSeller;
    }

    public void setInn(String inn) {
        mInn = inn;
    }

    public String getInn() {
        return mInn;
    }

    public void setOfferText(String offerText) {
        mOfferText = offerText;
    }

    public String getOfferText() {
        return mOfferText;
    }

    public void setPromoText(String promoText) {
        mPromoText = promoText;
    }

    public String getPromoText() {
        return mPromoText;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the layout that the private constructor reads; flags are only passed on to the nested
     * ApiConfig. To add a field, append it here and read it at the same point in the constructor,
     * otherwise every later field is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mPlaces);
        dest.writeInt(mLength);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeDouble(mWeight);
        dest.writeDouble(mDelivertSumm);
        dest.writeInt(mUrgent);
        dest.writeString(mDescription);
        dest.writeString(mSum);
        dest.writeInt(mMode);
        dest.writeInt(mStatusId);
        dest.writeString(mCreatedDay);
        dest.writeString(mClientFrom);
        dest.writeString(mPhoneFrom);
        dest.writeString(mAdressFrom);
        dest.writeString(mDateFrom);
        dest.writeString(mCommentFrom);
        dest.writeString(mClientTo);
        dest.writeString(mPhoneTo);
        dest.writeString(mAddresTo);
        dest.writeString(mDateTo);
        dest.writeString(mCommentTo);
        dest.writeString(mStatusName);
        dest.writeString(mLatitudeFrom);
        dest.writeString(mLongitudeFrom);
        dest.writeString(mLatTo);
        dest.writeString(mLonTo);
        dest.writeString(mAppartmentFrom);
        dest.writeString(mAppartmentTo);
        dest.writeString(mPaymentStatus);
        dest.writeString(mPaymentMethodName);
        dest.writeString(mPaymentMethodCode);
        dest.writeString(mReceiptStatus);
        dest.writeList(mOrderPositionItems);
        dest.writeParcelable(mApiConfig, flags);
        dest.writeDouble(mItemsCost);
        dest.writeString(mSeller);
        dest.writeString(mInn);
        dest.writeString(mOfferText);
        dest.writeString(mPromoText);
        dest.writeDouble(mReword);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<OrderInfoModel> CREATOR = new Parcelable.Creator<OrderInfoModel>() {
        @Override
        public OrderInfoModel createFromParcel(Parcel in) {
            return new OrderInfoModel(in);
        }

        @Override
        public OrderInfoModel[] newArray(int size) {
            return new OrderInfoModel[size];
        }
    };
}
