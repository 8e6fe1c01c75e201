package com.calvifen.common.analytics.ga;

import android.content.Context;
import android.text.TextUtils;

import com.calvifen.marmitondeals.DealsApplication;

/**
 * Google Analytics helper for the common screens.
 */
public class GATracker {

    /**
     * Sends a screen view through the application's tracker. A null or empty name sends nothing.
     */
    public static void sendScreen(Context context, String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            return;
        }
        ((DealsApplication) context.getApplicationContext()).sendGAScreen(screenName);
    }
}
