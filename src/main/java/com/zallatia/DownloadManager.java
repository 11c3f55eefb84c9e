/*
 * Empty ActivityGroup subclass whose two constructors only pass through to the platform superclass
 * constructors.
 */
package com.zallatia;

import android.app.ActivityGroup;

@SuppressWarnings("deprecation")
public class DownloadManager extends ActivityGroup {

	public DownloadManager() {
		super();
	}

	public DownloadManager(boolean singleActivityMode) {
		super(singleActivityMode);
	}

}
