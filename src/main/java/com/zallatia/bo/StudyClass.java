/*
 * Holds a class's numeric id, name and integer classNumber as public fields.
 */
package com.zallatia.bo;

public class StudyClass{
	public long id;
	public String name;
	public int classNumber;
	
}
