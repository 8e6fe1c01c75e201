/*
 * Enumerates five kinds of drawer entry, from light and full webviews to deeplinks.
 */
package com.calvifen.marmitondeals.model.enums;

public enum DrawerVirtualEnum {
    LIGHT_WEBVIEW, FULL_WEBVIEW, ACTIVITY, EXTERNAL, DEEPLINK
}
