package com.zallatia.bo;

/**
 * One assessment of a syllabus, read from an assessment list and kept as a row of the
 * SyllabusAssessment table.
 */
public class Assessment {

	/**
	 * Stored and compared by name, so the default toString must stay.
	 */
	public enum AssessmentType {
		Lesson, Standard, Custom
	}

	private long id;
	private String name;
	private int duration;
	private double marks;
	private int totalQuestions;
	private String syllabusName;
	private long syllabusID;
	private long nodeId;
	private String signature;
	private String difficultyLevel;
	private AssessmentType type;
	private boolean systemEvaluated;

	public Assessment() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * In minutes.
	 */
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public double getMarks() {
		return marks;
	}

	public void setMarks(double marks) {
		this.marks = marks;
	}

	public int getTotalQuestions() {
		return totalQuestions;
	}

	public void setTotalQuestions(int totalQuestions) {
		this.totalQuestions = totalQuestions;
	}

	public String getSyllabusName() {
		return syllabusName;
	}

	public void setSyllabusName(String syllabusName) {
		this.syllabusName = syllabusName;
	}

	public long getSyllabusID() {
		return syllabusID;
	}

	public void setSyllabusID(long syllabusID) {
		this.syllabusID = syllabusID;
	}

	/**
	 * The chapter or lesson node the assessment belongs to.
	 */
	public long getNodeId() {
		return nodeId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getDifficultyLevel() {
		return difficultyLevel;
	}

	public void setDifficultyLevel(String difficultyLevel) {
		this.difficultyLevel = difficultyLevel;
	}

	/**
	 * Null until set.
	 */
	public AssessmentType getType() {
		return type;
	}

	public void setType(AssessmentType type) {
		this.type = type;
	}

	public boolean isSystemEvaluated() {
		return systemEvaluated;
	}

	public void setSystemEvaluated(boolean systemEvaluated) {
		this.systemEvaluated = systemEvaluated;
	}

}
