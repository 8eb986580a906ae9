/*
 * Stand-in for the Yandex MapKit library's MapController, which is not served: the centre and
 * the overlays of a map view. Until a position is set, the centre is the middle of the pins
 * (Moscow when there are none).
 */
package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapController {

    private static final double DEFAULT_LAT = 55.7558;
    private static final double DEFAULT_LON = 37.6173;

    private final MapView mMapView;
    private final OverlayManager mOverlayManager;
    private GeoPoint mCenter;

    MapController(MapView mapView) {
        mMapView = mapView;
        mOverlayManager = new OverlayManager(this);
    }

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    /** Moves the centre at once; there is no animation. */
    public void setPositionAnimationTo(GeoPoint geoPoint) {
        mCenter = new GeoPoint(geoPoint.getLat(), geoPoint.getLon());
        mMapView.repaint();
    }

    public void notifyRepaint() {
        mMapView.repaint();
    }

    /** A copy of the centre. */
    public GeoPoint getMapCenter() {
        if (mCenter != null) {
            return new GeoPoint(mCenter.getLat(), mCenter.getLon());
        }
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        for (Overlay overlay : mOverlayManager.getOverlays()) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                GeoPoint point = item.getGeoPoint();
                minLat = Math.min(minLat, point.getLat());
                maxLat = Math.max(maxLat, point.getLat());
                minLon = Math.min(minLon, point.getLon());
                maxLon = Math.max(maxLon, point.getLon());
            }
        }
        if (minLat > maxLat) {
            return new GeoPoint(DEFAULT_LAT, DEFAULT_LON);
        }
        return new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2);
    }
}
