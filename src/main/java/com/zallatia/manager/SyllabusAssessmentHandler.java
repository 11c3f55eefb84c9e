/*
 * Handles SAX events from an assessment signature document and records, per chapter, which
 * assessments still need a download. An assessment element sets the signature, ids and syllabus
 * that later node elements read, so it must come before them. For each node whose chapter has the
 * handler's version, that chapter's entry in ContentDownloadManager's chapterDiffs or
 * onDemandChapterDiffs map gets an "Assessment" list. The list is seeded with every assessment of
 * the chapter, and unchanged ones are then removed.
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

class SyllabusAssessmentHandler extends DefaultHandler {
	/**
	 * These fields keep their values across elements, so an assessment element without one of
	 * these attributes reuses the value from the previous element.
	 */
	String signature = null;
	long lsnId = 0;
	long assId = 0;
	long syllabusId = 0;
	Syllabus syllabus = null;
	String version;
	boolean onDemand;

	public SyllabusAssessmentHandler(String ver, boolean ondemand) {
		this.version = ver;
		this.onDemand = ondemand;
	}

	/**
	 * Maps a Content or Assessment to its download path and signature, and returns null for any
	 * other type. A content that is a copy uses the copied id, so content 42 with isCopyOf_id 7
	 * gets /mobile/content/7.app.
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

		if (localName.equals("assessment")) {
			int attlen = attributes.getLength();
			for (int i = 0; i < attlen; i++) {
				String an = attributes.getLocalName(i);
				if (an.equals("signature")) {
					this.signature = attributes.getValue(i);
				}

				if (an.equals("syllabusId")) {
					syllabusId = Long.parseLong(attributes.getValue(i));
				}
				if (an.equals("id")) {
					assId = Long.parseLong(attributes.getValue(i));
				}
			}
			syllabus = IconceptModel.getSyllabusDefinitionsOfId(syllabusId);
		}

		if (localName.equals("node")) {
			int attlen = attributes.getLength();
			for (int i = 0; i < attlen; i++) {
				String an = attributes.getLocalName(i);
				if (an.equals("id")) {
					lsnId = Long.parseLong(attributes.getValue(i));
				}
			}

			// Node ids are lesson ids, and only lessons whose chapter version equals the handler's
			// version are handled.
			SyllabusNode upgChapter = syllabus.getChapterForLessonId(lsnId);
			if (upgChapter.version.equals(version)) {
				HashMap<SyllabusNode, HashMap<String, List<Object>>> chapterDiffs;
				if (onDemand) {
					chapterDiffs = ContentDownloadManager.onDemandChapterDiffs;
				} else {
					chapterDiffs = ContentDownloadManager.chapterDiffs;
				}
				// The chapter's entry must already be in the map, as no null check is made here.
				HashMap<String, List<Object>> chapterDiff = chapterDiffs
						.get(upgChapter);
				List<Object> contents = chapterDiff.get("Assessment");
				if (contents == null) {
					// first assessment of this chapter: start with all of the chapter's assessments
					contents = new ArrayList<Object>();
					chapterDiff.put("Assessment", contents);
					List<Assessment> asslist = getAssessmentsForChapterId(
							upgChapter.id, syllabusId);
					for (Assessment assessment : asslist) {
						DownloadAsset da = createDownloadAsset(assessment);
						contents.add(da);
					}
				}

				// an unchanged signature means no download is needed
				Assessment assessment = IconceptModel.getAssessmentOfId(assId,
						syllabusId);
				if (signature.equals(assessment.getSignature())) {
					DownloadAsset da = createDownloadAsset(assessment);
					// List.remove finds its target by DownloadAsset equality, so the asset built
					// here has to equal the one added when the list was seeded.
					contents.remove(da);
				}
			}
		}
	}

	/**
	 * Collects the assessments in syllabusAssessments for the syllabus whose node id matches a
	 * lesson under the given chapter. An assessment is added once for each lesson it matches.
	 */
	private List<Assessment> getAssessmentsForChapterId(long chapId,
			long syllabusID) {
		List<Assessment> chapAssessments = new ArrayList<Assessment>();
		List<Assessment> assessments = IconceptModel.syllabusAssessments
				.get(syllabusID);
		Syllabus syllabus = IconceptModel
				.getSyllabusDefinitionsOfId(syllabusID);
		for (Assessment assessment : assessments) {
			SyllabusNode upgChapter = syllabus.getChapterOfId(chapId);
			List<SyllabusNode> lesns = upgChapter.children;
			for (SyllabusNode syllabusNode : lesns) {
				if (assessment.getNodeId() == syllabusNode.id) {
					chapAssessments.add(assessment);
				}
			}
		}
		return chapAssessments;
	}

}
