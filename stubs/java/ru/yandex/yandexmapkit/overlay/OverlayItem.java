/*
 * Stand-in for the Yandex MapKit library's OverlayItem, which is not served: one pin (a point
 * and its drawable) with an optional balloon.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {

    private final GeoPoint mGeoPoint;
    private final Drawable mDrawable;
    private BalloonItem mBalloonItem;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        mGeoPoint = geoPoint;
        mDrawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        mBalloonItem = balloonItem;
    }

    /** Used by the map view. */
    public BalloonItem getBalloonItem() {
        return mBalloonItem;
    }

    /** Used by the map view. */
    public Drawable getDrawable() {
        return mDrawable;
    }
}
