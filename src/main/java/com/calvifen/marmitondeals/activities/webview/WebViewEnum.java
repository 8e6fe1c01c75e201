/*
 * Two display modes for WebViewActivity, passed by ordinal, so order matters.
 */
package com.calvifen.marmitondeals.activities.webview;

public enum WebViewEnum {
    LIGHT_WEBVIEW, FULL_WEBVIEW
}
