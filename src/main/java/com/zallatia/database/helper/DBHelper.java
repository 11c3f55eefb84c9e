/*
 * Creates and versions the SQLite database iconcept.db, and keeps a local LNUser table of user
 * login data. onCreate builds the five tables defined by the helper classes plus LNUser.
 * onUpgrade, which SQLiteOpenHelper runs when the stored version is older, drops all six tables
 * and rebuilds them, so a version change empties the database. Each user method opens the database
 * on demand through getWritableDatabase or getReadableDatabase. saveUserInfo calls isUserExist to
 * choose between an insert and updateUserInfo, and toSyncWithServer reads the to_update flag those
 * two store.
 */
package com.zallatia.database.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zallatia.CustomLogger;
import com.zallatia.bo.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * The version of the database that this class understands.
     */
    private static final int DATABASE_VERSION = 73;
    private static final String DATABASE_NAME = "iconcept.db";

    /**
     * These names are used both when LNUser is created and when it is dropped, so a renamed column
     * takes effect only once the table is rebuilt by a version change.
     */
    private String TABLE_USER = "LNUser";
    private String COLUMN_USER_ID_TU = "user_id";
    private String COLUMN_USER_FNAME_TU = "fname";
    private String COLUMN_USER_EMAIL_TU = "email_id";
    private String COLUMN_USER_PASSWORD_TU = "password";
    /**
     * This column holds the toUpdate argument from saveUserInfo and updateUserInfo.
     * toSyncWithServer treats the value 1 as needing a server sync.
     */
    private String COLUMN_USER_TO_UPDATE_SERVER = "to_update";

    /**
     * No database is opened here. The first get...Database call runs onCreate for a new file, or
     * onUpgrade when the file's version is below DATABASE_VERSION.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    Context context;

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_id is INTEGER PRIMARY KEY, which aliases rowid, so there is at most one row per
        // user id. This is why saveUserInfo checks for the user before inserting.
        String CREATE_USER_TABLE = "create table " + TABLE_USER + "( "
                + COLUMN_USER_ID_TU + " INTEGER PRIMARY KEY, "
                + COLUMN_USER_FNAME_TU + " text, "
                + COLUMN_USER_TO_UPDATE_SERVER + " text, "
                + COLUMN_USER_PASSWORD_TU + " text, "
                + COLUMN_USER_EMAIL_TU + " text );";

        // creating table
        db.execSQL(AssessmentAttemptHelper.DATABASE_CREATE);

        db.execSQL(SyncToServerHelper.DATABASE_CREATE);

        db.execSQL(SyllabusAssessmentHelper.DATABASE_CREATE);

        db.execSQL(StudyPlanHelper.DATABASE_CREATE);

        db.execSQL(StudyPlanDetailHelper.DATABASE_CREATE);
        db.execSQL(CREATE_USER_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CustomLogger.w(AssessmentAttemptHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS AssessmentAttempt");
        db.execSQL("DROP TABLE IF EXISTS SyncToServer");
        db.execSQL("DROP TABLE IF EXISTS SyllabusAssessment");
        db.execSQL("DROP TABLE IF EXISTS StudyPlan");
        db.execSQL("DROP TABLE IF EXISTS StudyPlanDetail");
        // Every table is dropped before onCreate runs. onCreate uses plain create table without IF
        // NOT EXISTS, so any table left in place would make it throw.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }


    /**
     * Acts as an upsert keyed on userId. For example, saving user 5 twice inserts once and then
     * updates that same row.
     */
    public void saveUserInfo(UserProfile userProfile, int toUpdate) {
        String user_id = String.valueOf(userProfile.userId);
        if (isUserExist(user_id)) { //check whether the user exist or not.
            updateUserInfo(userProfile, toUpdate);
        } else {

            CustomLogger.i("DBHelper", "inside storeInfo()");

            // 1. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues userTableValues = new ContentValues();
            // The id is stored explicitly, so the row is keyed by the profile's id rather than an
            // auto-assigned rowid.
            userTableValues.put(COLUMN_USER_ID_TU, userProfile.userId);
            userTableValues.put(COLUMN_USER_FNAME_TU, userProfile.userName);
            userTableValues.put(COLUMN_USER_EMAIL_TU, userProfile.emailId);
            userTableValues.put(COLUMN_USER_PASSWORD_TU, userProfile.password);
            userTableValues.put(COLUMN_USER_TO_UPDATE_SERVER, toUpdate);

            // 3. insert
            db.insert(TABLE_USER, // table
                    null, //nullColumnHack
                    userTableValues); // row info to insert
        }
    }

    /**
     * Counts the rows matching the id with a bound argument. Since user_id is the primary key, the
     * count is 0 or 1.
     */
    public boolean isUserExist(String user_id) {
        CustomLogger.i("DBHelper", "inside isUserExist()");
        // 1. get reference to readable DB
        SQLiteDatabase rdb = this.getReadableDatabase();

        long count = DatabaseUtils.queryNumEntries(rdb, TABLE_USER, COLUMN_USER_ID_TU + " = ?",
                new String[]{user_id});
        return count >= 1; //return true if count is 1 or more(that means record is found)
    }

    /**
     * Overwrites every stored column for the matching id. If no row matches, update changes
     * nothing and no row is inserted.
     */
    public void updateUserInfo(UserProfile userProfile, int toUpdate) {

        // 1. create ContentValues to add key "column"/value
        ContentValues userTableValues = new ContentValues();
        userTableValues.put(COLUMN_USER_ID_TU, userProfile.userId);
        userTableValues.put(COLUMN_USER_FNAME_TU, userProfile.userName);
        userTableValues.put(COLUMN_USER_EMAIL_TU, userProfile.emailId);
        userTableValues.put(COLUMN_USER_PASSWORD_TU, userProfile.password);
        userTableValues.put(COLUMN_USER_TO_UPDATE_SERVER, toUpdate);

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        db.update(TABLE_USER, userTableValues, COLUMN_USER_ID_TU + "=?",
                new String[]{String.valueOf(userProfile.userId)});
    }

    /*
* getAllUsers - gets user details of all user from database
*/
    public List<UserProfile> getAllUsers() {

        CustomLogger.i("DBHelper", "inside getAllUsers()");

        // Returns an empty list, not null, when LNUser has no rows, because moveToFirst is then
        // false.
        List<UserProfile> userProfileList = new ArrayList<UserProfile>();

        // 1. build the query
        String SELECT_QUERY = "select * from " + TABLE_USER;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(SELECT_QUERY, null);

        // 3. go over each row, build component and add it to list
        if (cursor.moveToFirst()) {
            do {
                UserProfile userProfile = new UserProfile();
                // The to_update column is not read, so the returned profiles carry no sync flag.
                userProfile.userId = cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID_TU));
                userProfile.userName = cursor.getString(cursor.getColumnIndex(COLUMN_USER_FNAME_TU));
                userProfile.emailId = cursor.getString(cursor.getColumnIndex(COLUMN_USER_EMAIL_TU));
                userProfile.password = cursor.getString(cursor.getColumnIndex(COLUMN_USER_PASSWORD_TU));

                userProfileList.add(userProfile);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return userProfileList;
    }

    /*
* getNoOfUsers - get the number of users in user table
*
* @return : no of users of iconcept offline.
*/
    public long getNoOfUsers() {

        CustomLogger.i("DBHelper", "inside getNoOfUsers()");

        // 1. get reference to readable DB
        SQLiteDatabase rdb = this.getReadableDatabase();

        // Counts every row in LNUser, without any filter.
        return DatabaseUtils.queryNumEntries(rdb, TABLE_USER);
    }

    /**
     * Returns false for a user not in LNUser. Otherwise it returns true only if that user's row
     * has to_update = 1. For example, a user saved with toUpdate 1 gives true, and one saved with
     * 0 gives false.
     */
    public Boolean toSyncWithServer(String userId) {

        Boolean toUpdateServer;
        Boolean temp;

        if (!isUserExist(userId)) {
            temp = false;
        } else {
            // 1. build the query
            String SELECT_QUERY = "select * from " + TABLE_USER + " where " + COLUMN_USER_ID_TU + " = ?"
                    + " AND " + COLUMN_USER_TO_UPDATE_SERVER + " = 1";

            // 2. get reference to readable DB
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{userId});

            // 3. the user needs syncing if a matching row is found
            if (cursor.moveToFirst()) {
                toUpdateServer = true;
            } else {
                toUpdateServer = false;
            }
            cursor.close();
            temp = toUpdateServer;
        }

        return temp;

    }


}
