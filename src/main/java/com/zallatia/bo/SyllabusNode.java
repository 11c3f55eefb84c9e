/*
 * Models one node of a syllabus tree, which is a root, chapter or lesson, linked to its parent and
 * children and owning content sections. The recursive methods walk the subtree pre-order.
 * getContents gathers this node's section contents before each child's in turn, and getContentOfId
 * searches that flattened list. studyPlanDuration totals section time for the node and its visible
 * children. Equality and hashing both rest on id alone.
 */
package com.zallatia.bo;

import com.zallatia.listener.DownloadListener;
import com.zallatia.listener.ProgressListener;

import java.util.ArrayList;
import java.util.List;

public class SyllabusNode {

	/**
	 * Shared by every instance and raised by one at each construction, so objId values run 0, 1, 2
	 * in creation order.
	 */
	public static int COUNTER = 0;
	public int progress = 0;
	public boolean indeterminateValue = false;
	public String errorMessage = "Device doesn't seem to have internet connection,Please connect to the internet and try again";

	public int pausedProgressValue = 0;

	public boolean getFileExist() {
		return fileExist;
	}

	public void setFileStatus(boolean fileStatus) {
		this.fileExist = fileStatus;
	}

	public enum NodeKind {
		ROOT, CHAPTER, LESSON;
	}

	public DownloadListener downloadListener;

	public ProgressListener downloadListListener;

	public ProgressListener chapterListListener;

	public boolean fileExist;

	public long id;

	public String name;

	public String syllabusNodeXML;

	public List<ContentSection> contentSections;

	public List<SyllabusNode> children;

	public SyllabusNode parent;

	public String version = "0";

	public NodeKind nodeKind;

	public Syllabus syllabus;

	public boolean isVisibleInClient;

	public int index = -1;

	// Sequence number of this instance, taken from COUNTER
	public int objId = SyllabusNode.COUNTER++;

	/**
	 * Returns the id of the first child whose isVisibleInClient is false, or 0 when no child is
	 * hidden or there are no children.
	 */
	public long dummyNodeId() {
		long id = 0;
		if (NodeKind.LESSON.toString() != "Lesson") {
			for (SyllabusNode child : children) {
				if (!child.isVisibleInClient) {
					id = child.id;
					break;
				}
			}
		}
		return id;
	}

	public List<ContentSection> getSyllabusContentList() {
		return contentSections;
	}

	/**
	 * Returns the first section whose type text matches, or null when none does.
	 */
	public ContentSection getContentSectionOfType(String type) {
		ContentSection result = null;
		for (ContentSection contentSection : getSyllabusContentList()) {
			if (contentSection.sectionType.toString() == type) {
				result = contentSection;
				break;
			}
		}
		return result;
	}

	/**
	 * Adds the totals of visible children only, plus each Explanation or Solved_Problems section's
	 * duration divided by 60 and rounded; for example, a duration of 150 gives 2.5, which rounds
	 * to 3.
	 */
	public int studyPlanDuration() {
		int result = 0;
		for (SyllabusNode syllNode : children) {
			if (syllNode.isVisibleInClient) {
				result += syllNode.studyPlanDuration();
			}
		}

		for (ContentSection section : getSyllabusContentList()) {
			if (section.sectionType.toString() == "Explanation" || section.sectionType.toString() == "Solved_Problems") {
				result += Math.round((section.getContentSectionDuration() / 60.0));
			}
		}

		return result;
	}

	public List<Content> getContents() {
		List<Content> contents = new ArrayList<Content>();
		for (ContentSection contentSection : contentSections) {
			contents.addAll(contentSection.contents);
		}

		for (SyllabusNode syllabusNode : children) {
			contents.addAll(syllabusNode.getContents());
		}

		return contents;
	}

	/**
	 * Rebuilds the whole subtree list on each call and returns the first content with that id in
	 * pre-order, or null.
	 */
	public Content getContentOfId(long contentId) {
		List<Content> contents = getContents();
		Content result = null;
		for (Content content : contents) {
			if (content.id == contentId) {
				result = content;
				break;
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// The id is cast to int, so ids that differ only in their upper 32 bits share a hash, and
		// equals still tells them apart.
		return (int) id;
	}

	@Override
	public boolean equals(Object otherObj) {
		boolean result = false;
		if ((otherObj != null) && (otherObj instanceof SyllabusNode)) {
			SyllabusNode syllNode = (SyllabusNode) otherObj;
			if (id == syllNode.id) {
				result = true;
			}
		}
		return result;
	}
}
