/*
 * Drives the chapter-test screens under Robolectric against the fixture's data folder, database
 * and content server replacement, with the JavaScript bridges called directly from Java because no
 * page script runs. Each test gets a new temporary folder and a new fixture, which sets the shared
 * IconceptModel state before the test and puts it back after. Robolectric only records the intent
 * an activity starts, so a test reads that intent and builds the next screen from it itself. Work
 * done on background threads is waited for with AssessmentFixture.await, which runs the main
 * looper until a condition holds. The helpers at the end store an attempt directly, submit one
 * through the bridge, and read back the stored attempt and the sync queue.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.bo.SyncToServer;
import com.zallatia.database.dao.AssessmentAttemptDAO;
import com.zallatia.database.dao.SyncToServerDAO;
import com.zallatia.jsinterface.AssessmentInterface;
import com.zallatia.jsinterface.RegisterInterface;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Taking a chapter's test, its report and answer review, and the sync of attempts that could
 * not be sent, through the real screens, the JavaScript bridge their pages call, the
 * database and the content server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AssessmentJobsTest {

	/** What ShowAssessment.html hands over after q1 and q2 right, q3 wrong. */
	private static final String ATTEMPT_ID = "4002-1714558500000";
	/**
	 * A score of 2 out of 3 marks gives 2 / 3 = 66.67 per cent, the figure submit hands to
	 * setAllData, storeAttempt stores and the list row and report show; q3 is the one wrong
	 * answer, so the report counts 3 questions, 2 correct and 1 wrong.
	 */
	private static final String ATTEMPT_XML = "<assessmentAttempt id=\"" + ATTEMPT_ID + "\" assessmentId=\"4002\""
			+ " dateTime=\"2024-05-01 10:15:00\" totalMarks=\"3\" marksScored=\"2\" percentage=\"66.67\">"
			+ "<answer questionId=\"q1\" optionId=\"a\" correct=\"true\"/><answer questionId=\"q2\" optionId=\"a\" correct=\"true\"/>"
			+ "<answer questionId=\"q3\" optionId=\"a\" correct=\"false\"/></assessmentAttempt>";

	/**
	 * JUnit gives each test its own root and deletes it after the test, so the copied server data
	 * and the data folder never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test method, so every test also gets a new fixture and
	 * its saved values.
	 */
	private final AssessmentFixture fx = new AssessmentFixture();

	@Before
	public void setUp() throws Exception {
		// true keeps the example user's subscription unexpired; the expired-subscription test
		// tears this down and sets up again with false.
		fx.setUp(tmp.getRoot(), true);
	}

	@After
	public void tearDown() throws Exception {
		fx.tearDown();
	}

	@Test
	public void chapterTestIsTakenThenStoredAndSentToTheServer() throws Exception {
		// Written into the device's data folder, so a click on the row goes straight to the
		// instructions with no download, unlike the download tests, which put the file on the
		// server only.
		fx.write("/assessment/4002.app", AssessmentFixture.resource("4002.app"));
		LoadAssessmentActivity list = openChapterTests();
		ListView rows = (ListView) list.findViewById(R.id.list);
		// Only the chapter's own test, not the model test of the syllabus.
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Rational Numbers test", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// "-" is the percentage of a test with no stored attempt.
		assertEquals("-", ((TextView) row.findViewById(R.id.percentage)).getText().toString());

		// The click runs the list's item listener at once, and the intent it starts is kept on the
		// activity's shadow for the next line to take.
		rows.performItemClick(row, 0, 0);
		Intent toInstructions = shadowOf(list).getNextStartedActivity();
		assertEquals(ShowAssessmentIns.class.getName(), toInstructions.getComponent().getClassName());
		// setup() takes the screen through create, start and resume, as launching it would.
		ShowAssessmentIns instructions = Robolectric.buildActivity(ShowAssessmentIns.class, toInstructions).setup().get();
		assertEquals("Rational Numbers test", text(instructions, R.id.assessName));
		assertEquals("10 mins", text(instructions, R.id.time));
		assertEquals("3", text(instructions, R.id.marksInt));
		instructions.findViewById(R.id.go).performClick();
		// Starting the test closes the instructions screen.
		assertTrue(instructions.isFinishing());
		Intent toTest = shadowOf(instructions).getNextStartedActivity();
		assertEquals(StartAssessmentActivity.class.getName(), toTest.getComponent().getClassName());

		StartAssessmentActivity test = Robolectric.buildActivity(StartAssessmentActivity.class, toTest).setup().get();
		WebView page = webView(test);
		assertEquals("file:///android_asset/ShowAssessment.html", shadowOf(page).getLastLoadedUrl());
		// The bridge is fetched under the same name the page uses, so its methods can be called
		// here the way the page would call them.
		AssessmentInterface bridge = (AssessmentInterface) shadowOf(page).getJavascriptInterface("AssessmentObj");
		assertEquals(AssessmentFixture.resource("4002.app"), bridge.fetchAssessmentXML());
		assertEquals("Rational Numbers test", bridge.fetchAssessmentName());

		// Returns only once the report is started and the test screen is finishing, so the checks
		// below see the stored and sent attempt.
		submit(bridge, test);

		Intent toReport = shadowOf(test).getNextStartedActivity();
		assertEquals(ShowAssessmentReport.class.getName(), toReport.getComponent().getClassName());
		assertTrue(test.isFinishing());
		// storedAttempt also requires that exactly one attempt is stored for user 1001.
		AssessmentAttempt stored = storedAttempt(fx.context);
		assertEquals("4002", stored.getAssessmentID());
		assertEquals("3", stored.getTotalMarks());
		assertEquals("2", stored.getMarksScored());
		assertEquals("66.67", stored.getTotalPercent());
		// Read back as a blob, the text keeps its NUL terminator (ShowAssessRep.html drops it).
		assertEquals(ATTEMPT_XML + "\0", stored.getAttemptXML());
		// Sent, so the server's stats came back: the only attempt of the test is at the 50th.
		assertEquals("50", stored.getPercentile());
		// The server keeps the text under attempts/<user>/<assessment>/<attempt id>.xml, and this
		// copy has no trailing NUL, unlike the blob read back from the database.
		assertEquals(ATTEMPT_XML, AssessmentFixture.read(new File(fx.serverData, "attempts/1001/4002/" + ATTEMPT_ID + ".xml")));
		// An empty queue shows the send succeeded and nothing was left to retry.
		assertTrue(syncRows().isEmpty());
		// The list row the user comes back to shows the attempt.
		Hashtable<String, String> listed = IconceptModel.assessmentListRows.get(0);
		assertEquals("66.67", listed.get(LoadAssessmentActivity.PERCENTAGE));
		assertEquals("2024-05-01 10:15:00", listed.get(LoadAssessmentActivity.LASTATTEMPTED_ON));
		// The report shows the stored percentage in num3 and the server's percentile in num4.
		ShowAssessmentReport report = Robolectric.buildActivity(ShowAssessmentReport.class, toReport).setup().get();
		assertEquals("66.67", text(report, R.id.num3));
		assertEquals("50", text(report, R.id.num4));
	}

	@Test
	public void storedAttemptOpensItsReportAndTheReviewOfItsAnswers() throws Exception {
		fx.write("/assessment/4002.app", AssessmentFixture.resource("4002.app"));
		// Stored in the database only and never sent, so the attempt has no percentile from the
		// server.
		storeAttempt();
		LoadAssessmentActivity list = openChapterTests();
		ListView rows = (ListView) list.findViewById(R.id.list);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("66.67", ((TextView) row.findViewById(R.id.percentage)).getText().toString());
		assertEquals("2024-05-01 10:15:00", ((TextView) row.findViewById(R.id.lastattempton)).getText().toString());

		// With an attempt stored, the click leads to its report instead of to the instructions.
		rows.performItemClick(row, 0, 0);
		Intent toReport = shadowOf(list).getNextStartedActivity();
		assertEquals(ShowAssessmentReport.class.getName(), toReport.getComponent().getClassName());
		ShowAssessmentReport report = Robolectric.buildActivity(ShowAssessmentReport.class, toReport).setup().get();
		assertEquals("3", text(report, R.id.num1));
		assertEquals("2", text(report, R.id.num2));
		assertEquals("66.67", text(report, R.id.num3));
		assertEquals("3", text(report, R.id.tq));
		assertEquals("2", text(report, R.id.tc));
		assertEquals("1", text(report, R.id.tw));
		// The report splits the stored date and time at the space into its date and time fields.
		assertEquals("2024-05-01", text(report, R.id.dateval));
		assertEquals("10:15:00", text(report, R.id.ttval));
		// An easy test above 60 and up to 80 per cent.
		assertEquals("Your performance is Average", text(report, R.id.perf));
		// Sharing is offered for Excellent and Good only.
		assertEquals(View.GONE, report.findViewById(R.id.fbLayout).getVisibility());
		// No stats came back for an attempt that was never sent.
		assertEquals("Percentile: N/A", text(report, R.id.percentile));
		// Retaking is allowed while the subscription runs; the expired-subscription test expects
		// the opposite.
		assertTrue(report.findViewById(R.id.retaketest).isEnabled());

		report.findViewById(R.id.reviewans).performClick();
		Intent toReview = shadowOf(report).getNextStartedActivity();
		assertEquals(ShowReviewAnswers.class.getName(), toReview.getComponent().getClassName());
		ShowReviewAnswers review = Robolectric.buildActivity(ShowReviewAnswers.class, toReview).setup().get();
		final WebView page = webView(review);
		// The review screen loads its page later, so the looper is run until a URL has been
		// loaded.
		AssessmentFixture.await(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("file:///android_asset/ShowAssessRep.html", shadowOf(page).getLastLoadedUrl());
		// The review page reaches the same bridge class under another name.
		AssessmentInterface bridge = (AssessmentInterface) shadowOf(page).getJavascriptInterface("AssessAttemptObj");
		assertEquals(AssessmentFixture.resource("4002.app"), bridge.getAssessmentXML());
		assertEquals(ATTEMPT_XML + "\0", bridge.getAssessmentAttemptXML());
	}

	@Test
	public void attemptIsQueuedWhenTheServerCannotBeReached() throws Exception {
		fx.write("/assessment/4002.app", AssessmentFixture.resource("4002.app"));
		StartAssessmentActivity test = startChapterTest();
		AssessmentInterface bridge = (AssessmentInterface) shadowOf(webView(test)).getJavascriptInterface("AssessmentObj");
		// Called before the server goes down, as the page does when it opens.
		bridge.fetchAssessmentXML();
		// With the server stopped the send fails, so the attempt should be queued instead.
		fx.server.stop();

		submit(bridge, test);

		// The report still opens when the send fails.
		assertEquals(ShowAssessmentReport.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
		AssessmentAttempt stored = storedAttempt(fx.context);
		assertEquals("66.67", stored.getTotalPercent());
		// Without a reply from the server, "N/A" is stored as the percentile.
		assertEquals("N/A", stored.getPercentile());
		List<SyncToServer> queued = syncRows();
		assertEquals(1, queued.size());
		// The queued URL is the server base URL followed by
		// /mobile/<user>/storeassessattempt/<assessment>/attempt/<attempt id>.htm; the sync test
		// below queues this same URL by hand.
		assertEquals(fx.server.getBaseURL() + "/mobile/1001/storeassessattempt/4002/attempt/" + ATTEMPT_ID + ".htm", queued.get(0).getUrl());
		// The queue row points at the attempt by table and id rather than holding its text.
		assertEquals("AssessmentAttempt", queued.get(0).getDataTable());
		assertEquals(ATTEMPT_ID, queued.get(0).getDataId());
		assertEquals("store", queued.get(0).getOperation());
	}

	@Test
	public void attemptIsStoredWhenTheAppWasRestartedDuringTheTest() throws Exception {
		fx.write("/assessment/4002.app", AssessmentFixture.resource("4002.app"));
		StartAssessmentActivity test = startChapterTest();
		AssessmentInterface bridge = (AssessmentInterface) shadowOf(webView(test)).getJavascriptInterface("AssessmentObj");
		bridge.fetchAssessmentXML();
		// a restarted process has no assessment loaded when the open test is submitted
		IconceptModel.assessment = null;

		submit(bridge, test);

		// The attempt must be stored with its percentage even though no assessment was loaded.
		assertEquals("66.67", storedAttempt(fx.context).getTotalPercent());
	}

	@Test
	public void openingATestsListSendsTheQueuedAttemptsAndStoresTheirPercentiles() throws Exception {
		// The attempt must be in the database first, since the queue row only names its table, id
		// and column.
		storeAttempt();
		SyncToServerDAO sync = new SyncToServerDAO(fx.context);
		sync.open();
		sync.insertToSyncServer(fx.server.getBaseURL() + "/mobile/1001/storeassessattempt/4002/attempt/" + ATTEMPT_ID + ".htm",
				"AssessmentAttempt", "attemptXML", ATTEMPT_ID, "store");
		sync.close();

		// Opening the list sends the queued rows; by the time openChapterTests returns, the send
		// and its reply are done.
		openChapterTests();

		assertEquals(ATTEMPT_XML, AssessmentFixture.read(new File(fx.serverData, "attempts/1001/4002/" + ATTEMPT_ID + ".xml")));
		assertTrue(syncRows().isEmpty());
		// The percentile from the reply is written back onto the stored attempt, the same 50 as in
		// the first test.
		assertEquals("50", storedAttempt(fx.context).getPercentile());
	}

	@Test
	public void testOfAnExpiredSubscriptionNeitherOpensNorRetakes() throws Exception {
		// The running fixture is torn down first, so its server is stopped and the model is
		// restored before the second set-up saves it again.
		fx.tearDown();
		// A new folder gives the second copy of the server data and data folder an empty place;
		// false changes the subscription's expiry date.
		fx.setUp(tmp.newFolder(), false);
		fx.write("/assessment/4002.app", AssessmentFixture.resource("4002.app"));
		storeAttempt();
		LoadAssessmentActivity list = openChapterTests();
		ListView rows = (ListView) list.findViewById(R.id.list);

		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// Runs the posted work that shows the alert dialog.
		shadowOf(Looper.getMainLooper()).idle();

		// Neither the report nor the instructions are opened.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals("Your subscription to this syllabus assessment is expired",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Built with no intent, the report still turns retaking off for this subscription.
		ShowAssessmentReport report = Robolectric.buildActivity(ShowAssessmentReport.class).setup().get();
		assertFalse(report.findViewById(R.id.retaketest).isEnabled());
	}

	@Test
	public void testNotOnTheDeviceIsDownloadedBeforeItsInstructions() throws Exception {
		// The test file exists only on the server, so clicking its row starts a download.
		Files.write(new File(fx.serverData, "assessment/4002.app").toPath(),
				AssessmentFixture.resource("4002.app").getBytes(StandardCharsets.UTF_8));
		final LoadAssessmentActivity list = openChapterTests();
		ListView rows = (ListView) list.findViewById(R.id.list);

		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// peek leaves the recorded intent in place for the next line to take.
		AssessmentFixture.await(() -> shadowOf(list).peekNextStartedActivity() != null);

		assertEquals(ShowAssessmentIns.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// The download writes the server's text unchanged into the device's data folder.
		assertEquals(AssessmentFixture.resource("4002.app"), AssessmentFixture.read(new File(fx.dataDir, "assessment/4002.app")));
		assertEquals("Test Downloaded successfully.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondTestTheServerLacksIsNeitherReportedDownloadedNorOpened() throws Exception {
		Files.write(new File(fx.serverData, "assessment/4002.app").toPath(),
				AssessmentFixture.resource("4002.app").getBytes(StandardCharsets.UTF_8));
		// A second test of the chapter, one the server does not have.
		fx.write("/syllabusassessment/2001.app", AssessmentFixture.resource("2001-list.app").replace("</assessments>",
				"<assessment id=\"4004\" syllabusId=\"2001\" name=\"Rational Numbers test 2\" duration=\"10\" totalMarks=\"3\""
				+ " totalQuestions=\"3\" syllabusName=\"Class 8 Maths\" difficultyLevel=\"Easy\" signature=\"\" type=\"Lesson\""
				+ " isSystemEvaluated=\"true\"><node id=\"5003\"/></assessment></assessments>"));
		final LoadAssessmentActivity list = openChapterTests();
		ListView rows = (ListView) list.findViewById(R.id.list);
		// The first click downloads test 4002 and opens its instructions, as in the previous test.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		AssessmentFixture.await(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals(ShowAssessmentIns.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// Cleared so that the check at the end sees only what the second click did.
		ShadowToast.reset();

		// Index 1 is test 4004, the entry appended to the list above.
		View second = rows.getAdapter().getView(1, null, rows);
		assertEquals("Rational Numbers test 2", ((TextView) second.findViewById(R.id.title)).getText().toString());
		rows.performItemClick(second, 1, 1);
		// No screen or message tells when the download ends, so wait for its thread.
		Field downloader = LoadAssessmentActivity.class.getDeclaredField("assessmentDownloaderThread");
		// The field is private, so reflection is the only way to get the thread to join.
		downloader.setAccessible(true);
		((Thread) downloader.get(list)).join();
		// Runs anything the downloader posted to the main thread before it ended.
		shadowOf(Looper.getMainLooper()).idle();

		// No screen opened, no toast shown and no file written for a test the server lacks.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(new File(fx.dataDir, "assessment/4004.app").exists());
	}

	/**
	 * The pages can't run here (no JavaScript), so this holds them to the Java side: every bridge
	 * method they call is public and exposed to JavaScript, and they define the functions the
	 * activities call on a swipe.
	 */
	@Test
	public void pagesCallOnlyWhatTheBridgesExposeAndDefineWhatTheActivitiesCall() throws Exception {
		// The counts are of distinct method names, so a page that starts calling one more bridge
		// method fails here too.
		assertBridgeCalls("ShowAssessment.html", "AssessmentObj", AssessmentInterface.class, 4);
		assertBridgeCalls("ShowAssessRep.html", "AssessAttemptObj", AssessmentInterface.class, 2);
		assertBridgeCalls("ShowError.html", "registerInterface", RegisterInterface.class, 1);
		// The functions are found by their text alone, since the pages are never run.
		for (String page : new String[] {"ShowAssessment.html", "ShowAssessRep.html"}) {
			String html = fx.asset(page);
			assertTrue(page, html.contains("function nextQuestionAndroid()"));
			assertTrue(page, html.contains("function prevQuestionAndroid()"));
		}
	}

	private void assertBridgeCalls(String page, String name, Class<?> bridge, int expected) throws Exception {
		// The \b keeps a longer name ending in the bridge's name from matching; in
		// "AssessmentObj.setAllData(" the group is "setAllData".
		Matcher call = Pattern.compile("\\b" + name + "\\.(\\w+)\\(").matcher(fx.asset(page));
		Set<String> methods = new HashSet<String>();
		while (call.find()) {
			methods.add(call.group(1));
		}
		// The message lists the names found, so a wrong count shows which calls were seen.
		assertEquals(page + " " + methods, expected, methods.size());
		for (String method : methods) {
			boolean exposed = false;
			// getMethods covers public methods only, inherited ones included; an overload with the
			// annotation is enough to pass.
			for (Method m : bridge.getMethods()) {
				// |= keeps the flag true once any matching method is found.
				exposed |= m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class);
			}
			assertTrue(page + " calls " + name + "." + method, exposed);
		}
	}

	/** The attempt as the app stores it after a submit (see the first test). */
	private void storeAttempt() {
		// The values match what submit passes to setAllData.
		AssessmentAttempt attempt = new AssessmentAttempt();
		attempt.setId(ATTEMPT_ID);
		attempt.setAssessmentID("4002");
		attempt.setTimeTaken("2024-05-01 10:15:00");
		attempt.setTotalMarks("3");
		attempt.setMarksScored("2");
		attempt.setTotalQuestions("3");
		attempt.setTotalCorrectAns("2");
		attempt.setTotalWrongAns("1");
		attempt.setTotalUnAttempted("0");
		attempt.setTotalPercent("66.67");
		attempt.setAttemptXML(ATTEMPT_XML);
		AssessmentAttemptDAO dao = new AssessmentAttemptDAO(fx.context);
		dao.open();
		// Stored for node 5003 of syllabus 2001 as a Lesson test; a negative result fails the
		// test.
		assertTrue(dao.insertAttempt(attempt, 5003, 2001, Assessment.AssessmentType.Lesson) >= 0);
		dao.close();
	}

	/** From the chapter's tests list through the instructions to the test screen. */
	private StartAssessmentActivity startChapterTest() throws InterruptedException {
		// Assumes the test file is already in the data folder, so no download is waited for.
		LoadAssessmentActivity list = openChapterTests();
		ListView rows = (ListView) list.findViewById(R.id.list);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		ShowAssessmentIns instructions = Robolectric.buildActivity(ShowAssessmentIns.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		instructions.findViewById(R.id.go).performClick();
		return Robolectric.buildActivity(StartAssessmentActivity.class, shadowOf(instructions).getNextStartedActivity()).setup().get();
	}

	static WebView webView(Activity activity) {
		// Takes the WebView as the first child of the screen's web container.
		return (WebView) ((RelativeLayout) activity.findViewById(R.id.webContainer)).getChildAt(0);
	}

	/** Opens the selected chapter's tests list and lets its loading task finish. */
	private LoadAssessmentActivity openChapterTests() throws InterruptedException {
		// "Chapter" selects the chapter's tests rather than the syllabus's model test.
		Intent intent = new Intent(fx.context, LoadAssessmentActivity.class).putExtra("TestType", "Chapter");
		final LoadAssessmentActivity list = Robolectric.buildActivity(LoadAssessmentActivity.class, intent).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.list);
		// The list's adapter is set only once its loading task has finished on its own thread.
		AssessmentFixture.await(() -> rows.getAdapter() != null);
		return list;
	}

	/** Does what ShowAssessment.html does on Submit, then waits for the report to be opened. */
	static void submit(AssessmentInterface bridge, final Activity test) throws InterruptedException {
		// The first ten arguments are the attempt id, assessment id, date and time, total marks 3,
		// marks scored 2, 3 questions, 2 correct, 1 wrong, 0 unattempted and 66.67 per cent.
		bridge.setAllData(ATTEMPT_ID, "4002", "2024-05-01 10:15:00", "3", "2", "3", "2", "1", "0", "66.67",
				"100", "0", "100", "0");
		// The attempt text comes after the data, and it is after this call that the screen stores
		// the attempt, sends it and opens the report.
		bridge.setAssessmentAttemptXML(ATTEMPT_XML);
		// Both conditions are needed, since the report may be started before the test screen
		// finishes.
		AssessmentFixture.await(() -> shadowOf(test).peekNextStartedActivity() != null && test.isFinishing());
	}

	/** The one attempt stored for user 1001. */
	static AssessmentAttempt storedAttempt(Context context) {
		AssessmentAttemptDAO dao = new AssessmentAttemptDAO(context);
		dao.open();
		try {
			List<AssessmentAttempt> attempts = dao.getUserAssessmentAttemptList("1001");
			// A test using this must store exactly one attempt for the user, or it fails here.
			assertEquals(1, attempts.size());
			return attempts.get(0);
		} finally {
			dao.close();
		}
	}

	private List<SyncToServer> syncRows() {
		SyncToServerDAO dao = new SyncToServerDAO(fx.context);
		dao.open();
		try {
			// The whole queue is returned, whatever table its rows name.
			return dao.getSyncToServerList();
		} finally {
			dao.close();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
