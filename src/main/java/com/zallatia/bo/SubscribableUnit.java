/*
 * Public-field record of a Trial or Paid unit with its dates, syllabi, assessments, boards and
 * allowed sections per key. The collections start empty, and looking up an assessment by id is a
 * linear scan.
 */
package com.zallatia.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscribableUnit 
{
	public long id;
	public String name;
	
	public Type type;
	public Date startDate;
	public Date expiryDate;
	
	public List<Syllabus> syllabi = new ArrayList<Syllabus>();
	public List<Assessment> assessments = new ArrayList<Assessment>();
	
	public Map<String, List<String>> allowedSectionsMap = new HashMap<String, List<String>>();
	
	public String signature = null;
	public String requestCode = null;
	public boolean isOffline=false;
	
	public String confirmationCode=null;
	
	public boolean hasAllContent=false;

	public boolean hasAllTest=false;
	
	public List<Board> boards = new ArrayList<Board>();
	
	public Assessment getAssessmentOfId(String assessmentId)
	{		
		if(assessmentId==null)
		{
			return null;
		}
		for(Assessment assessment : assessments)
		{
			// The assessment's id is turned into a string by concatenation, so "42" matches id 42.
			// The first match wins, and a null or unknown id gives null.
			if(assessmentId.equals(assessment.getId()+""))
			{
				return assessment;
			}
		}
		
		return null;
	}
	
	public enum Type 
	{ 
		Trial,
		Paid 
	}
	
}
