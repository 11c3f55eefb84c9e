/*
 * Mutable model of one study plan: identity, owner, dates, colour, syllabus, lesson and test day
 * strings, holidays, calendar events and an attached StudyScheme. It also defines shared integer
 * and string constants for status, type, phase and item kind. isHoliday checks a date against the
 * holiday list, and getSelectedChapterList reads chapters from shared IconceptModel state rather
 * than from this object's fields. The other methods get and set fields without checks or copying.
 */
package com.zallatia.bo;

import com.zallatia.model.IconceptModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StudyPlan {
			
	/**
	 * Result codes: 0 for success and 1 for failure.
	 */
	public static int STUDY_PLAN_SUCCESS = 0;
	public static int STUDY_PLAN_FAILURE = 1;
	
	/**
	 * These strings equal the constant names of StudyPlanType, so StudyPlanType.valueOf can turn
	 * either one into the enum.
	 */
	public static String TYPE_SYSTEM_DEFAULT = "Default";
	public static String TYPE_USER_DEFINED = "UserDefined";
	
	/**
	 * Phases are numbered 0 to 3 in order: study, revision, second revision and model test.
	 */
	public static int PHASE_STUDY = 0;
	public static int PHASE_REVISION = 1;
	public static int PHASE_SECOND_REVISION = 2;
	public static int PHASE_MODEL_TEST = 3;
	
	public static int ITEM_LESSON = 0;
	public static int ITEM_TEST = 1;
	
	private String id;
	private String studentId;
	private int status;

	private String name;
	private String color;
	private Date startDate;
	private Date endDate;
	
	private int syllabusId;
	private boolean isRevisionIncluded;
	private String selectedChapters;
	private String lessonDays;
	private String testDays;
	private boolean isDummy;	
	
	private Date lastUpdatedOn;	
	
	/**
	 * The list starts empty, so getEventList returns null only after setEventList has been given
	 * null.
	 */
	private List<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
	
	private Syllabus syllabus;
	
	private StudyPlanType type;

	/**
	 * This field has no initializer, so isHoliday throws NullPointerException until a list is set
	 * with setHolidayList.
	 */
	public ArrayList<StudyPlanHoliday> holidayList;
	
	public ArrayList<HashMap<Object, Object>> scheduledItems;
	
	/**
	 * Unlike holidayList and scheduledItems, this list and testsMap are created empty, so callers
	 * can add to them at once.
	 */
	public ArrayList<SyllabusNode> selectedChapterNode=new ArrayList<SyllabusNode>();
	
	public HashMap<Long, List<Assessment>> testsMap = new HashMap<Long, List<Assessment>>();
	
	public boolean isHoliday(Date sDate)
	{
		boolean toRet=false;
		for(StudyPlanHoliday holiday : getHolidayList())
		{
			// A date's milliseconds are compared numerically against each holiday's start and end
			// values, with both ends included. For example, a holiday ending at 1000 still matches
			// a date at 1000. The first match ends the loop, and an empty list gives false.
			if(sDate.getTime()>=holiday.getStartDate() && sDate.getTime() <= holiday.getEndDate())
			{
				toRet=true;
				break;
			}
		}
		return toRet;
	}
	
	public String statusMessage;
	public StudyScheme studyScheme;
	
	
		
	public ArrayList<String> getSelectedChapterList()
	{
		// Chapters are read from the shared IconceptModel.syllabus after the lookup by this plan's
		// syllabusId. They do not come from the syllabus field or the selectedChapters string.
		IconceptModel.getSyllabusOfId(syllabusId);
		
		ArrayList<String> getChapterList = new ArrayList<String>();
		
		SyllabusNode rootNode = IconceptModel.syllabus.rootNode;
		List<SyllabusNode> listChapterNodes = rootNode.children;
		
		for (SyllabusNode chapterNode : listChapterNodes) 
		{
			// Each id becomes its decimal string, so 42 gives "42", and ids keep the root's child
			// order. A null root or child list throws NullPointerException.
			getChapterList.add(String.valueOf(chapterNode.id));
		}
		
		return getChapterList;
	}
	
	public void setSelectedChapterList(ArrayList<String> selectedChapterList) 
	{
		
	}
	
	//------------- All Getter/Setter Functions are define from here (Start)--------------------------
	
	
	/**
	 * @return the eventList
	 */
	public List<CalendarEvent> getEventList() {
		return eventList;
	}
	/**
	 * @param eventList the eventList to set
	 */
	public void setEventList(List<CalendarEvent> eventList) {
		this.eventList = eventList;
	}
	/**
	 * Date getters and setters hand over the same Date object, so mutating it later changes this
	 * plan's dates.
	 */
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	/**
	 * @return the lastUpdatedOn
	 */
	public Date getLastUpdatedOn() {
		return lastUpdatedOn;
	}
	/**
	 * @param lastUpdatedOn the lastUpdatedOn to set
	 */
	public void setLastUpdatedOn(Date lastUpdatedOn) {
		this.lastUpdatedOn = lastUpdatedOn;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public StudyPlanType getType() {
		return type;
	}
	
	public void setType(StudyPlanType type) {
		this.type = type;
	}
	public Syllabus getSyllabus() {
		return syllabus;
	}
	public void setSyllabus(Syllabus syllabus) {
		this.syllabus = syllabus;
	}
	public boolean isRevisionIncluded() {
		return isRevisionIncluded;
	}
	public void setRevisionIncluded(boolean isRevisionIncluded) {
		this.isRevisionIncluded = isRevisionIncluded;
	}
	
	public String getSelectedChapters() {
		return selectedChapters;
	}
	public void setSelectedChapters(String selectedChapters) {
		this.selectedChapters = selectedChapters;
	}
	public String getLessonDays() {
		return lessonDays;
	}
	public void setLessonDays(String lessonDays) {
		this.lessonDays = lessonDays;
	}
	public String getTestDays() {
		return testDays;
	}
	public void setTestDays(String testDays) {
		this.testDays = testDays;
	}
	public boolean isDummy() {
		return isDummy;
	}
	public void setDummy(boolean isDummy) {
		this.isDummy = isDummy;
	}
	
	public String getStudentId() {
		return studentId;
	}
	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}
	
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public int getSyllabusId() {
		return syllabusId;
	}
	public void setSyllabusId(int syllabusId) {
		this.syllabusId = syllabusId;
	}

	public StudyScheme getStudyScheme() {
		return studyScheme;
	}

	public void setStudyScheme(StudyScheme studyScheme) {
		this.studyScheme = studyScheme;
	}

	public ArrayList<StudyPlanHoliday> getHolidayList() {
		return holidayList;
	}

	public void setHolidayList(ArrayList<StudyPlanHoliday> holidayList) {
		this.holidayList = holidayList;
	}
	
	//------------- All Getter/Setter Functions are define From here (Ends)--------------------------
	
	public static enum StudyPlanType
	{
		Default ,UserDefined 
	}
}
