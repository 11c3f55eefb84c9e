package com.zallatia;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ActivityGroup, TabActivity, TabHost and TabSpec run their real code under Robolectric,
 * whose own shadows of them never put a tab's indicator into the TabWidget nor start a tab's
 * activity (and their getTabHost hands out a TabHost outside the layout; their
 * getCurrentActivity fails on a TabActivity). With these, a TabActivity's tabs start their
 * activities through LocalActivityManager, which TestHost.allowLocalActivities() lets run.
 * Registered for all tests in robolectric.properties.
 */
public final class TabShadows {

	private TabShadows() {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
