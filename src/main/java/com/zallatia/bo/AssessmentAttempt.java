/*
 * Mutable bean holding the result of one assessment attempt: identifiers, marks, answer counts,
 * percentages, rates, the attempt XML and ordering data. Apart from the Assessment.AssessmentType
 * enum, every value is a String stored exactly as set, so no relation between fields is enforced.
 * The only behaviour beyond getters and setters is toString, which writes a fixed subset of the
 * fields as one comma-separated line.
 */
package com.zallatia.bo;

public class AssessmentAttempt {
	
	private String id;

	private String assessmentID;

	/**
	 * Scored and total marks are separate strings. Any percentage derived from them is set
	 * separately through setTotalPercent and is not computed here.
	 */
	private String marksScored;

	private String totalMarks;

	private String timeTaken;
	
	/**
	 * The count fields are independent: nothing keeps totalCorrectAns, totalWrongAns and
	 * totalUnAttempted summing to totalQuestions.
	 */
	private String totalQuestions;
	
	private String totalCorrectAns;
	
	private String totalWrongAns;
	
	private String totalUnAttempted;
	
	private String totalPercent;
	
	private String attemptXML;
	
	private String name;
	
	private String percentile;
	
	private String knowledgeRate;
	
	private String comprehensionRate;
	
	private String applicationRate;
	
	private String synthesisRate;
	
	/**
	 * This is the only typed field. toString writes it through String.valueOf, so a null type
	 * prints as null.
	 */
	private Assessment.AssessmentType assessmentType;
	
	private String systemEvaluated;
	
	private String attemptedOn;
	
	/**
	 * isCompleted and systemEvaluated are flags held as text rather than booleans, so callers
	 * compare string values instead of testing truth.
	 */
	private String isCompleted;
	
	private String securedMarks;
	
	/**
	 * optionOrder and questionOrder are opaque strings kept with the attempt. They are left out of
	 * toString, along with name, attemptedOn, isCompleted, securedMarks and sessionId.
	 */
	private String optionOrder;
	
	private String questionOrder;
	
