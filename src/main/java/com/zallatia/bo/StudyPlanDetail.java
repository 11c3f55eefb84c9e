/*
 * Plain holder for a study plan: each field has a getter and a setter with no checks, so ids start
 * at zero and texts at null until they are set.
 */
package com.zallatia.bo;

/**
 * One study plan, kept as a row of the StudyPlanDetail table.
 */
public class StudyPlanDetail {

	private int id;
	private String courseName;
	/**
	 * Because the dates are text, comparing them as strings puts 31/01 after 01/02 of the same
	 * year, so ordering plans needs the dates parsed first.
	 */
	private String startDate;
	private String endDate;
	private String color;
	private int userId;
	private int syllabusId;

	public StudyPlanDetail() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	/**
	 * Text in dd/MM/yyyy form.
	 */
	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	/**
	 * Text in dd/MM/yyyy form.
	 */
	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getSyllabusId() {
		return syllabusId;
	}

	public void setSyllabusId(int syllabusId) {
		this.syllabusId = syllabusId;
	}

}
