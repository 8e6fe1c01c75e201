/*
 * Contract for supplying a color resource id and a drawable resource id.
 */
package com.calvifen.marmitondeals.components.appirater;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

public interface AlertDialogProvider {
    @ColorRes int getAppiraterColor();
    @DrawableRes int getAppiraterIcon();
}
