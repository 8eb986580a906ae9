/*
 * Holds two string settings, a receipt mode and an item-editor mode, and passes them between
 * Android components as a Parcelable.
 */
package ru.brisavia.couirier.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiConfig implements Parcelable {
	/**
	 * DISABLED and ITEM_EDITOR_DISABLED hold the same string, so a value tells which setting it is
	 * only through the field it was read from.
	 */
	public static final String DISABLED = "disabled";
	public static final String ITEM = "item";
	public static final String DELIVERY = "delivery";
	public static final String ITEM_AND_DELIVERY = "item_and_delivery";
	public static final String ITEM_EDITOR_ENABLED = "enabled";
	public static final String ITEM_EDITOR_DISABLED = "disabled";

	private String mReceipt;
	private String mItemEditor;
	/**
	 * Rebuilds an ApiConfig through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<ApiConfig> CREATOR = new Parcelable.Creator<ApiConfig>() {
		@Override
		public ApiConfig createFromParcel(Parcel source) {
			return new ApiConfig(source);
		}

		@Override
		public ApiConfig[] newArray(int size) {
			return new ApiConfig[size];
		}
	};

	public ApiConfig() {

	}

	/**
	 * Reads the fields in the order writeToParcel writes them, receipt then item editor; changing
	 * one order means changing the other.
	 */
	private ApiConfig(Parcel source) {
		mReceipt = source.readString();
		mItemEditor = source.readString();
	}

	public ApiConfig(String receipt, String itemEditor) {
		this.mReceipt = receipt;
		this.mItemEditor = itemEditor;
	}

	public void setReceipt(String receipt) {
		this.mReceipt = receipt;
	}

	public void setItemEditor(String itemEditor) {
		this.mItemEditor = itemEditor;
	}

	public String getReceipt() {
		return mReceipt;
	}

	public String getItemEditor() {
		return mItemEditor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mReceipt);
		dest.writeString(mItemEditor);
	}
}
