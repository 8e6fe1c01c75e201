/*
 * Stand-in for the Batch push SDK's notification types, which no registry serves here.
 */
package com.batch.android;

public enum PushNotificationType {
    NONE, SOUND, VIBRATE, LIGHTS, ALERT
}
