package com.zallatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallatia.bo.SubscribableUnit;
import com.zallatia.bo.Syllabus;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import server.ContentServer;

/**
 * The state the licence checks would have left on the home and browsing screens, set up by test
 * code alone: a signed-in user's profile file, school info and iconcept.properties in the data
 * folder (pointing at the content server replacement, started on a free loopback port), and, when
 * a test asks for it, the subscriptions as the package loader holds them after its signature
 * check. AsyncTasks run on a paused executor that settle() drains. Saves and restores the statics
 * it sets.
 */
final class HomeFixture {

	static final String DEVICE_ID = "5a6b7c8d9e0f1a2b";
	static final String USER_ID = "1001";
	static final String FUTURE = "31/12/2099-23:59:59";
	static final String PAST = "31/12/2020-23:59:59";

	/**
	 * Maths for class 8 on board 1 (CBSE), science for class 9 on board 2 (ICSE), maths for class 10
	 * on board 3 (State Board).
	 */
	static final String PACKAGE = "<signedDocument><subscribableUnit id=\"519\" name=\"Classes 8 to 10\" type=\"Paid\""
			+ " hasAllContent=\"true\" hasAllTest=\"true\" startDate=\"01/01/2020-00:00:00\" endDate=\"" + FUTURE + "\">"
			+ "<syllabus id=\"2001\" name=\"Maths\" studyClassId=\"8\" subjectId=\"1\" boardId=\"1\" isNCERT=\"false\" signature=\"x\"/>"
			+ "<syllabus id=\"2101\" name=\"Science\" studyClassId=\"9\" subjectId=\"8\" boardId=\"2\" isNCERT=\"false\" signature=\"y\"/>"
			+ "<syllabus id=\"2201\" name=\"Maths\" studyClassId=\"10\" subjectId=\"1\" boardId=\"3\" isNCERT=\"false\" signature=\"z\"/>"
			+ "</subscribableUnit><signature value=\"\"/></signedDocument>";

	final Context app = RuntimeEnvironment.getApplication();
	final PausedExecutorService tasks = new PausedExecutorService();
	File dataDir;
	File serverData;
	ContentServer server;

	private Context savedContext;
	private String savedDir;
	private String savedSecondaryDir;
	private String savedDeviceToken;
	private String savedBaseURL;
	private String savedDeviceId;

	static String profile(String subscribableUnits) {
		return "<signedDocument><userProfile id=\"" + USER_ID + "\" userName=\"Asha\" emailId=\"asha@example.org\""
				+ " password=\"70c9a296d15ec47e7677d4b9def1fdf0\" mobile=\"9800000000\" deviceId=\"" + DEVICE_ID
				+ "\" locked=\"false\">" + subscribableUnits + "</userProfile><signature value=\"\"/></signedDocument>";
	}

	static String unit(String endDate) {
		return "<subscribableUnit id=\"519\" name=\"Classes 8 to 10\" type=\"Paid\" hasAllContent=\"true\" hasAllTest=\"true\""
				+ " startDate=\"01/01/2020-00:00:00\" endDate=\"" + endDate + "\"/>";
	}

