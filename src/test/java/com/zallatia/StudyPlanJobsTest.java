/*
 * Exercises creating and managing study plans through the CreateStudyPlan and ManageStudyPlan
 * activities, then reads the stored plans and calendar items back through the DAOs.
 * StudyPlanFixture supplies the profile, subscription and syllabus files before each test and
 * restores the model afterwards. Scheduling runs off the main thread, so the tests alternate
 * idling the main looper with short sleeps, up to 500 rounds, until a result view, a message or
 * the activity finishing shows up. storePlan writes a plan and one lesson item directly, the way
 * CreateStudyPlan stores them, to set up the manage screen.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.bo.StudyPlanDetail;
import com.zallatia.database.dao.StudyPlanDAO;
import com.zallatia.database.dao.StudyPlanDetailDAO;
import com.zallatia.util.DU;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Create a study plan and manage plans, through the real screens and tables.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyPlanJobsTest {

	private final StudyPlanFixture fixture = new StudyPlanFixture();

	@Before
	public void setUp() throws Exception {
		fixture.setUp();
	}

	@After
	public void tearDown() {
		fixture.tearDown();
	}

	@Test
	public void createdPlanStoresLessonsAndTestsAroundTheBreak() throws Exception {
		CreateStudyPlan activity = Robolectric.buildActivity(CreateStudyPlan.class).setup().get();
		// Lets work posted during setup finish before the date fields are filled.
		idle();
		// the date fields as the date popup fills them: day/month/year without padding
		text(activity, R.id.start_date_value).setText("1/6/2030");
		text(activity, R.id.end_date_value).setText("30/6/2030");
		text(activity, R.id.start_break_value1).setText("10/6/2030");
		text(activity, R.id.end_break_value1).setText("12/6/2030");

		activity.findViewById(R.id.create_studyplan_btn).performClick();
		// The preview list only appears once the scheduling thread's result has reached the
		// screen, hence waitFor rather than one idle.
		ListView preview = waitFor(activity, R.id.preview_calendar_list);
		assertTrue(preview.getAdapter().getCount() > 0);
		activity.findViewById(R.id.save_studyplan_btn).performClick();
		// Saving also runs in the background; up to 500 idle rounds wait for the activity to
		// finish and start CalenderTabActivity.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			idle();
		}
		assertTrue(activity.isFinishing());
		assertEquals(CalenderTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		List<StudyPlanDetail> plans = plans();
		assertEquals(1, plans.size());
		StudyPlanDetail plan = plans.get(0);
		assertEquals(StudyPlanFixture.SYLLABUS_NAME, plan.getCourseName());
		// The stored dates are zero-padded day/month/year, unlike the unpadded text typed in.
		assertEquals("01/06/2030", plan.getStartDate());
		assertEquals("30/06/2030", plan.getEndDate());
		assertEquals("0xb8cce4", plan.getColor());

		List<CalenderItemDetail> items = new ArrayList<CalenderItemDetail>();
		Calendar day = Calendar.getInstance();
		day.setTime(DU.parse("01-06-2030", "dd-MM-yyyy"));
		String fractions = null;
		String fractionsTest = null;
		// Every day of June is read back: no item may fall on the 10th to the 12th break, and each
		// must belong to the new plan, carry its colour and be incomplete.
		while (day.get(Calendar.MONTH) == Calendar.JUNE) {
			String date = DU.format(day.getTime(), "dd-MM-yyyy");
			for (CalenderItemDetail item : fixture.itemsOn(date)) {
				int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
				assertFalse(item.getItemName() + " on the break", dayOfMonth >= 10 && dayOfMonth <= 12);
				assertEquals(plan.getId(), item.getStudyPlanId());
				assertEquals(plan.getColor(), item.getColor());
				assertEquals("false", item.getIsCompleted());
				// Only the first date on which the Fractions lesson (5002) and its test (4002)
				// appear is kept, for the order check below.
				if (item.getFileId() == 5002 && fractions == null) {
					fractions = date;
				}
				if (item.getFileId() == 4002 && fractionsTest == null) {
					fractionsTest = date;
				}
				items.add(item);
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		assertEquals(CalenderItemDetail.DataType.Lesson, find(items, 5012).getType());
		assertEquals("Triangles", find(items, 5012).getItemName());
		assertEquals(CalenderItemDetail.DataType.Assessment, find(items, 4100).getType());
		assertEquals("Model test", find(items, 4100).getItemName());
		// Both chapter tests (4009 and 4019) must be scheduled, though their chapter test nodes
		// are hidden in the client.
		assertNotNull(find(items, 4009));
		assertNotNull(find(items, 4019));
		// the lesson comes before its test
		assertFalse(DU.parse(fractionsTest, "dd-MM-yyyy").before(DU.parse(fractions, "dd-MM-yyyy")));
	}

	@Test
	public void missingDatesABreakOutsideThePlanOrTooFewDaysShowTheMessageAndStoreNothing() throws Exception {
		CreateStudyPlan activity = Robolectric.buildActivity(CreateStudyPlan.class).setup().get();
		idle();

		// Only the end date is set, so the missing-dates message is expected.
		text(activity, R.id.end_date_value).setText("30/6/2030");
		activity.findViewById(R.id.create_studyplan_btn).performClick();
		idle();
		assertEquals("Choose StartDate and EndDate for StudyPlan.", lastMessage());

		text(activity, R.id.start_date_value).setText("1/6/2030");
		// The break runs into July, past the plan's end on the 30th of June.
		text(activity, R.id.start_break_value1).setText("28/6/2030");
		text(activity, R.id.end_break_value1).setText("2/7/2030");
		activity.findViewById(R.id.create_studyplan_btn).performClick();
		idle();
		assertEquals("StudyBreak Start and End dates should be in between Studyplan Start and End dates", lastMessage());

		// dates the scheduler refuses: fewer than 4 days
		text(activity, R.id.start_break_value1).setText(" ");
		text(activity, R.id.end_break_value1).setText(" ");
		text(activity, R.id.start_date_value).setText("3/6/2030");
		text(activity, R.id.end_date_value).setText("5/6/2030");
		activity.findViewById(R.id.create_studyplan_btn).performClick();
		String refused = "We are not allowed to schedule studyplan for selected dates .Please increase the study dates.";
		// The refusal comes from the background scheduler, so the loop idles until the message
		// shows or 500 rounds pass.
		for (int i = 0; i < 500 && !refused.equals(lastMessage()); i++) {
			idle();
		}
		assertEquals(refused, lastMessage());

		// no preview, nothing stored
		assertNull(activity.findViewById(R.id.preview_calendar_list));
		assertTrue(plans().isEmpty());
	}

	@Test
	public void managedPlansAreListedAndOneIsDeletedWithItsItems() throws Exception {
		// Two plans for the same user, each with one lesson item on its own day.
		int first = storePlan("01/06/2030", "30/06/2030", "0xb8cce4", 5002, "04-06-2030");
		int second = storePlan("01/07/2030", "31/07/2030", "0xc4bd97", 5003, "02-07-2030");

		ManageStudyPlan activity = Robolectric.buildActivity(ManageStudyPlan.class).setup().get();
		TableLayout list = (TableLayout) activity.findViewById(R.id.study_plan_list);
		// One table row per stored plan; the second row is the July plan.
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals(StudyPlanFixture.SYLLABUS_NAME, ((TextView) row.findViewById(R.id.course_title)).getText().toString());
		assertEquals("01/07/2030", ((TextView) row.findViewById(R.id.startdate_item)).getText().toString());
		assertEquals("31/07/2030", ((TextView) row.findViewById(R.id.enddate_item)).getText().toString());

		// every syllabus of the profile has its plan: no new one can be made
		activity.findViewById(R.id.create_study_plan_btn).performClick();
		assertEquals("You Have Scheduled All StudyPlans .", lastMessage());

		((CheckBox) list.findViewById(first)).performClick();
		activity.findViewById(R.id.delete_studyplan_btn).performClick();

		List<StudyPlanDetail> plans = plans();
		assertEquals(1, plans.size());
		assertEquals(second, plans.get(0).getId());
		// Deleting a plan removes its calendar items too, while the other plan keeps its one item;
		// the screen then restarts itself.
		assertTrue(fixture.itemsOn("04-06-2030").isEmpty());
		assertEquals(1, fixture.itemsOn("02-07-2030").size());
		assertTrue(activity.isFinishing());
		assertEquals(ManageStudyPlan.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** A plan and one lesson item, stored as CreateStudyPlan stores them. */
	private int storePlan(String start, String end, String color, int lessonId, String date) throws Exception {
		StudyPlanDetailDAO detailDAO = new StudyPlanDetailDAO(fixture.context);
		detailDAO.open();
		detailDAO.insertStudyPlanDetail(StudyPlanFixture.plan(start, end, color));
		// Returns the plan just inserted for the user, whose generated id links the item to it.
		int id = detailDAO.getGeneratedStudyPlan(StudyPlanFixture.USER_ID).getId();
		detailDAO.close();
		CalenderItemDetail item = new CalenderItemDetail();
		item.setSyllabusId((int) StudyPlanFixture.SYLLABUS_ID);
		item.setStudyPlanId(id);
		item.setColor(color);
		item.setUserId(StudyPlanFixture.USER_ID);
		item.setHasRevision("false");
		item.setFileId(lessonId);
		item.setType(CalenderItemDetail.DataType.Lesson);
		item.setItemName("Lesson " + lessonId);
		// Scheduled dates are stored in seconds, so the parsed date's milliseconds are divided by
		// 1000.
		item.setScheduledDate(DU.parse(date, "dd-MM-yyyy").getTime() / 1000);
		item.setIsCompleted("false");
		StudyPlanDAO dao = new StudyPlanDAO(fixture.context);
		dao.open();
		dao.insertItem(item);
		dao.close();
		return id;
	}

	private List<StudyPlanDetail> plans() {
		StudyPlanDetailDAO dao = new StudyPlanDetailDAO(fixture.context);
		dao.open();
		List<StudyPlanDetail> plans = dao.getStudyPlanDeatils(StudyPlanFixture.USER_ID);
		dao.close();
		return plans;
	}

	private static CalenderItemDetail find(List<CalenderItemDetail> items, int fileId) {
		for (CalenderItemDetail item : items) {
			if (item.getFileId() == fileId) {
				return item;
			}
		}
		return null;
	}

	private static TextView text(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	private static String lastMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
		// Null when no alert was shown or the latest has no message.
		return message == null ? null : message.toString();
	}

	/** Lets the scheduling thread finish and its result reach the screen. */
	private static ListView waitFor(Activity activity, int id) {
		// Up to 500 rounds of at least 20 ms each, so it waits at least about ten seconds before
		// giving up and returning null.
		for (int i = 0; i < 500 && activity.findViewById(id) == null; i++) {
			idle();
		}
		return (ListView) activity.findViewById(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// The sleep gives the background thread time to run; an interrupt is restored on the
			// thread rather than dropped.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
