package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallatia.bo.ContentSection;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The screens nothing in the app opens: each one comes up under Robolectric with its
 * layout and does what its own code does once open.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	private final Context savedContext = IconceptModel.context;

	@After
	public void tearDown() {
		IconceptModel.selectedNcertChapter = null;
		IconceptModel.selectedContentSection = null;
		IconceptModel.isNcert = false;
		IconceptModel.context = savedContext;
	}

	@Test
	public void remainingScreensOpenWithTheirLayouts() {
		// The in-app purchase page: the billing page is loaded as given, nothing else happens here.
		String buyUrl = "http://127.0.0.1:8181/user/buy.htm?ICONCEPTSESSIONID=abc";
		BuyNowWebviewActivity buy = Robolectric.buildActivity(BuyNowWebviewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BuyNowWebviewActivity.class).putExtra("URL", buyUrl)).setup().get();
		assertEquals(buyUrl, shadowOf((WebView) buy.findViewById(R.id.webView)).getLastLoadedUrl());
		assertSame(buy, IconceptModel.context);
		assertFalse(buy.isFinishing());
		buy.onBackPressed();
		assertTrue(buy.isFinishing());
		assertTrue(Robolectric.buildActivity(BuyNowWebviewActivity.class).setup().get().isFinishing());

		// Solved problems of the selected NCERT chapter: a row per child; one with content opens the
		// player on its first section, one without does nothing.
		ContentSection section = new ContentSection();
		section.id = 7001;
		SyllabusNode withContent = node("Example 1");
		withContent.contentSections = new ArrayList<ContentSection>();
		withContent.contentSections.add(section);
		IconceptModel.selectedNcertChapter = node("Squares");
		IconceptModel.selectedNcertChapter.children.add(withContent);
		IconceptModel.selectedNcertChapter.children.add(node("Example 2"));
		ShowSolvedProblems solved = Robolectric.buildActivity(ShowSolvedProblems.class).setup().get();
		ListView list = (ListView) solved.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Example 2", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertNull(shadowOf(solved).getNextStartedActivity());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(ContentPlayerActivity.class.getName(), shadowOf(solved).getNextStartedActivity().getComponent().getClassName());
		assertSame(section, IconceptModel.selectedContentSection);
		assertTrue(IconceptModel.isNcert);

		// The list screen's menu: reports open the test reports, help shows the popup.
		// Declared in the manifest, so it can be started on a device.
		Intent toMenuList = new Intent(RuntimeEnvironment.getApplication(), MenuListActivity.class);
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(toMenuList, 0));
		MenuListActivity menuList = Robolectric.buildActivity(MenuListActivity.class, toMenuList).setup().get();
		shadowOf(menuList).clickMenuItem(R.id.assessreports);
		assertEquals(TestReportTabActivity.class.getName(), shadowOf(menuList).getNextStartedActivity().getComponent().getClassName());
		shadowOf(menuList).clickMenuItem(R.id.test_menu_report);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menuList.isPopUpShowing);

		// No layout of their own.
		for (Class<? extends Activity> screen : new Class[] {DownloadManager.class, ExerciseActivity.class, TestActivity.class}) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			assertFalse(screen.getName(), activity.isFinishing());
		}
	}

	private static SyllabusNode node(String name) {
		SyllabusNode node = new SyllabusNode();
		node.name = name;
		node.children = new ArrayList<SyllabusNode>();
		return node;
	}
}
