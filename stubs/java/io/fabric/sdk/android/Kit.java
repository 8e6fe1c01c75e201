/*
 * Stand-in for the Fabric SDK's Kit (a service started by Fabric.with), which no registry serves here.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
