package com.zallatia.bo;

/**
 * A break in a study plan. Both dates are epoch milliseconds and both ends count as holiday.
 */
public class StudyPlanHoliday {

	private long startDate;
	private long endDate;
	private String breakName;

	public StudyPlanHoliday() {
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public void setBreakName(String breakName) {
		this.breakName = breakName;
	}

}
