/*
 * Selects which store link the vote button opens, Amazon or Play Store.
 */
package com.calvifen.marmitondeals.components.appirater;

public enum BuildEnum {
    AMAZON,
    PLAY_STORE
}
