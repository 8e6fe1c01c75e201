/*
 * Deal kinds; Deal parcels them by ordinal, so order matters.
 */
package com.calvifen.marmitondeals.model.object;

public enum DealTypeEnum {
    EDITO, GOOD_DEAL
}
