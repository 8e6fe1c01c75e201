/*
 * Value holder for the Smart ad settings of one page, filled once through the constructor and read
 * back through getters. Every field is final except the page id, which setPageId can replace
 * later, so a caller holding the instance sees the new page while site, formats, target and
 * location stay as built.
 */
package com.calvifen.common.smart.object;

import android.location.Location;

/**
 * Smart settings of a page: site id, page id, wake-up page id, formats, target and location
 */
public class SmartInfo {
    private final int siteId;
    /**
     * Left non-final only so setPageId can change it; all other settings are fixed at
     * construction.
     */
    private String pageId;
    private final String pageIdWakeUp;
    private final int formatNetmetrix;
    private final int formatInterstitial;
    private final String target;
    private final Location location;

    public SmartInfo(int siteId, String pageId, String pageIdWakeUp, int formatNetmetrix, int formatInterstitial,
                     String target, Location location) {
        this.siteId = siteId;
        this.pageId = pageId;
        this.pageIdWakeUp = pageIdWakeUp;
        this.formatNetmetrix = formatNetmetrix;
        this.formatInterstitial = formatInterstitial;
        this.target = target;
        this.location = location;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * No check is made: any value, null included, is stored as given and returned by the next
     * getPageId.
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageIdWakeUp() {
        return pageIdWakeUp;
    }

    public int getFormatNetmetrix() {
        return formatNetmetrix;
    }

    public int getFormatInterstitial() {
        return formatInterstitial;
    }

    public String getTarget() {
        return target;
    }

    public Location getLocation() {
        return location;
    }
}
