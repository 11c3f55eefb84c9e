/*
 * Holds pace values, the defaults weekDayStudyMins 60 and weekEndStudyMins 120, and flags choosing
 * which lessons, tests and revisions to include. Excluded days are kept in the static
 * IconceptModel.excludedDays string, so every StudyScheme shares them.
 */
package com.zallatia.bo;

import com.zallatia.model.IconceptModel;

import java.util.ArrayList;

public class StudyScheme {
	
	public double studyPace;
	public double revisionPace;		 
	public double secondRevisionPace;
	public int weekEndStudyMins=120;
	public int weekDayStudyMins=60;
	
	public boolean includeLesson;
	public boolean includeLessonTest;
	public boolean includeChapterSubjectiveTest;
	public boolean includeChapterObjectiveTest;
	public boolean includeChapterObjectiveRevisionTest;
	public boolean includeChapterSubjectiveRevisionTest;
	public boolean includeLessonRevisionTest;
	public boolean includeSecondLessonRevisionTest;
	public boolean includeLessonRevision;
	public boolean includeModelTest;
	public boolean includeSecondRevisionPhase;
	
	public ArrayList<Integer> getExcludedDays()
	{
		String excludedDayStr = IconceptModel.excludedDays;
		ArrayList<Integer> tempColl=null;
		// A null string yields null rather than an empty list. "0,6" yields [0, 6], and a
		// non-numeric piece throws NumberFormatException.
		if(excludedDayStr==null)
		{}
		else
		{
			String[] dayArr = excludedDayStr.split(",");
			tempColl = new ArrayList<Integer>();
			for(String day:dayArr)
			{
				// an empty setting yields one empty entry
				if(day.length()>0)
					tempColl.add(Integer.parseInt(day));
			}
		}
			
		return tempColl;
	}
	
	public void setExcludedDays(Integer[] value)
	{
		if(value!=null)
		{
			int i=0;
			String dayStr="";
			// Days are joined with commas and no trailing comma, so [0, 6] becomes "0,6". A null
			// element throws NullPointerException on unboxing.
			for(int day:value)
			{
				if(i==value.length-1)
					dayStr+=day;
				else
					dayStr+=day+",";
				i++;
			}
			IconceptModel.excludedDays = dayStr;
		}
		else
		{
			// A null array stores an empty string, which getExcludedDays reads back as an empty
			// list rather than null.
			IconceptModel.excludedDays = "";
		}
	}	
}
