/*
 * Stand-in for the Adobe AIR runtime's AndroidActivityWrapper: a host program that can't be had
 * here. ContentActivity and SWFHolderActivity find this class by name (Class.forName, so it counts
 * as a runtime bundled in the app) and call the members below through reflection, with exactly
 * these parameter types. It renders nothing and runs no ActionScript: it only remembers which
 * activity it hosts (FREContext.getActivity reports it) and hands every forwarded answer back
 * unchanged, so the activity keeps the platform's own result.
 *
 * Not provided: ContentActivity's onPrepareDialog lookups name android.R.id.class as the first
 * parameter type but pass an int, so no method could be invoked with those arguments; the lookup
 * fails and is logged by the activity, as it would for any absent member.
 */
package com.adobe.air;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class AndroidActivityWrapper {
	/** The wrapper of the activity hosted last; cleared when that activity is destroyed. */
	private static volatile AndroidActivityWrapper current;

	private Activity activity;

	private AndroidActivityWrapper(Activity activity) {
		this.activity = activity;
	}

	/** Factory for a runtime installed beside the app (shared runtime). */
	public static AndroidActivityWrapper CreateAndroidActivityWrapper(Activity activity) {
		AndroidActivityWrapper wrapper = new AndroidActivityWrapper(activity);
		current = wrapper;
		return wrapper;
	}

	/** Factory for a runtime bundled in the app (captive runtime). */
	public static AndroidActivityWrapper CreateAndroidActivityWrapper(Activity activity, Boolean isCaptiveRuntime) {
		return CreateAndroidActivityWrapper(activity);
	}

	/**
	 * The activity the runtime currently hosts, or null.
	 */
	public static Activity getHostedActivity() {
		AndroidActivityWrapper wrapper = current;
		return wrapper == null ? null : wrapper.activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/** The switches are ignored; there is no player to start. */
	public void onCreate(Activity activity, String[] switches) {
		this.activity = activity;
		current = this;
	}

	public void onDestroy() {
		if (current == this) {
			current = null;
		}
	}

	public void finish() {
	}

	public boolean dispatchGenericMotionEvent(MotionEvent event, boolean handled) {
		return handled;
	}

	public boolean dispatchKeyEvent(KeyEvent event, boolean handled) {
		return handled;
	}

	public void finishActivityFromChild(Activity child, int requestCode) {
	}

	public void finishFromChild(Activity child) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
	}

	public void onAttachedToWindow() {
	}

	public void onBackPressed() {
	}

	public void onChildTitleChanged(Activity childActivity, CharSequence title) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onContentChanged() {
	}

	public boolean onContextItemSelected(MenuItem item, boolean result) {
		return result;
	}

	public void onContextMenuClosed(Menu menu) {
	}

	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}

	public CharSequence onCreateDescription(CharSequence description) {
		return description;
	}

	public Dialog onCreateDialog(int id, Dialog dialog) {
		return dialog;
	}

	public Dialog onCreateDialog(int id, Bundle args, Dialog dialog) {
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu, boolean result) {
		return result;
	}

	public boolean onCreatePanelMenu(int featureId, Menu menu, boolean result) {
		return result;
	}

	public View onCreatePanelView(int featureId, View view) {
		return view;
	}

	public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas, boolean result) {
		return result;
	}

	public View onCreateView(String name, Context context, AttributeSet attrs, View view) {
		return view;
	}

	public void onDetachedFromWindow() {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, boolean result) {
		return result;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event, boolean result) {
		return result;
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event, boolean result) {
		return result;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event, boolean result) {
		return result;
	}

	public void onLowMemory() {
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item, boolean result) {
		return result;
	}

	public boolean onMenuOpened(int featureId, Menu menu, boolean result) {
		return result;
	}

	public void onNewIntent(Intent intent) {
	}

	public boolean onOptionsItemSelected(MenuItem item, boolean result) {
		return result;
	}

	public void onOptionsMenuClosed(Menu menu) {
	}

	public void onPanelClosed(int featureId, Menu menu) {
	}

	public void onPause() {
	}

	public void onPostCreate(Bundle savedInstanceState) {
	}

	public void onPostResume() {
	}

	public void onPrepareDialog(int id, Dialog dialog) {
	}

	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
	}

	public boolean onPrepareOptionsMenu(Menu menu, boolean result) {
		return result;
	}

	public boolean onPreparePanel(int featureId, View view, Menu menu, boolean result) {
		return result;
	}

	public void onRestart() {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public Object onRetainNonConfigurationInstance(Object retained) {
		return retained;
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public boolean onSearchRequested(boolean result) {
		return result;
	}

	public void onStop() {
	}

	public void onTitleChanged(CharSequence title, int color) {
	}

	public boolean onTouchEvent(MotionEvent event, boolean result) {
		return result;
	}

	public boolean onTrackballEvent(MotionEvent event, boolean result) {
		return result;
	}

	public void onUserInteraction() {
	}

	public void onUserLeaveHint() {
	}

	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}
}
