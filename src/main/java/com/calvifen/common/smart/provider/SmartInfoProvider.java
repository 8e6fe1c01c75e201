package com.calvifen.common.smart.provider;

import com.calvifen.common.smart.listener.SmartStatusChangeListener;
import com.calvifen.common.smart.object.SmartAdViewReference;
import com.calvifen.common.smart.object.SmartInfo;

/**
 * Something (a screen, a fragment...) that knows the smart info and the ad views to load
 */
public interface SmartInfoProvider {
    /** @return the smart info (site, page, formats, target) to use for the calls */
    SmartInfo getSmartInfo();

    /** @return the ad views to load */
    SmartAdViewReference[] getSmartViewReferences();

    /** @param l : the listener to tell when the status of this provider changes */
    void setSmartStatusChangeListener(SmartStatusChangeListener l);

    /**
     * Tell the status listener that the status of the provider changed
     * @param object : the provider
     * @param oldState : the old state
     * @param newState : the new state (true when ready)
     * @param isMaster : true to force the next call as master
     */
    void notifySmartStateListener(SmartInfoProvider object, boolean oldState, boolean newState, boolean isMaster);
}
