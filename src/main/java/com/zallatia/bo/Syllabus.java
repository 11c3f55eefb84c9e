/*
 * Public-field syllabus that treats rootNode's direct children as chapters and their children as
 * lessons. Its helper methods search, list and version-check those chapters. Only getChapters
 * tolerates a missing rootNode; the other methods dereference it directly.
 */
package com.zallatia.bo;

import com.zallatia.CustomLogger;
import com.zallatia.model.IconceptModel;

import java.util.ArrayList;
import java.util.List;

public class Syllabus 
{
	public long id;
	
	public SyllabusNode rootNode;
	
	public String name;
	public boolean isNCERT;
	public Board board;
	public Subject subject;
	public StudyClass studyClass;
	public String signature;
	public String type;
	
	public List<SyllabusNode> chapterList;
	
	public String syllabusXML;
	
	public List<SyllabusNode> getChapters()
	{
		List<SyllabusNode> children = null;
		
		// A null rootNode throws here; the exception is logged and null is returned. A null
		// children list is returned as it is, without logging.
		try {
			children = rootNode.children;
		} catch (Exception e) {

			CustomLogger.e("Syllabus ", "get chapter is NULL", e);
		}
		
		return children;
	}
	
	public SyllabusNode getChapterOfId(long id)
	{
		List<SyllabusNode> chapters = rootNode.children;
		
				
		for(SyllabusNode syllabusNode : chapters)
		{
			if(syllabusNode.id == id)
			{
				return syllabusNode;
			}			
		}
		return null;
	}
	
	public boolean hasLatestContent(){
		
		
		boolean isLatestContent = true;
		
		List<SyllabusNode> chapters = rootNode.children;
		
		for(SyllabusNode syllabusNode : chapters)
		{
			// Every chapter's version must equal IconceptModel.latestVersion. The first mismatch
			// ends the loop, an empty chapter list gives true, and a null version throws
			// NullPointerException.
			if(!syllabusNode.version.equals(IconceptModel.latestVersion))
			{
				isLatestContent = false;
				break;
			}			
		}
		return isLatestContent;
		
	}
	
public SyllabusNode getChapterForLessonId(long lsnId){
	
		
		List<SyllabusNode> chapters = rootNode.children;
				
		for( SyllabusNode syllabusNode  : chapters)
		{
			List<SyllabusNode> lessons = syllabusNode.children;
			
			// The search goes one level below each chapter and returns the chapter, not the
			// lesson. The first chapter containing the id wins.
			for(SyllabusNode lsn : lessons)
			{
				if(lsn.id==lsnId)
				{
					return syllabusNode;
				}
			}
		}
		
		return null;
	}
	
	public List<String> getChapterIds()
	{
		List<String> chapterIds = new ArrayList<String>();
		
		for(SyllabusNode syllabusNode : rootNode.children)
		{
			chapterIds.add(syllabusNode.id+"");
		}
		
		return chapterIds;
	}
	
}
