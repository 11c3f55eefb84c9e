/*
 * Robolectric tests drive content playback and next tools. Each test builds its own
 * ContentFixture, which fills IconceptModel with a signed-in user, a two-section lesson and one
 * content file, and tearDown undoes that state. Activities are started through the fixture, so
 * they are destroyed afterwards. The tests talk to the player through its ContentInterface and
 * read what it sent to the runtime from the status events of ContentExtensionContext. Next tools
 * go from NextToolsActivity to SWFHostActivity, which either finishes back to StudyClassActivity
 * when there is no profile or hands the tool path to the runtime once the extension reports
 * holderReady.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import air.extensions.ContentExtension;
import air.extensions.ContentExtensionContext;

import com.adobe.fre.FREObject;
import com.zallatia.jsinterface.ContentInterface;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A content section plays in ContentPlayerActivity; next tools open in SWFHostActivity
 * behind its licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

	private ContentFixture fixture;

	@After
	public void tearDown() {
		// The fixture is null if a test failed in its constructor, and then there is nothing to
		// undo.
		if (fixture != null) {
			fixture.tearDown();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sectionPlaysAndItsInterfaceReportsProgressAndEnd() throws Exception {
		fixture = new ContentFixture();
		// Started with no intent: the sections screen reads the lesson selected in the model.
		ContentSectionActivity sections = fixture.start(ContentSectionActivity.class, null);

		// Section 3001 is the Explanation section, whose view id is its section id.
		sections.findViewById(3001).performClick();
		Intent intent = shadowOf(sections).getNextStartedActivity();
		assertEquals(ContentPlayerActivity.class.getName(), intent.getComponent().getClassName());
		ContentPlayerActivity player = fixture.start(ContentPlayerActivity.class, intent);

		// the runtime's activity is hosted and shares the player's interface
		assertSame(player, IconceptModel.context);
		ContentInterface ci = player.ci;
		assertSame(ci, player.getSWFHolderActivity().contentInterface);
		assertEquals("Explanation", ci.getSectionType());
		assertEquals("6001", ci.getContentIds());
		assertEquals("content", ci.getPlayerType());
		// The seek bar spans the whole file: slide lengths 240 + 120 = 360.
		assertEquals(360, player.seekbar1.getMax());

		ci.changeProgressValue(240);
		idle();
		assertEquals(240, player.seekbar1.getProgress());
		assertEquals(" 00:10", player.timeText.getText().toString());
		// 240 is the start frame of slide b in scene "Scene 1", so it reports true. Frame 239 is
		// still inside slide a, so it reports false.
		assertTrue(ci.getSlideDetail(6001, 240, "Scene 1"));
		assertFalse(ci.getSlideDetail(6001, 239, "Scene 1"));

		ci.reachedEndOfSlide();
		idle();
		assertTrue(player.reachedEndOfSlide);
		assertFalse(player.isPlaying);
		assertEquals(View.VISIBLE, player.seekBg1.getVisibility());

		// the runtime has loaded the extension; the next section goes to it
		ContentExtensionContext ane = (ContentExtensionContext) new ContentExtension().createContext(null);
		// Moving on from file 6001 selects the lesson's next section, 3002.
		ci.playNextSection(6001);
		idle();
		assertEquals(3002L, IconceptModel.selectedContentSection.id);
		assertSame(IconceptModel.selectedContentSection, player.selectedContentSection);
		// The space in "Solved Problems" becomes an underscore.
		assertEquals("Solved_Problems", ci.getSectionType());
		List<String[]> events = ane.getStatusEvents();
		String[] last = events.get(events.size() - 1);
		assertEquals("loadContent", last[0]);
		// The payload is the file id, the section type and "swf", joined by '|'.
		assertEquals("6002|Solved_Problems|swf", last[1]);
	}

	@Test
	public void navigatorPausesAndSeeksTheContent() throws Exception {
		fixture = new ContentFixture();
		ContentPlayerActivity player = fixture.startPlayer(3001);
		// The extension context is created before the clicks, so their events are the first two in
		// the list.
		ContentExtensionContext ane = (ContentExtensionContext) new ContentExtension().createContext(null);

		player.playPauseBtn.performClick();
		assertFalse(player.isPlaying);
		player.slideListBtn.performClick();
		assertEquals(2, player.slideList.getAdapter().getCount());
		// The second slide has an empty title, and its row shows a numbered default label.
		assertEquals("2. Slide No. 2", player.slideList.getAdapter().getItem(1));
		player.slideList.performItemClick(null, 1, 1);

		List<String[]> events = ane.getStatusEvents();
		assertEquals("pauseMovie", events.get(0)[0]);
		assertEquals("onTrackchanged", events.get(1)[0]);
		// Picking slide 2 seeks to its file 6001, its start frame 240 and its scene.
		assertEquals("6001|240|Scene 1", events.get(1)[1]);
		assertEquals(View.GONE, player.slideList.getVisibility());
	}

	private SWFHostActivity chooseTool(int position) {
		NextToolsActivity tools = fixture.start(NextToolsActivity.class, null);
		GridView grid = tools.toolGrid;
		// The grid offers ten tools, and position 4 is the clock.
		assertEquals(10, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(position, null, grid);
		assertEquals("Clock", ((TextView) cell.findViewById(R.id.next_tool_name)).getText().toString());

		grid.performItemClick(cell, position, grid.getAdapter().getItemId(position));
		// The tool path is set in a static field before the host starts, and the host reads it
		// from there.
		assertEquals("/data/swfs/clock.swf", SWFHostActivity.swfURI);
		Intent intent = shadowOf(tools).getNextStartedActivity();
		assertEquals(SWFHostActivity.class.getName(), intent.getComponent().getClassName());
		return fixture.start(SWFHostActivity.class, intent);
	}

	@Test
	public void nextToolWithoutProfileIsRefused() throws Exception {
		fixture = new ContentFixture();
		// Without a profile the host has no user to check the licence against.
		IconceptModel.clearUserProfile();

		SWFHostActivity host = chooseTool(4);

		assertTrue(host.isFinishing());
		assertNull(host.ci);
		Intent back = shadowOf((Activity) host).getNextStartedActivity();
		assertEquals(StudyClassActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.hasExtra("URISTR"));
		// The extra is present with a null value.
		assertNull(back.getStringExtra("URISTR"));
	}

	@Test
	public void nextToolOnTheProfilesDeviceIsHandedToTheRuntime() throws Exception {
		fixture = new ContentFixture();

		SWFHostActivity host = chooseTool(4);

		assertFalse(host.isFinishing());
		ContentActivity holder = host.getSWFHolderActivity();
		assertSame(host.ci, holder.contentInterface);
		assertEquals("nexttools", host.ci.getPlayerType());
		// the runtime's extension asks for the tool once its holder is ready
		ContentExtensionContext ane = (ContentExtensionContext) new ContentExtension().createContext(null);
		// Acts as the runtime's extension calling nativeMethod with "holderReady" and an empty
		// argument.
		ane.getFunctions().get("nativeMethod").call(ane,
				new FREObject[] { FREObject.newObject("holderReady"), FREObject.newObject("") });
		String[] event = ane.getStatusEvents().get(0);
		assertEquals("loadContent", event[0]);
		// The host answers by loading the tool's path.
		assertEquals("/data/swfs/clock.swf", event[1]);
	}
}
