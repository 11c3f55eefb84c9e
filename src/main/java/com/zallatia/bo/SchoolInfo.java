/*
 * Groups the lists of boards, study classes and subjects into one object.
 */
package com.zallatia.bo;

import java.util.List;

public class SchoolInfo {
	
	public List<Board> boards;
	public List<StudyClass> studyClasses;
	public List<Subject> subjects;
	
}
