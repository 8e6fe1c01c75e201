package com.calvifen.common.smart.object;

import com.calvifen.common.smart.provider.SmartInfoProvider;

/**
 * Status change of a {@link SmartInfoProvider}: old and new state, force flag, and the options
 * (1 resizes the ad views to the width given in param) with their param
 */
public class SmartStatusChangeEvent {
    private final SmartInfoProvider provider;
    private final boolean oldValue;
    private final boolean newValue;
    private final boolean force;
    private final int options;
    private final Object param;

    /**
     * Event without options
     */
    public SmartStatusChangeEvent(SmartInfoProvider provider, boolean oldValue, boolean newValue, boolean force) {
        this(provider, oldValue, newValue, force, 0, null);
    }

    public SmartStatusChangeEvent(SmartInfoProvider provider, boolean oldValue, boolean newValue, boolean force,
                                  int options, Object param) {
        this.provider = provider;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.force = force;
        this.options = options;
        this.param = param;
    }

    public SmartInfoProvider getProvider() {
        return provider;
    }

    public boolean getOldValue() {
        return oldValue;
    }

    public boolean getNewValue() {
        return newValue;
    }

    /** @return true when the next call should be the master call again */
    public boolean shouldUseTheForce() {
        return force;
    }

    public int getOptions() {
        return options;
    }

    public Object getParam() {
        return param;
    }
}
