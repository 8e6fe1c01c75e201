package com.calvifen.common.smart.listener;

import com.calvifen.common.smart.object.SmartStatusChangeEvent;

/**
 * Listener told when a {@link com.calvifen.common.smart.provider.SmartInfoProvider} changes its status
 */
public interface SmartStatusChangeListener {
    /**
     * @param event : the status change (provider, old and new state)
     */
    void statusChanged(SmartStatusChangeEvent event);
}
