/*
 * Robolectric tests run the calendar tabs over a study plan stored in the app's database. setUp
 * inserts a June 2030 plan and three items through the DAOs and keeps their row ids, which the
 * calendar uses as the view ids of the items. Each test builds CalenderTabActivity, drains the
 * main looper with idle, and reaches the month or week calendar through shown(), because that
 * calendar is embedded two activities deep. Items are marked done, deleted or opened through the
 * month popup or the week lists. Tests end in takeTest, which uses AssessmentJobsTest helpers.
 * Async tasks are held on a paused executor from setUp until tearDown clears it.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.database.dao.StudyPlanDAO;
import com.zallatia.database.dao.StudyPlanDetailDAO;
import com.zallatia.jsinterface.AssessmentInterface;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DU;
import com.zallatia.util.IconceptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The calendar: month and week views of a stored plan, and its items marked done, deleted
 * and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

	private final StudyPlanFixture fixture = new StudyPlanFixture();
	/**
	 * These three fields hold the database row ids returned by insertItem. Tests use them to find
	 * each item's view by id.
	 */
	private int fractions;
	private int fractionsTest;
	private int decimals;

	@Before
	public void setUp() throws Exception {
		// Must come first: the DAOs and the assessment parsing below use the fixture's context.
		fixture.setUp();
		// The calendar tabs host their views through LocalActivityManager, which this enables.
		TestHost.allowLocalActivities();
		// the assessment list as the app keeps it
		IconceptUtil.parseAssessmentXMLFile(StudyPlanFixture.SYLLABUS_ID, fixture.context);
		StudyPlanDetailDAO detailDAO = new StudyPlanDetailDAO(fixture.context);
		detailDAO.open();
		// A plan covering all of June 2030. Its generated id below links the items to it.
		detailDAO.insertStudyPlanDetail(StudyPlanFixture.plan("01/06/2030", "30/06/2030", "0xb8cce4"));
		int plan = detailDAO.getGeneratedStudyPlan(StudyPlanFixture.USER_ID).getId();
		detailDAO.close();
		// Two items fall on 4 June, the lesson 5002 and the test 4002, and one item, the lesson
		// 5003, falls on 5 June.
		fractions = item(plan, 5002, CalenderItemDetail.DataType.Lesson, "Fractions", "04-06-2030");
		fractionsTest = item(plan, 4002, CalenderItemDetail.DataType.Assessment, "Fractions test", "04-06-2030");
		decimals = item(plan, 5003, CalenderItemDetail.DataType.Lesson, "Decimals", "05-06-2030");
		// Month and year tell the calendar which month to open first: June 2030.
		IconceptModel.month = 6;
		IconceptModel.year = 2030;
		// The file for assessment 4002, which the instructions and test screens in takeTest load.
		fixture.write("/assessment/4002.app", AssessmentFixture.resource("4002.app"));
		// the test screen's five-second loading task is left waiting
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
	}

	@After
	public void tearDown() {
		// Clearing the override restores the default executor, so later tests in the same run do
		// not inherit paused tasks.
		ShadowPausedAsyncTask.overrideExecutor(null);
		fixture.tearDown();
	}

	@Test
	public void monthViewMarksTheDaysAndItsItemsAreMarkedDoneDeletedAndOpened() throws Exception {
		CalenderTabActivity tab = Robolectric.buildActivity(CalenderTabActivity.class).setup().get();
		// Runs the posted work that fills the calendar before any view is looked up.
		idle();

		Activity month = shown(tab, "Month");
		TextView item = (TextView) month.findViewById(fractions);
		assertEquals("Fractions", item.getText().toString());
		ViewGroup day = (ViewGroup) item.getParent();
		// The month cell's first child is its date label, with the day not zero-padded:
		// "4-06-2030".
		assertEquals("4-06-2030", ((TextView) day.getChildAt(0)).getText().toString());
		// The cell holds the label and then its two items, in the order lesson, test.
		assertEquals(3, day.getChildCount());
		assertEquals("Fractions test", ((TextView) day.getChildAt(2)).getText().toString());
		assertEquals("5-06-2030", ((TextView) ((ViewGroup) month.findViewById(decimals).getParent()).getChildAt(0)).getText().toString());
		// 3 June has no items, so its cell holds only the label.
		assertEquals(1, ((ViewGroup) dayLabel(month.getWindow().getDecorView(), "3-06-2030").getParent()).getChildCount());

		// the day's popup: its test opens the assessment
		item.performClick();
		View popup = latestPopup();
		ListView tests = (ListView) popup.findViewById(R.id.popup_tests_list);
		assertEquals(1, tests.getAdapter().getCount());
		tests.performItemClick(null, 0, 0);
		// The instructions are started through the application, not the embedded activity, so the
		// application's shadow is read.
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(ShowAssessmentIns.class.getName(), opened.getComponent().getClassName());
		assertEquals(4002L, IconceptModel.assessment.getId());

		// the lesson marked done moves to today's list, done
		ListView lessons = (ListView) popup.findViewById(R.id.popup_lesson_list);
		check(lessons, 0);
		popup.findViewById(R.id.mark_complete_btn).performClick();
		idle();
		// Marking the lesson done reschedules it to today, formatted dd-MM-yyyy like the stored
		// dates.
		List<CalenderItemDetail> today = fixture.itemsOn(DU.format(new Date(), "dd-MM-yyyy"));
		assertEquals(1, today.size());
		// The same row is moved rather than copied, so its id is unchanged.
		assertEquals(fractions, today.get(0).getId());
		assertEquals("true", today.get(0).getIsCompleted());
		// the month view was built again without it
		month = shown(tab, "Month");
		assertNull(month.findViewById(fractions));

		// the test deleted
		month.findViewById(fractionsTest).performClick();
		popup = latestPopup();
		check((ListView) popup.findViewById(R.id.popup_tests_list), 0);
		popup.findViewById(R.id.delete_popup_item).performClick();
		idle();
		// 4 June is now empty: the lesson moved to today and the test was deleted.
		assertTrue(fixture.itemsOn("04-06-2030").isEmpty());
		month = shown(tab, "Month");
		assertNull(month.findViewById(fractionsTest));
		assertNotNull(month.findViewById(decimals));

		// the test opened above is taken: stored and reported with no tests list opened
		takeTest(opened);
	}

	@Test
	public void weekViewListsTheWeeksItemsWhoseLessonOpensThePlayerAndWhoseTestIsTaken() throws Exception {
		CalenderTabActivity tab = Robolectric.buildActivity(CalenderTabActivity.class).setup().get();
		idle();
		// Tab 1 is the week view.
		tab.getTabHost().setCurrentTab(1);
		idle();
		// the month grid of June 2030 starts on Sunday 26 May, and so does the week
		assertEquals("26-05-2030", IconceptModel.monthViewStartDate);
		// That first week, 26 May to 1 June, holds none of the plan's items.
		assertNull(shown(tab, "Week").findViewById(fractions));

		// In the week view the same button moves on one week, to Sunday 2 June through Saturday 8
		// June.
		tab.findViewById(R.id.next_month_btn).performClick();
		idle();
		Activity week = shown(tab, "Week");
		TextView item = (TextView) week.findViewById(decimals);
		assertEquals("Decimals", item.getText().toString());
		// Unlike the month view, the week view pads the day in its labels: "05-06-2030".
		assertEquals("05-06-2030", ((TextView) ((ViewGroup) item.getParent()).getChildAt(0)).getText().toString());
		assertEquals("Fractions test", ((TextView) week.findViewById(fractionsTest)).getText().toString());

		// Tapping an item fills the day detail. 4 June 2030 is two days after Sunday 2 June, hence
		// Tuesday.
		week.findViewById(fractions).performClick();
		assertEquals("Tuesday- 04 JUN 2030", ((TextView) week.findViewById(R.id.week_date_title)).getText().toString());
		ListView lessons = (ListView) week.findViewById(R.id.week_lesson_list);
		assertEquals(1, lessons.getAdapter().getCount());
		assertEquals(1, ((ListView) week.findViewById(R.id.week_tests_list)).getAdapter().getCount());
		lessons.performItemClick(null, 0, 0);

		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(ContentPlayerActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(5002L, IconceptModel.selectedLesson.id);
		// Opening a lesson from the week selects that lesson's first content section for the
		// player.
		assertEquals(IconceptModel.selectedLesson.contentSections.get(0), IconceptModel.selectedContentSection);

		((ListView) week.findViewById(R.id.week_tests_list)).performItemClick(null, 0, 0);
		takeTest(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void monthViewOfALeapYearMarchStartsWithTheLastDaysOfA29DayFebruary() throws Exception {
		IconceptModel.month = 3;
		IconceptModel.year = 2028;
		CalenderTabActivity tab = Robolectric.buildActivity(CalenderTabActivity.class).setup().get();
		idle();
		// 1 March 2028 is a Wednesday: three leading cells, 27 to 29 February
		assertEquals("27-02-2028", IconceptModel.monthViewStartDate);
		// The grid must include the leap day 29 February.
		assertNotNull(dayLabel(shown(tab, "Month").getWindow().getDecorView(), "29-02-2028"));
	}

	@Test
	public void weekViewOverTheEndOfDaylightSavingShowsSevenConsecutiveDays() throws Exception {
		// The default zone is global to the JVM, so it is restored in finally even when an
		// assertion fails.
		TimeZone savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// The year stays 2030, as set in setUp.
			IconceptModel.month = 11;
			CalenderTabActivity tab = Robolectric.buildActivity(CalenderTabActivity.class).setup().get();
			idle();
			tab.getTabHost().setCurrentTab(1);
			idle();
			// 1 November 2030 is a Friday, so the grid starts five days earlier, on Sunday 27
			// October.
			assertEquals("27-10-2030", IconceptModel.monthViewStartDate);
			// the next week starts on Sunday 3 November, when the clocks go back an hour
			tab.findViewById(R.id.next_month_btn).performClick();
			idle();
			View week = shown(tab, "Week").getWindow().getDecorView();
			// Finding each label from 03-11-2030 to 09-11-2030 shows that the clock change neither
			// skipped nor repeated a date in that week.
			for (int day = 3; day <= 9; day++) {
				String date = String.format("%02d-11-2030", day);
				assertNotNull(date, dayLabel(week, date));
			}
		} finally {
			TimeZone.setDefault(savedZone);
		}
	}

	@Test
	public void anExpiredSubscriptionOpensNoTestFromEitherView() throws Exception {
		// The first subscription is set to expire on 1 January 2024, before the plan's dates.
		IconceptModel.getUserProfile().userSubscriptions.get(0).expiryDate = DU.parse("01/01/2024", "dd/MM/yyyy");
		String expired = "Your subscription to this syllabus assessment is expired";
		CalenderTabActivity tab = Robolectric.buildActivity(CalenderTabActivity.class).setup().get();
		idle();

		shown(tab, "Month").findViewById(fractionsTest).performClick();
		((ListView) latestPopup().findViewById(R.id.popup_tests_list)).performItemClick(null, 0, 0);
		idle();
		assertEquals(expired, lastMessage());
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Clears the month view's dialog, so lastMessage can only see the dialog raised from the
		// week view.
		ShadowAlertDialog.reset();
		// The week path starts without a syllabus left in the model by the month path.
		IconceptModel.syllabus = null;
		tab.getTabHost().setCurrentTab(1);
		idle();
		tab.findViewById(R.id.next_month_btn).performClick();
		idle();
		Activity week = shown(tab, "Week");
		week.findViewById(fractionsTest).performClick();
		((ListView) week.findViewById(R.id.week_tests_list)).performItemClick(null, 0, 0);
		idle();
		assertEquals(expired, lastMessage());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** From the instructions the calendar opened, through the test to its report; the attempt is stored. */
	private void takeTest(Intent toInstructions) throws Exception {
		ShowAssessmentIns instructions = Robolectric.buildActivity(ShowAssessmentIns.class, toInstructions).setup().get();
		instructions.findViewById(R.id.go).performClick();
		StartAssessmentActivity test = Robolectric.buildActivity(StartAssessmentActivity.class,
				shadowOf(instructions).getNextStartedActivity()).setup().get();
		// The test page reaches the app through the JavaScript interface named "AssessmentObj".
		// The test calls it directly as the page would.
		AssessmentInterface bridge = (AssessmentInterface) shadowOf(AssessmentJobsTest.webView(test)).getJavascriptInterface("AssessmentObj");
		bridge.fetchAssessmentXML();
		AssessmentJobsTest.submit(bridge, test);

		assertEquals(ShowAssessmentReport.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
		// Checks that the submitted attempt was written to the database.
		AssessmentJobsTest.storedAttempt(fixture.context);
	}

	private int item(int plan, int fileId, CalenderItemDetail.DataType type, String name, String date) throws Exception {
		CalenderItemDetail item = new CalenderItemDetail();
		item.setSyllabusId((int) StudyPlanFixture.SYLLABUS_ID);
		item.setStudyPlanId(plan);
		item.setColor("0xb8cce4");
		item.setUserId(StudyPlanFixture.USER_ID);
		item.setHasRevision("false");
		item.setFileId(fileId);
		item.setType(type);
		item.setItemName(name);
		// Stored as epoch seconds: the dd-MM-yyyy date is parsed to local midnight, then its
		// milliseconds are divided by 1000.
		item.setScheduledDate(DU.parse(date, "dd-MM-yyyy").getTime() / 1000);
		item.setIsCompleted("false");
		StudyPlanDAO dao = new StudyPlanDAO(fixture.context);
		dao.open();
		// insertItem returns the new row id as a long. It is narrowed to int so it can serve as a
		// view id.
		int id = (int) dao.insertItem(item);
		dao.close();
		return id;
	}

	/**
	 * The calendar shown in a tab: the tab's activity hosts the view it launched as "activity3"
	 * (findViewById does not reach into an embedded activity's window).
	 */
	private static Activity shown(CalenderTabActivity tab, String tag) {
		// The tab's activity for the tag is an ActivityGroup that hosts the calendar itself.
		ActivityGroup host = (ActivityGroup) tab.getLocalActivityManager().getActivity(tag);
		Activity calendar = host.getLocalActivityManager().getActivity("activity3");
		// Both levels are patched: the calendar's parent is the host, and the host's parent is the
		// tab.
		frameworkParent(host);
		frameworkParent(calendar);
		return calendar;
	}

	/**
	 * Robolectric's ShadowActivity answers getParent() from a field of its own; hand it the parent
	 * the LocalActivityManager attached the embedded activity to.
	 */
	private static void frameworkParent(Activity embedded) {
		// mParent is read by reflection because the framework sets it without the shadow's setter.
		shadowOf(embedded).setParent((Activity) ReflectionHelpers.getField(embedded, "mParent"));
	}

	/** Ticks the checkbox of a popup list row. */
	private static void check(ListView list, int position) {
		// Clicks the checkbox in a row freshly built by getView, not in the row shown on screen.
		list.getAdapter().getView(position, null, list).findViewById(R.id.popup_item_checkBox).performClick();
	}

	private static View latestPopup() {
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		// Fails at once if the last popup is already dismissed, rather than later while reading a
		// stale view.
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the given text, or null
	 * if there is none.
	 */
	private static TextView dayLabel(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = dayLabel(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String lastMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown or the dialog has no message.
		CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	private static void idle() {
		// Runs every task queued on the main looper, including those posted while earlier tasks
		// ran.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
