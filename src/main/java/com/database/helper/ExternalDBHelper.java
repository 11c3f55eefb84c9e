/*
 * Opens or creates sdstore.db under the app's external files directory and defines its single
 * DownloadChapter table; onUpgrade drops and rebuilds that table, discarding its rows.
 */
package com.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zallatia.CustomLogger;

public class ExternalDBHelper extends SQLiteOpenHelper{
	public ExternalDBHelper(Context context) {
		// SQLiteOpenHelper compares version 73 with the one stored in the file and calls onUpgrade
		// when they differ.
		super(context, context.getExternalFilesDir(null)+"/sdstore.db", null, 73);
	}

	public void onCreate(SQLiteDatabase db) {
		CustomLogger.i(getClass().toString(), "create table if not exists DownloadChapter(chapterId text , version text , dIndex integer , syllabusId long , userId integer ,id integer primary key );");
		db.execSQL("create table if not exists DownloadChapter(chapterId text , version text , dIndex integer , syllabusId long , userId integer ,id integer primary key );");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS DownloadChapter");
		onCreate(db);
	}
}
