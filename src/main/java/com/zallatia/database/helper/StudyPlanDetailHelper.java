/*
 * Defines the StudyPlanDetail table, with one row per study plan holding its course name, date
 * range, colour and syllabus. DBHelper.onCreate runs DATABASE_CREATE.
 */
package com.zallatia.database.helper;

public class StudyPlanDetailHelper {

    /**
     * studyPlanId is an integer primary key, so each plan id appears once. StudyPlan rows carry
     * the same column name.
     */
    public static final String ID = "studyPlanId";
    public static final String COURSENAME = "courseName";
    public static final String USER_ID = "userId";
    /**
     * startDate and endDate are text here, while StudyPlan's scheduledDate is declared long.
     */
    public static final String STARTDATE = "startDate";
    public static final String ENDDATE = "endDate";
    public static final String COLOR = "color";
    public static final String SYLLABUS_ID = "syllabusId";

    // Database creation SQL statement
    public static final String DATABASE_CREATE = "create table StudyPlanDetail( " +
            ID + " integer primary key, " +
            COURSENAME + " text, " +
            USER_ID + " integer, " +
            STARTDATE + " text, " +
            ENDDATE + " text, " +
            COLOR + " text, " +
            SYLLABUS_ID + " integer); ";
}
