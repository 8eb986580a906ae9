package ru.brisavia.couirier.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One position of an order: what the client gets, how many, at what price. Active 0 marks a
 * position the client did not keep. Parcelable, so it travels in OrderInfoModel's list.
 */
public class OrderPositionModel implements Parcelable {
    private int mId;
    private int mOrderId;
    private String mName;
    private int mQuantity;
    private double mPrice;
    private int mActive;
    private double mWeight;

    public OrderPositionModel() {
    }

    public OrderPositionModel(int id, int orderId, String name, int quantity, double price, int active, double weight) {
        mId = id;
        mOrderId = orderId;
        mName = name;
        mQuantity = quantity;
        mPrice = price;
        mActive = active;
        mWeight = weight;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private OrderPositionModel(Parcel in) {
        this(in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readDouble(), in.readInt(), in.readDouble());
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getOrderId() {
        return mOrderId;
    }

    public void setOrderId(int orderId) {
        mOrderId = orderId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public int getActive() {
        return mActive;
    }

    public void setActive(int active) {
        mActive = active;
    }

    public double getWeight() {
        return mWeight;
    }

    public void setWeight(double weight) {
        mWeight = weight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mOrderId);
        dest.writeString(mName);
        dest.writeInt(mQuantity);
        dest.writeDouble(mPrice);
        dest.writeInt(mActive);
        dest.writeDouble(mWeight);
    }

    public static final Parcelable.Creator<OrderPositionModel> CREATOR = new Parcelable.Creator<OrderPositionModel>() {
        @Override
        public OrderPositionModel createFromParcel(Parcel in) {
            return new OrderPositionModel(in);
        }

        @Override
        public OrderPositionModel[] newArray(int size) {
            return new OrderPositionModel[size];
        }
    };
}
