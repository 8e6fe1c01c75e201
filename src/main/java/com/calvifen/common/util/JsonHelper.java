package com.calvifen.common.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Lenient readers for server JSON.
 */
public class JsonHelper {

    /**
     * The int at key (numeric strings accepted), or 0 when absent or not a number.
     */
    public static int getJSONInt(JSONObject json, String key) {
        return json.optInt(key, 0);
    }

    /**
     * The string at key, or "" when absent or JSON null; never null.
     */
    public static String getJSONString(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }

    /**
     * The date at key, read as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC, or null when
     * absent, empty or unparseable.
     */
    public static Calendar getJSONCalendar(JSONObject json, String key) {
        String value = getJSONString(json, key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.setTime(format.parse(value));
            return cal;
        } catch (ParseException e) {
            return null;
        }
    }
}
