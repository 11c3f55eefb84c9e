package com.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.database.helper.ExternalDBHelper;
import com.zallatia.CustomLogger;
import com.zallatia.bo.DownloadChapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Reads and writes the DownloadChapter table of the external database: one row per chapter and
 * user, holding the stored version of the chapter's files and its place in the download queue
 * (dIndex, -1 when not queued). One instance, opened when created, serves the whole application.
 */
public class DownloadChapterDAO {

	private static final String TABLE = "DownloadChapter";

	private static DownloadChapterDAO instance;

	private Context appContext;
	private SQLiteDatabase database;
	private ExternalDBHelper helper;

	private DownloadChapterDAO(Context appContext) {
		this.appContext = appContext;
		helper = new ExternalDBHelper(appContext);
	}

	/**
	 * Every caller gets the same, opened instance for the application the context belongs to.
	 */
	public static synchronized DownloadChapterDAO getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		if (instance == null || instance.appContext != appContext) {
			instance = new DownloadChapterDAO(appContext);
			instance.open();
		}
		return instance;
	}

	/**
	 * Every other method uses this handle. Opening again while open does nothing.
	 */
	public synchronized void open() throws SQLException {
		if (database == null || !database.isOpen()) {
			database = helper.getWritableDatabase();
		}
	}

	/**
	 * Stores the chapter for its user. A chapter that already has a row for that user is updated
	 * instead, so there is at most one row per chapter and user. Returns the row id, or -1 if the
	 * insert fails.
	 */
	public synchronized long insertDownloadChapter(DownloadChapter dc) {
		long rowId = getRowId(dc.chapterId, dc.userId);
		if (rowId != -1) {
			database.update(TABLE, toValues(dc), "id=?", new String[] { String.valueOf(rowId) });
			return rowId;
		}
		return database.insert(TABLE, null, toValues(dc));
	}

	/**
	 * Saves the chapter's queue index, version and syllabus; a chapter without a row is inserted.
	 * 
	 * @param updateServer true when the download has completed. No server address for this update
	 *            is known, so it is only logged.
	 */
	public synchronized void updateDownloadChapter(DownloadChapter dc, boolean updateServer) {
		int count = database.update(TABLE, toValues(dc), "chapterId=? AND userId=?",
				new String[] { dc.chapterId, String.valueOf(dc.userId) });
		if (count == 0) {
			database.insert(TABLE, null, toValues(dc));
		}
		if (updateServer) {
			CustomLogger.i("DownloadChapterDAO", "chapter " + dc.chapterId + " downloaded at version "
					+ dc.version + ", not sent to the server");
		}
	}

	/**
	 * Deletes the chapter's rows that are not in a download queue, for every user, so the chapter
	 * counts as not downloaded again.
	 */
	public synchronized void deleteDownloadCompletedChapter(long chapterId) {
		database.delete(TABLE, "chapterId=? AND dIndex<0", new String[] { String.valueOf(chapterId) });
	}

	/**
	 * The user's download queue: the rows with dIndex 0 or more, in dIndex order.
	 */
	public synchronized Vector<DownloadChapter> getAllToDownloadChapters(int userId) {
		Vector<DownloadChapter> chapters = new Vector<DownloadChapter>();
		Cursor cursor = database.query(TABLE, null, "userId=? AND dIndex>=0",
				new String[] { String.valueOf(userId) }, null, null, "dIndex");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DownloadChapter dc = new DownloadChapter();
			dc.chapterId = cursor.getString(cursor.getColumnIndex("chapterId"));
			dc.version = cursor.getString(cursor.getColumnIndex("version"));
			dc.index = cursor.getInt(cursor.getColumnIndex("dIndex"));
			dc.syllabusId = cursor.getLong(cursor.getColumnIndex("syllabusId"));
			dc.userId = cursor.getInt(cursor.getColumnIndex("userId"));
			chapters.add(dc);
			cursor.moveToNext();
		}
		cursor.close();
		return chapters;
	}

	/**
	 * The chapter's place in the user's download queue, or -1 when it is not queued or has no
	 * row.
	 */
	public synchronized int getIndexForChapterId(int chapterId, int userId) {
		int index = -1;
		Cursor cursor = database.query(TABLE, new String[] { "dIndex" }, "chapterId=? AND userId=?",
				new String[] { String.valueOf(chapterId), String.valueOf(userId) }, null, null, null);
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			index = cursor.getInt(0);
		}
		cursor.close();
		if (index < 0) {
			index = -1;
		}
		return index;
	}

	/**
	 * Stored versions of the given chapters, keyed by chapter id. Chapters without a row are left
	 * out.
	 * 
	 * @param ids chapter ids, each followed by a comma, e.g. "12,15,"
	 */
	public synchronized HashMap<String, String> getVersionsForChapters(StringBuffer ids) {
		HashMap<String, String> versions = new HashMap<String, String>();
		List<String> args = new ArrayList<String>();
		StringBuilder marks = new StringBuilder();
		for (String id : ids.toString().split(",")) {
			if (id.trim().length() > 0) {
				args.add(id.trim());
				marks.append(marks.length() == 0 ? "?" : ",?");
			}
		}
		if (args.isEmpty()) {
			return versions;
		}
		Cursor cursor = database.query(TABLE, new String[] { "chapterId", "version" },
				"chapterId in (" + marks + ")", args.toArray(new String[args.size()]), null, null, "id");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			versions.put(cursor.getString(0), cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();
		return versions;
	}

	/**
	 * For each given syllabus, the distinct versions stored for its chapters. Every given syllabus
	 * gets an entry, an empty list when none of its chapters has a row.
	 */
	public synchronized HashMap<Long, List<String>> getSyllabiVersions(List<String> syllabusIds) {
		HashMap<Long, List<String>> syllabiVersions = new HashMap<Long, List<String>>();
		for (String syllabusId : syllabusIds) {
			List<String> versions = new ArrayList<String>();
			Cursor cursor = database.query(true, TABLE, new String[] { "version" }, "syllabusId=?",
					new String[] { syllabusId }, null, null, "version", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (!cursor.isNull(0)) {
					versions.add(cursor.getString(0));
				}
				cursor.moveToNext();
			}
			cursor.close();
			syllabiVersions.put(Long.parseLong(syllabusId), versions);
		}
		return syllabiVersions;
	}

	private long getRowId(String chapterId, int userId) {
		long rowId = -1;
		Cursor cursor = database.query(TABLE, new String[] { "id" }, "chapterId=? AND userId=?",
				new String[] { chapterId, String.valueOf(userId) }, null, null, null);
		if (cursor.moveToFirst()) {
			rowId = cursor.getLong(0);
		}
		cursor.close();
		return rowId;
	}

	private ContentValues toValues(DownloadChapter dc) {
		ContentValues values = new ContentValues();
		values.put("chapterId", dc.chapterId);
		values.put("version", dc.version);
		values.put("dIndex", dc.index);
		values.put("syllabusId", dc.syllabusId);
		values.put("userId", dc.userId);
		return values;
	}

}
