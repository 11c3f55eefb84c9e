package com.zallatia.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zallatia.CustomLogger;
import com.zallatia.bo.Assessment;
import com.zallatia.database.helper.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SyllabusAssessmentDAO holds all the interfaces to access the database
 * 
 */
public class SyllabusAssessmentDAO {
	private SQLiteDatabase database;
	private DBHelper helper;
	private int temp;
	/**
	 * Every column read by cursorToSyllabusAssessment must be listed here. A missing name gives
	 * index -1, and reading it fails.
	 */
	private String[] cols = { "id", "name", "duration", "totalMarks",
			"totalQuestions", "syllabusName", "syllabusID", "nodeID",
			"signature", "difficultyLevel", "systemEvaluated", "assessmentType" };

	/**
	 * Constructor method
	 * 
	 * @param context
	 *            the context
	 */
	public SyllabusAssessmentDAO(Context context) {
		helper = new DBHelper(context);
	}

	/**
	 * Opens the connection to database
	 */
	public void open() throws SQLException {
		database = helper.getWritableDatabase();
	}

	/**
	 * Closes the connection to database
	 */
	public void close() throws SQLException {
		if (database != null) {
			database.close();
		}
	}

	/**
	 * Adds a new syllabus assessment into local database
	 * 
	 * @param syllabusAssessment
	 *            the object containing data of the assessment to be added
	 * @return the ID
	 */
	public long insert(Assessment syllabusAssessment) {

		ContentValues values = new ContentValues();
		values.put("id", syllabusAssessment.getId());
		values.put("name", syllabusAssessment.getName());
		values.put("duration", syllabusAssessment.getDuration());
		values.put("totalMarks", syllabusAssessment.getMarks());
		values.put("totalQuestions", syllabusAssessment.getTotalQuestions());
		values.put("syllabusName", syllabusAssessment.getSyllabusName());
		values.put("syllabusID", syllabusAssessment.getSyllabusID());
		values.put("nodeID", syllabusAssessment.getNodeId());
		values.put("signature", syllabusAssessment.getSignature());
		values.put("difficultyLevel", syllabusAssessment.getDifficultyLevel());

		// The flag is stored as 1 or 0, and the reader treats only 1 as true.
		if (syllabusAssessment.isSystemEvaluated()) {
			values.put("systemEvaluated", 1);
		} else {
			values.put("systemEvaluated", 0);
		}
		// The type queries match exactly "Lesson" or "Standard", so the stored text needs that
		// spelling and case, even though the reader ignores case.
		values.put("assessmentType", syllabusAssessment.getType().toString());

		return database.insert("SyllabusAssessment", null, values);

	}

