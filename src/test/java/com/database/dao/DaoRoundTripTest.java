/*
 * Writes bo objects through the real DAOs and helpers into Robolectric's database and reads them
 * back field by field. setUp installs a profile for user 77 with syllabi 2001 and 2002 by
 * reflection, because the study plan and syllabus queries depend on it. It also drops the
 * ContentQueueManager singleton so that each test builds its own queue. tearDown drops the queue
 * again, marks it uninitialised and restores the saved profile. The builders at the end fill every
 * field with fixed values, and the assertions expect exactly those values back.
 */
package com.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.bo.DownloadChapter;
import com.zallatia.bo.StudyPlanDetail;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.bo.SyncToServer;
import com.zallatia.bo.UserProfile;
import com.zallatia.database.dao.StudyPlanDAO;
import com.zallatia.database.dao.StudyPlanDetailDAO;
import com.zallatia.database.dao.SyllabusAssessmentDAO;
import com.zallatia.database.dao.SyncToServerDAO;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DU;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The bo classes go through the real DAOs and helpers and come back the same.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoRoundTripTest {

	/**
	 * User id of the installed profile. USER + 1 plays another user whose rows must stay separate.
	 */
	private static final int USER = 77;

	private Context context;
	private UserProfile savedProfile;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The profile in place before the test, put back in tearDown so that other tests keep it.
		savedProfile = IconceptModel.getUserProfile();
		// The state a checked, signed profile would leave behind: user 77 with syllabi 2001, 2002.
		UserProfile profile = new UserProfile();
		profile.userId = String.valueOf(USER);
		for (long id : new long[] { 2001, 2002 }) {
			Syllabus s = new Syllabus();
			s.id = id;
			profile.syllabi.add(s);
		}
		// userProfile has no public setter used here, so setProfile writes the field directly.
		setProfile(profile);
		// Drops any queue left by an earlier test, so getInstance in the queue test builds a fresh
		// one for this profile.
		ContentQueueManager.setInstanceNull(null);
	}

	@After
	public void tearDown() throws Exception {
		ContentQueueManager.setInstanceNull(null);
		// isInitialized is a static flag of its own and is reset separately from the instance.
		ContentQueueManager.isInitialized = false;
		setProfile(savedProfile);
	}

	@Test
	public void syllabusAssessmentKeepsEveryFieldAndTheTypeText() {
		// Each DAO is opened before use and closed at the end of its test.
		SyllabusAssessmentDAO dao = new SyllabusAssessmentDAO(context);
		dao.open();
		// 4001 is a Lesson test on node 5002 that is system evaluated. 4002 is a Standard test
		// with no node (-1) that is not system evaluated.
		dao.insert(assessment(4001, "Lesson 1 test", Assessment.AssessmentType.Lesson, 5002L, true));
		dao.insert(assessment(4002, "Model test 1", Assessment.AssessmentType.Standard, -1L, false));

		// The lookup is by assessment id and syllabus id. Every field set in assessment() must
		// survive, including the enum, the double marks and the boolean.
		Assessment a = dao.getAssessmentForGivenId(4001, 2001);
		assertEquals(4001L, a.getId());
		assertEquals("Lesson 1 test", a.getName());
		assertEquals(45, a.getDuration());
		assertEquals(20.0, a.getMarks(), 0.0);
		assertEquals(10, a.getTotalQuestions());
		assertEquals("Class 8 Maths", a.getSyllabusName());
		assertEquals(2001L, a.getSyllabusID());
		assertEquals(5002L, a.getNodeId());
		assertEquals("0123abcd", a.getSignature());
		assertEquals("Medium", a.getDifficultyLevel());
		assertEquals(Assessment.AssessmentType.Lesson, a.getType());
		assertTrue(a.isSystemEvaluated());

		// The type queries match the stored enum names exactly.
		assertEquals(4001L, dao.getLessonAssessments(2001).get(0).getId());
		// The Standard query finds only 4002, and its -1 node id and false flag come back
		// unchanged.
		Assessment model = dao.getStandardAssessments(2001).get(0);
		assertEquals(4002L, model.getId());
		assertFalse(model.isSystemEvaluated());
		assertEquals(-1L, model.getNodeId());
		// Only 4001 hangs on node 5002, while both assessments belong to syllabus 2001.
		assertEquals(1, dao.getNodeAssessments(2001, 5002).size());
		assertEquals(2, dao.getSyllabusAssessments(2001).size());
		dao.close();
	}

	@Test
	public void anAssessmentThatIsNotStoredIsNull() {
		SyllabusAssessmentDAO dao = new SyllabusAssessmentDAO(context);
		dao.open();
		dao.insert(assessment(4001, "Lesson 1 test", Assessment.AssessmentType.Lesson, 5002L, true));
		// An id that was never inserted gives null, not an empty Assessment.
		assertNull(dao.getAssessmentForGivenId(4002, 2001));
		// nor is one looked up by a node that has none
		assertNull(dao.getAssessmentForId(5003, 2001));
		dao.close();
	}

	@Test
	public void calendarItemsAreFoundByDayMarkedDoneAndDeleted() throws Exception {
		StudyPlanDAO dao = new StudyPlanDAO(context);
		dao.open();
		// This is midnight of 15 March 2015 in the device time zone; item() stores it as whole
		// seconds.
		Date day = DU.parse("15/03/2015", "dd/MM/yyyy");
		CalenderItemDetail lesson = item(CalenderItemDetail.DataType.Lesson, 5002, "Lesson 1", day);
		CalenderItemDetail test = item(CalenderItemDetail.DataType.Assessment, 4001, "Lesson 1 test", day);
		dao.insertItem(lesson);
		dao.insertItem(test);

		// Day lookups take dd-MM-yyyy text, and false means the first argument is a date rather
		// than an item id.
		List<CalenderItemDetail> items = dao.getCurrentEventDetails("15-03-2015", false, USER);
		assertEquals(2, items.size());
		// Both items of the day come back with the lesson first, in the order they were inserted.
		CalenderItemDetail read = items.get(0);
		assertEquals(CalenderItemDetail.DataType.Lesson, read.getType());
		assertEquals(5002, read.getFileId());
		assertEquals("Lesson 1", read.getItemName());
		// Worked example: the stored value is the millisecond time divided by 1000, and
		// DU.parse(seconds) multiplies it back into the same Date, because midnight has no
		// leftover milliseconds.
		assertEquals(day.getTime() / 1000, read.getScheduledDate());
		assertEquals(day, DU.parse(read.getScheduledDate()));
		assertEquals("false", read.getIsCompleted());
		assertEquals("false", read.getHasRevision());
		assertEquals("0x336699", read.getColor());
		assertEquals(2001, read.getSyllabusId());
		assertEquals(9, read.getStudyPlanId());
		assertEquals(USER, read.getUserId());
		assertEquals(CalenderItemDetail.DataType.Assessment, items.get(1).getType());
		// Looking up by item id gives every item of that day.
		assertEquals(2, dao.getCurrentEventDetails(String.valueOf(items.get(1).getId()), true, USER).size());

		// Marking the lesson done moves it to today's date, as the query for today shows, and
		// leaves one item on 15 March.
		dao.markCompleteCalenderItem(read);
		String today = DU.format(new Date(), "dd-MM-yyyy");
		List<CalenderItemDetail> done = dao.getCurrentEventDetails(today, false, USER);
		assertEquals(1, done.size());
		assertEquals("true", done.get(0).getIsCompleted());
		assertEquals(1, dao.getCurrentEventDetails("15-03-2015", false, USER).size());

		// Deleting the assessment item removes the last item of that day.
		dao.deleteCalenderItem(items.get(1));
		assertTrue(dao.getCurrentEventDetails("15-03-2015", false, USER).isEmpty());
		dao.close();
	}

	@Test
	public void studyPlanDetailRoundTripAndNewestPlan() {
		StudyPlanDetailDAO dao = new StudyPlanDetailDAO(context);
		dao.open();
		// Before any plan is inserted, the lookup gives null instead of throwing.
		assertNull(dao.getGeneratedStudyPlan(USER));
		dao.insertStudyPlanDetail(plan("Maths plan", 2001, "01/03/2015", "30/06/2015"));
		dao.insertStudyPlanDetail(plan("Science plan", 2002, "01/04/2015", "31/07/2015"));
		// Syllabus 1999 is not in the profile, so this plan is left out of both queries below.
		dao.insertStudyPlanDetail(plan("Old syllabus plan", 1999, "01/04/2015", "31/07/2015"));

		// Only two plans come back, because the 1999 plan is filtered out; the dates return as the
		// same dd/MM/yyyy text.
		List<StudyPlanDetail> plans = dao.getStudyPlanDeatils(USER);
		assertEquals(2, plans.size());
		StudyPlanDetail first = plans.get(0);
		assertEquals("Maths plan", first.getCourseName());
		assertEquals("01/03/2015", first.getStartDate());
		assertEquals("30/06/2015", first.getEndDate());
		assertEquals("0x336699", first.getColor());
		assertEquals(USER, first.getUserId());
		assertEquals(2001, first.getSyllabusId());

		// Among the profile's plans the newest is Science, whose id is above Maths'. The 1999 plan
		// was inserted later but does not count.
		StudyPlanDetail newest = dao.getGeneratedStudyPlan(USER);
		assertEquals("Science plan", newest.getCourseName());
		assertTrue(newest.getId() > first.getId());
		dao.close();
	}

	@Test
	public void syncToServerRowsComeBackNumberedFromOne() {
		SyncToServerDAO dao = new SyncToServerDAO(context);
		dao.open();
		// Each row keeps the five text arguments; the URL embeds the user and the assessment id.
		dao.insertToSyncServer("/mobile/77/storeassessattempt/4001/attempt/a1.htm", "AssessmentAttempt",
				"attemptXML", "a1", "store");
		dao.insertToSyncServer("/mobile/77/storeassessattempt/4002/attempt/a2.htm", "AssessmentAttempt",
				"attemptXML", "a2", "store");

		List<SyncToServer> rows = dao.getSyncToServerList();
		assertEquals(2, rows.size());
		// In a fresh table the ids start at 1 and rise by one per insert.
		assertEquals(1, rows.get(0).getId());
		assertEquals(2, rows.get(1).getId());
		assertEquals("/mobile/77/storeassessattempt/4001/attempt/a1.htm", rows.get(0).getUrl());
		assertEquals("AssessmentAttempt", rows.get(0).getDataTable());
		assertEquals("a1", rows.get(0).getDataId());
		assertEquals("store", rows.get(0).getOperation());

		// Deletes the rows the last list read returned, here both of them, which leaves the table
		// empty.
		dao.deleteSyncedRows();
		assertTrue(dao.getSyncToServerList().isEmpty());
		dao.close();
	}

	@Test
	public void aRowQueuedAfterTheListWasReadIsNotDeletedAsSynced() {
		SyncToServerDAO dao = new SyncToServerDAO(context);
		dao.open();
		dao.insertToSyncServer("/mobile/77/storeassessattempt/4001/attempt/a1.htm", "AssessmentAttempt",
				"attemptXML", "a1", "store");
		// This read makes a1 the set of rows being sent.
		assertEquals(1, dao.getSyncToServerList().size());
		// queued while the read rows are being sent
		dao.insertToSyncServer("/mobile/77/storeassessattempt/4002/attempt/a2.htm", "AssessmentAttempt",
				"attemptXML", "a2", "store");

		// Only a1, read before a2 was queued, is deleted, so a2 stays for the next sync.
		dao.deleteSyncedRows();
		List<SyncToServer> left = dao.getSyncToServerList();
		assertEquals(1, left.size());
		assertEquals("a2", left.get(0).getDataId());
		dao.close();
	}

	/**
	 * The queue kept by ContentQueueManager is stored through the DAO: order by dIndex, -1 for
	 * chapters out of the queue, one row per chapter and user.
	 */
	@Test
	public void downloadQueueIsStoredInOrderAndReadBack() {
		// Three chapters of syllabus 2001. Each chapter's parent carries the syllabus id, and the
		// queue stores that id as syllabusId.
		SyllabusNode a = chapter(101, 2001);
		SyllabusNode b = chapter(102, 2001);
		SyllabusNode c = chapter(103, 2001);
		ContentQueueManager queue = ContentQueueManager.getInstance(context);
		queue.addToQueue(a);
		queue.addToQueue(b);
		queue.addToQueue(c);
		// Removing a gives 101 the index -1 and shifts 102 and 103 up to 0 and 1.
		queue.removeFromQueue(a);

		DownloadChapterDAO dao = DownloadChapterDAO.getInstance(context);
		assertEquals(-1, dao.getIndexForChapterId(101, USER));
		assertEquals(0, dao.getIndexForChapterId(102, USER));
		assertEquals(1, dao.getIndexForChapterId(103, USER));
		// Unknown chapters and other users' lookups also give -1.
		assertEquals(-1, dao.getIndexForChapterId(999, USER));
		assertEquals(-1, dao.getIndexForChapterId(102, USER + 1));

		// Another user's queue and a re-added chapter
		DownloadChapter other = downloadChapter(201, 2002, USER + 1, 0, "0");
		dao.insertDownloadChapter(other);
		// Re-adding a puts 101 at the end, at index 2 after 102 and 103.
		queue.addToQueue(a);

		// Holds only this user's queued rows, ordered by index, so the other user's row is not
		// among the three.
		Vector<DownloadChapter> stored = dao.getAllToDownloadChapters(USER);
		assertEquals(2, dao.getIndexForChapterId(101, USER));
		assertEquals(3, stored.size());
		assertEquals("102", stored.get(0).chapterId);
		assertEquals("103", stored.get(1).chapterId);
		assertEquals("101", stored.get(2).chapterId);
		assertEquals(2, stored.get(2).index);
		assertEquals(2001L, stored.get(2).syllabusId);
		assertEquals(USER, stored.get(2).userId);
		// The other user's single row is still there under USER + 1.
		assertEquals(1, dao.getAllToDownloadChapters(USER + 1).size());
	}

	@Test
	public void versionsOfChaptersAndSyllabi() {
		DownloadChapterDAO dao = DownloadChapterDAO.getInstance(context);
		dao.insertDownloadChapter(downloadChapter(101, 2001, USER, -1, "3"));
		// 101 and 103 are out of the queue with version 3, while 102 is queued at 0 with version
		// 0.
		dao.insertDownloadChapter(downloadChapter(102, 2001, USER, 0, "0"));
		dao.insertDownloadChapter(downloadChapter(103, 2001, USER, -1, "3"));
		// A completed download replaces the version of the stored row.
		DownloadChapter done = downloadChapter(102, 2001, USER, -1, "5");
		// With true, the update replaces 102's version with 5 and takes it out of the queue, so no
		// chapter is left waiting.
		dao.updateDownloadChapter(done, true);

		// The ids come as comma-separated text with a trailing comma. 999 has no row and gets no
		// entry, so the map holds two.
		HashMap<String, String> versions = dao.getVersionsForChapters(new StringBuffer("101,102,999,"));
		assertEquals(2, versions.size());
		assertEquals("3", versions.get("101"));
		assertEquals("5", versions.get("102"));
		assertNull(versions.get("999"));
		assertTrue(dao.getAllToDownloadChapters(USER).isEmpty());

		// Each syllabus asked for maps to its chapters' versions, each version once: 101 and 103,
		// both at 3, give one entry. The list order is not fixed, so it is sorted before
		// comparing.
		HashMap<Long, List<String>> syllabi = dao.getSyllabiVersions(Arrays.asList("2001", "2002"));
		List<String> v2001 = new ArrayList<String>(syllabi.get(2001L));
		Collections.sort(v2001);
		assertEquals(Arrays.asList("3", "5"), v2001);
		// Every syllabus asked for is present, so its never-downloaded chapters are still computed.
		assertEquals(Collections.<String> emptyList(), syllabi.get(2002L));

		// Missing files: the completed record goes and the chapter counts as not downloaded.
		dao.deleteDownloadCompletedChapter(101L);
		// After the delete, 101 has no version, while 102 keeps its 5.
		assertNull(dao.getVersionsForChapters(new StringBuffer("101,")).get("101"));
		assertEquals("5", dao.getVersionsForChapters(new StringBuffer("102,")).get("102"));
	}

	/**
	 * IconceptModel.userProfile is private and static, so it is written by reflection with a null
	 * target object.
	 */
	private static void setProfile(UserProfile profile) throws Exception {
		Field field = IconceptModel.class.getDeclaredField("userProfile");
		field.setAccessible(true);
		field.set(null, profile);
	}

	/**
	 * Every assessment gets syllabus 2001, the same duration, marks, question count, signature and
	 * difficulty; only the arguments vary.
	 */
	private static Assessment assessment(long id, String name, Assessment.AssessmentType type, long nodeId,
			boolean systemEvaluated) {
		Assessment a = new Assessment();
		a.setId(id);
		a.setName(name);
		a.setDuration(45);
		a.setMarks(20);
		a.setTotalQuestions(10);
		a.setSyllabusName("Class 8 Maths");
		a.setSyllabusID(2001);
		a.setNodeId(nodeId);
		a.setSignature("0123abcd");
		a.setDifficultyLevel("Medium");
		a.setType(type);
		a.setSystemEvaluated(systemEvaluated);
		return a;
	}

	/**
	 * The date is stored as whole seconds, so any milliseconds in day would be lost; the parsed
	 * midnight has none.
	 */
	private static CalenderItemDetail item(CalenderItemDetail.DataType type, int fileId, String name, Date day) {
		CalenderItemDetail d = new CalenderItemDetail();
		d.setSyllabusId(2001);
		d.setStudyPlanId(9);
		d.setUserId(USER);
		d.setHasRevision("false");
		d.setFileId(fileId);
		d.setType(type);
		d.setItemName(name);
		d.setScheduledDate(day.getTime() / 1000);
		d.setIsCompleted("false");
		d.setColor("0x336699");
		return d;
	}

	/**
	 * The start and end dates are stored as the dd/MM/yyyy text given, and the first plan test
	 * reads them back unchanged.
	 */
	private static StudyPlanDetail plan(String name, int syllabusId, String start, String end) {
		StudyPlanDetail p = new StudyPlanDetail();
		p.setSyllabusId(syllabusId);
		p.setCourseName(name);
		p.setStartDate(start);
		p.setEndDate(end);
		p.setColor("0x336699");
		p.setUserId(USER);
		return p;
	}

	/**
	 * Only the ids and the parent link are set, and the parent's id is the syllabus id.
	 */
	private static SyllabusNode chapter(long id, long syllabusId) {
		SyllabusNode root = new SyllabusNode();
		root.id = syllabusId;
		SyllabusNode chapter = new SyllabusNode();
		chapter.id = id;
		chapter.parent = root;
		return chapter;
	}

	/**
	 * chapterId is stored as text. An index of -1 means out of the queue, while 0 and up give the
	 * place in the queue.
	 */
	private static DownloadChapter downloadChapter(long chapterId, long syllabusId, int userId, int index,
			String version) {
		DownloadChapter dc = new DownloadChapter();
		dc.chapterId = String.valueOf(chapterId);
		dc.syllabusId = syllabusId;
		dc.userId = userId;
		dc.index = index;
		dc.version = version;
		return dc;
	}

}
