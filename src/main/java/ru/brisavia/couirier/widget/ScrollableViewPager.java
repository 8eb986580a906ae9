package ru.brisavia.couirier.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be switched off, so a page such as the map can take
 * the horizontal drags for itself.
 */
public class ScrollableViewPager extends ViewPager {

    private boolean mIsScrollEnabled = true;

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableScroll() {
        mIsScrollEnabled = true;
    }

    public void disableScroll() {
        mIsScrollEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mIsScrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mIsScrollEnabled && super.onTouchEvent(event);
    }
}
