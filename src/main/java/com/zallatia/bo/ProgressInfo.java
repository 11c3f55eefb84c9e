/*
 * Mutable public-field record whose frame, scene, title, file and slide fields start at fixed
 * defaults, with slideNumber at 1.
 */
package com.zallatia.bo;

public class ProgressInfo
{
	public int frameNo=0;
	public String sceneName=null;
	public int prevLength=0;
	public int startFrame;
	public int endFrame;
	public long fileId=0;
	public String title=null;
	public int slideNumber=1;
	public String slideID = null;
}
