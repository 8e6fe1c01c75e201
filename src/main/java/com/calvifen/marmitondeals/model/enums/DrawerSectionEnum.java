/*
 * Enumerates the sections of the drawer; MAIN is the only one defined.
 */
package com.calvifen.marmitondeals.model.enums;

public enum DrawerSectionEnum {
    MAIN
}
