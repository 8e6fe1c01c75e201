/*
 * Builds web service URLs by appending a path to the base_url string, read from the application
 * context on each call. The resource must end with a slash for the paths to join.
 */
package com.calvifen.marmitondeals.util;

import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;

/**
 * Builds the deals web service URLs from the base_url resource.
 */
public class UrlHelper {

    private static String getBaseUrl() {
        return DealsApplication.getAppContext().getString(R.string.base_url);
    }

    /**
     * First page of count deals.
     */
    public static String getDealList(String count) {
        // count is inserted as given; e.g. "20" gives base + "deals?count=20".
        return getBaseUrl() + "deals?count=" + count;
    }

    public static String getDeal(int id) {
        return getBaseUrl() + "deals/" + id;
    }

    public static String getDealForCategory(int categoryId) {
        // E.g. categoryId 3 gives base + "categories/3/deals".
        return getBaseUrl() + "categories/" + categoryId + "/deals";
    }

    public static String getAppSettingUrl() {
        return getBaseUrl() + "appsettings";
    }
}
