/*
 * Stand-in for the Fabric crash-report service's entry point: an outside service that can't be had
 * here. with() starts nothing and sends nothing; it returns the one Fabric object of the process.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private static Fabric singleton;

	private Fabric() {
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric();
		}
		return singleton;
	}
}
