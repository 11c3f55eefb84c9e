/*
 * Defines the SyncToServer queue table used by SyncToServerDAO. Each row names a URL, a data
 * table, column and id, an operation, and the user who queued it.
 */
package com.zallatia.database.helper;

public class SyncToServerHelper {
	/**
	 * INTEGER PRIMARY KEY makes _id the rowid. Without AUTOINCREMENT, a new row normally gets the
	 * current maximum plus one, which lets SyncToServerDAO keep rows queued after its last read.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_DATATABLE = "dataTable";
	public static final String COLUMN_DATACOLUMN = "dataColumn";
	public static final String COLUMN_DATAID = "dataId";
	public static final String COLUMN_OPERATION = "operation";
	public static final String COLUMN_USERID = "userId";

	// Database creation SQL statement
		public static final String DATABASE_CREATE = "create table SyncToServer"
		+ "( " + COLUMN_ID + " INTEGER PRIMARY KEY, "
		+ COLUMN_URL + " text, " 
		+ COLUMN_DATATABLE + " text, " 
		+ COLUMN_DATACOLUMN + " text, " 
		+ COLUMN_DATAID + " text, " 
		+ COLUMN_OPERATION + " text, " 
		+ COLUMN_USERID + " text );";

}
