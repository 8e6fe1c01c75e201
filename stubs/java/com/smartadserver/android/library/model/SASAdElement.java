/*
 * Stand-in for the Smart AdServer SDK's SASAdElement (the ad answered to a loadAd), which no
 * registry serves here.
 */
package com.smartadserver.android.library.model;

public class SASAdElement {
    private final int formatId;
    private final int portraitWidth;
    private final int portraitHeight;

    public SASAdElement(int formatId, int portraitWidth, int portraitHeight) {
        this.formatId = formatId;
        this.portraitWidth = portraitWidth;
        this.portraitHeight = portraitHeight;
    }

    public int getPortraitWidth() {
        return portraitWidth;
    }

    public int getPortraitHeight() {
        return portraitHeight;
    }

    @Override
    public String toString() {
        return "SASAdElement{format=" + formatId + ", " + portraitWidth + "x" + portraitHeight + "}";
    }
}
