/*
 * Stand-in for the Yandex MapKit library's OverlayManager, which is not served: the overlays
 * shown on a map view.
 */
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

public class OverlayManager {

    private final MapController mMapController;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();

    OverlayManager(MapController mapController) {
        mMapController = mapController;
    }

    public void addOverlay(Overlay overlay) {
        if (!mOverlays.contains(overlay)) {
            mOverlays.add(overlay);
        }
        mMapController.notifyRepaint();
    }

    public void removeOverlay(Overlay overlay) {
        mOverlays.remove(overlay);
        mMapController.notifyRepaint();
    }

    List<Overlay> getOverlays() {
        return mOverlays;
    }
}
