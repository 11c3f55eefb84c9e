/*
 * Bean holding one syllabus's lesson, std and total assessment counts as longs, all starting at
 * zero. Nothing here derives the total from the other two counts, so callers must keep them
 * consistent.
 */
package com.zallatia.bo;

public class SyllabusAssessment 
{
	private long syllabusID;
	private long lessonAssessmentCnt;
	private long stdAssessmentCnt;
	private long totalAssessmentCnt;
	public long getSyllabusID() {
		return syllabusID;
	}
	public void setSyllabusID(long syllabusID) {
		this.syllabusID = syllabusID;
	}
	public long getLessonAssessmentCnt() {
		return lessonAssessmentCnt;
	}
	public void setLessonAssessmentCnt(long lessonAssessmentCnt) {
		this.lessonAssessmentCnt = lessonAssessmentCnt;
	}
	public long getStdAssessmentCnt() {
		return stdAssessmentCnt;
	}
	public void setStdAssessmentCnt(long stdAssessmentCnt) {
		this.stdAssessmentCnt = stdAssessmentCnt;
	}
	public long getTotalAssessmentCnt() {
		return totalAssessmentCnt;
	}
	public void setTotalAssessmentCnt(long totalAssessmentCnt) {
		this.totalAssessmentCnt = totalAssessmentCnt;
	}
}
