/*
 * Robolectric tests walk the browse path from the subject screen to the content player, with each
 * screen built by hand from the intent the previous one started. Each test gets a fresh
 * HomeFixture rooted in its own temporary folder. A test signs a user in, chooses a class, and
 * leaves its selections in static IconceptModel fields, which the later screens read. The server
 * cases depend on whether the fixture's server is running or stopped and on which files are
 * already in the data folder. f.settle follows clicks and screen builds whose work finishes later,
 * before any result is read.
 */
package com.zallatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zallatia.bo.Syllabus;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subjects of a class and chapters of a subject; lessons of a chapter and content sections of a
 * lesson, with the viewability check before the player.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final HomeFixture f = new HomeFixture();

	@Before
	public void setUp() throws Exception {
		// Must run before any test step, because the fixture's data and server folders live under
		// this root.
		f.setUp(tmp.getRoot());
	}

	@After
	public void tearDown() {
		// Runs after every test, so the next test does not see this one's sign-in or selections.
		f.tearDown();
	}

	/**
	 * Reads the label of each tab from the view with id R.id.title in its indicator. Every tab
	 * indicator must have such a TextView.
	 */
	private static List<String> tabs(TabWidget widget) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < widget.getTabCount(); i++) {
			labels.add(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
		}
		return labels;
	}

	/**
	 * Builds a fresh row view for each adapter position with getView(i, null, list), so it works
	 * before the list has laid out any children.
	 */
	private static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Returns the intent the subject screen started after the tap, or null when nothing was
	 * started, for example when the syllabus could not be loaded.
	 */
	private Intent tapSubject(long syllabusId) {
		SubjectActivity subjects = Robolectric.buildActivity(SubjectActivity.class).setup().get();
		// The subject screen must show exactly one child in its container before the tap.
		assertEquals(1, ((LinearLayout) subjects.findViewById(R.id.subjectContainer)).getChildCount());
		// Subject buttons use the syllabus id as their view id, so 2001 is cast from long to int
		// to find the maths button.
		subjects.findViewById((int) syllabusId).performClick();
		// Lets the syllabus fetch and its callbacks finish before the started activity is read.
		f.settle();
		return shadowOf(subjects).getNextStartedActivity();
	}

	@Test
	public void aSubjectsChaptersComeWithTheSyllabusFetchedFromTheServer() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		Syllabus maths = f.chooseClass();

		Intent next = tapSubject(2001);
		assertEquals(ChapterTabActivity.class.getName(), next.getComponent().getClassName());
		// The stored syllabus must match the server's copy byte for byte, so the app saves the
		// download unchanged.
		assertArrayEquals(Files.readAllBytes(new File(f.serverData, "syllabus/2001.app").toPath()),
				Files.readAllBytes(new File(f.dataDir, "syllabus/2001.app").toPath()));
		// The syllabus's assessment list is fetched and stored as well. Only its presence is
		// checked here.
		assertTrue(new File(f.dataDir, "syllabusassessment/2001.app").isFile());
		// The selection must be the very object chooseClass returned, not a copy parsed again.
		assertSame(maths, IconceptModel.selectedSyllabus);

		ChapterTabActivity chapterTabs = Robolectric.buildActivity(ChapterTabActivity.class, next).setup().get();
		// the server's assessment list has no model test
		assertEquals(Arrays.asList("Chapters"), tabs(chapterTabs.getTabWidget()));
		// The tab host embeds the chapter list, so it is read from the current activity of the
		// local activity manager.
		ChapterActivity chapters = (ChapterActivity) chapterTabs.getLocalActivityManager().getCurrentActivity();
		f.settle();
		assertEquals(Arrays.asList("Rational Numbers"), rows(chapters.list));
	}

	@Test
	public void eachSubjectsButtonShowsArtOfItsOwnColourAndAnotherWhenPressed() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		f.chooseClass();
		// Builds a package with six more syllabi, ids 3002 to 3018, one for each subject id in the
		// array.
		String pkg = "<subscribableUnit id=\"520\" name=\"Class 8\" type=\"Paid\">";
		for (int subject : new int[] {2, 3, 7, 8, 9, 18}) {
			pkg += "<syllabus id=\"" + (3000 + subject) + "\" name=\"S\" studyClassId=\"8\" subjectId=\"" + subject
					+ "\" boardId=\"1\" isNCERT=\"false\" signature=\"s\"/>";
		}
		// Added to the maths syllabus from chooseClass, which gives the seven subjects the final
		// assertion counts.
		IconceptModel.getUserProfile().syllabi.addAll(HomeFixture.subscribe(pkg + "</subscribableUnit>").syllabi);

		SubjectActivity subjects = Robolectric.buildActivity(SubjectActivity.class).setup().get();
		Set<Integer> colours = new HashSet<Integer>();
		for (Syllabus syllabus : IconceptModel.getUserProfile().syllabi) {
			// Each button's view id is its syllabus id, as in tapSubject.
			Drawable art = subjects.findViewById((int) syllabus.id).getBackground();
			// An empty state array selects the normal art and state_pressed the pressed art.
			// getCurrent then returns the bitmap chosen for that state.
			for (int[] state : new int[][] {{}, {android.R.attr.state_pressed}}) {
				art.setState(state);
				// The set keeps only distinct pixel values, so it reaches 14 only if no two of the
				// seven normal and seven pressed bitmaps share the colour at (1,1).
				colours.add(((BitmapDrawable) art.getCurrent()).getBitmap().getPixel(1, 1));
			}
		}
		// seven subjects, each with a normal and a pressed colour of its own
		assertEquals(14, colours.size());
	}

	@Test
	public void aSyllabusInTheDataFolderNeedsNoServerAndItsModelTestsGetATab() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		f.chooseClass();
		// With the server stopped, the syllabus can only come from the data folder.
		f.stopServer();
		f.copyFromServer("/syllabus/2001.app");
		// Writes an assessment list with one Standard assessment for syllabus 2001. This list
		// gives the chapter screen its Model Tests tab.
		f.write("/syllabusassessment/2001.app", "<assessments><assessment id=\"4100\" syllabusId=\"2001\" name=\"Model test\""
				+ " duration=\"600\" totalMarks=\"10\" totalQuestions=\"10\" syllabusName=\"Class 8 Maths\" difficultyLevel=\"Easy\""
				+ " signature=\"s\" type=\"Standard\" isSystemEvaluated=\"true\"/></assessments>");

		Intent next = tapSubject(2001);
		assertEquals(ChapterTabActivity.class.getName(), next.getComponent().getClassName());
		ChapterTabActivity chapterTabs = Robolectric.buildActivity(ChapterTabActivity.class, next).setup().get();
		assertEquals(Arrays.asList("Chapters", "Model Tests"), tabs(chapterTabs.getTabWidget()));
		ChapterActivity chapters = (ChapterActivity) chapterTabs.getLocalActivityManager().getCurrentActivity();
		f.settle();
		assertEquals(Arrays.asList("Rational Numbers"), rows(chapters.list));
	}

	@Test
	public void aSubjectNewerThanTheAppsArtStillOpensItsChapters() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		// the server's school info has gained a subject, and the package's maths syllabus is of it
		String schoolInfo = IconceptModel.fetchData(f.app.getAssets().open("schoolInfo.app"))
				.replace("</subjects>", "<subject id=\"85\" name=\"Applied Maths\"/></subjects>");
		// The school info goes both to the data folder and into the model, so every place that
		// reads it knows subject 85.
		f.write("/schoolInfo.app", schoolInfo);
		IconceptModel.setSchoolInfo(schoolInfo);
		// Moves the package's maths syllabus from subject 1 to the new subject 85.
		HomeFixture.subscribe(HomeFixture.PACKAGE.replace("subjectId=\"1\" boardId=\"1\"", "subjectId=\"85\" boardId=\"1\""));
		assertEquals("Applied Maths", f.chooseClass().subject.name);

		// Subject 85 is not among the subjects the app has art for, yet the tap must still start
		// the chapter tabs.
		Intent next = tapSubject(2001);
		ChapterTabActivity chapterTabs = Robolectric.buildActivity(ChapterTabActivity.class, next).setup().get();
		ChapterActivity chapters = (ChapterActivity) chapterTabs.getLocalActivityManager().getCurrentActivity();
		f.settle();
		assertEquals(Arrays.asList("Rational Numbers"), rows(chapters.list));
	}

	@Test
	public void aSyllabusNeitherStoredNorServedGivesTheAppsMessage() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		f.chooseClass();
		// Neither the server nor the data folder can supply syllabus 2001.
		f.stopServer();

		// and no chapter screen
		assertNull(tapSubject(2001));
		assertNotNull(HomeFixture.alertSaying(
				"Unable to load the course information. Please Check your internet connection or try again later."));
		// The definitions map is keyed by Long. A failed load must leave no entry for 2001.
		assertNull(IconceptModel.syllabusDefinitions.get(2001L));
	}

	@Test
	public void aChaptersLessonsThenSectionsAndASubscribedSectionOpensThePlayer() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		f.browse();
		// the chapter's content is on the device, as its signature says
		f.copyFromServer("/content/6001.app");

		// Built with no intent: the chapter tabs read the syllabus that browse left in
		// IconceptModel.
		ChapterTabActivity chapterTabs = Robolectric.buildActivity(ChapterTabActivity.class).setup().get();
		ChapterActivity chapters = (ChapterActivity) chapterTabs.getLocalActivityManager().getCurrentActivity();
		f.settle();
		// Clicks the first row, at position 0 with id 0, using a freshly built row view.
		chapters.list.performItemClick(chapters.list.getAdapter().getView(0, null, chapters.list), 0, 0);
		Intent lessonsIntent = shadowOf(chapters).getNextStartedActivity();
		assertEquals(LessonTabActivity.class.getName(), lessonsIntent.getComponent().getClassName());
		assertEquals(5001L, IconceptModel.selectedChapter.id);

		LessonTabActivity lessonTabs = Robolectric.buildActivity(LessonTabActivity.class, lessonsIntent).setup().get();
		assertEquals(Arrays.asList("Lessons", "Tests"), tabs(lessonTabs.getTabWidget()));
		LessonActivity lessons = (LessonActivity) lessonTabs.getLocalActivityManager().getCurrentActivity();
		// the chapter's hidden test node is not listed
		assertEquals(Arrays.asList("What is a rational number"), rows(lessons.list));
		lessons.list.performItemClick(lessons.list.getAdapter().getView(0, null, lessons.list), 0, 0);
		Intent sectionsIntent = shadowOf(lessons).getNextStartedActivity();
		assertEquals(ContentSectionActivity.class.getName(), sectionsIntent.getComponent().getClassName());
		assertEquals(5002L, IconceptModel.selectedLesson.id);

		ContentSectionActivity sections = Robolectric.buildActivity(ContentSectionActivity.class, sectionsIntent).setup().get();
		// the lesson's exercise, and its test from the assessment list
		assertNotNull(sections.findViewById(6));
		// Section buttons use the section id as their view id. 3001 is the lesson's Explanation
		// section.
		sections.findViewById(3001).performClick();
		Intent player = shadowOf(sections).getNextStartedActivity();
		assertEquals(ContentPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(3001L, IconceptModel.selectedContentSection.id);
	}

	@Test
	public void anExpiredSubscriptionStopsTheSectionAndOffersToBuy() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.PAST)));
		f.browse();
		// The stored session id S42 must reappear as the ICONCEPTSESSIONID parameter of the buy
		// link.
		f.app.getSharedPreferences("LNData", 0).edit().putString("LNUserIconceptSessionId", "S42").commit();
		// Selects the chapter's first lesson directly instead of going through the lessons screen.
		IconceptModel.selectedLesson = IconceptModel.selectedChapter.children.get(0);

		ContentSectionActivity sections = Robolectric.buildActivity(ContentSectionActivity.class).setup().get();
		sections.findViewById(3001).performClick();
		// The expired subscription must stop the player from starting.
		assertNull(shadowOf(sections).getNextStartedActivity());
		AlertDialog offer = HomeFixture.alertSaying(
				"Your Free Trial or Subscription for class 8 Maths has ended.Do you want to subscribe?");
		assertNotNull(offer);

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		f.settle();
		Intent buy = shadowOf(sections).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		// The link carries the board id 1, the class 8 and the session id, and is built on the
		// fixture server's base URL.
		assertEquals(f.server.getBaseURL() + "/user/buy.htm?board=1&studyClass=8&ICONCEPTSESSIONID=S42", buy.getDataString());
	}
}
