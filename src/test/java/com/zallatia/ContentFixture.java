package com.zallatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The state the app has once a user is signed in on this device and has chosen a lesson: school
 * info, a parsed syllabus, the selections, the user profile and its subscription package, and a
 * content file in the data folder. Only test code sets it up; the licence checks stay as they are.
 */
public class ContentFixture {

	public static final String DEVICE_ID = "0f1e2d3c4b5a6978";

	public static final String SCHOOL = "<schoolInfo><board id=\"3\" name=\"CBSE\"/>"
			+ "<studyClass id=\"8\" classNumber=\"8\" name=\"Class 8\"/><subject id=\"1\" name=\"Maths\"/></schoolInfo>";

	public static final String SYLLABUS = "<syllabus id=\"2001\" label=\"Class 8 Maths\" studyClassId=\"8\" subjectId=\"1\">"
			+ "<node id=\"5001\" label=\"Chapter 1\" isVisibleInClient=\"true\">"
			+ "<node id=\"5002\" label=\"Lesson 1\" isVisibleInClient=\"true\">"
			+ "<content id=\"3001\" type=\"Explanation\"><file id=\"6001\" signature=\"s1\">"
			+ "<slide id=\"a\" length=\"240\" startFrame=\"0\" sceneName=\"Scene 1\" title=\"Fractions\"/>"
			+ "<slide id=\"b\" length=\"120\" startFrame=\"240\" sceneName=\"Scene 1\" title=\"\"/></file></content>"
			+ "<content id=\"3002\" type=\"Solved Problems\"><file id=\"6002\" signature=\"s2\">"
			+ "<slide id=\"c\" length=\"48\" startFrame=\"0\" sceneName=\"Scene 1\" title=\"Problem\"/></file></content>"
			+ "</node></node></syllabus>";

	public static final byte[] CONTENT_6001 = { 'F', 'W', 'S', 10, 1, 2, 3, 4, 5 };

	private final Context savedContext = IconceptModel.context;
	private final String savedDir = IconceptModel.externalStorageDirPrimary;
	private final String savedSecondaryDir = IconceptModel.externalStorageDirSecondary;
	private final String savedDeviceToken = IconceptModel.deviceToken;

	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	public final Context app = RuntimeEnvironment.getApplication();
	public File dataDir;

	public ContentFixture() throws Exception {
		TestHost.allowLocalActivities();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		// as StudyClassActivity.startJetty sets it
		IconceptModel.deviceToken = DEVICE_ID;
		IconceptModel.context = app;
		dataDir = new File(app.getFilesDir(), "data");
		IconceptModel.externalStorageDirPrimary = dataDir.getAbsolutePath();
		IconceptModel.externalStorageDirSecondary = null;
		write("/content/6001.app", CONTENT_6001);

		IconceptModel.setSchoolInfo(SCHOOL);
		IconceptModel.setSyllabus(SYLLABUS, false, false);
		IconceptModel.selectedSyllabus = IconceptModel.syllabus;
		IconceptModel.selectedBoard = IconceptModel.getBoardOfId(3);
		IconceptModel.studyClass = IconceptModel.getStudyClassOfId(8);
		IconceptModel.selectedChapter = IconceptModel.syllabus.rootNode.children.get(0);
		IconceptModel.selectedLesson = IconceptModel.selectedChapter.children.get(0);
		IconceptModel.isNcert = false;
		// as SubjectActivity does on the way to the lesson
		IconceptUtil.putAllSubjectImages();

		IconceptModel.setUserProfile("<userProfile userId=\"1001\" userName=\"pupil\" emailId=\"pupil@school.example\""
				+ " deviceId=\"" + DEVICE_ID + "\"><subscribableUnit id=\"519\" name=\"Class 8\" type=\"Paid\""
				+ " hasAllContent=\"true\" startDate=\"01/01/2020-00:00:00\" endDate=\"31/12/2099-00:00:00\"/></userProfile>");
		// the package itself, as loadSubscribableUnit would hold it after its signature check
		IconceptModel.subscriptions.add(IconceptModel.getUserProfile().userSubscriptions.get(0));
		IconceptModel.syllabiSubscriptionsMap.put("2001", new ArrayList<String>(Arrays.asList("519")));
	}

	public File write(String relPath, byte[] data) throws Exception {
		File file = new File(dataDir, relPath);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * Starts an activity with the intent the app built; it is destroyed in tearDown.
	 */
	public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		started.add(0, controller);
		return controller.get();
	}

	/**
	 * Selects a section of the lesson and starts the player the way ContentSectionActivity does.
	 */
	public ContentPlayerActivity startPlayer(long sectionId) {
		IconceptModel.selectedContentSection = IconceptModel.getContentSectionOfId(sectionId);
		return start(ContentPlayerActivity.class, new Intent(app, ContentPlayerActivity.class));
	}

	/**
	 * ActivityManager lists this app's own process, as on a device (Robolectric lists none).
	 */
	public void listOwnProcess() {
		ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				Process.myPid(), null);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
				Collections.singletonList(own));
	}

	public void tearDown() {
		for (ActivityController<?> controller : started) {
			controller.pause().stop().destroy();
		}
		IconceptModel.clearUserProfile();
		IconceptModel.subscriptions.clear();
		IconceptModel.syllabiSubscriptionsMap.remove("2001");
		IconceptModel.syllabus = null;
		IconceptModel.selectedSyllabus = null;
		IconceptModel.selectedBoard = null;
		IconceptModel.studyClass = null;
		IconceptModel.selectedChapter = null;
		IconceptModel.selectedLesson = null;
		IconceptModel.selectedContentSection = null;
		IconceptModel.contentSections = null;
		IconceptModel.contentIds = null;
		IconceptModel.contentExtensionContext = null;
		IconceptModel.isNcert = false;
		SWFHostActivity.swfURI = null;
		IconceptModel.context = savedContext;
		IconceptModel.externalStorageDirPrimary = savedDir;
		IconceptModel.externalStorageDirSecondary = savedSecondaryDir;
		IconceptModel.deviceToken = savedDeviceToken;
	}
}
