package com.zallatia;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * ActivityManager as a device answers getProcessMemoryInfo: one Debug.MemoryInfo per pid asked
 * for. Robolectric's own shadow answers null, which the local server's request logging
 * (org.mortbay.ijetty.handler.DefaultHandler) can't take. Registered for all tests in
 * robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
		}
		return infos;
	}
}
