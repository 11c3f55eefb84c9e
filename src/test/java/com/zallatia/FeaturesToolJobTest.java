/*
 * Builds the feature tools screen under Robolectric and checks three things: its text labels, that
 * three of its buttons each start their own screen, and that a horizontal swipe stores the
 * neighbouring tool in IconceptModel.featuretool, starts a fresh copy of the screen and finishes
 * the current one. setUp and tearDown bracket the test. They swap in the application context, run
 * AsyncTasks inline, and clear the statics that the screen and the queue manager leave behind.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zallatia.bo.featuredtools;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The feature tools screen: its tool buttons, and a swipe that reopens it on the next or the
 * previous tool.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturesToolJobTest {

	/**
	 * IconceptModel.context as it was before the test, put back as the last step of tearDown.
	 */
	private Context savedContext;

	@Before
	public void setUp() {
		savedContext = IconceptModel.context;
		IconceptModel.context = RuntimeEnvironment.getApplication();
		// Runnable::run makes each AsyncTask run on the calling thread as soon as it is executed,
		// so this test needs no step to drain queued tasks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Drops the queue manager instance and its flag so that the next test's getInstance builds
		// a new one.
		ContentQueueManager.setInstanceNull(null);
		ContentQueueManager.isInitialized = false;
		IconceptModel.clearUserProfile();
		IconceptModel.featuretool = null;
		IconceptModel.featuretoolactivity = null;
		IconceptModel.context = savedContext;
	}

	@Test
	public void toolsAreShownAndASwipeMovesToTheNextOrThePreviousTool() throws Exception {
		FeaturesToolActivity screen = Robolectric.buildActivity(FeaturesToolActivity.class).setup().get();
		ViewGroup tools = (ViewGroup) screen.findViewById(R.id.featuretoolContaioner);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < tools.getChildCount(); i++) {
			View child = tools.getChildAt(i);
			if (child instanceof TextView) {
				labels.add(((TextView) child).getText().toString());
			}
		}
		// Only TextView children are collected, so non-text children such as the ImageButton at id
		// 5 are skipped; the order is the container's child order.
		assertEquals("[Reports, Calendar, Download List, Help, Next Tools]", labels.toString());
		assertTrue(screen.findViewById(5) instanceof ImageButton);
		// the download list once the home screen has set up the signed-in user's queue
		IconceptModel.setUserProfile(HomeFixture.profile(""));
		ContentQueueManager.getInstance(IconceptModel.context);
		int[] ids = { 2, 3, 5 };
		Class<?>[] opens = { CalenderTabActivity.class, DownloadManagerActivity.class, NextToolsActivity.class };
		for (int i = 0; i < ids.length; i++) {
			screen.findViewById(ids[i]).performClick();
			// Idling the main looper lets work posted by the click run before the intent is read.
			// getNextStartedActivity removes the intent it returns, so each round sees only its
			// own.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(opens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}

		// opened on its first tool, "Reports", a swipe to the left goes on to "Calendar"
		swipe(screen, 300, 100);
		assertEquals("Calendar", IconceptModel.featuretool.name);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(FeaturesToolActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());

		// and on the new screen a swipe to the right comes back to "Reports"
		FeaturesToolActivity calendar = Robolectric.buildActivity(FeaturesToolActivity.class, next).setup().get();
		swipe(calendar, 100, 300);
		featuredtools back = IconceptModel.featuretool;
		assertEquals("Reports", back.name);
		// assertSame shows that the stored tool is the very entry of the new screen's list, not an
		// equal copy.
		assertSame(calendar.fTools.get(0), back);
		assertTrue(calendar.isFinishing());
	}

	/**
	 * Feeds a down, a move to the midpoint and an up, 10 ms apart on one event timeline at y =
	 * 200. For swipe(screen, 300, 100) the move lands at x = 200, a leftward drag of 200 pixels.
	 */
	private static void swipe(Activity activity, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}
}
