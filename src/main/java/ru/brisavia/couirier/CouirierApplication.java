package ru.brisavia.couirier;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application of the courier app: keeps its context for the helpers that have none and the
 * analytics tracker the screens report to.
 */
public class CouirierApplication extends Application {

    private static final String PROPERTY_ID = "UA-00000000-1";

    private static Context sAppContext;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
        }
        return mTracker;
    }
}
