/*
 * Public-field section record that maps section names to the nested SectionType enum and sums the
 * lengths of its contents' slides.
 */
package com.zallatia.bo;

import java.util.List;

public class ContentSection 
{
	public long id;
	public SectionType sectionType;
	public int exerQuesCount;
	public String contentSectionXML;
	public SyllabusNode parent;
	
	public List<Content> contents;
	
	public static SectionType getSectionTypeOfName(String sectionType)
	{
		// Matching is exact and case-sensitive, so "Solved Problems" and "Flash Card" need their
		// spaces. Unknown names return null, and a null name throws NullPointerException.
		if(sectionType.equals("Explanation"))
		{
			return SectionType.Explanation;
		}
		else if(sectionType.equals("Simulation"))
		{
			return SectionType.Simulation;
		}
		else if(sectionType.equals("Solved Problems"))
		{
			return SectionType.Solved_Problems;
		}
		else if(sectionType.equals("Flash Card"))
		{			
			return SectionType.Flash_Card;
		}
		else if(sectionType.equals("Exercise"))
		{
			return SectionType.Exercise;
		}
		else if(sectionType.equals("TSP"))
		{
			return SectionType.TSP;
		}
		else 
			return null;
	}
	
	public double getContentSectionDuration()
	{
		int totalDuration = 0;
		for (Content content : contents) {
			for (Slide slide : content.slides) {
				// Each length is divided by 24 with integer division before summing. Slides of 50
				// and 30 therefore add 2 and 1, and the method returns 3.0.
				totalDuration += slide.length/24;
			}
		}
		return totalDuration;
	}
	
	public static enum SectionType
	{
		Explanation,Simulation,Solved_Problems,Flash_Card,Exercise,TSP		
	}
	
}
