/*
 * Reads and writes rows of the AssessmentAttempt table through a database taken from DBHelper.
 * open must run before any other call, since every query and insert uses the database field it
 * sets, and close releases it. insertAttempt stamps each row with the current user's id plus a
 * chapter id and a syllabus id. The read methods run a query, turn each row into an
 * AssessmentAttempt with cursorToAssessmentAttempt, and return a list or a map keyed by assessment
 * id. Some reads filter by the current user and others do not.
 */
package com.zallatia.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zallatia.CustomLogger;
import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.model.IconceptModel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AssessmentAttemptDAO {

	// Database fields
	private SQLiteDatabase database;
	private DBHelper helper;

	/**
	 * Projection used by the query calls. cursorToAssessmentAttempt finds columns by name, but
	 * getChapterAssesAttemptMap reads position 2, which is assessmentID, so the order here must be
	 * kept.
	 */
	private String[] cols = { "id", "name", "assessmentID", "timeTaken",
			"totalMarks", "marksScored", "totalQuestions", "totalCorrectAns",
			"totalWrongAns", "totalUnAttempted", "totalPercent", "attemptXML",
			"chapterID", "syllabusID", "userID", "percentile",
			"knowledgeRate", "comprehensionRate", "applicationRate",
			"synthesisRate", "assessmentType", "systemEvaluated" };

	public AssessmentAttemptDAO(Context context) {
		// Only builds the helper; no database is opened until open is called.
		helper = new DBHelper(context);
	}

	// Open Database
	public void open() throws SQLException {
		// Sets the shared database field that every other method uses.
		database = helper.getWritableDatabase();
	}

	// Close Database
	public void close() throws SQLException {
		// Does nothing if open was never called.
		if (database != null) {
			database.close();
		}
	}

	// insert data of assessment attempt
	public long insertAttempt(AssessmentAttempt attempt, long chapID, long syllID, Assessment.AssessmentType type) {
		// Copies every attempt field into a row keyed by column name. chapID and syllID are cast
		// to int, so values beyond the int range are truncated. The user id comes from the current
		// profile, and percentile starts as N/A until updatePercentile replaces it.
		ContentValues values = new ContentValues();
		values.put("id", attempt.getId());
		values.put("name", attempt.getName());
		values.put("assessmentID", attempt.getAssessmentID());
		values.put("timeTaken", attempt.getTimeTaken());
		values.put("totalMarks", attempt.getTotalMarks());
		values.put("marksScored", attempt.getMarksScored());
		values.put("totalQuestions", attempt.getTotalQuestions());
		values.put("totalCorrectAns", attempt.getTotalCorrectAns());
		values.put("totalWrongAns", attempt.getTotalWrongAns());
		values.put("totalUnAttempted", attempt.getTotalUnAttempted());
		values.put("totalPercent", attempt.getTotalPercent());
		values.put("attemptXML", attempt.getAttemptXML());
		values.put("chapterID", (int) chapID);
		values.put("syllabusID", (int) syllID);
		values.put("userID", IconceptModel.getUserProfile().userId);
		values.put("percentile", "N/A");
		values.put("knowledgeRate", attempt.getKnowledgeRate());
		values.put("comprehensionRate", attempt.getComprehensionRate());
		values.put("applicationRate", attempt.getApplicationRate());
		values.put("synthesisRate", attempt.getSynthesisRate());
		// A null type stores a null column, which cursorToAssessmentAttempt later reads back as no
		// type.
		values.put("assessmentType", type != null ? type.toString() : null);
		values.put("systemEvaluated", attempt.getSystemEvaluated());
		// insert attempt
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		return database.insert("AssessmentAttempt", null, values);
	}

	// get assessment attempt data using attempt id
	public AssessmentAttempt getAssessmentAttempt(String id) {
		// Returns the first row with that attempt id, or null when none exists.
		AssessmentAttempt attempt = null;
		// execute query
		Cursor cursor = database.query("AssessmentAttempt", cols, "id=?", new String[] { id }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				attempt = cursorToAssessmentAttempt(cursor);
			}
			cursor.close();
		}
		return attempt;
	}

	public int getAttemptsCount(String assessmentID) {
		// Counts attempts of the assessment across all users, not only the current one.
		String sql = "SELECT COUNT(*) FROM AssessmentAttempt WHERE assessmentID=?";
		Cursor cursor = database.rawQuery(sql, new String[]{assessmentID});
		if(cursor != null){
			// the single result row holds the count
			int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
			cursor.close();
			return count;
		}
		return 0;
	}
	
	// This method will return the Assessment Attempts, the assessment attempts will be sorted by their timeTaken,
	
	public Hashtable<String, List<AssessmentAttempt>> getSyllabusAssessmentAttemptMap(Long syllID) {
		
		// Groups the current user's attempts in this syllabus by assessment id. Rows arrive sorted
		// by timeTaken descending and each list keeps that order, so rows A(30), B(20), A(10) give
		// A mapped to [30, 10] and B to [20]. Returns null only when the query yields no cursor,
		// and an empty map when there are no rows.
		Hashtable<String, List<AssessmentAttempt>> chapterAssessmentMap = null;

		// Gets all assessment attempts for the specific syllabus and give the result to cursor
		Cursor cursor = database.query("AssessmentAttempt", cols, "syllabusID=? AND userID=?", new String[] { String.valueOf(syllID),
				IconceptModel.getUserProfile().userId }, null, null, "timeTaken DESC");

		if (cursor != null) {

			// Moving cursor to first position
			cursor.moveToFirst();
			
			chapterAssessmentMap = new Hashtable<String, List<AssessmentAttempt>>();

			// Moving cursor to last index, add every attempts to a list by thier assessmentID and adding this list in to map.
			// So this procedure send all attempts to a map which will hold all chapters asssessments.
			
			while (!cursor.isAfterLast()) {
				// An existing list for this assessment id receives the row; otherwise a new list
				// is started and stored. Both branches advance the cursor once. Hashtable takes no
				// null key, so a row with a null assessmentID throws.
				if(chapterAssessmentMap.get(cursor.getString(cursor.getColumnIndex("assessmentID")))!=null){
					
					List<AssessmentAttempt> attemptList = chapterAssessmentMap.get(cursor.getString(cursor.getColumnIndex("assessmentID")));
					attemptList.add(cursorToAssessmentAttempt(cursor));
					cursor.moveToNext();
				
				}else{
					List<AssessmentAttempt> attemptList = new ArrayList<AssessmentAttempt>();
					attemptList.add(cursorToAssessmentAttempt(cursor));
					chapterAssessmentMap.put(cursor.getString(cursor.getColumnIndex("assessmentID")), attemptList);
					cursor.moveToNext();				
				}
			}
			cursor.close();
		}
		// return Map of AssessmentAttempt
		return chapterAssessmentMap;
	}

	// get assessment attempt list using assessment id
	public List<AssessmentAttempt> getAssessmentAttemptList(String assessmentID) {
		// Returns every attempt of the assessment for all users, in the table's default order. The
		// result is null only when no cursor comes back, and otherwise a list that may be empty.
		List<AssessmentAttempt> assessList = null;
		// execute query
		Cursor cursor = database.query("AssessmentAttempt", cols, "assessmentID=?", new String[] { assessmentID }, null, null, null);
		if (cursor != null) {
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and the list stays empty.
			cursor.moveToFirst();
			assessList = new ArrayList<AssessmentAttempt>();
			while (!cursor.isAfterLast()) {
				assessList.add(cursorToAssessmentAttempt(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return assessList;
	}

	// get Syllabus assessment attempt list
	public List<AssessmentAttempt> getSyllabusAssessmentAttemptList(String syllID) {
		
		List<AssessmentAttempt> assessList = null;
		
		// Works like getAssessmentAttemptList, but matches on syllabus id and does not filter by
		// user.
		Cursor cursor = database.query("AssessmentAttempt", cols, "syllabusID=?", new String[] { syllID }, null, null, null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			assessList = new ArrayList<AssessmentAttempt>();
			while (!cursor.isAfterLast()) {
				assessList.add(cursorToAssessmentAttempt(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return assessList;
	}
	public List<AssessmentAttempt> getStandardAssessmentAttemptList(long syllID) {
		// Keeps only rows of this syllabus whose stored type is the text Standard, as
		// insertAttempt writes it from type.toString(); all users' rows are included.
		List<AssessmentAttempt> assessList = null;
		// execute query
		Cursor cursor = database.query("AssessmentAttempt", cols, "syllabusID=? AND assessmentType=?", new String[] {
				"" + syllID, "Standard" }, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			assessList = new ArrayList<AssessmentAttempt>();
			while (!cursor.isAfterLast()) {
				assessList.add(cursorToAssessmentAttempt(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return assessList;
	}

	// get user assessment attempts
	public List<AssessmentAttempt> getUserAssessmentAttemptList(String userID) {
		// Returns all attempts stored for the given user id across every syllabus and chapter.
		List<AssessmentAttempt> assessList = null;
		// execute query
		CustomLogger.i("getUserAssessmentAttemptList:userID:", userID);
		Cursor cursor = database.query("AssessmentAttempt", cols, "userID=?", new String[] { userID }, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			assessList = new ArrayList<AssessmentAttempt>();
			while (!cursor.isAfterLast()) {
				assessList.add(cursorToAssessmentAttempt(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return assessList;
	}

		
	// get assessment attempt list of complete chapter using chapID
	public Hashtable<String, List<AssessmentAttempt>> getChapterAssesAttemptMap(long chapID) {
		
		// Does the same grouping as getSyllabusAssessmentAttemptMap, but for one chapter of the
		// current user, with the largest timeTaken first within each list.
		Hashtable<String, List<AssessmentAttempt>> chapterAssessmentMap = null;
		CustomLogger.i("getChapterAssesAttemptList:chapID:", "" + chapID);

		// Gets all assessment attempts for the specific chapter and give the result to cursor
		Cursor cursor = database.query("AssessmentAttempt", cols, "chapterID=? AND userID=?", new String[] {
				String.valueOf(chapID), IconceptModel.getUserProfile().userId }, null, null, "timeTaken DESC");
		
		if (cursor != null) {
			CustomLogger.i("List Size:", "" + cursor.getCount());
			
			// Moving cursor to first position
			cursor.moveToFirst();
			chapterAssessmentMap = new Hashtable<String, List<AssessmentAttempt>>();
			
			// Moving cursor to last index, add every attempts to a list by thier assessmentID and adding this list in to map.
			// So this procedure send all attempts to a map which will hold all assessments.
			
			while (!cursor.isAfterLast()) {
				// Column 2 of the cols projection is assessmentID, so this key matches the one
				// used by the syllabus map.
				if(chapterAssessmentMap.get(cursor.getString(2))!=null){
					
					List<AssessmentAttempt> attemptList = chapterAssessmentMap.get(cursor.getString(2));
					attemptList.add(cursorToAssessmentAttempt(cursor));
					cursor.moveToNext();
				
				}else{
					List<AssessmentAttempt> attemptList = new ArrayList<AssessmentAttempt>();
					attemptList.add(cursorToAssessmentAttempt(cursor));
					chapterAssessmentMap.put(cursor.getString(2), attemptList);
					cursor.moveToNext();				
				}
			}
			cursor.close();
		}
		
		return chapterAssessmentMap;
	}

	//get assessment attempt list of complete chapter using chapID
	public List<AssessmentAttempt> getChapterAssesAttemptList(long chapID) {
		// Uses the same filter and order as getChapterAssesAttemptMap, but returns one flat list
		// rather than grouping by assessment.
		List<AssessmentAttempt> assessList = null;
		CustomLogger.i("getChapterAssesAttemptList:chapID:", "" + chapID);
		// execute query
		Cursor cursor = database.query("AssessmentAttempt", cols, "chapterID=? AND userID=?", new String[] {
				String.valueOf(chapID), IconceptModel.getUserProfile().userId }, null, null, "timeTaken DESC");
		if (cursor != null) {
			CustomLogger.i("List Size:", "" + cursor.getCount());
			cursor.moveToFirst();
			assessList = new ArrayList<AssessmentAttempt>();
			while (!cursor.isAfterLast()) {
				assessList.add(cursorToAssessmentAttempt(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return assessList;
	}

	// update percentile in AssessmentAttempt table using attempt id and percentile
	public void updatePercentile(String assessID, String percentile) {
		// The assessID argument is matched against the id column, the same key insertAttempt
		// writes from attempt.getId(). The count is logged only when at least one row changed.
		CustomLogger.i("updatePercentile:assessID, percentile", "" + assessID + "," + percentile);
		ContentValues values = new ContentValues();
		values.put("percentile", percentile);
		int count = database.update("AssessmentAttempt", values, "id=?", new String[] { assessID });
		if (count > 0) {
			Log.i("updatePercentile:updatedRows:", "" + count);
		}
	}

	// create Assessment Attempt using cursor
	private AssessmentAttempt cursorToAssessmentAttempt(Cursor cursor) {

		// create AssessmentAttempt object
		AssessmentAttempt attempt = new AssessmentAttempt();

		// apply data of cursor to AssessmentAttempt object
		attempt.setId(cursor.getString(cursor.getColumnIndex("id")));

		attempt.setName(cursor.getString(cursor.getColumnIndex("name")));

		attempt.setAssessmentID(cursor.getString(cursor.getColumnIndex("assessmentID")));

		attempt.setTimeTaken(cursor.getString(cursor.getColumnIndex("timeTaken")));

		attempt.setTotalMarks(cursor.getString(cursor.getColumnIndex("totalMarks")));

		attempt.setMarksScored(cursor.getString(cursor.getColumnIndex("marksScored")));

		attempt.setTotalQuestions(cursor.getString(cursor.getColumnIndex("totalQuestions")));

		attempt.setTotalCorrectAns(cursor.getString(cursor.getColumnIndex("totalCorrectAns")));

		attempt.setTotalWrongAns(cursor.getString(cursor.getColumnIndex("totalWrongAns")));

		attempt.setTotalUnAttempted(cursor.getString(cursor.getColumnIndex("totalUnAttempted")));

		attempt.setTotalPercent(cursor.getString(cursor.getColumnIndex("totalPercent")));
		// attemptXML is read as bytes and turned into a String with the platform default charset;
		// a row with a null attemptXML throws at the length log.
		byte[] xml = cursor.getBlob(cursor.getColumnIndex("attemptXML"));
		CustomLogger.i("cursorToAssessmentAttempt:xml size", "" + xml.length);
		attempt.setAttemptXML(new String(xml));
		attempt.setPercentile(cursor.getString(cursor.getColumnIndex("percentile")));
		attempt.setKnowledgeRate(cursor.getString(cursor.getColumnIndex("knowledgeRate")));
		attempt.setComprehensionRate(cursor.getString(cursor.getColumnIndex("comprehensionRate")));
		attempt.setApplicationRate(cursor.getString(cursor.getColumnIndex("applicationRate")));
		attempt.setSynthesisRate(cursor.getString(cursor.getColumnIndex("synthesisRate")));

		// The type text is matched case-insensitively to Lesson or Standard; any other value, or
		// null, leaves the attempt's type unset.
		if ("Lesson".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("assessmentType")))) {
			attempt.setAssessmentType(Assessment.AssessmentType.Lesson);
		} else if ("Standard".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("assessmentType")))) {
			attempt.setAssessmentType(Assessment.AssessmentType.Standard);
		}

		attempt.setSystemEvaluated(cursor.getString(cursor.getColumnIndex("systemEvaluated")));

		return attempt;
	}

	// this will return list of Assessment attempts
	public List<AssessmentAttempt> getChapterAssesmentAttemptList(String listOfIds) {
		// listOfIds is placed straight into the IN clause, so it must be a comma-separated id list
		// such as "3,7", which gives chapterID in (3,7). Rows of all users are returned.
		List<AssessmentAttempt> assessList = null;
		CustomLogger.i("In getChapterAssesmentAttemptList",""+listOfIds);
		String sql = "SELECT * FROM AssessmentAttempt WHERE chapterID in (" + listOfIds + ");";
		CustomLogger.i("getChapterAssesmentAttemptList:sql",sql);
		// execute query
		Cursor cursor = database.rawQuery(sql,null);
		if (cursor != null) {
			CustomLogger.i("List Size:", "" + cursor.getCount());
			cursor.moveToFirst();
			assessList = new ArrayList<AssessmentAttempt>();
			while (!cursor.isAfterLast()) {
				assessList.add(cursorToAssessmentAttempt(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return assessList;
	}
}
