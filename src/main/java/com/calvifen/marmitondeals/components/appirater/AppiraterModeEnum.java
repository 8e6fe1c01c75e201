/*
 * Prompt modes, persisted by ordinal, so reordering constants changes what saved values mean.
 */
package com.calvifen.marmitondeals.components.appirater;

public enum AppiraterModeEnum {
    NORMAL,
    ALWAYS,
    NEVER
}
