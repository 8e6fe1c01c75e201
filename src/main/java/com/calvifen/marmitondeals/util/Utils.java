/*
 * Reads and writes string settings in one private preferences file, shared by every caller through
 * the same file name.
 */
package com.calvifen.marmitondeals.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared settings stored as strings in the application's preferences file.
 */
public class Utils {

    private static final String PREFERENCES_FILE = "com.calvifen.marmitondeals";

    public static String readSharedSetting(Context context, String settingName, String defaultValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // defaultValue comes back when the setting was never saved.
        return sharedPrefs.getString(settingName, defaultValue);
    }

    public static void saveSharedSetting(Context context, String settingName, String settingValue) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(settingName, settingValue);
        // apply writes to disk in the background, but the new value is visible to the next
        // readSharedSetting at once.
        editor.apply();
    }
}