	void setUp(File tmp) throws Exception {
		TestHost.allowLocalActivities();
		savedContext = IconceptModel.context;
		savedDir = IconceptModel.externalStorageDirPrimary;
		savedSecondaryDir = IconceptModel.externalStorageDirSecondary;
		savedDeviceToken = IconceptModel.deviceToken;
		savedBaseURL = IconceptModel.remoteServerBaseURL;
		savedDeviceId = IconceptModel.DEVICE_ID;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		IconceptModel.context = app;
		IconceptModel.DEVICE_ID = DEVICE_ID;
		IconceptModel.latestVersion = "-1";
		dataDir = new File(app.getExternalFilesDir(null), "data");
		dataDir.mkdirs();
		IconceptModel.externalStorageDirPrimary = dataDir.getAbsolutePath();
		IconceptModel.externalStorageDirSecondary = null;

		serverData = new File(tmp, "server-data");
		TestHost.copyTree(new File("stubs/server/data").toPath(), serverData.toPath());
		server = ContentServer.start(serverData, 0);
		write("/iconcept.properties", server.getBaseURL() + "\n");
		// what DemoActivity does before it opens the home screen
		IconceptUtil.setRemoteServerBaseURL();
		IconceptUtil.setAppProperties();
		InputStream school = app.getAssets().open("schoolInfo.app");
		String schoolInfo = IconceptModel.fetchData(school);
		write("/schoolInfo.app", schoolInfo);
		IconceptModel.setSchoolInfo(schoolInfo);
		IconceptUtil.storeStartData(app);

		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	void stopServer() {
		server.stop();
		server = null;
	}

	void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		if (server != null) {
			server.stop();
		}
		ContentQueueManager.setInstanceNull(null);
		ContentQueueManager.isInitialized = false;
		StudyClassActivity.jettyCompName = null;
		StudyClassActivity.setDefaults();
		IconceptModel.clearUserProfile();
		IconceptModel.syllabusDefinitions.clear();
		IconceptModel.syllabusAssessments.clear();
		IconceptModel.syllabus = null;
		IconceptModel.rootNode = null;
		IconceptModel.selectedSyllabus = null;
		IconceptModel.selectedStudyClassSyllabi = null;
		IconceptModel.mappedNCERTSyllabus = null;
		IconceptModel.studyClass = null;
		IconceptModel.selectedRootNode = null;
		IconceptModel.selectedChapter = null;
		IconceptModel.selectedLesson = null;
		IconceptModel.selectedContentSection = null;
		IconceptModel.contentSections = null;
		IconceptModel.latestVersion = "-1";
		IconceptModel.context = savedContext;
		IconceptModel.activity = null;
		IconceptModel.externalStorageDirPrimary = savedDir;
		IconceptModel.externalStorageDirSecondary = savedSecondaryDir;
		IconceptModel.deviceToken = savedDeviceToken;
		IconceptModel.remoteServerBaseURL = savedBaseURL;
		IconceptModel.DEVICE_ID = savedDeviceId;
	}

