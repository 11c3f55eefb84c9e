package com.zallatia.bo;

import java.util.List;

public class Content 
{
	public long id;
	public String signature;
	public String filePath;
	public String fileType;
	public String contentXML;
	
	public ContentSection contentSection;	
	
	/**
	 * Starts at -1; nothing in this class assigns any other value.
	 */
	public long isCopyOf_id = -1;
	
	public List<Slide> slides;			
	
	/**
	 * Sums raw slide lengths with no scaling, so lengths 48 and 72 give 120. An empty list gives
	 * 0, and slides must not be null.
	 */
	public int getContentDuration()
	{
		int totalDuration = 0;
		for (Slide slide : slides) 
		{
			totalDuration += slide.length;
		}
		return totalDuration;
	}
	
	public boolean isScriptBased;
	
	public boolean isAvailable; //This property for set online content is download yet or not
	
}
