package com.zallatia.bo;

/**
 * One scheduled lesson or assessment of a study plan, kept as a row of the StudyPlan table.
 */
public class CalenderItemDetail {

	/**
	 * Stored by toString, so the default toString must stay.
	 */
	public enum DataType {
		Lesson, Assessment
	}

	private int id;
	private int userId;
	private int fileId;
	private DataType type;
	private long scheduledDate;
	private String hasRevision;
	private String itemName;
	private int studyPlanId;
	private String isCompleted;
	private String color;
	private int syllabusId;
	/**
	 * Selection in the calendar lists; not stored.
	 */
	private boolean checked;

	public CalenderItemDetail() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * The lesson node id or the assessment id.
	 */
	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	/**
	 * In seconds since the epoch.
	 */
	public long getScheduledDate() {
		return scheduledDate;
	}

	public void setScheduledDate(long scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	/**
	 * "true" or "false".
	 */
	public String getHasRevision() {
		return hasRevision;
	}

	public void setHasRevision(String hasRevision) {
		this.hasRevision = hasRevision;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public int getStudyPlanId() {
		return studyPlanId;
	}

	public void setStudyPlanId(int studyPlanId) {
		this.studyPlanId = studyPlanId;
	}

	/**
	 * "true" or "false".
	 */
	public String getIsCompleted() {
		return isCompleted;
	}

	public void setIsCompleted(String isCompleted) {
		this.isCompleted = isCompleted;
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

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
