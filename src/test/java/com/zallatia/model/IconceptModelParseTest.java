/*
 * Feeds XML written into a redirected storage folder to IconceptModel's loaders and checks the
 * Assessment, Syllabus and SyllabusNode objects they produce and keep. IconceptModel's fields are
 * static, so setUp saves and redirects its storage folder and context, and tearDown restores them
 * and removes what the loaders cached under syllabus 2001. One test parses an assessment list and
 * then reads it back from the SyllabusAssessment table after the file is gone; one reads a single
 * assessment element; one loads a syllabus whose chapter versions come from a stored
 * DownloadChapter row.
 */
package com.zallatia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.database.dao.DownloadChapterDAO;
import com.zallatia.bo.Assessment;
import com.zallatia.bo.DownloadChapter;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.database.dao.SyllabusAssessmentDAO;
import com.zallatia.manager.ContentQueueManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The real parsers fill Assessment from an assessment list, and a syllabus takes the chapter
 * versions stored through DownloadChapterDAO.
 */
@RunWith(RobolectricTestRunner.class)
public class IconceptModelParseTest {

	/**
	 * Two chapters: the first holds a lesson with one content file and a hidden test node, the
	 * second is empty and has no stored download row, so it keeps the default version.
	 */
	private static final String SYLLABUS = "<syllabus id=\"2001\" label=\"Class 8 Maths\" studyClassId=\"8\" subjectId=\"1\">"
			+ "<node id=\"5001\" label=\"Chapter 1\" type=\"Chapter\" isVisibleInClient=\"true\">"
			+ "<node id=\"5002\" label=\"Lesson 1\" type=\"Lesson\" isVisibleInClient=\"true\">"
			+ "<content id=\"3001\" type=\"Explanation\"><file id=\"6001\" signature=\"0123456789abcdef0123456789abcdef\"/></content>"
			+ "</node>"
			+ "<node id=\"5003\" label=\"Chapter 1 test\" type=\"Test\" isVisibleInClient=\"false\"/>"
			+ "</node>"
			+ "<node id=\"5004\" label=\"Chapter 2\" type=\"Chapter\" isVisibleInClient=\"true\"/>"
			+ "</syllabus>";

	/**
	 * Four assessments, the last for syllabus 2002, so only three belong to 2001; the third has
	 * whitespace before its node element.
	 */
	private static final String ASSESSMENTS = "<assessments>\n"
			+ "<assessment id=\"4001\" syllabusId=\"2001\" name=\"Lesson 1 test\" duration=\"600\" totalMarks=\"10\" totalQuestions=\"10\""
			+ " syllabusName=\"Class 8 Maths\" difficultyLevel=\"Easy\" signature=\"abc\" type=\"Lesson\" isSystemEvaluated=\"true\"><node id=\"5002\"/></assessment>\n"
			+ "<assessment id=\"4002\" syllabusId=\"2001\" name=\"Model test 1\" duration=\"3600\" totalMarks=\"80.5\" totalQuestions=\"40\""
			+ " syllabusName=\"Class 8 Maths\" difficultyLevel=\"Medium\" signature=\"def\" type=\"Standard\" isSystemEvaluated=\"false\"/>\n"
			+ "<assessment id=\"4003\" syllabusId=\"2001\" name=\"Practice\" duration=\"20\" totalMarks=\"5\" totalQuestions=\"5\""
			+ " syllabusName=\"Class 8 Maths\" difficultyLevel=\"Hard\" signature=\"ghi\" type=\"Model\" isSystemEvaluated=\"true\"> <node id=\"5003\"/></assessment>\n"
			+ "<assessment id=\"4101\" syllabusId=\"2002\" name=\"Other syllabus\" duration=\"20\" totalMarks=\"5\" totalQuestions=\"5\""
			+ " syllabusName=\"Class 8 Science\" difficultyLevel=\"Easy\" signature=\"jkl\" type=\"Lesson\" isSystemEvaluated=\"true\"/>\n"
			+ "</assessments>";

