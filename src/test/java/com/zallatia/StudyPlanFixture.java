package com.zallatia;

import android.content.Context;

import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.bo.StudyPlanDetail;
import com.zallatia.bo.SubscribableUnit;
import com.zallatia.bo.Subject;
import com.zallatia.bo.Syllabus;
import com.zallatia.database.dao.StudyPlanDAO;
import com.zallatia.model.IconceptModel;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The state the licence checks would have left for the study plan and calendar screens: a user
 * profile with a paid subscription to one maths syllabus, that syllabus and its assessment list
 * in the data folder in the plain formats the parsers read. Restores the context, data folder,
 * month and year it changes and clears the profile and the calendar selection afterwards.
 */
public final class StudyPlanFixture {

	public static final long SYLLABUS_ID = 2001;
	public static final String SYLLABUS_NAME = "Class 8 Maths";
	public static final int USER_ID = 1001;

	/**
	 * Two chapters. Each lesson has one Explanation slide of 14400 frames (10 minutes); every
	 * chapter has its hidden test node.
	 */
	private static final String SYLLABUS = "<syllabus id=\"2001\" label=\"Class 8 Maths\" studyClassId=\"8\" subjectId=\"1\">"
			+ "<node id=\"5001\" label=\"Numbers\" type=\"Chapter\" isVisibleInClient=\"true\">"
			+ lesson(5002, "Fractions", 3002, 6002)
			+ lesson(5003, "Decimals", 3003, 6003)
			+ "<node id=\"5009\" label=\"Numbers test\" type=\"Test\" isVisibleInClient=\"false\"/>"
			+ "</node>"
			+ "<node id=\"5011\" label=\"Shapes\" type=\"Chapter\" isVisibleInClient=\"true\">"
			+ lesson(5012, "Triangles", 3012, 6012)
			+ "<node id=\"5019\" label=\"Shapes test\" type=\"Test\" isVisibleInClient=\"false\"/>"
			+ "</node>"
			+ "</syllabus>";

	/** A lesson test, a chapter test (system evaluated) per chapter and a model test. */
	private static final String ASSESSMENTS = "<assessments>\n"
			+ assessment(4002, "Fractions test", 5002, "Lesson", true)
			+ assessment(4009, "Numbers chapter test", 5009, "Lesson", true)
			+ assessment(4019, "Shapes chapter test", 5019, "Lesson", true)
			+ assessment(4100, "Model test", 0, "Standard", true)
			+ "</assessments>";

	private static String lesson(int id, String label, int contentId, int fileId) {
		return "<node id=\"" + id + "\" label=\"" + label + "\" type=\"Lesson\" isVisibleInClient=\"true\">"
				+ "<content id=\"" + contentId + "\" type=\"Explanation\"><file id=\"" + fileId
				+ "\" signature=\"0123456789abcdef0123456789abcdef\"><slide id=\"s1\" startFrame=\"1\" length=\"14400\"/></file></content>"
				+ "</node>";
	}

	private static String assessment(int id, String name, int nodeId, String type, boolean systemEvaluated) {
		return "<assessment id=\"" + id + "\" syllabusId=\"2001\" name=\"" + name + "\" duration=\"30\" totalMarks=\"10\""
				+ " totalQuestions=\"10\" syllabusName=\"Class 8 Maths\" difficultyLevel=\"Easy\" signature=\"abc\" type=\""
				+ type + "\" isSystemEvaluated=\"" + systemEvaluated + "\">" + (nodeId == 0 ? "" : "<node id=\"" + nodeId + "\"/>")
				+ "</assessment>\n";
	}

	public final Context context = RuntimeEnvironment.getApplication();

	private Context savedContext;
	private String savedDir;
	private int savedMonth;
	private int savedYear;

