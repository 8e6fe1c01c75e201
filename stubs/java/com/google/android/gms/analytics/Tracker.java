/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): it logs each hit, with the current
 * screen name added as "&cd", and keeps it in a list.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final int configResId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null)
            hit.put("&cd", screenName);
        Log.d("Tracker", "tracker 0x" + Integer.toHexString(configResId) + " sends " + hit);
        hits.add(hit);
    }

    /** @return the hits sent so far, oldest first */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
