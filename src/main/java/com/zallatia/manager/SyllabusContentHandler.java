/*
 * Builds the "Content" part of the per-chapter download lists that ContentDownloadManager keeps,
 * choosing onDemandChapterDiffs or chapterDiffs by the onDemand flag. The syllabus element must
 * come first, since chapter lookups use the syllabus it loads. State lives in upgChapter and
 * contentList between events: a Chapter node opens them, file elements shrink contentList, and
 * flushChapter turns what is left into assets and clears both. It also creates each handled
 * chapter's map entry, which SyllabusAssessmentHandler reads without a null check.
 */
package com.zallatia.manager;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.Content;
import com.zallatia.bo.DownloadAsset;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.model.IconceptModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sax handler for a content signature document. For each Chapter node of the given version, it
 * keeps the chapter's contents as pending. A file element with a matching signature removes that
 * content. The pending rest becomes download assets under "Content" when the next Chapter node
 * starts or the syllabus ends.
 */
class SyllabusContentHandler extends DefaultHandler {
	/**
	 * upgChapter is non-null only while a chapter of the handler's version is open. contentList
	 * holds that chapter's contents whose signatures have not yet matched.
	 */
	private Syllabus syllabus = null;
	private SyllabusNode upgChapter = null;
	private List<Content> contentList = null;
	private String version;
	boolean onDemand;

	public SyllabusContentHandler(String ver, boolean ondemand) {
		this.version = ver;
		this.onDemand = ondemand;
	}

	/**
	 * Builds the path and signature of a download. A copied content points at its source id, and a
	 * type other than Content or Assessment yields null.
	 */
	public DownloadAsset createDownloadAsset(Object obj) {
		DownloadAsset downloadAsset = null;
		if (obj instanceof Content) {
			Content c = (Content) obj;
			downloadAsset = new DownloadAsset();
			if (c.isCopyOf_id != -1) {
				downloadAsset.uri = "/mobile/content/" + c.isCopyOf_id + ".app";
			} else {
				downloadAsset.uri = "/mobile/content/" + c.id + ".app";
			}
			downloadAsset.signature = c.signature;
		} else if (obj instanceof Assessment) {
			Assessment a = (Assessment) obj;
			downloadAsset = new DownloadAsset();
			downloadAsset.uri = "/mobile/assessment/" + a.getId() + ".app";
			downloadAsset.signature = a.getSignature();

		}
		return downloadAsset;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// A missing id attribute leaves syllabusId at 0 for the lookup.
		if (localName.equals("syllabus")) {
			long syllabusId = 0;
			int attlen = attributes.getLength();
			for (int i = 0; i < attlen; i++) {
				String an = attributes.getLocalName(i);
				if (an.equals("id")) {
					String value = attributes.getValue(i);
					syllabusId = Long.parseLong(value);
				}
			}

			syllabus = IconceptModel.getSyllabusDefinitionsOfId(syllabusId);
			return;
		}

		if (localName.equals("node")) {
			String type = null;
			long nodeId = -1;
			int attlen = attributes.getLength();
			for (int i = 0; i < attlen; i++) {
				String an = attributes.getLocalName(i);
				if (an.equals("type")) {
					type = attributes.getValue(i);
				} else if (an.equals("id")) {
					String value = attributes.getValue(i);
					nodeId = Long.parseLong(value);
				}
			}
			// Each node needs a type attribute. Nodes other than chapters, compared without case,
			// leave the open chapter as it is.
			if (!type.equalsIgnoreCase("Chapter"))
				return;
			// a new chapter starts: the remaining contents of the previous one need a download
			flushChapter();
			upgChapter = null;
			SyllabusNode c = syllabus.getChapterOfId(nodeId);
			// A chapter of another version leaves upgChapter null, so its file elements are
			// skipped below.
			if (c.version.equals(version)) {
				upgChapter = c;
				HashMap<SyllabusNode, HashMap<String, List<Object>>> chapterDiffs;
				if (onDemand){
					chapterDiffs = ContentDownloadManager.onDemandChapterDiffs;
				}else{
					chapterDiffs = ContentDownloadManager.chapterDiffs;
				}
				HashMap<String, List<Object>> chapterDiff = chapterDiffs.get(upgChapter);
				if (chapterDiff == null) {
					chapterDiff = new HashMap<String, List<Object>>();
					chapterDiffs.put(upgChapter, chapterDiff);
					System.out.println("add enter to chapterDiffs");
				}

				// Every content of the chapter starts as pending and is dropped only on a
				// signature match.
				contentList = new ArrayList<Content>();
				contentList.addAll(c.getContents());
				System.out.println("chapter parser name " + c.name + " " + c.version);
			}
		}
		// A node element reaching here passes over the file check, since its local name is not
		// file.
		if (upgChapter == null) {
			return;
		}
		if (localName.equals("file")) {
			long contentId = -1;
			String signature = null;
			int attlen = attributes.getLength();
			for (int i = 0; i < attlen; i++) {
				String an = attributes.getLocalName(i);
				if (an.equals("signature")) {
					signature = attributes.getValue(i);
				} else if (an.equals("id")) {
					String value = attributes.getValue(i);
					contentId = Long.parseLong(value);
				}
			}
			// Signatures are compared ignoring case. A changed signature keeps the content in
			// contentList, so flushChapter adds it later, and the rest of this branch only makes
			// sure the Content list exists.
			Content c = upgChapter.getContentOfId(contentId);
			// an unchanged signature means no download is needed
			if (signature.equalsIgnoreCase(c.signature)) {
				contentList.remove(c);
				return;
			}
			
			HashMap<String, List<Object>> chapterDiff = null;
			if (onDemand){
				chapterDiff = ContentDownloadManager.onDemandChapterDiffs.get(upgChapter);
			}else{
				chapterDiff = ContentDownloadManager.chapterDiffs.get(upgChapter);
			}
			List<Object> contents = chapterDiff.get("Content");
			if (contents == null) {
				contents = new ArrayList<Object>();
				chapterDiff.put("Content", contents);
				System.out.println("add enter to chapterDiff");
			}
		}
	}

	/**
	 * The remaining contents of the pending chapter become download assets under "Content".
	 */
	private void flushChapter() {
		// Runs at most once per chapter, because the state is cleared at the end and a second call
		// finds both fields null.
		if (upgChapter != null && contentList != null) {
			HashMap<SyllabusNode, HashMap<String, List<Object>>> chapterDiffs;
			if (onDemand){
				chapterDiffs = ContentDownloadManager.onDemandChapterDiffs;
			}else{
				chapterDiffs = ContentDownloadManager.chapterDiffs;
			}
			HashMap<String, List<Object>> chapterDiff = chapterDiffs.get(upgChapter);
			List<Object> contents = chapterDiff.get("Content");
			if (contents == null) {
				contents = new ArrayList<Object>();
				chapterDiff.put("Content", contents);
				System.out.println("add enter to chapterDiff");
			}
			for (Content content : contentList) {
				DownloadAsset da = createDownloadAsset(content);
				contents.add(da);
			}
			if (!onDemand){
				// Only the regular download path records the chapter id, as a string, in
				// computedContentDiffForChapters.
				IconceptModel.computedContentDiffForChapters.add(upgChapter.id + "");
				System.out.println("add enter to IconceptModel.computedContentDiffForChapters");
			}
			upgChapter = null;
			contentList = null;
		}
	}

	/**
	 * The last chapter's pending contents are flushed when the syllabus ends.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("syllabus"))
			flushChapter();
	}

}
