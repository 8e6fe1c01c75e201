/*
 * Stand-in for the AppsFlyer SDK's properties, which no registry serves here.
 */
package com.appsflyer;

public class AppsFlyerProperties {
    /** How user emails are sent */
    public enum EmailsCryptType {
        NONE
    }
}