	private Context context;
	private String savedDir;
	private Context savedContext;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Loaders build file paths from externalStorageDirPrimary, so pointing it at the app's
		// files dir makes write() and the loaders use the same place; the old values are kept for
		// tearDown.
		savedDir = IconceptModel.externalStorageDirPrimary;
		savedContext = IconceptModel.context;
		IconceptModel.externalStorageDirPrimary = context.getFilesDir().getAbsolutePath() + "/data";
		IconceptModel.context = context;
	}

	@After
	public void tearDown() {
		// Only the syllabus test sets this flag, and it is static, so it is reset here so no later
		// test sees it set.
		ContentQueueManager.isInitialized = false;
		// The loaders cache their results in static maps; removing 2001 stops one test's parse
		// from satisfying the next.
		IconceptModel.syllabusAssessments.remove(2001L);
		IconceptModel.syllabusDefinitions.remove(2001L);
		IconceptModel.externalStorageDirPrimary = savedDir;
		IconceptModel.context = savedContext;
	}

	@Test
	public void assessmentListIsParsedThenServedFromTheTable() throws Exception {
		File file = write("/syllabusassessment/2001.app", ASSESSMENTS);

		IconceptModel.loadChapterSyllabusAssesments("2001");
		List<Assessment> parsed = IconceptModel.syllabusAssessments.get(2001L);
		// Three, not four: 4101 belongs to syllabus 2002 and is left out.
		assertEquals(3, parsed.size());
		Assessment lesson = parsed.get(0);
		assertEquals(4001L, lesson.getId());
		assertEquals(2001L, lesson.getSyllabusID());
		assertEquals("Lesson 1 test", lesson.getName());
		assertEquals(600, lesson.getDuration());
		assertEquals(10.0, lesson.getMarks(), 0.0);
		assertEquals(10, lesson.getTotalQuestions());
		assertEquals("Class 8 Maths", lesson.getSyllabusName());
		assertEquals("Easy", lesson.getDifficultyLevel());
		assertEquals("abc", lesson.getSignature());
		assertEquals(Assessment.AssessmentType.Lesson, lesson.getType());
		assertTrue(lesson.isSystemEvaluated());
		assertEquals(5002L, lesson.getNodeId());
		Assessment model = parsed.get(1);
		assertEquals(Assessment.AssessmentType.Standard, model.getType());
		assertEquals(80.5, model.getMarks(), 0.0);
		assertFalse(model.isSystemEvaluated());
		// An assessment with no node child gets -1 as its node id.
		assertEquals(-1L, model.getNodeId());
		// Any other type is Custom; whitespace before <node> leaves no node id.
		assertEquals(Assessment.AssessmentType.Custom, parsed.get(2).getType());
		assertEquals(-1L, parsed.get(2).getNodeId());

		// Once stored, the list comes from the SyllabusAssessment table, even without the file.
		assertTrue(file.delete());
		// The file is gone, so this second load can only succeed by reading the rows the first
		// load stored.
		IconceptModel.loadChapterSyllabusAssesments("2001");
		List<Assessment> cached = IconceptModel.syllabusAssessments.get(2001L);
		assertEquals(3, cached.size());
		SyllabusAssessmentDAO dao = new SyllabusAssessmentDAO(context);
		dao.open();
		// Looked up by node id 5002 and syllabus 2001, which yields the lesson test 4001 attached
		// to that node.
		Assessment stored = dao.getAssessmentForId(5002, 2001);
		dao.close();
		assertEquals(4001L, stored.getId());
		assertEquals("abc", stored.getSignature());
		assertEquals(Assessment.AssessmentType.Lesson, stored.getType());
	}

	@Test
	public void assessmentOfAPackageIsReadFromItsAttributes() throws Exception {
		// The type is lower case and isSystemEvaluated upper case; the assertions show both are
		// read regardless of case.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				("<assessment id=\"4002\" syllabusId=\"2001\" name=\"Model test 1\" duration=\"3600\" totalMarks=\"80\""
						+ " totalQuestions=\"40\" syllabusName=\"Class 8 Maths\" difficultyLevel=\"Medium\" type=\"standard\""
						+ " isSystemEvaluated=\"TRUE\"/>").getBytes("UTF-8")));

		Assessment a = IconceptModel.readAssessment(doc.getDocumentElement());

		assertEquals(4002L, a.getId());
		assertEquals(2001L, a.getSyllabusID());
		assertEquals(3600, a.getDuration());
		assertEquals(80.0, a.getMarks(), 0.0);
		assertEquals(40, a.getTotalQuestions());
		assertEquals("Medium", a.getDifficultyLevel());
		assertEquals(Assessment.AssessmentType.Standard, a.getType());
		assertTrue(a.isSystemEvaluated());
		// An element that is not an assessment gives null rather than an object.
		assertNull(IconceptModel.readAssessment(doc.createElement("content")));
	}

	@Test
	public void syllabusChaptersTakeTheStoredDownloadVersions() throws Exception {
		write("/syllabus/2001.app", SYLLABUS);
		DownloadChapter dc = new DownloadChapter();
		dc.chapterId = "5001";
		dc.syllabusId = 2001;
		dc.userId = 77;
		dc.index = -1;
		dc.version = "7";
		// A stored version 7 for chapter 5001 of syllabus 2001; the loader should copy it onto
		// that chapter.
		DownloadChapterDAO.getInstance(context).insertDownloadChapter(dc);
		ContentQueueManager.isInitialized = true;

		IconceptModel.loadChapterSyllabus("2001");

		Syllabus s = IconceptModel.syllabusDefinitions.get(2001L);
		assertEquals("Class 8 Maths", s.name);
		List<SyllabusNode> chapters = s.getChapters();
		assertEquals(2, chapters.size());
		assertEquals(5001L, chapters.get(0).id);
		// Chapter 5001 takes the stored 7, while 5004, with no row, gets "0".
		assertEquals("7", chapters.get(0).version);
		assertEquals("0", chapters.get(1).version);
		SyllabusNode lesson = chapters.get(0).children.get(0);
		assertEquals("Lesson 1", lesson.name);
		assertEquals(6001L, lesson.contentSections.get(0).contents.get(0).id);
		// A node marked isVisibleInClient="false" is still kept among the chapter's children, with
		// the flag false.
		assertFalse(chapters.get(0).children.get(1).isVisibleInClient);
	}

	/**
	 * Appends the path to the redirected storage folder, creates missing parent folders and
	 * returns the file so a test can delete it.
	 */
	private File write(String path, String text) throws Exception {
		File file = new File(IconceptModel.externalStorageDirPrimary + path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

}