	/**
	 * Gets all assessments for a specific syllabus
	 * 
	 * @param syllabusID
	 *            the syllabus ID
	 * @return list of assessments
	 */
	public List<Assessment> getSyllabusAssessments(long syllabusID) {

		CustomLogger.i("In getAllSyllabusAssessments", "");

		Cursor cursor = database.query("SyllabusAssessment", cols,
				"syllabusID=?", new String[] { syllabusID + "" }, null, null,
				null);
		// This stays null only when the cursor is null. No matching rows give an empty list.
		List<Assessment> assessList = null;

		if (cursor != null) {

			CustomLogger.i("List Size:", cursor.getCount() + "");

			cursor.moveToFirst();

			assessList = new ArrayList<Assessment>();

			while (!cursor.isAfterLast()) {
				assessList.add(cursorToSyllabusAssessment(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return assessList;
	}

	/**
	 * Gets a specific assessment whose ID and syllabus ID matches with
	 * specified ones
	 * 
	 * @param assId
	 *            Assessment ID
	 * @param syllabusId
	 *            Syllabus ID
	 * @return Assessment
	 */
	public Assessment getAssessmentForGivenId(int assId, int syllabusId) {
		Cursor cursor = database.query("SyllabusAssessment", cols,
				"syllabusID=? AND id=?", new String[] { syllabusId + "",
						String.valueOf(assId) }, null, null, null);
		Assessment assess = null;

		if (cursor != null) {

			CustomLogger.i("List Size:", cursor.getCount() + "");
			CustomLogger.i("column count:", cursor.getColumnCount() + "");

			// With no matching row the cursor is empty, and null is returned.
			if (cursor.moveToFirst()) {
				assess = cursorToSyllabusAssessment(cursor);
			}
			cursor.close();
		}
		return assess;
	}

	/**
	 * Gets a specific assessment for a specific node of a specific syllabus
	 * 
	 * @param assId
	 *            Node ID
	 * @param syllabusId
	 *            Syllabus ID
	 * @return Assessment
	 */
	public Assessment getAssessmentForId(int assId, int syllabusId) {

		// assId is matched against nodeID, not id; getAssessmentForGivenId looks up by id. If
		// several rows share the node the first is used, and none gives null.
		Cursor cursor = database.query("SyllabusAssessment", cols,
				"syllabusID=? AND nodeID=?", new String[] { syllabusId + "",
						String.valueOf(assId) }, null, null, null);
		Assessment assess = null;
		try {
			if (cursor.moveToFirst())
				assess = cursorToSyllabusAssessment(cursor); // only one
															// record
															// should be
															// there
		} finally {
			cursor.close();
		}
		return assess;
	}

	/**
	 * Gets all lesson assessments for a specific syllabus
	 * 
	 * @param syllabusID
	 *            the syllabus ID
	 * @return list of assessments
	 */
	public List<Assessment> getLessonAssessments(long syllabusID) {

		CustomLogger.i("In getLessonAssessments", "");

		// assessmentType equality here is case-sensitive, so a row stored as "lesson" is not
		// returned, although the reader would accept it.
		Cursor cursor = database.query("SyllabusAssessment", cols,
				"syllabusID=? AND assessmentType=?", new String[] {
						syllabusID + "", "Lesson" }, null, null, null);
		List<Assessment> assessList = null;

		if (cursor != null) {

			CustomLogger.i("List Size:", cursor.getCount() + "");

			cursor.moveToFirst();
			assessList = new ArrayList<Assessment>();

			while (!cursor.isAfterLast()) {
				assessList.add(cursorToSyllabusAssessment(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return assessList;
	}

	/**
	 * Gets all standard assessments for a specific syllabus
	 * 
	 * @param syllabusID
	 *            the syllabus ID
	 * @return list of assessments
	 */
	public List<Assessment> getStandardAssessments(long syllabusID) {

		CustomLogger.i("In getStandardAssessments", "");

		// Same exact-case match as getLessonAssessments, here on "Standard".
		Cursor cursor = database.query("SyllabusAssessment", cols,
				"syllabusID=? AND assessmentType=?", new String[] {
						syllabusID + "", "Standard" }, null, null, null);
		List<Assessment> assessList = null;

		if (cursor != null) {

			CustomLogger.i("List Size:", cursor.getCount() + "");

			cursor.moveToFirst();
			assessList = new ArrayList<Assessment>();

			while (!cursor.isAfterLast()) {
				assessList.add(cursorToSyllabusAssessment(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return assessList;

	}

	/**
	 * Gets all assessments for a specific syllabus and node
	 * 
	 * @param syllabusID
	 *            the syllabus ID
	 * @param nodeId
	 *            the node ID
	 * @return list of assessments
	 */
	public List<Assessment> getNodeAssessments(long syllabusID, long nodeId) {

		CustomLogger.i("In getNodeAssessments", "syllabusID:" + syllabusID
				+ "nodeId:" + nodeId);

		Cursor cursor = database.query("SyllabusAssessment", cols,
				"syllabusID=? AND nodeID=?", new String[] { syllabusID + "",
						nodeId + "" }, null, null, null);
		List<Assessment> assessList = null;

		if (cursor != null) {

			CustomLogger.i("List Size:", cursor.getCount() + "");

			cursor.moveToFirst();
			assessList = new ArrayList<Assessment>();

			while (!cursor.isAfterLast()) {
				assessList.add(cursorToSyllabusAssessment(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return assessList;

	}

	/**
	 * Gets all assessments whose node ID is in the given comma-separated list
	 */
	public List<Assessment> getChapterAssessments(String listOfIds) {

		CustomLogger.i("In getChapterAssessments", "" + listOfIds);

		// listOfIds goes into the statement as it is. It must be numbers joined by commas with no
		// trailing comma, such as "4,9", and an empty string matches nothing. No syllabus filter
		// is applied, so matching nodes of any syllabus are returned.
		String sql = "SELECT * FROM SyllabusAssessment WHERE nodeID in ("
				+ listOfIds + ");";
		CustomLogger.i("getChapterAssessments:sql", sql);

		Cursor cursor = database.rawQuery(sql, null);

		List<Assessment> assessList = null;
		if (cursor != null) {

			CustomLogger.i("List Size:", cursor.getCount() + "");

			cursor.moveToFirst();
			assessList = new ArrayList<Assessment>();

			while (!cursor.isAfterLast()) {
				assessList.add(cursorToSyllabusAssessment(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return assessList;
	}

	/**
	 * Maps the current row to an Assessment. The cursor must already sit on a row.
	 */
	private Assessment cursorToSyllabusAssessment(Cursor cursor) {
		Assessment sa = new Assessment();
		sa.setId(cursor.getInt(cursor.getColumnIndex("id")));
		sa.setName(cursor.getString(cursor.getColumnIndex("name")));
		sa.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
		sa.setMarks(cursor.getInt(cursor.getColumnIndex("totalMarks")));
		sa.setTotalQuestions(cursor.getInt(cursor
				.getColumnIndex("totalQuestions")));
		sa.setSyllabusName(cursor.getString(cursor
				.getColumnIndex("syllabusName")));
		sa.setDifficultyLevel(cursor.getString(cursor
				.getColumnIndex("difficultyLevel")));
		sa.setSyllabusID(cursor.getInt(cursor.getColumnIndex("syllabusID")));
		sa.setNodeId(cursor.getInt(cursor.getColumnIndex("nodeID")));
		sa.setSignature(cursor.getString(cursor.getColumnIndex("signature")));

		// Any value other than 1 gives false, including a NULL, which getInt reads as 0.
		int sysE = cursor.getInt(cursor.getColumnIndex("systemEvaluated"));
		if (sysE == 1) {
			sa.setSystemEvaluated(true);
		} else {
			sa.setSystemEvaluated(false);
		}
		String type = cursor.getString(cursor.getColumnIndex("assessmentType"));

		// Case is ignored here. Any other text leaves the type at whatever Assessment holds by
		// default.
		if ("lesson".equalsIgnoreCase(type)) {
			sa.setType(Assessment.AssessmentType.Lesson);
		} else if ("standard".equalsIgnoreCase(type)) {
			sa.setType(Assessment.AssessmentType.Standard);
		}

		return sa;

	}

}
