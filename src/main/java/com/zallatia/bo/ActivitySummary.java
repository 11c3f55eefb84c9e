/*
 * Mutable bean for one activity record. Every value, including the times, idle seconds, percentage
 * and frame counts, is kept as a String exactly as set. Each field has one getter and one setter,
 * and nothing checks or converts the values.
 */
package com.zallatia.bo;

public class ActivitySummary 
{
	private String id;
	private String type;
	private String courseType;
	private String startTime;
	private String endTime;
	/**
	 * Idle seconds are stored as text, so callers must parse the value before doing arithmetic. A
	 * null or non-numeric value is passed through unchanged.
	 */
	private String idleTimeInSecs;
	private String percentage;
	private String framesForwarded;
	private String framesRewound;
	private String syllabusId;
	
	// CLIENT PROPERTY 
	private boolean isPushedToFile;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCourseType() {
		return courseType;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public void setCourseType(String courseType) {
		this.courseType = courseType;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getIdleTimeInSecs() {
		return idleTimeInSecs;
	}
	public void setIdleTimeInSecs(String idleTimeInSecs) {
		this.idleTimeInSecs = idleTimeInSecs;
	}
	public String getPercentage() {
		return percentage;
	}
	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}
	public String getFramesForwarded() {
		return framesForwarded;
	}
	public void setFramesForwarded(String framesForwarded) {
		this.framesForwarded = framesForwarded;
	}
	public String getFramesRewound() {
		return framesRewound;
	}
	public void setFramesRewound(String framesRewound) {
		this.framesRewound = framesRewound;
	}
	public String getSyllabusId() {
		return syllabusId;
	}
	public void setSyllabusId(String syllabusId) {
		this.syllabusId = syllabusId;
	}
	
	/**
	 * The flag starts false and is read through isPushedToFile. Bean tools therefore see a
	 * property named pushedToFile, not one named after the field.
	 */
	public boolean isPushedToFile() {
		return isPushedToFile;
	}
	public void setPushedToFile(boolean isPushedToFile) {
		this.isPushedToFile = isPushedToFile;
	}
	
}
