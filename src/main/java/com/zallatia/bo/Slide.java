/*
 * Public-field slide record with an id, start frame, length, scene name (empty by default), title
 * and a Content reference.
 */
package com.zallatia.bo;

public class Slide
{
	
	public String id;
	public int startFrame;
	public int length;
	public String sceneName="";	
	public String title ;
	
	public Content slideContent;
	
}
