/*
 * Drives the home screen and three browsing screens through HomeFixture. Before each test the
 * fixture prepares a profile file, school data, a local content server and a paused AsyncTask
 * executor, and it restores the statics afterwards. Each test writes the signed-in profile and
 * builds the home screen, whose own profile check stops onCreate. It then uses the fixture to
 * replay the steps that check would have taken, and reads the results from IconceptModel statics,
 * shared preferences, shown dialogs and started intents. The feature tools test also builds the
 * subject, chapter and lesson screens after browse() has set the chosen class, syllabus and
 * chapter they read.
 */
package com.zallatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The home screen: subscriptions, board choice, class buttons, the activation prompt; and the
 * feature tools grid of the home, subject, chapter and lesson screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final HomeFixture f = new HomeFixture();

	@Before
	public void setUp() throws Exception {
		f.setUp(tmp.getRoot());
	}

	@After
	public void tearDown() {
		f.tearDown();
	}

	@Test
	public void theSubscriptionsGiveABoardChoiceThenTheClassButtons() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		// the package is in the data folder: it is read from there (and its signature refused)
		f.copyFromServer("/subscribablePackage/519.app");
		StudyClassActivity home = HomeFixture.home();
		// the native stand-in refuses the profile's signature: onCreate stops there
		assertEquals(Arrays.asList(), HomeFixture.classButtons(home));

		HomeFixture.subscribe(HomeFixture.PACKAGE);
		f.pastProfileCheck(home);
		assertEquals("1", IconceptModel.latestVersion);
		assertEquals(1, IconceptModel.getUserProfile().subscriptions.size());
		// Three boards, because PACKAGE has one syllabus on each of boards 1, 2 and 3.
		// latestVersion was set to "-1" in setUp, so "1" shows that the replayed check ran.
		assertEquals(3, IconceptModel.allowedBoards.size());

		HomeFixture.chooseBoard(1);
		f.settle();
		assertEquals(1L, home.getSharedPreferences("LNPref", 0).getLong("board", -1));
		assertEquals("CBSE", ((TextView) home.findViewById(R.id.boardName)).getText().toString());
		// Board 1 carries only the class 8 maths syllabus, so exactly one class button appears;
		// the choice is also saved under the key "board" in LNPref.
		assertEquals(Arrays.asList("8"), HomeFixture.classButtons(home));
		assertTrue(ContentQueueManager.isInitialized);

		// The class button's view id is the class id, 8 here, as the click and the studyClass
		// check that follow show.
		home.findViewById(8).performClick();
		Intent subjects = shadowOf(home).getNextStartedActivity();
		assertEquals(SubjectActivity.class.getName(), subjects.getComponent().getClassName());
		assertEquals(8L, IconceptModel.studyClass.id);
	}

	@Test
	public void aPackageMissingFromTheDataFolderIsFetchedAndItsRefusalIsShown() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		StudyClassActivity home = HomeFixture.home();
		// No package file was copied, so the profile check fetches 519.app from the fixture's
		// local server into the data folder; the byte comparison below proves the download.
		f.pastProfileCheck(home);

		File pkg = new File(f.dataDir, "subscribablePackage/519.app");
		assertArrayEquals(Files.readAllBytes(new File(f.serverData, "subscribablePackage/519.app").toPath()),
				Files.readAllBytes(pkg.toPath()));
		// its signature is refused, so nothing is subscribed
		assertTrue(IconceptModel.subscriptions.isEmpty());
		assertNotNull(HomeFixture.alertSaying(home.getString(R.string.not_able_towrite_msg)));
		assertEquals(Arrays.asList(), HomeFixture.classButtons(home));
	}

	@Test
	public void withoutAValidSubscriptionTheActivationPromptLeadsToActivation() throws Exception {
		// an offline activation whose codes don't check out is dropped from the profile
		f.signIn(HomeFixture.profile("<subscribableUnit id=\"519\" name=\"Class 8\" type=\"Paid\" hasAllContent=\"true\""
				+ " startDate=\"01/01/2020-00:00:00\" endDate=\"" + HomeFixture.FUTURE + "\" offline=\"true\""
				+ " requestCode=\"TA1234567890\" confirmationCode=\"0123456789abcdef01\"/>"));
		StudyClassActivity home = HomeFixture.home();
		f.pastProfileCheck(home);

		// The profile is left with no subscriptions, and that is what raises the no-subscription
		// prompt checked next.
		assertTrue(IconceptModel.getUserProfile().subscriptions.isEmpty());
		AlertDialog prompt = HomeFixture.alertSaying(home.getString(R.string.no_subsc_available_error_msg));
		assertNotNull(prompt);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		f.settle();
		Intent activation = shadowOf(home).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), activation.getComponent().getClassName());
		// The started intent carries activate = true, and the home screen finishes behind it.
		assertTrue(activation.getBooleanExtra("activate", false));
		assertTrue(home.isFinishing());
	}

	/**
	 * Each cell of a feature tools grid opens its screen; Help shows the version.
	 */
	private void checkFeatureTools(Activity screen, GridView grid, BooleanSupplier helpShowing, Supplier<TextView> version,
			String versionText) {
		// The order and spellings here differ from the labels of FeaturesToolActivity; cells 0 to
		// 3 start a screen and cell 4 is Help.
		assertEquals(Arrays.asList("Calender", "Reports", "Download Manager", "Next Tools", "Help"), HomeFixture.toolNames(grid));
		Class<?>[] opens = { CalenderTabActivity.class, TestReportTabActivity.class, DownloadManagerActivity.class,
				NextToolsActivity.class };
		for (int i = 0; i < opens.length; i++) {
			// getView with a null recycled view builds a fresh cell, and performItemClick passes
			// both position and id as i. settle runs the queued tasks and the looper before the
			// started intent is popped.
			View cell = grid.getAdapter().getView(i, null, grid);
			grid.performItemClick(cell, i, i);
			f.settle();
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertNotNull(screen.getClass().getSimpleName() + " tool " + i, started);
			assertEquals(opens[i].getName(), started.getComponent().getClassName());
		}
		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
		f.settle();
		assertTrue(screen.getClass().getSimpleName() + " help", helpShowing.getAsBoolean());
		// Version texts are compared exactly, so the leading space in the lesson screen's text
		// matters.
		assertEquals(versionText, version.get().getText().toString());
	}

	@Test
	public void featureToolsOfTheHomeSubjectChapterAndLessonScreensOpenTheirScreens() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		final StudyClassActivity home = HomeFixture.home();
		// browse() runs after the home screen is built, so the home screen saw only the profile
		// file, while the three later screens see the chosen class, syllabus and chapter.
		f.browse();
		// the download manager opens once the queue is set up
		ContentQueueManager.getInstance(f.app);
		checkFeatureTools(home, home.GridMain, () -> home.isPopUpShowing2, () -> home.server_version_text, "Version code - 1");

		final SubjectActivity subject = Robolectric.buildActivity(SubjectActivity.class).setup().get();
		checkFeatureTools(subject, subject.GridMain, () -> subject.isHelpPopUpShowing, () -> subject.server_version_text,
				"Version name - 1.0");

		final ChapterTabActivity chapters = Robolectric.buildActivity(ChapterTabActivity.class).setup().get();
		checkFeatureTools(chapters, chapters.GridMain, () -> chapters.isHelpPopUpShowing, () -> chapters.server_version_text,
				"Version name - 1.0");

		final LessonTabActivity lessons = Robolectric.buildActivity(LessonTabActivity.class).setup().get();
		checkFeatureTools(lessons, lessons.GridMain, () -> lessons.isPopUpShowing2, () -> lessons.server_version_text,
				" Version name - 1.0");
	}
}
