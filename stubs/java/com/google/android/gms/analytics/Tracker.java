/*
 * Stand-in for the Google Analytics library's Tracker, which is not served: it logs each hit
 * (tracker id, screen name and the hit's fields) and sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Unlike the library's Tracker, the screen name is only logged and never joins the hit's
     * fields.
     */
    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit tracker=" + mTrackingId + " screen=" + mScreenName + " " + hit);
    }
}
