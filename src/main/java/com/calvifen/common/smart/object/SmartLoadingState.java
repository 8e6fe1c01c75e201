package com.calvifen.common.smart.object;

/**
 * Loading state of an ad view. A view that has never been loaded has no state (null).
 */
public enum SmartLoadingState {
    /** A call is running */
    PENDING,
    /** The ad has been loaded */
    COMPLETE,
    /** The call failed */
    FAIL
}
