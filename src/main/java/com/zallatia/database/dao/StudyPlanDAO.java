/*
 * Reads and writes the StudyPlan table, where each row is a lesson or assessment scheduled for a
 * user inside a study plan. An instance wraps a DBHelper, and open() must be called first because
 * every query uses the database field it sets; close() releases it. Several queries keep only rows
 * whose syllabusId belongs to the current profile from IconceptModel, building those ids into a
 * comma list inside the SQL. Lookups by date compare scheduledDate with epoch seconds, and full
 * rows become CalenderItemDetail objects through convertCursorToCalendetItem.
 */
package com.zallatia.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.UserProfile;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DU;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StudyPlanDAO {
	/**
	 * Null until open() runs; every query method dereferences it.
	 */
	private SQLiteDatabase database;
	private DBHelper helper;
	private String[] cols = { "dataId", "scheduledDate", "userId", "dataType",
			"syllabusId", "hasRevision", "dataName", "color" };

	public StudyPlanDAO(Context context) {
		helper = new DBHelper(context);
	}

	public void open() throws SQLException {
		database = helper.getWritableDatabase();
	}

	public void close() throws SQLException {
		// The null check lets close() run safely even when open() was never called.
		if (database != null) {
			database.close();
		}
	}

	/**
	 * Maps a CalenderItemDetail onto StudyPlan columns and returns the new row id, or -1 if the
	 * insert fails; dataType holds the enum name, which convertCursorToCalendetItem later compares
	 * with "Lesson".
	 */
	public long insertItem(CalenderItemDetail m_detail) {

		ContentValues values = new ContentValues();
		values.put("dataId", m_detail.getFileId());
		values.put("scheduledDate", m_detail.getScheduledDate());
		values.put("dataType", m_detail.getType().toString());
		values.put("syllabusId", m_detail.getSyllabusId());
		values.put("hasRevision", m_detail.getHasRevision());
		values.put("dataName", m_detail.getItemName());
		values.put("studyPlanId", m_detail.getStudyPlanId());
		values.put("isCompleted", m_detail.getIsCompleted());
		values.put("color", m_detail.getColor());
		values.put("userId", m_detail.getUserId());

		return database.insert("StudyPlan", null, values);

	}

	/**
	 * Returns the scheduledDate of the row matching both itemId and userId; the finally block
	 * closes the cursor even if reading the column throws.
	 */
	public long getDateForCurrentItem(int itemId, int userId) {
		Cursor cursor = database
				.rawQuery(
						"Select scheduledDate from StudyPlan where itemId = ? AND userId =?",
						new String[] { String.valueOf(itemId),
								String.valueOf(userId) });
		try {
			cursor.moveToFirst();

			return cursor.getLong(cursor.getColumnIndex("scheduledDate"));
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns every item of the user scheduled on one day, within the profile's syllabi. When
	 * isItemId is false the day comes from fragmentText; otherwise it is the scheduled date of the
	 * item with that id. No matches give an empty list.
	 */
	public ArrayList<CalenderItemDetail> getCurrentEventDetails(
			String fragmentText, boolean isItemId, int userId)
			throws ParseException {

		Cursor cursor = null;
		CalenderItemDetail itemDetail = null;

		ArrayList<CalenderItemDetail> calItemDetails = new ArrayList<CalenderItemDetail>();
		int flag = 0;
		UserProfile userProfile = IconceptModel.getUserProfile();
		String syllbusIds = "";
		List<Syllabus> list = userProfile.syllabi;

		// flag only tells the first id from the rest, so ids 3, 7 and 9 join as "3,7,9"; a profile
		// with no syllabi leaves the string empty.
		for (Syllabus syllabus : list) {

			if (flag == 0) {
				syllbusIds = syllbusIds + syllabus.id;
			} else {
				syllbusIds = syllbusIds + "," + syllabus.id;
			}
			flag++;
		}

		// Both branches reuse this query, binding a scheduledDate value and the user id.
		String sql = "Select *from StudyPlan where scheduledDate =? and userId =? and syllabusId in ("
				+ syllbusIds + ")";

		if (!isItemId) {

			// fragmentText is a date in dd-MM-yyyy form
			String fragDate[] = fragmentText.split("-");

			int dd = Integer.parseInt(fragDate[0]);
			int mm = Integer.parseInt(fragDate[1]);
			int yyyy = Integer.parseInt(fragDate[2]);

			// The deprecated Date constructor takes years since 1900 and a zero-based month, hence
			// yyyy - 1900 and mm - 1; the result is local midnight of that day.
			Date date = new Date(yyyy - 1900, mm - 1, dd);

			// Milliseconds are divided by 1000, so only rows stored at exactly that midnight in
			// seconds match.
			cursor = database.rawQuery(sql, new String[] {
					String.valueOf(date.getTime() / 1000),
					String.valueOf(userId) });

		} else {

			// fragmentText is an item id; look up its scheduled date first
			String sql1 = "Select scheduledDate from StudyPlan where itemId =? and userId =? and syllabusId in ("
					+ syllbusIds + ")";

			// fragmentText is bound unchanged as the itemId parameter.
			cursor = database.rawQuery(sql1, new String[] { fragmentText,
					String.valueOf(userId) });

			cursor.moveToFirst();
			// The date is read as text so it can be bound directly as the parameter of sql.
			String date = cursor.getString(cursor
					.getColumnIndex("scheduledDate"));
			// This first cursor is closed before the variable is reused for the second query.
			cursor.close();

			cursor = database.rawQuery(sql, new String[] { date,
					String.valueOf(userId) });
		}

		calItemDetails = new ArrayList<CalenderItemDetail>();

		// On an empty cursor isAfterLast is already true, so the loop never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			itemDetail = new CalenderItemDetail();
			itemDetail = convertCursorToCalendetItem(cursor);
			calItemDetails.add(itemDetail);
			cursor.moveToNext();
		}

		cursor.close();
		return calItemDetails;
	}

	/**
	 * Returns each distinct syllabusId, as a string, that has StudyPlan rows for the user and
	 * belongs to the current profile.
	 */
	public ArrayList<String> getStudyPlanItems(int userId) {

		int flag = 0;
		String syllbusIds = "";
		UserProfile userProfile = IconceptModel.getUserProfile();
		List<Syllabus> profileSyllabi = userProfile.syllabi;

		for (Syllabus syllabus : profileSyllabi) {

			if (flag == 0) {
				syllbusIds = syllbusIds + syllabus.id;
			} else {
				syllbusIds = syllbusIds + "," + syllabus.id;
			}
			flag++;
		}
		String sql = "Select DISTINCT syllabusId from StudyPlan where userId =? and syllabusId in ("
				+ syllbusIds + ")";
		Cursor cursor = database.rawQuery(sql,
				new String[] { String.valueOf(userId) });

		ArrayList<String> syllabusIds = new ArrayList<String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String syllabusId = cursor.getString(cursor
					.getColumnIndex("syllabusId"));
			syllabusIds.add(syllabusId);
			cursor.moveToNext();
		}
		cursor.close();
		return syllabusIds;

	}

	/**
	 * Needs every column from a select *, including itemId, studyPlanId and isCompleted. Numeric
	 * fields are read as strings and parsed, so a null or non-numeric value throws
	 * NumberFormatException. Any dataType other than "Lesson" becomes Assessment.
	 */
	private CalenderItemDetail convertCursorToCalendetItem(Cursor cursor) {
		CalenderItemDetail detail = new CalenderItemDetail();
		detail.setId(Integer.parseInt(cursor.getString(cursor
				.getColumnIndex("itemId"))));
		detail.setUserId(Integer.parseInt(cursor.getString(cursor
				.getColumnIndex("userId"))));
		detail.setFileId(Integer.parseInt(cursor.getString(cursor
				.getColumnIndex("dataId"))));
		detail.setType(cursor.getString(cursor.getColumnIndex("dataType"))
				.equals("Lesson") ? CalenderItemDetail.DataType.Lesson
				: CalenderItemDetail.DataType.Assessment);
		long dateTime = cursor.getLong(cursor.getColumnIndex("scheduledDate"));
		detail.setScheduledDate(dateTime);
		detail.setHasRevision(cursor.getString(cursor
				.getColumnIndex("hasRevision")));
		detail.setColor(cursor.getString(cursor.getColumnIndex("color")));
		detail.setSyllabusId(Integer.parseInt(cursor.getString(cursor
				.getColumnIndex("syllabusId"))));
		detail.setStudyPlanId(Integer.parseInt(cursor.getString(cursor
				.getColumnIndex("studyPlanId"))));
		String dataName = cursor.getString(cursor.getColumnIndex("dataName"));

		detail.setItemName(dataName);
		detail.setIsCompleted(cursor.getString(cursor
				.getColumnIndex("isCompleted")));
		return detail;
	}

	// studyIds is a comma-separated list ending with a trailing comma
	public void deleteStudyPlanItems(StringBuffer studyIds, int userId) {
		// The substring drops the final character, so "4,5," becomes "4,5"; an empty buffer makes
		// substring throw StringIndexOutOfBoundsException.
		database.execSQL("delete from StudyPlan where userId = " + userId
				+ " and studyPlanId in (" + studyIds.substring(0, studyIds.length() - 1) + ")");
	}

	/**
	 * Sets isCompleted to the text 'true' and moves scheduledDate to today, on the row matching
	 * userId, dataId, studyPlanId and hasRevision.
	 */
	public void markCompleteCalenderItem(CalenderItemDetail itemDetail)
			throws Exception, ParseException {
		// today's date at midnight, in seconds
		String date = DU.format(new Date(), "dd/MM/yyyy");
		Date parse = DU.parse(date, "dd/MM/yyyy");
		long time = parse.getTime();
		time = time / 1000;
		database.execSQL("update StudyPlan set isCompleted = 'true' ," +
				" scheduledDate = " + time + " where userId = "
				+ itemDetail.getUserId() + " AND dataId = "
				+ itemDetail.getFileId() + " AND studyPlanId = "
				+ itemDetail.getStudyPlanId() + " AND hasRevision = ?",
				new Object[] { String.valueOf(itemDetail.getHasRevision()) });
	}

	/**
	 * Deletes using the same match as markCompleteCalenderItem, with hasRevision bound as a string
	 * parameter.
	 */
	public void deleteCalenderItem(CalenderItemDetail itemDetail) {
		database.execSQL("delete from StudyPlan where userId = "
				+ itemDetail.getUserId() + " AND dataId = "
				+ itemDetail.getFileId() + " AND studyPlanId = "
				+ itemDetail.getStudyPlanId() + " AND hasRevision = ?",
				new Object[] { String.valueOf(itemDetail.getHasRevision()) });
	}

}
