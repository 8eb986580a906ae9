/*
 * Stand-in for the Yandex MapKit library's MapView, which is not served: a plain view with no
 * tiles and no network. Each item of each added overlay is a pin (an ImageView child with the
 * item's drawable, tagged with the OverlayItem, content description "Map pin <lat>,<lon>"),
 * placed around the centre by a linear projection scaled so that all pins fit. A click on a pin
 * opens its balloon above it.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Unlike the real MapKit map, which the user can drag to pan, this stub handles no touch gestures
 * on the map itself. The centre it projects around comes only from the map controller, and the
 * scale changes only through the zoom buttons.
 */
public class MapView extends FrameLayout {

    /** The largest projection scale, in pixels per degree, before zooming. */
    private static final double MAX_SCALE = 20000;

    private final MapController mMapController;
    private final Map<OverlayItem, ImageView> mPins = new LinkedHashMap<OverlayItem, ImageView>();
    private OverlayItem mOpenItem;
    private ViewGroup mOpenView;
    private View mZoomButtons;
    private double mZoom = 1.0;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMapController = new MapController(this);
    }

    public MapController getMapController() {
        return mMapController;
    }

    /** Shows or hides two zoom buttons (+ and -) in the bottom right corner. */
    public void showBuiltInScreenButtons(boolean show) {
        if (show && mZoomButtons == null) {
            LinearLayout buttons = new LinearLayout(getContext());
            buttons.setOrientation(LinearLayout.VERTICAL);
            buttons.addView(makeZoomButton("+", "Zoom in", 2.0));
            buttons.addView(makeZoomButton("\u2212", "Zoom out", 0.5));
            addView(buttons, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
            mZoomButtons = buttons;
        } else if (!show && mZoomButtons != null) {
            removeView(mZoomButtons);
            mZoomButtons = null;
        }
    }

    private Button makeZoomButton(String text, String description, final double factor) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setContentDescription(description);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoom *= factor;
                requestLayout();
            }
        });
        return button;
    }

    /** Brings the pins in line with the overlays and lays them out again. */
    void repaint() {
        List<OverlayItem> items = new ArrayList<OverlayItem>();
        for (Overlay overlay : mMapController.getOverlayManager().getOverlays()) {
            items.addAll(overlay.getOverlayItems());
        }

        Iterator<Map.Entry<OverlayItem, ImageView>> it = mPins.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<OverlayItem, ImageView> entry = it.next();
            if (!items.contains(entry.getKey())) {
                if (entry.getKey() == mOpenItem) {
                    hideBalloon();
                }
                removeView(entry.getValue());
                it.remove();
            }
        }

        for (OverlayItem item : items) {
            if (!mPins.containsKey(item)) {
                ImageView pin = makePin(item);
                mPins.put(item, pin);
                // pins go below an open balloon and the zoom buttons
                addView(pin, mPins.size() - 1, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        requestLayout();
        invalidate();
    }

    private ImageView makePin(final OverlayItem item) {
        ImageView pin = new ImageView(getContext());
        pin.setImageDrawable(item.getDrawable());
        pin.setTag(item);
        pin.setContentDescription("Map pin " + item.getGeoPoint());
        int minSize = Math.round(24 * getResources().getDisplayMetrics().density);
        pin.setMinimumWidth(minSize);
        pin.setMinimumHeight(minSize);
        pin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openBalloon(item);
            }
        });
        return pin;
    }

    private void openBalloon(OverlayItem item) {
        BalloonItem balloon = item.getBalloonItem();
        if (balloon == null) {
            return;
        }
        if (mOpenItem != null && mOpenItem != item) {
            hideBalloon();
        }
        mOpenItem = item;

        ViewGroup view = balloon.getView();
        if (view != null && view.getParent() != this) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, mPins.size(), new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mOpenView = view;

        OnBalloonListener listener = balloon.getOnBalloonListener();
        if (listener != null) {
            listener.onBalloonShow(balloon);
            listener.onBalloonAnimationStart(balloon);
            listener.onBalloonAnimationEnd(balloon);
        }
    }

    private void hideBalloon() {
        BalloonItem balloon = mOpenItem.getBalloonItem();
        if (mOpenView != null && mOpenView.getParent() == this) {
            removeView(mOpenView);
        }
        mOpenItem = null;
        mOpenView = null;
        if (balloon != null && balloon.getOnBalloonListener() != null) {
            balloon.getOnBalloonListener().onBalloonHide(balloon);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        GeoPoint center = mMapController.getMapCenter();

        int margin = 0;
        for (ImageView pin : mPins.values()) {
            margin = Math.max(margin, Math.max(pin.getMeasuredWidth(), pin.getMeasuredHeight()));
        }
        double halfWidth = Math.max(1, width / 2 - margin);
        double halfHeight = Math.max(1, height / 2 - margin);
        double scale = MAX_SCALE;
        for (OverlayItem item : mPins.keySet()) {
            double dLon = Math.abs(item.getGeoPoint().getLon() - center.getLon());
            double dLat = Math.abs(item.getGeoPoint().getLat() - center.getLat());
            if (dLon > 0) {
                scale = Math.min(scale, halfWidth / dLon);
            }
            if (dLat > 0) {
                scale = Math.min(scale, halfHeight / dLat);
            }
        }
        scale *= mZoom;

        for (Map.Entry<OverlayItem, ImageView> entry : mPins.entrySet()) {
            GeoPoint point = entry.getKey().getGeoPoint();
            ImageView pin = entry.getValue();
            // the pin's bottom centre is on its point; north is up
            int x = (int) Math.round(width / 2.0 + (point.getLon() - center.getLon()) * scale);
            int y = (int) Math.round(height / 2.0 - (point.getLat() - center.getLat()) * scale);
            int pinLeft = x - pin.getMeasuredWidth() / 2;
            pin.layout(pinLeft, y - pin.getMeasuredHeight(), pinLeft + pin.getMeasuredWidth(), y);
        }

        if (mOpenView != null && mOpenView.getParent() == this) {
            ViewGroup view = mOpenView;
            ImageView pin = mPins.get(mOpenItem);
            if (pin != null) {
                int w = view.getMeasuredWidth();
                int h = view.getMeasuredHeight();
                int balloonLeft = (pin.getLeft() + pin.getRight()) / 2 - w / 2;
                int balloonTop = pin.getTop() - h;
                balloonLeft = Math.max(0, Math.min(balloonLeft, width - w));
                balloonTop = Math.max(0, Math.min(balloonTop, height - h));
                view.layout(balloonLeft, balloonTop, balloonLeft + w, balloonTop + h);
            }
        }
    }
}