	public void setUp() throws Exception {
		savedContext = IconceptModel.context;
		savedDir = IconceptModel.externalStorageDirPrimary;
		savedMonth = IconceptModel.month;
		savedYear = IconceptModel.year;
		IconceptModel.context = context;
		IconceptModel.externalStorageDirPrimary = context.getFilesDir().getAbsolutePath() + "/data";
		write("/syllabus/2001.app", SYLLABUS);
		write("/syllabusassessment/2001.app", ASSESSMENTS);

		// what the signature check would have let through: the profile and its subscription
		IconceptModel.setUserProfile("<userProfile id=\"" + USER_ID + "\" userName=\"asha\" emailId=\"asha@example.org\""
				+ " deviceId=\"d1\"><subscribableUnit id=\"519\" name=\"Class 8 CBSE\" type=\"Paid\" hasAllContent=\"true\""
				+ " hasAllTest=\"true\" startDate=\"01/01/2024-00:00:00\" endDate=\"31/12/2099-23:59:59\"/></userProfile>");
		// and what the signed subscription package would have added
		Syllabus syllabus = new Syllabus();
		syllabus.id = SYLLABUS_ID;
		syllabus.name = SYLLABUS_NAME;
		syllabus.subject = new Subject();
		syllabus.subject.id = 1;
		syllabus.subject.name = "Maths";
		IconceptModel.getUserProfile().syllabi.add(syllabus);
		SubscribableUnit su = new SubscribableUnit();
		su.id = 519;
		su.hasAllContent = true;
		su.hasAllTest = true;
		su.syllabi.add(syllabus);
		IconceptModel.subscriptions = new ArrayList<SubscribableUnit>();
		IconceptModel.subscriptions.add(su);
		IconceptModel.syllabiSubscriptionsMap = new HashMap<String, java.util.List<String>>();
		ArrayList<String> suIds = new ArrayList<String>();
		suIds.add("519");
		IconceptModel.syllabiSubscriptionsMap.put("2001", suIds);
		clearSelection();
	}

	public void tearDown() {
		clearSelection();
		IconceptModel.clearUserProfile();
		IconceptModel.subscriptions = new ArrayList<SubscribableUnit>();
		IconceptModel.syllabiSubscriptionsMap = new HashMap<String, java.util.List<String>>();
		IconceptModel.month = savedMonth;
		IconceptModel.year = savedYear;
		IconceptModel.externalStorageDirPrimary = savedDir;
		IconceptModel.context = savedContext;
	}

	private void clearSelection() {
		IconceptModel.syllabus = null;
		IconceptModel.selectedSyllabus = null;
		IconceptModel.rootNode = null;
		IconceptModel.excludedDays = null;
		IconceptModel.monthViewStartDate = null;
		IconceptModel.selectedLesson = null;
		IconceptModel.selectedContentSection = null;
		IconceptModel.assessment = null;
		// as at a start, before any tests list was opened
		IconceptModel.assessAttemptPosition = 0;
		IconceptModel.selectedItems = new HashMap<Integer, com.zallatia.bo.CalenderItemDetail>();
		IconceptModel.selectedWeekItems = new HashMap<Integer, com.zallatia.bo.CalenderItemDetail>();
	}

	void write(String path, String text) throws Exception {
		File file = new File(IconceptModel.externalStorageDirPrimary + path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	static StudyPlanDetail plan(String start, String end, String color) {
		StudyPlanDetail detail = new StudyPlanDetail();
		detail.setSyllabusId((int) SYLLABUS_ID);
		detail.setCourseName(SYLLABUS_NAME);
		detail.setStartDate(start);
		detail.setEndDate(end);
		detail.setColor(color);
		detail.setUserId(USER_ID);
		return detail;
	}

	/** The stored study plan items of a day ("dd-MM-yyyy") for the test user. */
	List<CalenderItemDetail> itemsOn(String date) throws Exception {
		StudyPlanDAO dao = new StudyPlanDAO(context);
		dao.open();
		List<CalenderItemDetail> items = dao.getCurrentEventDetails(date, false, USER_ID);
		dao.close();
		return items;
	}
}
