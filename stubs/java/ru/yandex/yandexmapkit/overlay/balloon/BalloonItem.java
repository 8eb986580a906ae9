/*
 * Stand-in for the Yandex MapKit library's BalloonItem, which is not served: the view shown
 * over a pin when it is tapped. Subclasses set model in inflateView and implement compareTo.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import ru.yandex.yandexmapkit.utils.GeoPoint;

@SuppressWarnings("rawtypes")
public abstract class BalloonItem implements Comparable {

    protected ViewGroup model;

    private final Context mContext;
    private OnBalloonListener mOnBalloonListener;
    private final SparseArray<OnBalloonListener> mViewClickListeners = new SparseArray<OnBalloonListener>();

    public BalloonItem(Context context, GeoPoint geoPoint) {
        mContext = context;
    }

    /** Makes the balloon's view and assigns it to model. */
    public void inflateView(Context context) {
    }

    public void setOnBalloonListener(OnBalloonListener listener) {
        mOnBalloonListener = listener;
    }

    /** A click on the view with this id inside model calls listener.onBalloonViewClick. */
    public void setOnBalloonViewClickListener(int viewId, OnBalloonListener listener) {
        mViewClickListeners.put(viewId, listener);
        if (model != null) {
            bindViewClick(viewId, listener);
        }
    }

    /** A changed balloon needs no rebuilding here: its view shows the new text at once. */
    public void setChange(boolean change) {
    }

    /** Used by the map view. */
    public OnBalloonListener getOnBalloonListener() {
        return mOnBalloonListener;
    }

    /**
     * Used by the map view: the balloon's view, made with inflateView on first use, with the
     * registered view click listeners attached. Null if inflateView sets no model.
     */
    public ViewGroup getView() {
        if (model == null) {
            inflateView(mContext);
            if (model != null) {
                for (int i = 0; i < mViewClickListeners.size(); i++) {
                    bindViewClick(mViewClickListeners.keyAt(i), mViewClickListeners.valueAt(i));
                }
            }
        }
        return model;
    }

    private void bindViewClick(int viewId, final OnBalloonListener listener) {
        View view = model.findViewById(viewId);
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBalloonViewClick(BalloonItem.this, v);
            }
        });
    }
}
