/*
 * Stores and reads StudyPlanDetail rows, each holding one study plan's course name, start and end
 * dates, colour, syllabus and user. open() must run before other calls because they all use the
 * database field it sets. Reads keep only plans whose syllabus is in the current profile, through
 * getSyllabusIds, which rebuilds the id list from IconceptModel on every call. studyPlanId becomes
 * the plan's id, and getGeneratedStudyPlan takes the largest studyPlanId as the latest plan.
 */
package com.zallatia.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zallatia.bo.StudyPlanDetail;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.UserProfile;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.model.IconceptModel;

import java.util.ArrayList;
import java.util.List;

public class StudyPlanDetailDAO {

	/**
	 * Null until open() runs; the query and insert methods dereference it.
	 */
	private SQLiteDatabase database;
	private DBHelper helper;
	private String[] cols = { "studyPlanId", "courseName", "endDate",
			"startDate", "userId", "syllabusId", "color" };

	public StudyPlanDetailDAO(Context context) {

		helper = new DBHelper(context);
	}

	public void open() throws SQLException {

		database = helper.getWritableDatabase();
	}

	public void close() throws SQLException {
		// The null check lets close() run safely before open().
		if (database != null) {
			database.close();
		}
	}

	// comma-separated ids of the current user's syllabi
	public String getSyllabusIds() {

		int flag = 0;
		String syllbusIds = "";
		UserProfile userProfile = IconceptModel.getUserProfile();
		List<Syllabus> profileSyllabi = userProfile.syllabi;

		// flag separates the first id from the rest, so ids 3 and 7 give "3,7"; a profile with no
		// syllabi gives an empty string.
		for (Syllabus syllabus : profileSyllabi) {

			if (flag == 0) {
				syllbusIds = syllbusIds + syllabus.id;
			} else {
				syllbusIds = syllbusIds + "," + syllabus.id;
			}
			flag++;
		}
		return syllbusIds;
	}

	/**
	 * studyPlanId is not written here; the return value is the new row id, or -1 on failure.
	 */
	public long insertStudyPlanDetail(StudyPlanDetail m_detail) {

		ContentValues values = new ContentValues();
		values.put("startDate", m_detail.getStartDate());
		values.put("endDate", m_detail.getEndDate());
		values.put("syllabusId", m_detail.getSyllabusId());
		values.put("courseName", m_detail.getCourseName());
		values.put("color", m_detail.getColor());
		values.put("userId", m_detail.getUserId());

		return database.insert("StudyPlanDetail", null, values);

	}

	// studyPlanIds is a comma-separated list ending with a trailing comma
	public void deleteStudyPlanDetails(StringBuffer studyPlanIds, int userId) {

		// Dropping the last character removes the trailing comma, so "12,13," becomes "12,13"; an
		// empty buffer makes substring throw StringIndexOutOfBoundsException.
		database.execSQL("delete from StudyPlanDetail where userId = "
				+ userId + " and studyPlanId in (" 
				+ studyPlanIds.substring(0, studyPlanIds.length() - 1) + ")");
	}

	/**
	 * Returns all of the user's plans in profile syllabi, or an empty list when none match.
	 */
	public ArrayList<StudyPlanDetail> getStudyPlanDeatils(int userId) {
		String sql = "Select *from StudyPlanDetail where userId =? and syllabusId in ("
				+ getSyllabusIds() + ")";

		Cursor cursor = database.rawQuery(sql,
				new String[] { String.valueOf(userId) });

		StudyPlanDetail planDetail = null;

		ArrayList<StudyPlanDetail> planDetails = new ArrayList<StudyPlanDetail>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			planDetail = new StudyPlanDetail();
			planDetail.setCourseName(cursor.getString(cursor
					.getColumnIndex("courseName")));
			planDetail.setEndDate(cursor.getString(cursor
					.getColumnIndex("endDate")));
			planDetail.setStartDate(cursor.getString(cursor
					.getColumnIndex("startDate")));
			planDetail.setColor(cursor.getString(cursor
					.getColumnIndex("color")));
			planDetail.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
			// syllabusId and studyPlanId are read as strings and parsed, so a null value throws
			// NumberFormatException.
			planDetail.setSyllabusId(Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("syllabusId"))));
			planDetail.setId(Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("studyPlanId"))));

			planDetails.add(planDetail);
			cursor.moveToNext();
		}
		cursor.close();
		return planDetails;
	}

	/**
	 * Returns one syllabus id for each matching plan row without removing duplicates, so a
	 * syllabus with two plans appears twice.
	 */
	public ArrayList<Integer> createdStudyPlanSyllabusIds(int userId) {

		String sql = "Select syllabusId from StudyPlanDetail where userId =? and syllabusId in ("
				+ getSyllabusIds() + ")";
		Cursor cursor = database.rawQuery(sql,
				new String[] { String.valueOf(userId) });

		ArrayList<Integer> syllabusIds = new ArrayList<Integer>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			syllabusIds.add(Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("syllabusId"))));
			cursor.moveToNext();
		}

		cursor.close();
		return syllabusIds;
	}
	

	// most recently created study plan of the user
	public StudyPlanDetail getGeneratedStudyPlan(int userId) {
		// Ordering by studyPlanId descending with limit 1 keeps only the row with the highest id.
		String sql = "select * from StudyPlanDetail where userId =? and syllabusId in ("
				+ getSyllabusIds() + ") order by studyPlanId Desc limit 1" ;
		
		Cursor cursor = database.rawQuery(sql,
				new String[] { String.valueOf(userId) });
		// With no plan the cursor is empty, and null is returned.
		try {
		if (!cursor.moveToFirst())
			return null;
		
		StudyPlanDetail planDetail = null;
		planDetail = new StudyPlanDetail();
		planDetail.setCourseName(cursor.getString(cursor
				.getColumnIndex("courseName")));
		planDetail.setEndDate(cursor.getString(cursor
				.getColumnIndex("endDate")));
		planDetail.setStartDate(cursor.getString(cursor
				.getColumnIndex("startDate")));
		planDetail.setColor(cursor.getString(cursor
				.getColumnIndex("color")));
		planDetail.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
		planDetail.setSyllabusId(Integer.parseInt(cursor.getString(cursor
				.getColumnIndex("syllabusId"))));
		planDetail.setId(Integer.parseInt(cursor.getString(cursor
				.getColumnIndex("studyPlanId"))));
		// The finally block closes the cursor after both the early null return and this return.
		return planDetail;
		} finally {
			cursor.close();
		}
	}
	
	
}
