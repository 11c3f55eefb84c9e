/*
 * Holds the column names and CREATE TABLE statement for AssessmentAttempt, which stores one
 * assessment attempt's scores, rates and attempt XML for a user. DBHelper.onCreate runs
 * DATABASE_CREATE, and DAOs can use these constants as column keys.
 */
package com.zallatia.database.helper;

/**
 * Helper class for define the assessmentAttempt table
 *
 */
public class AssessmentAttemptHelper {

    /**
     * The id column is a text primary key, so attempts are keyed by string. A second insert with
     * the same id violates the key.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ASSESSMENTID = "assessmentID";
    public static final String COLUMN_NAME = "name";
    /**
     * The attemptXML column is declared blob, so its value is stored as given, either bytes or
     * text.
     */
    public static final String COLUMN_ATTEMPTXML = "attemptXML";
    public static final String COLUMN_TIMETAKEN = "timeTaken";
    /**
     * The score columns from totalMarks through totalPercent are declared text. SQLite therefore
     * stores numbers in them as text, and ORDER BY compares them as strings: "10" sorts before "9"
     * unless the query casts them.
     */
    public static final String COLUMN_TOTALMARKS = "totalMarks";
    public static final String COLUMN_MARKSSCORED = "marksScored";
    public static final String COLUMN_TOTALQUESTIONS = "totalQuestions";
    public static final String COLUMN_TOTALCORRECTANS = "totalCorrectAns";
    public static final String COLUMN_TOTALWRONGANS = "totalWrongAns";
    public static final String COLUMN_TOTALUNATTEMPTED = "totalUnAttempted";
    public static final String COLUMN_TOTALPERCENT = "totalPercent";
    /**
     * chapterID and syllabusID are the only columns declared integer. In SyllabusAssessment,
     * syllabusID is also integer.
     */
    public static final String COLUMN_CHAPTERID = "chapterID";
    public static final String COLUMN_SYLLABUSID = "syllabusID";
    /**
     * userID is text here, while StudyPlan and StudyPlanDetail declare their userId column
     * integer.
     */
    public static final String COLUMN_USERID = "userID";
    public static final String COLUMN_PERCENTILE = "percentile";
    public static final String COLUMN_KNOWLEDGERATE = "knowledgeRate";
    public static final String COLUMN_COMPREHENSIONRATE = "comprehensionRate";
    public static final String COLUMN_APPLICATIONRATE = "applicationRate";
    public static final String COLUMN_SYNTHESISRATE = "synthesisRate";
    public static final String COLUMN_ASSESSMENTTYPE = "assessmentType";
    /**
     * systemEvaluated is text here but integer in SyllabusAssessment.
     */
    public static final String COLUMN_SYSTEMEVALUATED = "systemEvaluated";

    // Database creation SQL statement
    public static final String DATABASE_CREATE = "create table AssessmentAttempt( " +
            COLUMN_ID + " text primary key, " +
            COLUMN_NAME + " text, " +
            COLUMN_ASSESSMENTID + " text, " +
            COLUMN_TIMETAKEN + " text, " +
            COLUMN_TOTALMARKS + " text, " +
            COLUMN_MARKSSCORED + " text, " +
            COLUMN_TOTALQUESTIONS + " text, " +
            COLUMN_TOTALCORRECTANS + " text, " +
            COLUMN_TOTALWRONGANS + " text, " +
            COLUMN_TOTALUNATTEMPTED + " text, " +
            COLUMN_TOTALPERCENT + " text, " +
            COLUMN_ATTEMPTXML + " blob, " +
            COLUMN_CHAPTERID + " integer, " +
            COLUMN_SYLLABUSID + " integer, " +
            COLUMN_USERID + " text, " +
            COLUMN_PERCENTILE + " text, " +
            COLUMN_KNOWLEDGERATE + " text, " +
            COLUMN_COMPREHENSIONRATE + " text, " +
            COLUMN_APPLICATIONRATE + " text, " +
            COLUMN_SYNTHESISRATE + " text, " +
            COLUMN_ASSESSMENTTYPE + " text, " +
            COLUMN_SYSTEMEVALUATED + " text" +
            " );";
}
