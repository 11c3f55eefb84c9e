/*
 * Public-field holder tying together a user id, syllabus id, chapter id, version string and index.
 */
package com.zallatia.bo;

public class DownloadChapter {

	public int userId;
	public long syllabusId;
	public String chapterId;
	public String version;
	public int index;
}
