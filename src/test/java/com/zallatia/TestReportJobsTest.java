/*
 * Drives the test reports from stored data to the screens that show it. setUp prepares the
 * fixture's files and database, writes syllabus 2001 and assessment 4002 into the app's storage,
 * fills the SyllabusAssessment table and stores two attempts of 4002. Each test then builds
 * TestReportTabActivity, reads the summary activity running inside its tab, and may follow the
 * started Intents on to the details and review screens, building each from the captured Intent.
 * allowLocalActivities must run before any tab activity is built, and the assessment list must be
 * parsed after its files are written.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.database.dao.AssessmentAttemptDAO;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.jsinterface.AssessmentInterface;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Test reports: a tab per syllabus summing up its attempts, the details screen listing them
 * by chapter and lesson, and the review of one attempt's questions from there.
 */
@RunWith(RobolectricTestRunner.class)
public class TestReportJobsTest {

	/**
	 * The fixture is rooted in this folder, so every test starts from an empty one that JUnit
	 * removes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the app context and the server data folder used below; its setUp and tearDown are
	 * called as a pair.
	 */
	private final AssessmentFixture fx = new AssessmentFixture();

	@Before
	public void setUp() throws Exception {
		fx.setUp(tmp.getRoot(), true);
		// The summary screen is a tab's activity started through LocalActivityManager, which fails
		// on this host unless this runs first.
		TestHost.allowLocalActivities();
		// The syllabus comes from the server's example data, the assessment from the test
		// resources, so the review can later compare the bridge's XML with that same resource.
		fx.write("/syllabus/2001.app", AssessmentFixture.read(new File(fx.serverData, "syllabus/2001.app")));
		fx.write("/assessment/4002.app", AssessmentFixture.resource("4002.app"));
		// The tests list fills the SyllabusAssessment table when it is first opened.
		IconceptUtil.parseAssessmentXMLFile(2001, fx.context);
		// Two attempts of the chapter test, as taking it twice leaves them.
		storeAttempt("4002-1", "2024-05-01 10:15:00", "2", "66.67", "100");
		// Scores of 2 and 1 out of 3 give 66.67 and 33.33 per cent; their mean is the 50 % and
		// their knowledge rates of 100 and 50 give the 75 the summary checks.
		storeAttempt("4002-2", "2024-05-02 18:00:00", "1", "33.33", "50");
	}

	@After
	public void tearDown() throws Exception {
		fx.tearDown();
	}

	@Test
	public void reportsListTheAttemptsByChapterAndLessonAndReviewOne() throws Exception {
		// setup() takes the activity through create, start and resume, so the tabs and the first
		// tab's activity exist when it returns.
		TestReportTabActivity tabs = Robolectric.buildActivity(TestReportTabActivity.class).setup().get();
		TabWidget tabWidget = tabs.getTabHost().getTabWidget();
		assertEquals(1, tabWidget.getTabCount());
		assertEquals("Class 8 Maths", ((TextView) tabWidget.getChildTabViewAt(0).findViewById(R.id.title)).getText().toString());
		// The summary views live in the tab's child activity, not in the TabActivity's own layout,
		// so they are found through the LocalActivityManager.
		Activity summary = tabs.getLocalActivityManager().getCurrentActivity();
		View lessons = summary.findViewById(R.id.lesson_layout);
		View models = summary.findViewById(R.id.model_layout);
		// Both attempts were stored as Lesson type, so the lesson block counts the test as taken
		// while the model block, further down, counts none.
		assertEquals("1", text(lessons, R.id.test_total_num));
		assertEquals("1", text(lessons, R.id.test_taken_num));
		// The mean of all attempts, cut to whole per cent: (66.67 + 33.33) / 2.
		assertEquals("50 %", text(lessons, R.id.lesson_perf_text));
		// Mean of the two knowledge rates: (100 + 50) / 2 = 75.
		assertEquals(75, ((ProgressBar) lessons.findViewById(R.id.knowledge_progress)).getProgress());
		assertEquals("1", text(models, R.id.test_total_num));
		// No model test attempted.
		assertEquals("0", text(models, R.id.test_taken_num));
		assertEquals("0 %", text(models, R.id.lesson_perf_text));
		// The whole-syllabus figure here equals the lesson mean; with no attempts at all it reads
		// 0 %, as the next test checks.
		assertEquals("50 %", text(summary.findViewById(android.R.id.content), R.id.performance_value));

		// Robolectric does not launch the next activity on click; the Intent is only recorded, so
		// the test takes it from the shadow and builds the details screen from it.
		lessons.findViewById(R.id.view_button_layout).performClick();
		Intent toDetails = shadowOf(summary).getNextStartedActivity();
		assertEquals(TestReportsViewDetails.class.getName(), toDetails.getComponent().getClassName());
		TestReportsViewDetails details = Robolectric.buildActivity(TestReportsViewDetails.class, toDetails).setup().get();
		ExpandableListView chapters = (ExpandableListView) details.findViewById(R.id.expandableListView);
		ExpandableListAdapter adapter = chapters.getExpandableListAdapter();
		// One group, the syllabus's single chapter.
		assertEquals(1, adapter.getGroupCount());
		// The first chapter's summary is shown from the start.
		View chapterSummary = details.findViewById(R.id.chapter_detail_layout);
		assertEquals("Test Performance Summary of Rational Numbers", text(chapterSummary, R.id.title_text));
		assertEquals("1", text(chapterSummary, R.id.test_taken_num));

		// Flat positions count group rows too: group 0 sits at 0, its child 0 at 1 and child 1,
		// the test node, at 2, which is the position passed to performItemClick.
		chapters.expandGroup(0);
		assertEquals(2, adapter.getChildrenCount(0));
		View testNode = adapter.getChildView(0, 1, true, null, chapters);
		assertEquals("Rational Numbers test", ((TextView) testNode.findViewById(R.id.item_title)).getText().toString());
		chapters.performItemClick(testNode, 2, adapter.getChildId(0, 1));
		ListView tests = (ListView) details.findViewById(R.id.lesson_test_name_list);
		// Clicking the test node fills the test name list with the one test attached to it.
		assertEquals(1, tests.getAdapter().getCount());
		View testRow = tests.getAdapter().getView(0, null, tests);
		assertEquals("Rational Numbers test", ((TextView) testRow.findViewById(R.id.title)).getText().toString());

		// Clicking the test fills the attempt list with both stored attempts, the earlier one
		// first and numbered from 1.
		tests.performItemClick(testRow, 0, 0);
		ListView attempts = (ListView) details.findViewById(R.id.lesson_test_detail_list);
		assertEquals(2, attempts.getAdapter().getCount());
		View attemptRow = attempts.getAdapter().getView(0, null, attempts);
		assertEquals("1. 2024-05-01", ((TextView) attemptRow.findViewById(R.id.attempt_date)).getText().toString());
		assertEquals("N/A", ((TextView) attemptRow.findViewById(R.id.percentile_value)).getText().toString());

		attemptRow.findViewById(R.id.review_btn).performClick();
		Intent toReview = shadowOf(details).getNextStartedActivity();
		assertEquals(ShowReviewAnswers.class.getName(), toReview.getComponent().getClassName());
		ShowReviewAnswers review = Robolectric.buildActivity(ShowReviewAnswers.class, toReview).setup().get();
		// The review page is a WebView added as the first child of webContainer; its URL is loaded
		// asynchronously, so the test polls until a load is recorded before reading the JavaScript
		// interface.
		final WebView page = (WebView) ((RelativeLayout) review.findViewById(R.id.webContainer)).getChildAt(0);
		AssessmentFixture.await(() -> shadowOf(page).getLastLoadedUrl() != null);
		AssessmentInterface bridge = (AssessmentInterface) shadowOf(page).getJavascriptInterface("AssessAttemptObj");
		assertNotNull(bridge);
		assertEquals(AssessmentFixture.resource("4002.app"), bridge.getAssessmentXML());
		// The bridge returns the stored attempt XML with a NUL character appended.
		assertEquals(attemptXML("4002-1", "2") + "\0", bridge.getAssessmentAttemptXML());
	}

