package com.calvifen.common.notification;

import android.os.Bundle;

/**
 * Implemented by screens that handle the extras of a notification they were opened from.
 */
public interface NotificationListener {
    void onNotificationReceive(Bundle extras);
}
