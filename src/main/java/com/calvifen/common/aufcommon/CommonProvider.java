package com.calvifen.common.aufcommon;

import android.support.annotation.DrawableRes;

import com.calvifen.marmitondeals.components.appirater.AlertDialogProvider;

/**
 * Application values the common code needs: version, deep link scheme, push parameters and the
 * image shown while Universal Image Loader loads.
 */
public interface CommonProvider extends AlertDialogProvider {
    String getAppVersion();
    String getDeeplinkScheme();
    String addParametersPush();
    @DrawableRes int getUilLoadDrawable();
}
