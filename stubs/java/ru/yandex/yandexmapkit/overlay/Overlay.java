/*
 * Stand-in for the Yandex MapKit library's Overlay, which is not served: a list of pins that is
 * shown on the map once added to the overlay manager.
 */
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {

    private final MapController mMapController;
    private final List<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();

    public Overlay(MapController mapController) {
        mMapController = mapController;
    }

    public void addOverlayItem(OverlayItem overlayItem) {
        mOverlayItems.add(overlayItem);
    }

    /** Used by the map view. */
    public List<OverlayItem> getOverlayItems() {
        return mOverlayItems;
    }
}
