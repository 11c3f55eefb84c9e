package com.zallatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.database.dao.DownloadChapterDAO;
import com.zallatia.bo.DownloadAsset;
import com.zallatia.bo.DownloadChapter;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.manager.ContentDownloadManager;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.ContentDownloader;
import com.zallatia.util.DownloadManagerListview;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Download a chapter, the download manager's queue, the background load of the
 * syllabus and assessment lists with the changed chapters, and the client and exercise zips.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

	/** Three chapters of one lesson and one content file each; the first is the server's example. */
	static final String THREE_CHAPTERS = "<syllabus id=\"2001\" label=\"Class 8 Maths\" studyClassId=\"8\" subjectId=\"1\">"
			+ chapter(5001, "Rational Numbers", 6001, "4a9d99e22cf7fcc1f2655b3474fa6cd6") + chapter(5101, "Squares", 6101, "a1")
			+ chapter(5201, "Cubes", 6201, "a2") + "</syllabus>";

	/** What the code puts under /mnt/sdcard: the zips, their downloads and their done-markers. */
	static final String[] SDCARD_FILES = { "client.zip", "client.zip.part", "client.app", "exercise.zip", "exercise.zip.part",
			"exercise.app" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final HomeFixture f = new HomeFixture();
	private final File sdcard = new File("/mnt/sdcard");
	private boolean sdcardUsed;
	private boolean sdcardMade;
	private String savedSaxFactory;

	static String chapter(long id, String name, long fileId, String signature) {
		return "<node id=\"" + id + "\" label=\"" + name + "\" type=\"Chapter\" isVisibleInClient=\"true\">"
				+ "<node id=\"" + (id + 1) + "\" label=\"" + name + " 1\" type=\"Lesson\" isVisibleInClient=\"true\">"
				+ "<content id=\"" + (fileId - 3000) + "\" type=\"Exercise\"><file id=\"" + fileId + "\" signature=\"" + signature
				+ "\" fileType=\"xml\" isScriptBased=\"false\" questionCount=\"2\"/></content></node></node>";
	}

	/**
	 * Android's default SAX parser factory processes namespaces (so handlers get local names); the
	 * JVM's doesn't. While a test runs, the factory the app asks for is Android's kind.
	 */
	public static class AndroidSaxParserFactory extends SAXParserFactory {
		private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

		public AndroidSaxParserFactory() {
			jvm.setNamespaceAware(true);
		}

		@Override
		public SAXParser newSAXParser() throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException {
			return jvm.newSAXParser();
		}

		@Override
		public void setFeature(String name, boolean value) throws javax.xml.parsers.ParserConfigurationException,
				org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
			jvm.setFeature(name, value);
		}

		@Override
		public boolean getFeature(String name) throws javax.xml.parsers.ParserConfigurationException,
				org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
			return jvm.getFeature(name);
		}
	}

	@Before
	public void setUp() throws Exception {
		f.setUp(tmp.getRoot());
		savedSaxFactory = System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
	}

	@After
	public void tearDown() throws Exception {
		// the queue thread ends before the next test
		Thread queue = ContentQueueManager.threadDownloader;
		if (queue != null) {
			ContentQueueManager.getInstance(f.app).pauseQueueDownload();
			queue.join(20000);
		}
		ContentQueueManager.threadDownloader = null;
		ContentQueueManager.downloadThread = null;
		ContentQueueManager.downloadingChapter = null;
		ContentDownloadManager.chapterDiffs.clear();
		ContentDownloadManager.onDemandChapterDiffs.clear();
		IconceptModel.computedContentDiffForChapters.clear();
		IconceptModel.computedAssessmentDiffForChapters.clear();
		ChapterActivity.downloadingDialog = null;
		ChapterActivity.sdcardFull = false;
		DownloadManagerActivity.sdcardFull = false;
		DownloadService.computeChapDiffThread = null;
		ContentDownloader.uriPath = null;
		ShadowStatFs.reset();
		if (savedSaxFactory == null) {
			System.clearProperty("javax.xml.parsers.SAXParserFactory");
		} else {
			System.setProperty("javax.xml.parsers.SAXParserFactory", savedSaxFactory);
		}
		if (sdcardUsed) {
			for (String name : SDCARD_FILES) {
				new File(sdcard, name).delete();
			}
			if (sdcardMade) {
				sdcard.delete();
			}
		}
		f.tearDown();
	}

	/** Free space on the data folder's volume, as the downloads check it (4 KB blocks). */
	void freeMegabytes(int megabytes) {
		ShadowStatFs.registerStats(f.dataDir, megabytes * 256, megabytes * 256, megabytes * 256);
	}

	/** The chapter screen with its rows, the state the subject screen and the home screen leave. */
	ChapterActivity chapterList() {
		ChapterTabActivity tabs = Robolectric.buildActivity(ChapterTabActivity.class).setup().get();
		ChapterActivity chapters = (ChapterActivity) tabs.getLocalActivityManager().getCurrentActivity();
		f.settle();
		return chapters;
	}

	/** A row of the chapter list, as the list draws it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The files the data folder holds under the given folder, relative to the data folder. */
	List<String> filesUnder(String folder) throws Exception {
		File dir = new File(f.dataDir, folder);
		if (!dir.exists()) {
			return new ArrayList<String>();
		}
		try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
			return paths.filter(Files::isRegularFile).map(p -> f.dataDir.toPath().relativize(p).toString()).sorted()
					.collect(Collectors.toList());
		}
	}

	void assertSameBytes(File expected, File actual) throws Exception {
		assertArrayEquals(actual.toString(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Clicks the download manager's start/pause button and waits for the queue thread to end. */
	static void clickAndWaitForQueue(Button button) throws InterruptedException {
		Thread before = ContentQueueManager.threadDownloader;
		button.performClick();
		for (Thread queue : new Thread[] { before, ContentQueueManager.threadDownloader }) {
			if (queue != null) {
				queue.join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> queuedIds(List<DownloadChapter> queue) {
		List<String> ids = new ArrayList<String>();
		for (DownloadChapter dc : queue) {
			ids.add(dc.chapterId);
		}
		return ids;
	}

	@Test
	public void aChapterRowDownloadsItsContentAndTestsFromTheServerAndRecordsThem() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		f.browse();
		// as the home screen leaves it once the server has given its content version
		ContentQueueManager.getInstance(f.app);
		freeMegabytes(500);

		ChapterActivity chapters = chapterList();
		chapters.list.performItemClick(row(chapters.list, 0), 0, 0);
		f.settle();

		assertSameBytes(new File(f.serverData, "content/6001.app"), new File(f.dataDir, "content/6001.app"));
		assertSameBytes(new File(f.serverData, "assessment/4001.app"), new File(f.dataDir, "assessment/4001.app"));
		assertEquals(Arrays.asList(), filesUnder("tmp"));
		HashMap<String, String> versions = DownloadChapterDAO.getInstance(f.app).getVersionsForChapters(new StringBuffer("5001,"));
		assertEquals("1", versions.get("5001"));
		// then the chapter opens
		Intent lessons = shadowOf(chapters).getNextStartedActivity();
		assertEquals(LessonTabActivity.class.getName(), lessons.getComponent().getClassName());
		assertEquals(5001L, IconceptModel.selectedChapter.id);
	}

	@Test
	public void withoutFreeSpaceOrWithAFileMissingOnTheServerNothingIsStored() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		f.browse();
		ContentQueueManager queue = ContentQueueManager.getInstance(f.app);
		ChapterActivity chapters = chapterList();

		// with the card marked full, a tap on the row only says so
		ChapterActivity.sdcardFull = true;
		chapters.list.performItemClick(row(chapters.list, 0), 0, 0);
		f.settle();
		assertNotNull(HomeFixture.alertSaying("Can't proceed since sdcard is full !!"));
		ChapterActivity.sdcardFull = false;

		// 100 MB free is not enough: the row's download icon says so and queues nothing
		freeMegabytes(100);
		row(chapters.list, 0).findViewById(R.id.download_btn).performClick();
		assertNotNull(HomeFixture.alertSaying("Can't proceed since Memory is full.Free some space and Proceed again."));
		assertTrue(queue.toDownloadChapterList.isEmpty());
		// nor does a tap on the row download anything
		chapters.list.performItemClick(row(chapters.list, 0), 0, 0);
		f.settle();
		assertNotNull(HomeFixture.alertSaying("Not able to Download files"));
		assertEquals(Arrays.asList(), filesUnder("content"));
		assertEquals(Arrays.asList(), filesUnder("assessment"));
		assertEquals(Arrays.asList(), filesUnder("tmp"));

		// room enough, but the chapter's test is missing on the server
		HomeFixture.alertSaying("Not able to Download files").dismiss();
		freeMegabytes(500);
		assertTrue(new File(f.serverData, "assessment/4001.app").delete());
		chapters.list.performItemClick(row(chapters.list, 0), 0, 0);
		f.settle();
		assertNotNull(HomeFixture.alertSaying("Not able to Download files"));
		assertEquals(Arrays.asList(), filesUnder("content"));
		assertEquals(Arrays.asList(), filesUnder("assessment"));
		for (String file : filesUnder("")) {
			assertFalse(file, file.endsWith(".tmp"));
		}
		HashMap<String, String> versions = DownloadChapterDAO.getInstance(f.app).getVersionsForChapters(new StringBuffer("5001,"));
		assertEquals("-1", versions.get("5001"));
		assertNull(shadowOf(chapters).getNextStartedActivity());
	}

	/**
	 * On the download list, a long press on a row at fromX, the finger moved to (toX, toY) and
	 * lifted there.
	 */
	static void drag(DownloadManagerListview list, int position, float fromX, float toX, float toY) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, toX, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static float middleOf(DownloadManagerListview list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row.getTop() + row.getHeight() / 2f;
	}

	static List<String> rowNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.chapter_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void theDownloadManagerListsTheQueueWhichFollowsItsDragsAndSlides() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		Files.write(new File(f.serverData, "syllabus/2001.app").toPath(), THREE_CHAPTERS.getBytes("UTF-8"));
		for (String id : new String[] { "6101", "6201" }) {
			Files.write(new File(f.serverData, "content/" + id + ".app").toPath(), ("<exercise id=\"" + id + "\"/>").getBytes("UTF-8"));
		}
		f.browse();
		ContentQueueManager queue = ContentQueueManager.getInstance(f.app);
		freeMegabytes(500);
		List<SyllabusNode> chapterNodes = IconceptModel.syllabus.rootNode.children;
		SyllabusNode first = chapterNodes.get(0);

		// each row's download icon queues its chapter; the first starts downloading at once
		ChapterActivity chapters = chapterList();
		for (int i = 0; i < 3; i++) {
			row(chapters.list, i).findViewById(R.id.download_btn).performClick();
		}
		await("the first chapter's two files are fetched", () -> first.progress == 2);

		DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
		DownloadManagerListview list = (DownloadManagerListview) manager.findViewById(R.id.download_list);
		assertEquals(Arrays.asList("Rational Numbers", "Squares", "Cubes"), rowNames(list));
		ProgressBar progress = (ProgressBar) row(list, 0).findViewById(R.id.download_progress);
		assertEquals(2, progress.getMax());
		assertEquals(2, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());

		// paused, with the first chapter still at the head
		assertEquals("Pause Download", manager.pauseDownload.getText().toString());
		clickAndWaitForQueue(manager.pauseDownload);
		assertEquals("Start Download", manager.pauseDownload.getText().toString());
		assertEquals(3, list.getChildCount());

		// Cubes dropped on Squares takes its place; Squares slid sideways leaves the queue
		float x = list.getWidth() / 5f;
		drag(list, 2, x, x, middleOf(list, 1));
		assertEquals(Arrays.asList("Rational Numbers", "Cubes", "Squares"), rowNames(list));
		DownloadChapterDAO dao = DownloadChapterDAO.getInstance(f.app);
		assertEquals(Arrays.asList("5001", "5201", "5101"), queuedIds(dao.getAllToDownloadChapters(1001)));
		drag(list, 2, x, x + list.getWidth() * 0.6f, middleOf(list, 2));
		assertEquals(Arrays.asList("Rational Numbers", "Cubes"), rowNames(list));
		List<String> order = Arrays.asList("5001", "5201");
		assertEquals(order, queuedIds(queue.toDownloadChapterList));
		assertEquals(order, queuedIds(dao.getAllToDownloadChapters(1001)));
		assertEquals(-1, dao.getIndexForChapterId(5101, 1001));

		// restarted without room: the head fails and goes to the back, so Cubes is served next
		freeMegabytes(50);
		clickAndWaitForQueue(manager.pauseDownload);
		assertNotNull(HomeFixture.alertSaying("Can't proceed since sdcard is full !!"));
		assertEquals(Arrays.asList("5201", "5001"), queuedIds(queue.toDownloadChapterList));
		clickAndWaitForQueue(manager.pauseDownload);
		assertSame(chapterNodes.get(2), ContentQueueManager.downloadingChapter);
		assertEquals(Arrays.asList("5001", "5201"), queuedIds(dao.getAllToDownloadChapters(1001)));
	}

	/** The files of a zip, by entry name. */
	static HashMap<String, byte[]> zipFiles(File zip) throws Exception {
		HashMap<String, byte[]> files = new HashMap<String, byte[]>();
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : java.util.Collections.list(z.entries())) {
				if (!e.isDirectory()) {
					try (InputStream in = z.getInputStream(e)) {
						files.put(e.getName(), in.readAllBytes());
					}
				}
			}
		}
		return files;
	}

	@Test
	public void aChosenBoardBringsTheZipsAndTheServiceFetchesTheSyllabusAndTestLists() throws Exception {
		// the code's fixed folder for the zips; on this host a plain folder the test provides
		sdcardUsed = true;
		sdcardMade = !sdcard.exists() && sdcard.mkdirs();
		assertTrue("the code writes its zips to /mnt/sdcard", sdcard.canWrite());
		for (String name : SDCARD_FILES) {
			new File(sdcard, name).delete();
		}
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		StudyClassActivity home = f.homeWithBoard(1);

		// the client zip is waited for; the exercise zip comes on its own thread
		await("the exercise zip is unpacked", () -> new File(sdcard, "exercise.app").exists());
		assertTrue(new File(sdcard, "client.app").exists());
		for (String zip : new String[] { "client.zip", "exercise.zip" }) {
			File served = new File(f.serverData, "download/" + zip);
			assertSameBytes(served, new File(sdcard, zip));
			for (java.util.Map.Entry<String, byte[]> e : zipFiles(served).entrySet()) {
				File root = e.getKey().contains("MathJax") ? Environment.getExternalStorageDirectory() : f.dataDir;
				assertArrayEquals(e.getKey(), e.getValue(), Files.readAllBytes(new File(root, e.getKey()).toPath()));
			}
		}
		assertTrue(new File(f.dataDir, "client/ShowContent.html").isFile());

		// the service the home screen starts fetches what the data folder lacks
		Intent started = shadowOf(home).getNextStartedService();
		while (started != null && !started.getComponent().getClassName().equals(DownloadService.class.getName())) {
			started = shadowOf(home).getNextStartedService();
		}
		assertNotNull(started);
		DownloadService service = Robolectric.buildService(DownloadService.class, started).create().get();
		service.onStartCommand(started, 0, 1);
		service.downloadThread.join(20000);
		for (String list : new String[] { "syllabus", "syllabusassessment" }) {
			File served = new File(f.serverData, list + "/2001.app");
			assertSameBytes(served, new File(f.dataDir, list + "/2001.app"));
			// the copy of this content version, which a later version's changes are computed from
			assertSameBytes(served, new File(f.dataDir, list + "/1/2001.app"));
		}
		assertEquals("Rational Numbers", IconceptModel.syllabusDefinitions.get(2001L).getChapters().get(0).name);
		assertEquals(4001L, IconceptModel.syllabusAssessments.get(2001L).get(0).getId());
	}

	/** The uris of a chapter's download list, as the queue would fetch them. */
	static List<String> downloadUris(SyllabusNode chapter) {
		List<Object> assets = ContentDownloadManager.getInstance().getDownloadList(chapter);
		if (assets == null) {
			return null;
		}
		List<String> uris = new ArrayList<String>();
		for (Object asset : assets) {
			uris.add(((DownloadAsset) asset).uri);
		}
		java.util.Collections.sort(uris);
		return uris;
	}

	@Test
	public void theServiceFindsTheDownloadedChaptersWhoseFilesChangedInTheNewVersion() throws Exception {
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
		f.chooseClass();
		String tests = new String(Files.readAllBytes(new File(f.serverData, "syllabusassessment/2001.app").toPath()), "UTF-8");
		// version 2 on the device; version 1's lists kept from before, with other signatures for
		// the last chapter's file and the first chapter's test
		IconceptModel.latestVersion = "2";
		f.write("/syllabus/2001.app", THREE_CHAPTERS);
		f.write("/syllabus/2/2001.app", THREE_CHAPTERS);
		f.write("/syllabus/1/2001.app", THREE_CHAPTERS.replace("\"a2\"", "\"a2-old\""));
		f.write("/syllabusassessment/2001.app", tests);
		f.write("/syllabusassessment/2/2001.app", tests);
		f.write("/syllabusassessment/1/2001.app", tests.replace("signature=\"", "signature=\"old-"));
		// Rational Numbers and Cubes were downloaded at version 1, Squares never
		ContentQueueManager.getInstance(f.app);
		DownloadChapterDAO dao = DownloadChapterDAO.getInstance(f.app);
		for (String id : new String[] { "5001", "5201" }) {
			DownloadChapter dc = new DownloadChapter();
			dc.chapterId = id;
			dc.version = "1";
			dc.index = -1;
			dc.syllabusId = 2001;
			dc.userId = 1001;
			dao.insertDownloadChapter(dc);
		}

		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		service.onStartCommand(new Intent(f.app, DownloadService.class), 0, 1);
		service.downloadThread.join(20000);
		assertNotNull(DownloadService.computeChapDiffThread);
		DownloadService.computeChapDiffThread.join(20000);

		List<SyllabusNode> chapterNodes = IconceptModel.syllabusDefinitions.get(2001L).getChapters();
		assertEquals(Arrays.asList("/mobile/assessment/4001.app"), downloadUris(chapterNodes.get(0)));
		assertNull(downloadUris(chapterNodes.get(1)));
		assertEquals(Arrays.asList("/mobile/content/6201.app"), downloadUris(chapterNodes.get(2)));
	}
}
