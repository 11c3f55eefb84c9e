/*
 * Runs the activity-summary upload end to end against an in-process content server. setUp starts
 * the server with a temporary users list and saves the static IconceptModel fields it then
 * overwrites. It points those fields at a temporary data folder and signs in for a session id.
 * Each test writes summary files under the app's external "data" folder and runs
 * ActivitySummarySyncService's onHandleIntent directly on the test thread. It then compares the
 * server's stored file with the local files that remain. tearDown stops the server and puts the
 * saved fields back, so later tests see the original values.
 */
package com.zallatia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.zallatia.StartAssessmentActivity;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ContentServer;

/**
 * Activity-summary sync: leaving the test screen starts ActivitySummarySyncService, which
 * sends each stored summary file to the content server replacement and deletes the ones the
 * server accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySummarySyncTest {

	/**
	 * Where the server keeps the uploaded summary for user 1001; its number matches the one after
	 * the underscore in each local summary file name below, and every test checks this one path.
	 */
	private static final String SERVER_STORE = "sessionSummary/1001/summary-1714558500000.app";

	/**
	 * A fresh temporary folder per test, deleted afterwards, so the server data and the app data
	 * folder never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private ContentServer server;
	private File serverData;
	/**
	 * These three hold the static values setUp replaces, so tearDown can restore them.
	 */
	private Context savedContext;
	private String savedPrimary;
	private String savedSecondary;

	@Before
	public void setUp() throws Exception {
		// The server data folder starts with only users.txt copied in, which is enough for the
		// sign-in below.
		serverData = tmp.newFolder("server-data");
		Files.copy(new File("stubs/server/data/users.txt").toPath(), new File(serverData, "users.txt").toPath());
		// Port 0 lets the server take a free port; getBaseURL then reports the address actually
		// used.
		server = ContentServer.start(serverData, 0);
		// Saved before any assignment below, otherwise tearDown would restore the test's own
		// values.
		savedContext = IconceptModel.context;
		savedPrimary = IconceptModel.externalStorageDirPrimary;
		savedSecondary = IconceptModel.externalStorageDirSecondary;
		IconceptModel.context = context;
		IconceptModel.externalStorageDirPrimary = tmp.newFolder("data").getAbsolutePath();
		// Cleared so only the temporary primary folder is configured.
		IconceptModel.externalStorageDirSecondary = null;
		// The service reads the base URL from the settings itself.
		IconceptModel.remoteServerBaseURL = null;
		// The settings file holds just the base URL and a newline; with remoteServerBaseURL null
		// the service has to take the address from here.
		write(new File(IconceptModel.externalStorageDirPrimary, "iconcept.properties"), server.getBaseURL() + "\n");
		// What the sign-in leaves: the current user, its profile and a session on the server.
		context.getSharedPreferences("LNPref", Context.MODE_PRIVATE).edit().putString("CurrentUserId", "1001").commit();
		// The profile goes to files/1001/login.app, the folder named by the CurrentUserId written
		// just above.
		write(new File(context.getFilesDir(), "1001/login.app"),
				new String(Files.readAllBytes(new File("stubs/server/data/profiles/1001.app").toPath()), StandardCharsets.UTF_8));
		// Must come after the server has started; the session id is static, so the service uses it
		// without being passed anything.
		IconceptModel.ICONCEPTSESSIONID = signIn();
	}

	@After
	public void tearDown() {
		server.stop();
		// The shared preferences and the profile file outlive the temporary folder, so they are
		// removed by hand.
		context.getSharedPreferences("LNPref", Context.MODE_PRIVATE).edit().clear().commit();
		new File(context.getFilesDir(), "1001/login.app").delete();
		IconceptModel.ICONCEPTSESSIONID = null;
		IconceptModel.remoteServerBaseURL = null;
		IconceptModel.context = savedContext;
		IconceptModel.externalStorageDirPrimary = savedPrimary;
		IconceptModel.externalStorageDirSecondary = savedSecondary;
	}

	@Test
	public void leavingATestSendsTheStoredTestSummariesAndDeletesThem() throws Exception {
		// A test summary under data/test; the service is expected to send its bytes unchanged.
		File stored = write(summaryFile("test", "4002_1714558500000.ssn"), "<testSummary id=\"4002\" percentage=\"66.67\"/>");

		// setup() drives the activity through create, start and resume; pausing and stopping it is
		// what starts the sync service.
		ActivityController<StartAssessmentActivity> test = Robolectric.buildActivity(StartAssessmentActivity.class).setup();
		test.pause().stop();
		// Robolectric only records the started service, so the test reads the intent and runs the
		// service itself with that same intent.
		Intent started = shadowOf(test.get()).getNextStartedService();
		assertEquals(ActivitySummarySyncService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent is called synchronously, so the upload and the deletion have finished
		// before the assertions.
		Robolectric.buildService(ActivitySummarySyncService.class, started).create().get().onHandleIntent(started);

		// The server file must equal the local text exactly.
		assertEquals("<testSummary id=\"4002\" percentage=\"66.67\"/>", read(new File(serverData, SERVER_STORE)));
		assertFalse(stored.exists());
	}

	@Test
	public void sessionSummariesGoAsOneSessionDocumentWithAnActivityEach() throws Exception {
		// Two activity records as JSON objects separated by "||", with a trailing "||". The
		// expected session startTime 1714558500 equals both the first activity's startTime and the
		// file's millisecond number divided by 1000.
		File stored = write(summaryFile("session", "7_1714558500000.ssn"),
				"{\"id\":\"5003\",\"type\":\"Lesson\",\"courseType\":\"Maths\",\"syllabusId\":\"2001\",\"startTime\":\"1714558500\","
				+ "\"endTime\":\"1714558800\",\"idleTimeInSecs\":\"12\",\"percentage\":\"80\",\"framesForwarded\":\"3\",\"framesRewound\":\"1\"}"
				+ "||{\"id\":\"5004\",\"type\":\"Exercise\",\"courseType\":\"Maths\",\"syllabusId\":\"2001\",\"startTime\":\"1714558900\","
				+ "\"endTime\":\"1714559000\",\"idleTimeInSecs\":\"0\",\"percentage\":\"100\",\"framesForwarded\":\"0\",\"framesRewound\":\"0\"}||");

		runService("session");

		String sent = read(new File(serverData, SERVER_STORE));
		// Session id 7 is the part of the file name before the underscore, and studentId is the
		// signed-in user 1001.
		assertTrue(sent, sent.contains("<session id=\"7\" startTime=\"1714558500\" studentId=\"1001\" channel=\"M\" productType=\"1\""
				+ " ucid=\"0000000000000000\""));
		// The attributes come in the service's own order (type, courseType, id, ...), not the JSON
		// order, so this exact-string check also fixes that order.
		assertTrue(sent, sent.contains("<activity type=\"Lesson\" courseType=\"Maths\" id=\"5003\" syllabusId=\"2001\""
				+ " startTime=\"1714558500\" endTime=\"1714558800\" idleTimeInSecs=\"12\" percentage=\"80\" framesForwarded=\"3\""
				+ " framesRewound=\"1\" />"));
		// Counting "<activity " shows that two records give two elements and that the trailing
		// "||" adds none.
		Matcher activities = Pattern.compile("<activity ").matcher(sent);
		int count = 0;
		while (activities.find()) {
			count++;
		}
		assertEquals(2, count);
		assertFalse(stored.exists());
	}

	@Test
	public void summaryTheServerRefusesStaysForALaterRun() throws Exception {
		File stored = write(summaryFile("test", "4002_1714558500000.ssn"), "<testSummary id=\"4002\"/>");
		// A session id the server never issued, so the upload is refused.
		IconceptModel.ICONCEPTSESSIONID = "ended-session";

		runService("test");

		// A refused summary stays on the device and nothing reaches the server store.
		assertTrue(stored.exists());
		assertFalse(new File(serverData, SERVER_STORE).exists());
	}

	/**
	 * FolderPath names the subfolder under the data folder, the same name summaryFile uses.
	 */
	private void runService(String folder) {
		Intent intent = new Intent(context, ActivitySummarySyncService.class).putExtra("FolderPath", folder);
		Robolectric.buildService(ActivitySummarySyncService.class, intent).create().get().onHandleIntent(intent);
	}

	private File summaryFile(String folder, String name) {
		// Summaries live under the app's external files "data" folder, with one subfolder per kind
		// ("test", "session").
		return new File(context.getExternalFilesDir("data"), folder + "/" + name);
	}

	/** Signs the example user in on the server as the login job does and returns the session id. */
	private String signIn() throws IOException {
		// The login request the app's sign-in makes, sent with the same device id, address and
		// password parameter.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseURL()
				+ "/mobile/login.app?deviceId=0000000000000000&emailId=asha@example.org&daysDiff=0"
				+ "&passwd=707b4e1582a50b16add33ece043fd22b").openConnection();
		c.setRequestMethod("POST");
		try (InputStream in = c.getInputStream()) {
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The whole reply is replaced by the captured iconceptSessionId value. If the field is
			// missing, or the reply has a line break that "." cannot cross, the reply comes back
			// unchanged.
			return reply.replaceAll(".*\"iconceptSessionId\":\"([^\"]*)\".*", "$1");
		}
	}

	private static File write(File file, String text) throws IOException {
		// Creates missing parent folders so nested paths like 1001/login.app or test/... can be
		// written.
		file.getParentFile().mkdirs();
		// Overwrites any existing file and returns it so callers can check later whether it still
		// exists.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