	@Test
	public void aSyllabusWithoutAttemptsHasNoneOverall() throws Exception {
		// Emptying AssessmentAttempt leaves the syllabus with no attempts; the database is closed
		// before the activity opens its own connection.
		SQLiteDatabase db = new DBHelper(fx.context).getWritableDatabase();
		db.delete("AssessmentAttempt", null, null);
		db.close();
		TestReportTabActivity tabs = Robolectric.buildActivity(TestReportTabActivity.class).setup().get();
		Activity summary = tabs.getLocalActivityManager().getCurrentActivity();
		assertEquals("0 %", text(summary.findViewById(android.R.id.content), R.id.performance_value));
	}

	@Test
	public void userWithNoSyllabusAssignedStillOpensTheReports() throws Exception {
		// The profile as loaded, before any syllabus of the user's board is assigned to it.
		IconceptModel.setUserProfile(AssessmentFixture.read(new File(fx.serverData, "profiles/1001.app")));
		TestReportTabActivity tabs = Robolectric.buildActivity(TestReportTabActivity.class).setup().get();
		assertEquals(0, tabs.getTabHost().getTabWidget().getTabCount());
	}

	/**
	 * Stores a finished attempt of 4002 through AssessmentAttemptDAO against node 5003 of syllabus
	 * 2001 as a Lesson test, with 3 questions worth 3 marks; the attempt XML is built by
	 * attemptXML so the review check can rebuild the same string.
	 */
	private void storeAttempt(String id, String time, String scored, String percent, String knowledge) {
		AssessmentAttempt attempt = new AssessmentAttempt();
		attempt.setId(id);
		attempt.setAssessmentID("4002");
		attempt.setTimeTaken(time);
		attempt.setTotalMarks("3");
		attempt.setMarksScored(scored);
		attempt.setTotalQuestions("3");
		attempt.setTotalPercent(percent);
		attempt.setKnowledgeRate(knowledge);
		attempt.setComprehensionRate("0");
		attempt.setApplicationRate("100");
		attempt.setSynthesisRate("0");
		attempt.setAttemptXML(attemptXML(id, scored));
		AssessmentAttemptDAO dao = new AssessmentAttemptDAO(fx.context);
		dao.open();
		dao.insertAttempt(attempt, 5003, 2001, Assessment.AssessmentType.Lesson);
		dao.close();
	}

	/**
	 * Deterministic for a given id and score, which lets the review assertion compare against a
	 * freshly built copy.
	 */
	private static String attemptXML(String id, String scored) {
		return "<assessmentAttempt id=\"" + id + "\" assessmentId=\"4002\" totalMarks=\"3\" marksScored=\"" + scored + "\"/>";
	}

	/**
	 * Casts to TextView, so a wrong id or a non-text view fails with an exception rather than a
	 * mismatch.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
