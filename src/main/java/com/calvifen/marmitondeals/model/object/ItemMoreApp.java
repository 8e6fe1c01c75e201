/*
 * Builds a promoted-app entry from a JSON object, setting the inherited tag, title and icon and
 * its own url, subtitle and two colors from whichever keys are present. Unlike ItemAppSettings,
 * the color fields have no default, so a missing or empty color leaves them null.
 */
package com.calvifen.marmitondeals.model.object;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemMoreApp extends Item {

    private String url;
    private String subtitle;
    private String buttonTitle;
    private String rating;
    private String textColor;
    private String backgroundColor;
    private String backgroundImage;


    /**
     * setIcon and setTag let callers replace these inherited values after construction.
     */
    public void setIcon( Bitmap icon ) {
        this.icon = icon;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public void setTag( String tag ) {
        this.tag = tag;
    }

    public String getUrl() {
        return url;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getRating() {
        return rating;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * A null object leaves every field null; a JSONException at any key stops parsing there and
     * keeps the fields read before it.
     */
    public ItemMoreApp(JSONObject json) {
        if (json != null) {
            try {
                if (json.has("tag")) {
                    tag = json.getString("tag");
                }
                if (json.has("title")) {
                    title = json.getString("title");
                }
                if (json.has("subtitle")) {
                    subtitle = json.getString("subtitle");
                }
                if (json.has("icon")) {
                    icon = getBitmap(json.getString("icon"));
                }
                if (json.has("url")) {
                    url = json.getString("url");
                }
                if (json.has("textColor")) {
                    String color = json.getString("textColor");
                    // A value such as 00ff00 is stored as #00ff00.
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

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
