/*
 * Stand-in for the Yandex MapKit library's GeoPoint, which is not served: a latitude and
 * longitude in degrees.
 */
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {

    private double mLat;
    private double mLon;

    public GeoPoint(double lat, double lon) {
        mLat = lat;
        mLon = lon;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public void setLon(double lon) {
        mLon = lon;
    }

    @Override
    public String toString() {
        return mLat + "," + mLon;
    }
}
