/*
 * Builds one configurable drawer entry from a JSON object, filling the inherited tag, title and
 * icon plus its own layout, color, date and section fields from whichever keys are present. Absent
 * keys keep the defaults: the two colors and the background image stay "", and the other fields
 * stay null or 0. Every key is read inside one try block, so a JSONException at any key stops
 * parsing there and keeps only the fields set before it.
 */
package com.calvifen.marmitondeals.model.object;

import com.calvifen.marmitondeals.model.enums.DrawerSectionEnum;
import com.calvifen.marmitondeals.model.enums.DrawerVirtualEnum;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemAppSettings extends Item {

    private int          index;
    private DrawerVirtualEnum  drawerVirtual;
    private String       extra;
    private int          height;
    /**
     * An empty string means no color was given; otherwise the field holds the server value with a
     * leading "#".
     */
    private String       textColor       = "";
    private String       backgroundColor = "";
    private String       backgroundImageURL = "";
    private Calendar     startDate;
    private Calendar     endDate;
    private DrawerSectionEnum drawerSection;

    public ItemAppSettings(JSONObject json) {
        try {
            if (json != null) {
                if (json.has("tag")) {
                    tag = json.getString("tag");
                }
                if (json.has("index")) {
                    index = json.getInt("index");
                }
                if (json.has("kind")) {
                    String kind = json.getString("kind");

                    // Maps the four known kinds to their enum values and any other string, for
                    // example "popup", to EXTERNAL; without a kind key, drawerVirtual stays null.
                    switch (kind) {
                        case "deeplink":
                            drawerVirtual = DrawerVirtualEnum.DEEPLINK;
                            break;
                        case "light_webview":
                            drawerVirtual = DrawerVirtualEnum.LIGHT_WEBVIEW;
                            break;
                        case "full_webview":
                            drawerVirtual = DrawerVirtualEnum.FULL_WEBVIEW;
                            break;
                        case "activity":
                            drawerVirtual = DrawerVirtualEnum.ACTIVITY;
                            break;
                        default:
                            drawerVirtual = DrawerVirtualEnum.EXTERNAL;
                            break;
                    }
                }
                if (json.has("backgroundImage")) {
                    backgroundImageURL = json.getString("backgroundImage");
                }
                if (json.has("extra")) {
                    extra = json.getString("extra");
                }
                if (json.has("title")) {
                    title = json.getString("title");
                }
                // The icon is decoded only when the string is non-empty, so an empty icon value
                // leaves icon unset.
                if (json.has("icon") && json.getString("icon").length() >0) {
                    icon = getBitmap(json.getString("icon"));
                }
                if (json.has("height")) {
                    height = json.getInt("height");
                }
                if (json.has("textColor")) {
                    String color = json.getString("textColor");
                    // A server value of ff0000 becomes #ff0000, while an empty value keeps the ""
                    // default.
                    if (!color.equals("")) {
                        textColor = "#" + color;
                    }
                }
                if (json.has("backgroundColor")) {
                    String color = json.getString("backgroundColor");
                    if (!color.equals("")) {
                        backgroundColor = "#" + color;
                    }
                }
                if (json.has("startDate")) {
                    startDate = formatDate(json.getString("startDate"));
                }
                if (json.has("endDate")) {
                    endDate = formatDate(json.getString("endDate"));
                }
                if (json.has("section")) {
                    JSONObject jsonSection = json.getJSONObject("section");
                    if (jsonSection.has("key")) {
                        String key = jsonSection.getString("key");

                        // The switch has only a default branch, so any key value gives MAIN;
                        // without a section object or key, drawerSection stays null.
                        switch (key) {
                            default:
                                drawerSection = DrawerSectionEnum.MAIN;
                                break;
                        }

                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses with the quoted 'Z' as plain text, so no time zone is taken from the string and the
     * fields are read in the formatter's default zone. On a ParseException the error is printed
     * and the returned calendar keeps the current time from Calendar.getInstance().
     */
    private Calendar formatDate(String date) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        try {
            cal.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal;
    }

    public int getIndex() {
        return index;
    }

    public DrawerVirtualEnum getDrawerVirtual() {
        return drawerVirtual;
    }

    public String getExtra() {
        return extra;
    }

    public int getHeight() {
        return height;
    }

    public String getTextColor() {
        return textColor;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public DrawerSectionEnum getDrawerSection() {
        return drawerSection;
    }

    public String getBackgroundImageURL() {
        return backgroundImageURL;
    }
}
