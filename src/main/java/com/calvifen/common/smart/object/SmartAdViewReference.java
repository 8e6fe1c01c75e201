package com.calvifen.common.smart.object;

import com.smartadserver.android.library.ui.SASAdView;

/**
 * An ad view, the format to load in it and its loading state
 */
public class SmartAdViewReference {
    private final SASAdView adView;
    private final int formatId;
    private SmartLoadingState loadingState;

    public SmartAdViewReference(SASAdView adView, int formatId) {
        this.adView = adView;
        this.formatId = formatId;
    }

    public SASAdView getAdView() {
        return adView;
    }

    public int getFormatId() {
        return formatId;
    }

    /** @return the loading state, null while the view has never been loaded */
    public SmartLoadingState getLoadingState() {
        return loadingState;
    }

    public void setLoadingState(SmartLoadingState loadingState) {
        this.loadingState = loadingState;
    }
}
