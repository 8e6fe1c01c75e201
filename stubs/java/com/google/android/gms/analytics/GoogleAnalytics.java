/*
 * Stand-in for Google Analytics (play-services-analytics, whose dependencies do not resolve here);
 * it makes trackers that log and keep the hits they are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** @param configResId : the tracker's xml configuration */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
