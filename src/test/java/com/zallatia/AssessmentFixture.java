package com.zallatia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zallatia.bo.SubscribableUnit;
import com.zallatia.bo.Syllabus;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DU;
import com.zallatia.util.IconceptUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.ContentServer;

/**
 * The state the licence checks and the start-up would leave for the test jobs: the data folder
 * pointing at the content server replacement, the user profile of its example user with a
 * subscription to syllabus 2001 holding every test, the selected syllabus and chapter, and the
 * chapter's test list. Everything it sets in IconceptModel is put back by {@link #tearDown()}.
 */
class AssessmentFixture {

	static final String SYLLABUS_ID = "2001";
	static final String PACKAGE_ID = "519";

	final Context context = RuntimeEnvironment.getApplication();
	ContentServer server;
	File serverData;
	File dataDir;
	private SubscribableUnit pkg;
	private final List<Thread> tasks = new CopyOnWriteArrayList<Thread>();
	private Context savedContext;
	private String savedPrimary;
	private String savedSecondary;
	private String savedBaseURL;

	/**
	 * Starts the server on a copy of its example data in tmpDir and sets up the app's state; with
	 * unexpiredSubscription false the user's subscription ended yesterday.
	 */
	void setUp(File tmpDir, boolean unexpiredSubscription) throws Exception {
		// Every AsyncTask on its own thread: the screens' five-second loading tasks would otherwise
		// hold up the ones queued behind them on the serial executor.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			tasks.add(t);
			t.start();
		});
		serverData = new File(tmpDir, "server-data");
		TestHost.copyTree(new File("stubs/server/data").toPath(), serverData.toPath());
		server = ContentServer.start(serverData, 0);

		savedContext = IconceptModel.context;
		savedPrimary = IconceptModel.externalStorageDirPrimary;
		savedSecondary = IconceptModel.externalStorageDirSecondary;
		savedBaseURL = IconceptModel.remoteServerBaseURL;
		IconceptModel.context = context;
		dataDir = new File(tmpDir, "data");
		dataDir.mkdirs();
		IconceptModel.externalStorageDirPrimary = dataDir.getAbsolutePath();
		IconceptModel.externalStorageDirSecondary = null;
		write("/iconcept.properties", server.getBaseURL() + "\n");
		IconceptUtil.setRemoteServerBaseURL();

		IconceptModel.setSchoolInfo(asset("schoolInfo.app"));
		// As SubjectActivity leaves it on the way to a chapter.
		IconceptUtil.putAllSubjectImages();
		// Its subscription to package 519 runs to 2030.
		IconceptModel.setUserProfile(read(new File(serverData, "profiles/1001.app")));
		if (!unexpiredSubscription) {
			IconceptModel.getUserProfile().subscriptions.get(0).expiryDate = DU.addDays(new Date(), 1, false);
		}
		// What the signed package would give once its signature is accepted.
		pkg = new SubscribableUnit();
		pkg.id = Long.parseLong(PACKAGE_ID);
		pkg.hasAllTest = true;
		IconceptModel.subscriptions.add(pkg);
		List<String> units = new ArrayList<String>();
		units.add(PACKAGE_ID);
		IconceptModel.syllabiSubscriptionsMap.put(SYLLABUS_ID, units);

		Syllabus syllabus = IconceptModel.setSyllabus(read(new File(serverData, "syllabus/2001.app")), false, true);
		IconceptModel.getUserProfile().syllabi.add(syllabus);
		IconceptModel.selectedSyllabus = syllabus;
		IconceptModel.selectedChapter = syllabus.rootNode.children.get(0);

		write("/syllabusassessment/2001.app", resource("2001-list.app"));
	}

	void tearDown() throws InterruptedException {
		// Cut the loading dialogs' five-second waits short and let the tasks end within this test,
		// so that no dialog of this test is dismissed in a later one.
		for (Thread t : tasks) {
			t.interrupt();
			t.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		IconceptModel.subscriptions.remove(pkg);
		IconceptModel.syllabiSubscriptionsMap.remove(SYLLABUS_ID);
		IconceptModel.clearUserProfile();
		IconceptModel.selectedSyllabus = null;
		IconceptModel.selectedChapter = null;
		IconceptModel.assessment = null;
		IconceptModel.assessmentID = null;
		IconceptModel.assessAttempt = null;
		IconceptModel.assessmentXML = null;
		IconceptModel.attemptXML = null;
		IconceptModel.assessmentListRows = null;
		IconceptModel.remoteServerBaseURL = savedBaseURL;
		IconceptModel.context = savedContext;
		IconceptModel.externalStorageDirPrimary = savedPrimary;
		IconceptModel.externalStorageDirSecondary = savedSecondary;
	}

	File write(String path, String text) throws IOException {
		File file = new File(dataDir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String resource(String name) throws IOException {
		InputStream in = AssessmentFixture.class.getResourceAsStream("/assessment/" + name);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	String asset(String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper while background threads work, until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Counted, not timed: Robolectric's clocks stand still.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				// and what the background thread posted on its way there
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

}
