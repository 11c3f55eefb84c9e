/*
 * Defines the SyllabusAssessment table, which describes each available assessment: its name,
 * duration, marks, question count, syllabus and node, difficulty, type and signature.
 * DBHelper.onCreate runs DATABASE_CREATE, and onUpgrade drops the table together with the others.
 */
package com.zallatia.database.helper;

public class SyllabusAssessmentHelper {



    /**
     * id is an integer primary key and aliases rowid, so each assessment id is stored once.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DURATION = "duration";
    /**
     * totalMarks is declared text while duration and totalQuestions are integer, so only the
     * latter two compare numerically in SQL.
     */
    public static final String COLUMN_TOTALMARKS = "totalMarks";
    public static final String SIGNATURE = "signature";
    public static final String COLUMN_TOTALQUESTIONS = "totalQuestions";
    public static final String COLUMN_SYLLABUSNAME = "syllabusName";
    public static final String COLUMN_SYLLABUSID = "syllabusID";
    public static final String COLUMN_NODEID = "nodeID";
    public static final String COLUMN_DIFFICULTYLEVEL = "difficultyLevel";
    public static final String COLUMN_ASSESSMENTTYPE = "assessmentType";
    /**
     * systemEvaluated is an integer column here but text in AssessmentAttempt.
     */
    public static final String COLUMN_SYSTEMEVALUATED = "systemEvaluated";

    // Database creation SQL statement
    public static final String DATABASE_CREATE = "create table SyllabusAssessment( " +
            COLUMN_ID + " integer primary key, " +
            COLUMN_NAME + " text, " +
            COLUMN_DURATION + " integer, " +
            COLUMN_TOTALMARKS + " text, " +
            SIGNATURE + " text, " +
            COLUMN_TOTALQUESTIONS + " integer, " +
            COLUMN_SYLLABUSNAME + " text, " +
            COLUMN_SYLLABUSID + " integer, " +
            COLUMN_NODEID + " text, " +
            COLUMN_DIFFICULTYLEVEL + " text, " +
            COLUMN_SYSTEMEVALUATED + " integer, " +
            COLUMN_ASSESSMENTTYPE + " text" +
            " );";

}
