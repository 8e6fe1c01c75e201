package com.calvifen.common.smart.listener;

/**
 * Listener told when the smart calls of an activity are completed
 */
public interface SmartCallListener {
    /**
     * Called when a smart call ends once every provider of the activity has been loaded
     */
    void smartCallCompleted();
}
