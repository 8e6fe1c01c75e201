/*
 * Applies a font file from the app's assets to a text view; the names of the bundled font files
 * are kept as constants.
 */
package com.calvifen.marmitondeals.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

public class TypeFaceHelper {
    public static final String FONT_GARAMOND = "Garamond Regular.ttf";
    public static final String FONT_NUEVA_STD_ITALIC = "NuevaStd-Italic.otf";
    public static final String FONT_SHADOWS_INTO_LIGHT_TWO_REGULAR = "ShadowsIntoLightTwo-Regular.ttf";

    public static void setCustomFont(Context context, TextView textView, String fontName) {
        // A null context or view, or an empty font name, leaves the view's typeface unchanged.
        if (context != null && textView != null && !TextUtils.isEmpty(fontName)) {
            Typeface typeFace = Typeface.createFromAsset(context.getAssets(), fontName);
            textView.setTypeface(typeFace);
        }
    }
}
