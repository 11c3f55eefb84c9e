/*
 * Keeps a queue of pending server-sync entries in the SyncToServer table for the signed-in user,
 * reads the queue back as SyncToServer objects, and removes the entries that were read. open()
 * must run before any other call, because every operation uses the database it obtains.
 * insertToSyncServer adds an entry tagged with the current profile's userId. getSyncToServerList
 * returns that user's entries and records the highest rowid it saw, and deleteSyncedRows uses that
 * rowid so that entries queued after the read are kept.
 */
package com.zallatia.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zallatia.bo.SyncToServer;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.database.helper.SyncToServerHelper;
import com.zallatia.model.IconceptModel;

import java.util.ArrayList;
import java.util.List;

public class SyncToServerDAO {
	// Database fields
	private SQLiteDatabase database;
	/**
	 * The DBHelper is created in the constructor; database stays null until open() assigns it.
	 */
	private DBHelper helper;
	/**
	 * Because _id is declared INTEGER PRIMARY KEY, SQLite makes it an alias of rowid. The alias
	 * sync_rowid therefore reads the row's _id under a name that getSyncToServerList can look up.
	 */
	private String[] cols = {SyncToServerHelper.COLUMN_URL, SyncToServerHelper.COLUMN_DATATABLE, SyncToServerHelper.COLUMN_DATACOLUMN, SyncToServerHelper.COLUMN_DATAID, SyncToServerHelper.COLUMN_OPERATION, SyncToServerHelper.COLUMN_USERID, "rowid AS sync_rowid"};
	// Highest rowid returned by the last getSyncToServerList call, -1 if none was read
	private long lastReadRowId = -1;

	public SyncToServerDAO(Context context){
		helper = new DBHelper(context);
	}

	/**
	 * insertToSyncServer, getSyncToServerList and deleteSyncedRows all dereference database, so
	 * calling them before this throws a NullPointerException.
	 */
	public void open() throws SQLException {
		database = helper.getWritableDatabase();
	}

	public void close() throws SQLException {
		if(database != null){
			database.close();}
	}

	/**
	 * SQLiteDatabase.insert returns the new row's id, or -1 if the insert fails. The user id comes
	 * from the current profile rather than from a parameter.
	 */
	public long insertToSyncServer(String url,String tableName,String dataCol,String dataId,String operation){
		ContentValues values = new ContentValues();
		values.put(SyncToServerHelper.COLUMN_URL, url);
		values.put(SyncToServerHelper.COLUMN_DATATABLE, tableName);
		values.put(SyncToServerHelper.COLUMN_DATACOLUMN, dataCol);
		values.put(SyncToServerHelper.COLUMN_DATAID, dataId);
		values.put(SyncToServerHelper.COLUMN_OPERATION, operation);
		values.put(SyncToServerHelper.COLUMN_USERID, IconceptModel.getUserProfile().userId);
		return database.insert("SyncToServer", null, values);
	}

	/**
	 * Returns null only if query returns a null cursor, and an empty list when the user has no
	 * entries. With no ORDER BY, rows come back in whatever order SQLite chooses.
	 */
	public List<SyncToServer> getSyncToServerList() {
		int i=1;
		List<SyncToServer> syncList = null;
		Cursor cursor = database.query("SyncToServer", cols,SyncToServerHelper.COLUMN_USERID+"=?",
				new String[]{IconceptModel.getUserProfile().userId}, null, null, null);
		if(cursor!=null){
			cursor.moveToFirst();
			// This is reset before the loop, so an empty result leaves 0. deleteSyncedRows then
			// deletes only rows with rowid <= 0, which no auto-numbered row has.
			lastReadRowId = 0;
			syncList = new ArrayList<SyncToServer>();
			while (!cursor.isAfterLast()) {
				// Takes the maximum because the rows are not sorted. For example, rowids read as
				// 3, 7, 5 leave lastReadRowId at 7.
				lastReadRowId = Math.max(lastReadRowId, cursor.getLong(cursor.getColumnIndex("sync_rowid")));
				SyncToServer syncObj = cursorToSyncToServer(cursor,i++);
				syncList.add(syncObj);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return syncList;
	}
	
	/**
	 * Suppose the last read saw rowids 1 to 7. This deletes rowid <= 7 for the current user, and
	 * an entry inserted after that read gets rowid 8 and is kept. If this instance has not read
	 * yet (-1), every entry for the user is deleted.
	 */
	public void deleteSyncedRows() {
		int count;
		if(lastReadRowId >= 0){
			count = database.delete("SyncToServer", SyncToServerHelper.COLUMN_USERID + "=? AND rowid<=" + lastReadRowId, new String[]{IconceptModel.getUserProfile().userId});
		} else {
			count = database.delete("SyncToServer", SyncToServerHelper.COLUMN_USERID + "=?", new String[]{IconceptModel.getUserProfile().userId});
		}
		if(count > 0){
			Log.i("deleteSyncedRows:count", "" + count);
		}
	}

	/**
	 * The id set here is the 1-based position i in this result, not the stored _id. The userId
	 * column is not copied into the object.
	 */
	private SyncToServer cursorToSyncToServer(Cursor cursor,int i) {
		SyncToServer syncObj = new SyncToServer();
		syncObj.setId(i);
		syncObj.setUrl(cursor.getString(cursor.getColumnIndex(SyncToServerHelper.COLUMN_URL)));
		syncObj.setDataTable(cursor.getString(cursor.getColumnIndex(SyncToServerHelper.COLUMN_DATATABLE)));
		syncObj.setDataColumn(cursor.getString(cursor.getColumnIndex(SyncToServerHelper.COLUMN_DATACOLUMN)));
		syncObj.setDataId(cursor.getString(cursor.getColumnIndex(SyncToServerHelper.COLUMN_DATAID)));
		syncObj.setOperation(cursor.getString(cursor.getColumnIndex(SyncToServerHelper.COLUMN_OPERATION)));
		return syncObj;
	}
}
