/*
 * Holds shared constant values: study plan messages, content type labels, request header names,
 * weekday exclusion sets, database and table names, server and storage paths, subject ids, and
 * platform API levels. Every field is public static final, so no state is kept and readers
 * reference the fields directly.
 */
package com.zallatia.util;

import java.util.Calendar;

public class Constants {
	/**
	 * Message texts for study plan scheduling outcomes; the longer variants add advice about
	 * revision, day preferences or manual scheduling.
	 */
	public static final String STUDY_PLAN_TIMEOUT_ERROR = "Sorry. We are unable to schedule to study plan";
	
	public static final String STUDY_PLAN_SUCCESS = "Study plan scheduled successfully.";

	public static final String STUDY_PLAN_FAILURE_MORE_DAYS = "The number of days included is more for scheduling the chapters that you have choosen.";
	
	public static final String STUDY_PLAN_FAILURE_MORE_DAYS_INCLUDE_REVISION = "The number of days included is more for scheduling the chapters that you have choosen. If you want to include revision,"
			 + " please click on the \"Go To Previous Screen\" and change the study plan details.";
	
	public static final String STUDY_PLAN_FAILURE_LESSER_DAYS = "We are not able to schedule study plan for selected dates. Please increase the study dates.";
	
	public static final String STUDY_PLAN_FAILURE_LESSER_DAYS_CHANGE_PREFERENCES = "We are not able to schedule the study plan for the selected dates. Please increase the study dates " +
			"or change the test and lesson day preferences. Alternatively you can schedule the chapters manually in the calendar";
	
	public static final String STUDY_PLAN_FAILURE_LESSER_DAYS_DO_MANUALLY = "We are not able to schedule the study plan for the selected dates. Please increase the study dates."
			 + " Alternatively you can schedule the chapters manually in the calendar";
	
	/**
	 * Content type labels, with the exact spacing and underscores of the strings kept, such as
	 * "Flash Card" and "Solved_Problems".
	 */
	public static final String EXPLANATION="Explanation";	
	public static final String INTERACTIVITY="Interactivity";
	public static final String SUMMARY="Summary";
	public static final String EXERCISE="Exercise";
	public static final String LESSON="Lesson";
	public static final String EXAMPLES="Examples";
	public static final String EXPERIMENT="Experiment";
	public static final String SIMULATION="Simulation";
	public static final String ANY_CONTENT="Any";
	public static final String FLASH_CARDS="Flash Card";
	public static final String SOLVED_PROBLEMS="Solved_Problems";

	/**
	 * Names of two request headers, a token header and deviceId.
	 */
	public static final String[] REQUEST_HEADERS = { "X-NextERP-Token", "deviceId" };
	/**
	 * Weekday sets hold java.util.Calendar day constants, where SUNDAY is 1 and SATURDAY is 7;
	 * each subject has a one-day and a two-day set, and the one-day sets pick a different day per
	 * subject.
	 */
	public static final Integer[] MATHS_ONE_EXCLUDE_DAY = { Calendar.TUESDAY };
	public static final Integer[] SCIENCE_ONE_EXCLUDE_DAY = { Calendar.WEDNESDAY };
	public static final Integer[] OTHER_ONE_EXCLUDE_DAY = { Calendar.THURSDAY };
	public static final Integer[] MATHS_TWO_EXCLUDE_DAYS = { Calendar.SUNDAY, Calendar.TUESDAY };
	public static final Integer[] SCIENCE_TWO_EXCLUDE_DAYS = { Calendar.MONDAY, Calendar.WEDNESDAY };
	public static final Integer[] OTHER_TWO_EXCLUDE_DAYS = { Calendar.TUESDAY, Calendar.THURSDAY };

	public static final String DATABASE_NAME = "iconcept.db";
	public static final String SDCARD_DB_NAME = "sdstore.db";

	public static final int DATABASE_VERSION = 73;
	
