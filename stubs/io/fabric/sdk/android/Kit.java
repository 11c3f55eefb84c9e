/*
 * Stand-in for the Fabric crash-report service's Kit: an outside service that can't be had here.
 * A kit is only something to hand to Fabric.with; it does nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
