/*
 * Holds the shared preferences file name, the keys stored in it, the minimum gap between prompts
 * and the store link prefixes that get a package name appended.
 */
package com.calvifen.marmitondeals.components.appirater;

public class AppiraterConstant {
    /**
     * Milliseconds: 432000000 / 1000 / 3600 = 120 hours, which is compared against the time
     * elapsed since the user last postponed the prompt.
     */
    public static final long APPIRATER_FREQUENCY = 432000000L; // 5 jours
    public static final String PREFERENCES_KEY_EDITOR="com.calvifen.marmitondeals";
    public static final String PREFERENCES_KEY_APPIRATER_SHOWED = "appirater_showed";
    public static final String PREFERENCES_KEY_APPIRATER_REMIND_ME = "appirater_remind_me";
    public static final String PREFERENCES_KEY_APPIRATER_LAST_SHOWED = "appirater_last_showed";
    public static final String PREFERENCES_KEY_APPIRATER_MODE = "appirater_mode";
    public static final String APPIRATER_PREFIX_AMAZON = "amzn://apps/android?p=";
    public static final String APPIRATER_PREFIX_PLAY_STORE = "market://details?id=";
}