	/**
	 * Paths beginning with a slash; LOGOUT_URI ends in "userId=", so a user id must be appended to
	 * complete it.
	 */
	public static final String DATA_URI = "/data";
	public static final String ICONCEPT_URI = "/iconcept.properties";
	public static final String PROFILE_URI = "/data/profile.app";
	public static final String PROFILE_SYNC_URI = "/data/login.app";
	public static final String MOUNTED_PATH_URI = "/Android/data/com.zallatia";
	public static final String LOGOUT_URI = "/mobile/logout.htm?userId=";
	public static final String CONTENT_URI = "/content/";
	public static final String MOBILE_CONTENT_URI_DIR = "/mobile/content";
	public static final String AUTO_LOGIN_URI = "/mobile/login.app";
	public static final String SUB_PKG_URI = "/subscribablePackage/";
	public static final String SUB_PKG_MOBILE_URI = "/mobile/subscribablePackage/";
	public static final String SCHOOL_INFO_PATH_URI = "/schoolInfo.app";
	/**
	 * Same path as PROFILE_URI.
	 */
	public static final String REFRESH_SUBSCRIPTION_URI = "/data/profile.app";
	public static final String ASSESSMENT_URI_DIR = "/assessment/";
	public static final String SYLLABUS_ASSESSMENT_URI_DIR = "/syllabusassessment/";
	/**
	 * Both store prefixes end in "id=" and need an application id appended; one is an https
	 * address, the other uses the market scheme.
	 */
	public static final String URI_PLAY_STORE_EXCEPTION = "https://play.google.com/store/apps/details?id=";
	public static final String URI_PLAY_STORE = "market://details?id=";
	// Path
	public static final String SYLLABUS_URI = "/syllabus/";
	public static final String ACTIVITY_SUMMARY__TEST_FOLDER = "/test";
	public static final String ACTIVITY_SUMMARY_FOLDER = "/session/";
	/**
	 * Two %s placeholders for String.format, filled in order.
	 */
	public static final String ACTIVITY_SUMMARY_URI = "/data/%s/sessionSummary/summary-%s";
	// Table Name
	public static final int STUDY_PLAN_RETRIES = 2;
	public static final String STUDY_PLAN_TABLENAME = "StudyPlan";
	public static final String DOWNLOAD_CHAPTER_TABLENAME = "DownloadChapter";
	public static final String SYLLABUS_ASSESSMENT_TABLENAME = "SyllabusAssessment";
	public static final String ASSESSMENT_ATTEMPT_TABLENAME = "AssessmentAttempt";
	public static final String LN_USER_DETAIL_TABLE = "LNUser";
	public static final String SYNC_TO_SERVER_TABLENAME = "SyncToServer";
	public static final String STUDY_PLAN_DETAIL_TABLENAME = "StudyPlanDetail";
	/**
	 * Node names are lower case, while node type names are capitalised.
	 */
	public static final String CONTENT_NODE_NAME = "content";
	public static final String SLIDE_NODE_NAME = "slide";
	public static final String TOPIC_NODE_TYPE = "Topic";
	public static final String SYLLABUS_NODE_NAME = "syllabus";
	public static final String CHAPTER_NODE_TYPE="Chapter";
	public static final String SUBJECT_NODE_TYPE="Subject";
	public static final String LESSON_NODE_TYPE="Lesson";
    /**
     * Subject ids: 1 for maths, 8 for science.
     */
    public static final int MATHS_SUBJECT_ID=1;
    public static final int SCIENCE_SUBJECT_ID=8;
    
	/**
	 * Brand identifiers, all in lower case.
	 */
	public static final String EAFT_BRAND="eaft";
	public static final String WISHTEL_BRAND="wishtel";
	public static final String SAMSUNG_BRAND="samsung";
	
	//client version
	public static final int CLIENT_VERSION=2;	
	/**
	 * Question counts stored as strings, not ints.
	 */
	public static final String MATHS_BLUEPRINT_QUESTION_COUNT="30";
	public static final String SCIENCE_BLUEPRINT_QUESTION_COUNT="27";
	
	
	/**
	 * Android API levels: 19 and 20 are both KitKat releases, and 21 is Lollipop.
	 */
	public static final int KITKAT_API_VERSION_1=19;
	public static final int KITKAT_API_VERSION_2=20; 
	public static final int LOLLIPOP_API_VERSION=21; 
			
	/**
	 * Carries its own query string with product type and channel parameters.
	 */
	public static final String URI_APP_VERSION = "/data/clientVersionList.app?productTypeName=LN&channel=M";

	/**
	 * File name with an .enc suffix.
	 */
	public static final String TN_LOGIN_FILE_PATH_URI = "/login.app.enc";
}
