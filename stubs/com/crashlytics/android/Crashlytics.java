/*
 * Stand-in for the Crashlytics crash-report kit: an outside service that can't be had here. It
 * collects and reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}
