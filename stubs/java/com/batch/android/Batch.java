/*
 * Stand-in for the Batch push SDK, which no registry serves here; it logs what it is given and
 * keeps the current config and notification types.
 */
package com.batch.android;

import android.util.Log;

import java.util.EnumSet;

public final class Batch {
    private static final String TAG = "Batch";
    private static Config config;

    private Batch() {
    }

    public static void setConfig(Config config) {
        Log.d(TAG, "setConfig " + config);
        Batch.config = config;
    }

    public static Config getConfig() {
        return config;
    }

    /** Push part of the SDK */
    public static final class Push {
        private static EnumSet<PushNotificationType> notificationsType = EnumSet.complementOf(EnumSet.of(PushNotificationType.NONE));

        private Push() {
        }

        public static void setGCMSenderId(String senderId) {
            Log.d(TAG, "setGCMSenderId " + senderId);
        }

        public static void setNotificationsType(EnumSet<PushNotificationType> types) {
            Log.d(TAG, "setNotificationsType " + types);
            notificationsType = EnumSet.copyOf(types);
        }

        public static EnumSet<PushNotificationType> getNotificationsType() {
            return EnumSet.copyOf(notificationsType);
        }
    }
}
