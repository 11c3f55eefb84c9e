/*
 * Stand-in for the Adobe AIR runtime's FREContext: a host program that can't be had here. It
 * holds no ActionScript side. The activity it reports is the one set on it, or else the one the
 * runtime stand-in (com.adobe.air.AndroidActivityWrapper) hosts. Status events are kept in a list
 * instead of being delivered to ActionScript.
 */
package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
	private Activity activity;
	private FREObject actionScriptData;
	private final List<String[]> statusEvents = new ArrayList<String[]>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/**
	 * The activity set with setActivity, else the activity the runtime hosts, else null.
	 */
	public Activity getActivity() {
		if (activity != null) {
			return activity;
		}
		return AndroidActivityWrapper.getHostedActivity();
	}

	/**
	 * Used by the host (or a test) to say which activity this context belongs to.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Records the event as {code, level}. Nothing is delivered, since there is no ActionScript side.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		synchronized (statusEvents) {
			statusEvents.add(new String[] { code, level });
		}
	}

	/**
	 * The events dispatched so far, oldest first, each as {code, level}.
	 */
	public List<String[]> getStatusEvents() {
		synchronized (statusEvents) {
			return new ArrayList<String[]>(statusEvents);
		}
	}

	public FREObject getActionScriptData() {
		return actionScriptData;
	}

	public void setActionScriptData(FREObject object) {
		this.actionScriptData = object;
	}
}