	/** The signed-in user's profile, where IconceptUtil.getUserProfileXML reads it. */
	void signIn(String profileXml) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "login.app"));
		out.write(profileXml.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * The subscriptions as IconceptModel.setSubscribableUnit holds them once a package has passed
	 * its signature check, read from the package with the model's own readers.
	 */
	static SubscribableUnit subscribe(String packageXml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(packageXml.getBytes("UTF-8")));
		SubscribableUnit unit = IconceptModel.readSubscribableUnit(doc.getElementsByTagName("subscribableUnit").item(0));
		NodeList syllabi = doc.getElementsByTagName("syllabus");
		for (int i = 0; i < syllabi.getLength(); i++) {
			Syllabus s = IconceptModel.readSyllabus(syllabi.item(i));
			unit.syllabi.add(s);
			List<String> units = new ArrayList<String>();
			units.add("" + unit.id);
			IconceptModel.syllabiSubscriptionsMap.put("" + s.id, units);
		}
		IconceptModel.subscriptions.add(unit);
		return unit;
	}

	/**
	 * What the home screen leaves once board 1 is chosen: the signed-in user's profile and
	 * subscriptions, the board's syllabus assigned to the user and class 8 chosen. Returns that
	 * syllabus (maths).
	 */
	Syllabus chooseClass() throws Exception {
		IconceptModel.setUserProfile(IconceptUtil.getUserProfileXML(app));
		subscribe(PACKAGE);
		IconceptModel.selectedBoard = IconceptModel.getBoardOfId(1);
		Syllabus maths = IconceptModel.subscriptions.get(0).syllabi.get(0);
		IconceptModel.getUserProfile().syllabi.add(maths);
		IconceptModel.studyClass = maths.studyClass;
		IconceptModel.latestVersion = "1";
		return maths;
	}

	/**
	 * What the subject screen leaves for the chapter and lesson screens: chooseClass, then maths
	 * chosen, its syllabus and assessment list (the server's example data) read from the data
	 * folder, and its first chapter chosen.
	 */
	void browse() throws Exception {
		IconceptModel.selectedSyllabus = chooseClass();
		IconceptUtil.putAllSubjectImages();
		copyFromServer("/syllabus/2001.app");
		copyFromServer("/syllabusassessment/2001.app");
		IconceptModel.loadChapterSyllabus("2001");
		IconceptModel.loadChapterSyllabusAssesments("2001");
		IconceptModel.syllabus = IconceptModel.syllabusDefinitions.get(2001L);
		IconceptModel.selectedChapter = IconceptModel.syllabus.rootNode.children.get(0);
	}

	/** The home screen; its profile check refuses, so it stops before loading subscriptions. */
	static StudyClassActivity home() {
		return Robolectric.buildActivity(StudyClassActivity.class).setup().get();
	}

	/**
	 * What StudyClassActivity.doProcessing does once the profile passes its check (the native
	 * stand-in refuses every signature, so onCreate itself stops short of this).
	 */
	void pastProfileCheck(StudyClassActivity home) {
		home.showStudyClasses(IconceptUtil.validateDate(home));
		home.setLoginStatus(IconceptModel.getUserProfile());
		settle();
	}

	/**
	 * The home screen past its profile check with the subscriptions of PACKAGE, and the board
	 * chosen.
	 */
	StudyClassActivity homeWithBoard(long boardId) throws Exception {
		StudyClassActivity home = home();
		subscribe(PACKAGE);
		pastProfileCheck(home);
		chooseBoard(boardId);
		settle();
		return home;
	}

	static Dialog dialogTitled(String title) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return d;
			}
		}
		return null;
	}

	static AlertDialog alertSaying(String message) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** Picks a board in the home's board chooser the way its drop-down does. */
	static void chooseBoard(long boardId) {
		AlertDialog chooser = (AlertDialog) dialogTitled("Please select your Board to proceed.");
		if (chooser == null) {
			throw new AssertionError("the board chooser is not showing");
		}
		choose((Spinner) shadowOf(chooser).getView(), boardId);
	}

	/** Selects the item of the given id in a board drop-down, as a tap on it does. */
	static void choose(Spinner boards, long boardId) {
		for (int i = 0; i < boards.getCount(); i++) {
			if (boards.getItemIdAtPosition(i) == boardId) {
				boards.getOnItemSelectedListener().onItemSelected(boards, null, i, boardId);
				return;
			}
		}
		throw new AssertionError("board " + boardId + " not offered");
	}

	/** The ids of a board drop-down's items, in order. */
	static List<Long> boardIds(Spinner boards) {
		Long[] ids = new Long[boards.getCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = boards.getItemIdAtPosition(i);
		}
		return Arrays.asList(ids);
	}

	/** The labels of the home's class buttons. */
	static List<String> classButtons(Activity home) {
		RelativeLayout classes = (RelativeLayout) home.findViewById(R.id.studyClassContainer);
		String[] names = new String[classes.getChildCount() / 2];
		for (int i = 0; i < names.length; i++) {
			if (!(classes.getChildAt(2 * i) instanceof ImageButton)) {
				throw new AssertionError("no class button at " + i);
			}
			names[i] = ((TextView) classes.getChildAt(2 * i + 1)).getText().toString();
		}
		return Arrays.asList(names);
	}

	/** Runs the queued AsyncTasks and the main looper until both are idle. */
	void settle() {
		do {
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.hasQueuedTasks());
	}

	File write(String relPath, String text) throws Exception {
		File file = new File(dataDir, relPath);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** Copies a file of the server's example data into the app's data folder. */
	File copyFromServer(String relPath) throws Exception {
		File file = new File(dataDir, relPath);
		file.getParentFile().mkdirs();
		Files.copy(new File(serverData, relPath).toPath(), file.toPath());
		return file;
	}

	/** The names the feature tools grid shows, cell by cell, as its adapter draws them. */
	static List<String> toolNames(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.featured_tool_name);
			names.add(name.getText().toString());
		}
		return names;
	}

}
