/*
 * Defines the StudyPlan table, which holds the scheduled items of a study plan, each tied to a
 * plan by studyPlanId and to a user and syllabus. DBHelper.onCreate runs DATABASE_CREATE.
 */
package com.zallatia.database.helper;

public class StudyPlanHelper {
    public static final String ID = "itemId";
    public static final String DATA_ID = "dataId";
    public static final String DATA_NAME = "dataName";
    public static final String DATA_TYPE = "dataType";
    /**
     * The type name "long" matches none of SQLite's affinity keywords, so the column gets NUMERIC
     * affinity, and numeric values such as epoch times are stored as numbers.
     */
    public static final String DATE = "scheduledDate";
    /**
     * This is the same column name that StudyPlanDetail uses as its primary key.
     */
    public static final String STUDYPLAN_ID = "studyPlanId";
    /**
     * isCompleted and hasRevision are text columns, so their stored values compare as strings.
     */
    public static final String IS_COMPLETED = "isCompleted";
    public static final String COLOR = "color";
    public static final String HAS_REVISION = "hasRevision";
    public static final String USER_ID = "userId";
    public static final String SYLLABUS_ID = "syllabusId";

    // Database creation SQL statement
    public static final String DATABASE_CREATE = "create table StudyPlan( " +
            ID + " integer primary key, " +
            DATA_ID + " integer, " +
            USER_ID + " integer, " +
            DATA_NAME + " text, " +
            DATE + " long, " +
            DATA_TYPE + " text, " +
            STUDYPLAN_ID + " integer, " +
            IS_COMPLETED + " text, " +
            COLOR + " text, " +
            HAS_REVISION + " text, " +
            SYLLABUS_ID +" integer); ";

}
