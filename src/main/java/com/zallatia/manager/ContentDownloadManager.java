/*
 * Builds per-chapter lists of DownloadAsset objects (content and assessment URIs with signatures)
 * and keeps them in two static maps: chapterDiffs for queued downloads and onDemandChapterDiffs
 * for on-demand ones. computeChapterDiff looks up stored syllabus versions through
 * DownloadChapterDAO and passes them to computeChapterDiffs. For every version other than
 * IconceptModel.latestVersion, that method SAX-parses the versioned syllabus XML, then calls
 * computeUndownloadChapter to add full asset lists for chapters at version "-1". getDownloadList
 * and getChapterDiff read the maps back, checking chapterDiffs first. The maps are static and
 * shared by every caller, including the download queue thread.
 */
package com.zallatia.manager;

import com.database.dao.DownloadChapterDAO;
import com.zallatia.CustomLogger;
import com.zallatia.bo.Assessment;
import com.zallatia.bo.Content;
import com.zallatia.bo.DownloadAsset;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.ContentDownloader;
import com.zallatia.util.IconceptUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ContentDownloadManager {
	/**
	 * Created lazily by getInstance; the class has no instance fields, so the instance only gives
	 * access to the methods.
	 */
	private static ContentDownloadManager instance = null;
	public static final String TEMP_DOWNLOAD_DIR = "/tmp/download";
	/**
	 * Maps each chapter to its asset lists under the keys "Content" and "Assessment";
	 * computeUndownloadChapter writes here when onDemand is false, and getChapterDiff reads it.
	 */
	public static HashMap<SyllabusNode, HashMap<String, List<Object>>> chapterDiffs = new HashMap<SyllabusNode, HashMap<String, List<Object>>>();
	/**
	 * Same layout as chapterDiffs, but written when onDemand is true; startChapterDownload reads
	 * it for chapters not marked as computed.
	 */
	public static HashMap<SyllabusNode, HashMap<String, List<Object>>> onDemandChapterDiffs = new HashMap<SyllabusNode, HashMap<String, List<Object>>>();

	static {
		// Runs once, when the class is first loaded, before any instance or list exists.
		ContentDownloader.createDownloadFolder();
	}

	private ContentDownloadManager() {}

	public static ContentDownloadManager getInstance() {
		if (instance == null) {
			instance = new ContentDownloadManager();
		}
		return instance;
	}

	public static String getVersionFromServer() {
		return null;
	}

	public boolean isUpgradeAvailable(SyllabusNode chapter) {
		return false;
	}

	/**
	 * 
	 * @param obj
	 *            Instance of {@link Content} or {@link Assessment}
	 * @return {@link DownloadAsset}
	 */
	public DownloadAsset createDownloadAsset(Object obj) {
		// Stays null for any argument that is neither a Content nor an Assessment, and that null
		// is returned as is.
		DownloadAsset downloadAsset = null;
		if (obj instanceof Content) {
			Content c = (Content) obj;
			downloadAsset = new DownloadAsset();
			// A copy points at the content it copies: with isCopyOf_id 42 the uri is
			// "/mobile/content/42.app" whatever c.id is; -1 means the content is not a copy.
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

	public String fetchSyllabus(String syllabusId, String version)
			throws Exception {
		// Resolves the saved syllabus file for the numeric id; a non-numeric syllabusId throws
		// NumberFormatException, and a missing file gives null.
		String filePath = IconceptUtil.getFilePath(
				Integer.parseInt(syllabusId), "/syllabus/");
		File f = new File(filePath);
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len;
				byte[] buffer = new byte[1024];
				// Reads 1 KB chunks while available() reports bytes left, writing only the len
				// bytes that each read returned.
				while (fis.available() > 0) {
					len = fis.read(buffer);
					baos.write(buffer, 0, len);
				}
				byte[] bytes = baos.toByteArray();
				// Decodes the bytes with the platform default charset.
				return new String(bytes);
			} finally {
				fis.close();
			}
		}
		return null;

	}

	/**
	 * Lists every content of the chapter, plus each assessment of the parent syllabus whose node
	 * id is a direct child of the chapter, under the keys "Content" and "Assessment".
	 */
	public HashMap<String, List<Object>> getAllContentList(SyllabusNode chapter,
			boolean onDemand, boolean isContent) {
		HashMap<String, List<Object>> contentMap = new HashMap<String, List<Object>>();
		List<Object> downloadAssets = new ArrayList<Object>();
		// Both keys are always present, even with empty lists, so readers can call get("Content")
		// or get("Assessment") without a missing-key check.
		contentMap.put("Content", downloadAssets);
		List<Content> contents = chapter.getContents();

		DownloadAsset downloadAsset = null;
		for (Content content : contents) {
			downloadAsset = createDownloadAsset(content);
			downloadAssets.add(downloadAsset);
		}

		List<Object> downloadAssessmentAssets = new ArrayList<Object>();
		contentMap.put("Assessment", downloadAssessmentAssets);

		// Assessments are stored per syllabus under the parent's id. If that key is missing, get
		// returns null and the loop below throws NullPointerException, which
		// computeUndownloadChapter catches and logs.
		List<Assessment> assessments = IconceptModel.syllabusAssessments
				.get(chapter.parent.id);
		downloadAsset = null;
		for (Assessment assessment : assessments) {
			List<SyllabusNode> lessons = chapter.children;
			for (SyllabusNode syllabusNode : lessons) {
				// Example: with child lesson ids 11 and 12, an assessment with node id 12 is
				// listed and one with node id 13 is skipped.
				if (assessment.getNodeId() == syllabusNode.id) {
					downloadAsset = createDownloadAsset(assessment);
					downloadAssessmentAssets.add(downloadAsset);
				}
			}

		}
		// Only queued runs mark the chapter, so startChapterDownload later reads its lists from
		// chapterDiffs; on-demand lists stay unmarked and are read from onDemandChapterDiffs.
		if (!onDemand) {
			IconceptModel.computedContentDiffForChapters.add(chapter.id + "");
			IconceptModel.computedAssessmentDiffForChapters.add(chapter.id
					+ "");
		}
		return contentMap;
	}

	/**
	 * Parses the syllabus and syllabus-assessment XML saved for one older version, and does
	 * nothing unless both versioned files exist.
	 */
	public void computeSyllabusDiff(long syllabusId, String version,
			boolean onDemand, boolean isContent) {

		String filePath = IconceptUtil.getVersionFilePath(syllabusId,
				"/syllabus/", version);
		File f = new File(filePath);
		String assessmentFilePath = IconceptUtil.getVersionFilePath(syllabusId,
				"/syllabusassessment/", version);
		File assessmentFile = new File(assessmentFilePath);

		if (f.exists() && assessmentFile.exists()) {

			SAXParser parser;
			SAXParserFactory factory;
			try {
				// On demand, only one file is parsed, chosen by isContent; otherwise the content
				// file is parsed first and then the assessment file.
				if (onDemand == true) {

					if (isContent) {

						new SyllabusContentHandler(version, onDemand);
						factory = SAXParserFactory.newInstance();
						parser = factory.newSAXParser();
						parser.parse(f, new SyllabusContentHandler(version,
								onDemand));

					} else {

						new SyllabusAssessmentHandler(version, onDemand);
						factory = SAXParserFactory.newInstance();
						parser = factory.newSAXParser();
						parser.parse(assessmentFile,
								new SyllabusAssessmentHandler(version, onDemand));

					}

				} else {
					new SyllabusContentHandler(version, onDemand);
					factory = SAXParserFactory.newInstance();
					parser = factory.newSAXParser();
					parser.parse(f, new SyllabusContentHandler(version,
							onDemand));
					new SyllabusAssessmentHandler(version, onDemand);
					factory = SAXParserFactory.newInstance();
					parser = factory.newSAXParser();
					parser.parse(assessmentFile,
							new SyllabusAssessmentHandler(version, onDemand));
				}
			} catch (Exception e) {

				// Parse failures are logged and not rethrown; in the queued branch, a failure in
				// the content file means the assessment file is never parsed.
				CustomLogger.e(this.getClass().toString(), null, e);
			}

		}
	}

	/**
	 * Walks every chapter of the syllabus and builds a full download list for each chapter still
	 * at version "-1", storing it in the map that onDemand selects.
	 */
	public void computeUndownloadChapter(long syllabusId, boolean onDemand,
			boolean isContent) {
		Syllabus s = IconceptModel.getSyllabusDefinitionsOfId(syllabusId);
		CustomLogger
				.i("ContentDownloader.class\t",
						"startChapterDownload - > computeUndownloadChapter() Syllabus "
								+ s);
		try {
			if (s != null) {
				List<SyllabusNode> chapters = s.getChapters();
				HashMap<String, List<Object>> downloadList = null;
				for (SyllabusNode chapter : chapters) {
					System.out
							.println("startChapterDownload chapter name "
									+ chapter.name + " version : "
									+ chapter.version + " objId : "
									+ chapter.objId);
					// A later call for the same chapter replaces its earlier entry, because put
					// overwrites the existing key.
					if (chapter.version.equals("-1")) {
						downloadList = getAllContentList(chapter, onDemand,
								isContent);
						if (onDemand) {
							onDemandChapterDiffs.put(chapter, downloadList);

						} else {

							chapterDiffs.put(chapter, downloadList);
							System.out
									.println("added in chapterDiffs startChapterDownload chapter name "
											+ chapter.name);

						}

					}
				}
			}
		} catch (Exception e) {
			// The try wraps the whole loop, so one failing chapter ends processing for the
			// remaining chapters of that syllabus.
			CustomLogger.e("ContentDownloader.class\t",
					"computeUndownloadChapter Null", e);
		}

	}

	/**
	 * For each syllabus id, computes a diff for every listed version except the latest, then
	 * builds the lists for undownloaded chapters. A null map does nothing.
	 */
	public boolean computeChapterDiffs(
			HashMap<Long, List<String>> syllabiVersions, boolean onDemand,
			boolean isContent) {
		if (syllabiVersions != null) {

			Set<Long> keySet = syllabiVersions.keySet();
			Iterator<Long> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				Long syllabusId = iterator.next();
				List<String> versions = syllabiVersions.get(syllabusId);
				for (String version : versions) {
					// Example: with versions ["3", latestVersion], only version "3" is parsed.
					if (!version.equals(IconceptModel.latestVersion)) {
						computeSyllabusDiff(syllabusId.longValue(), version,
								onDemand, isContent);
					}
				}
				// Runs for every syllabus id, even one whose version list is empty.
				computeUndownloadChapter(syllabusId, onDemand, isContent);
				CustomLogger
						.i(this.getClass().toString(),
								"startChapterDownload computed downloadlist for unavailable chapters for syllabus >>"
										+ syllabusId);
				IconceptModel.getSyllabusDefinitionsOfId(syllabusId);
			}
		}
		// Returns false on every path, so callers cannot learn from the result whether anything
		// was computed.
		return false;
	}

	/**
	 * Looks in chapterDiffs first and falls back to onDemandChapterDiffs, then flattens every list
	 * in the chosen map into one new list; it returns null when neither map has the chapter.
	 */
	public List<Object> getDownloadList(SyllabusNode chapter) {
		HashMap<String, List<Object>> chapterDiff = getChapterDiff(chapter);
		if (chapterDiff == null) {
			chapterDiff = onDemandChapterDiffs.get(chapter);

			if (chapterDiff == null) {
				System.out.println("getDownloadList is null");
				return null;
			}
		}

		List<Object> downloadList = new ArrayList<Object>();
		// HashMap iteration order is unspecified, so content and assessment assets can come out in
		// either order.
		Set<String> keySet = chapterDiff.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			List<Object> value = chapterDiff.get(key);
			if (value != null) {
				downloadList.addAll(value);
			}

		}
		return downloadList;
	}

	public HashMap<String, List<Object>> getChapterDiff(SyllabusNode chapter) {
		return chapterDiffs.get(chapter);
	}

	/**
	 * Looks up stored versions only for the chapter's parent syllabus, so every "-1" chapter of
	 * that syllabus gets its lists rebuilt, not just this one.
	 */
	public void computeChapterDiff(SyllabusNode downloadingChapter,
			boolean isContent) {
		DownloadChapterDAO dao = DownloadChapterDAO
				.getInstance(IconceptModel.context);

		String[] syllabusId = { "" + downloadingChapter.parent.id };

		HashMap<Long, List<String>> syllabusVersions = dao
				.getSyllabiVersions(Arrays.asList(syllabusId));
		// onDemand is fixed to true, so results go to onDemandChapterDiffs and the chapter is not
		// added to the computed sets; isContent decides which XML file is parsed.
		computeChapterDiffs(syllabusVersions, true, isContent);

	}

}