	private String sessionId;
	
	
	public String getQuestionOrder() {
		return questionOrder;
	}
	public void setQuestionOrder(String questionOrder) {
		this.questionOrder = questionOrder;
	}
	public String getOptionOrder() {
		return optionOrder;
	}
	public void setOptionOrder(String optionOrder) {
		this.optionOrder = optionOrder;
	}
	public String getAttemptedOn() {
		return attemptedOn;
	}
	public void setAttemptedOn(String attemptedOn) {
		this.attemptedOn = attemptedOn;
	}
	/**
	 * @return the isCompleted
	 */
	public String getIsCompleted() {
		return isCompleted;
	}
	/**
	 * @param isCompleted the isCompleted to set
	 */
	public void setIsCompleted(String isCompleted) {
		this.isCompleted = isCompleted;
	}
	/**
	 * @return the securedMarks
	 */
	public String getSecuredMarks() {
		return securedMarks;
	}
	/**
	 * @param securedMarks the securedMarks to set
	 */
	public void setSecuredMarks(String securedMarks) {
		this.securedMarks = securedMarks;
	}
	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}
	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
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
	public String getAssessmentID() {
		return assessmentID;
	}
	public void setAssessmentID(String assessmentID) {
		this.assessmentID = assessmentID;
	}
	public String getTimeTaken() {
		return timeTaken;
	}
	public void setTimeTaken(String timeTaken) {
		this.timeTaken = timeTaken;
	}
	public String getTotalMarks() {
		return totalMarks;
	}
	public void setTotalMarks(String totalMarks) {
		this.totalMarks = totalMarks;
	}
	public String getMarksScored() {
		return marksScored;
	}
	public void setMarksScored(String marksScored) {
		this.marksScored = marksScored;
	}
	public String getTotalQuestions() {
		return totalQuestions;
	}
	public void setTotalQuestions(String totalQuestions) {
		this.totalQuestions = totalQuestions;
	}
	public String getTotalCorrectAns() {
		return totalCorrectAns;
	}
	public void setTotalCorrectAns(String totalCorrectAns) {
		this.totalCorrectAns = totalCorrectAns;
	}
	public String getTotalWrongAns() {
		return totalWrongAns;
	}
	public void setTotalWrongAns(String totalWrongAns) {
		this.totalWrongAns = totalWrongAns;
	}
	public String getTotalUnAttempted() {
		return totalUnAttempted;
	}
	public void setTotalUnAttempted(String totalUnAttempted) {
		this.totalUnAttempted = totalUnAttempted;
	}
	public String getTotalPercent() {
		return totalPercent;
	}
	public void setTotalPercent(String totalPercent) {
		this.totalPercent = totalPercent;
	}
	public String getAttemptXML() {
		return attemptXML;
	}
	public void setAttemptXML(String attemptXML) {
		this.attemptXML = attemptXML;
	}
	public String getPercentile() {
		return percentile;
	}
	public void setPercentile(String percentile) {
		this.percentile = percentile;
	}
	/**
	 * @return the knowledgeRate
	 */
	public String getKnowledgeRate() {
		return knowledgeRate;
	}
	/**
	 * @return the systemEvaluated
	 */
	public String getSystemEvaluated() {
		return systemEvaluated;
	}
	/**
	 * @param systemEvaluated the systemEvaluated to set
	 */
	public void setSystemEvaluated(String systemEvaluated) {
		this.systemEvaluated = systemEvaluated;
	}
	/**
	 * @param knowledgeRate the knowledgeRate to set
	 */
	public void setKnowledgeRate(String knowledgeRate) {
		this.knowledgeRate = knowledgeRate;
	}
	/**
	 * @return the comprehensionRate
	 */
	public String getComprehensionRate() {
		return comprehensionRate;
	}
	/**
	 * @param comprehensionRate the comprehensionRate to set
	 */
	public void setComprehensionRate(String comprehensionRate) {
		this.comprehensionRate = comprehensionRate;
	}
	/**
	 * @return the applicationRate
	 */
	public String getApplicationRate() {
		return applicationRate;
	}
	/**
	 * @param applicationRate the applicationRate to set
	 */
	public void setApplicationRate(String applicationRate) {
		this.applicationRate = applicationRate;
	}
	/**
	 * @return the synthesisRate
	 */
	public String getSynthesisRate() {
		return synthesisRate;
	}
	/**
	 * @param synthesisRate the synthesisRate to set
	 */
	public void setSynthesisRate(String synthesisRate) {
		this.synthesisRate = synthesisRate;
	}
	/**
	 * @return the assessmentType
	 */
	public Assessment.AssessmentType getAssessmentType() {
		return assessmentType;
	}
	/**
	 * @param assessmentType the assessmentType to set
	 */
	public void setAssessmentType(Assessment.AssessmentType assessmentType) {
		this.assessmentType = assessmentType;
	}
	
	/**
	 * Returns the attempt data as one comma-separated line.
	 */
	@Override
	public String toString(){
		
		// new StringBuilder(String) rejects a null argument, so String.valueOf turns a null id
		// into the text null. The append calls below do the same for null fields by themselves.
		StringBuilder b = new StringBuilder(String.valueOf(id));
		// The columns follow a fixed order that differs from the field declarations: id,
		// assessmentID, timeTaken, totalMarks, marksScored, the three answer counts after
		// totalQuestions, totalPercent, attemptXML, percentile, the four rates, assessmentType and
		// systemEvaluated. That gives 18 values and 17 commas, and reordering them shifts the
		// column positions for anything reading the line.
		b.append(",").append(assessmentID)
		.append(",").append(timeTaken)
		.append(",").append(totalMarks)
		.append(",").append(marksScored)
		.append(",").append(totalQuestions)
		.append(",").append(totalCorrectAns)
		.append(",").append(totalWrongAns)
		.append(",").append(totalUnAttempted)
		.append(",").append(totalPercent)
		.append(",").append(attemptXML)
		.append(",").append(percentile)
		.append(",").append(knowledgeRate)
		.append(",").append(comprehensionRate)
		.append(",").append(applicationRate)
		.append(",").append(synthesisRate)
		.append(",").append(assessmentType)
		.append(",").append(systemEvaluated);
		
		// No trailing comma or newline is added, so callers writing several attempts must add
		// their own line breaks.
		return b.toString();
	}
}
