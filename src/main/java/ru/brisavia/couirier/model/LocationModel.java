/*
 * Holds one location reading as strings (latitude, longitude, accuracy and speed) plus an optional
 * date, each read and replaced through plain accessors.
 */
package ru.brisavia.couirier.model;

public class LocationModel {
	protected String mLatitude;
	protected String mLongituede;
	protected String mAccurance;
	protected String mSpeed;
	protected String mDate;

	/**
	 * Leaves mDate null, so getDate returns null until setDate is called or the five-argument
	 * constructor is used.
	 */
	public LocationModel(String lat, String lon, String acc, String spd) {
		this.mLatitude = lat;
		this.mLongituede = lon;
		this.mAccurance = acc;
		this.mSpeed = spd;
	}

	public LocationModel(String lat, String lon, String acc, String spd, String date) {
		this(lat, lon, acc, spd);
		this.mDate = date;
	}

	public String getLat() {
		return mLatitude;
	}

	public String getLon() {
		return mLongituede;
	}

	public String getAcc() {
		return mAccurance;
	}

	public String getSpd() {
		return mSpeed;
	}

	public String getDate() {
		return mDate;
	}

	public void setLat(String lat) {
		this.mLatitude = lat;
	}

	public void setLon(String lon) {
		this.mLongituede = lon;
	}

	public void setAcc(String acc) {
		this.mAccurance = acc;
	}

	public void setSpd(String spd) {
		this.mSpeed = spd;
	}

	public void setDate(String date) {
		this.mDate = date;
	}
}
