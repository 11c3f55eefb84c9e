/*
 * Runs the app's own request code against the content server started in-process. Each test gets
 * its own copy of the stub data tree. setUp writes the server address into the iconcept.properties
 * of the app's data folder and checks that setRemoteServerBaseURL picks it up. Request tests use
 * ServerRequestTask with a Listener and wait in await, which pumps the main looper until a
 * callback sets done. Other tests call IconceptUtil.getURLResponse or the IconceptModel loaders
 * directly. The loaders write files into the data folder and fill static maps.
 */
package com.zallatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.ContentSection;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.listener.ServerRequestListener;
import com.zallatia.model.IconceptModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.zallatia.TestHost;

import server.ContentServer;

/**
 * The app's own callers (ServerRequestTask, IconceptUtil.getURLResponse, IconceptModel) against
 * the content server replacement, started in-process on a free loopback port. The app finds it
 * through the iconcept.properties of its data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

	/**
	 * The account the stub data accepts with the password "learn123".
	 */
	private static final String EMAIL = "asha@example.org";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServer server;
	private File dataDir;
	private Context context;

	@Before
	public void setUp() throws Exception {
		File serverData = tmp.newFolder("server-data");
		// The whole stub data tree is copied so profiles, syllabi and assessments are there, and
		// tests can write attempts without changing the stubs.
		TestHost.copyTree(new File("stubs/server/data").toPath(), serverData.toPath());
		server = ContentServer.start(serverData, 0);

		context = RuntimeEnvironment.getApplication();
		IconceptModel.context = context;
		// The app's external files "data" folder becomes the primary storage directory that the
		// loaders write into.
		dataDir = new File(context.getExternalFilesDir(null), "data");
		dataDir.mkdirs();
		IconceptModel.externalStorageDirPrimary = dataDir.getAbsolutePath();
		IconceptModel.externalStorageDirSecondary = null;
		// setRemoteServerBaseURL reads this file, and the assertion proves the address came from
		// it.
		Files.write(new File(dataDir, "iconcept.properties").toPath(), (server.getBaseURL() + "\n").getBytes("UTF-8"));
		IconceptUtil.setRemoteServerBaseURL();
		assertEquals(server.getBaseURL(), IconceptModel.remoteServerBaseURL);
	}

	@After
	public void tearDown() {
		// Stops the server; each test starts its own on a new free port.
		server.stop();
	}

	@Test
	public void loginSucceedsAndTheSessionGetsTheStoredProfile() throws Exception {
		// The password is sent as its getMD5Signature hex, as the app sends it.
		Listener login = request("/mobile/login.app?deviceId=dev1&emailId=" + EMAIL + "&daysDiff=10&passwd="
				+ IconceptUtil.getMD5Signature("learn123".getBytes()));
		assertNull(login.error);
		JSONObject json = new JSONObject(login.response);
		assertEquals("success", json.getString("code"));
		assertEquals("success", json.getString("message"));
		// The session id from the JSON reply is needed for the profile request that follows.
		String sessionId = json.getString("iconceptSessionId");
		assertTrue(sessionId.length() > 0);

		Listener profile = request("/mobile/1001/profile.app?deviceId=dev1&ICONCEPTSESSIONID=" + sessionId);
		// The profile comes back wrapped in signedDocument, and getLoggedInUserDetail reads its
		// attributes.
		assertTrue(profile.response.startsWith("<signedDocument><userProfile "));
		assertEquals("1001", IconceptUtil.getLoggedInUserDetail(profile.response, "id"));
		assertEquals(EMAIL, IconceptUtil.getLoggedInUserDetail(profile.response, "emailId"));
	}

	@Test
	public void wrongPasswordIsRefusedAndNoSessionGetsNoProfile() throws Exception {
		Listener login = request("/mobile/login.app?deviceId=dev1&emailId=" + EMAIL + "&daysDiff=10&passwd="
				+ IconceptUtil.getMD5Signature("wrong".getBytes()));
		JSONObject json = new JSONObject(login.response);
		assertEquals("error", json.getString("code"));
		assertEquals("error", json.getString("message"));
		// A refused login returns code and message "error" and no session id.
		assertFalse(json.has("iconceptSessionId"));

		// An unknown session id goes to onExceptionOccured with "Session expired !", so response
		// stays null.
		Listener profile = request("/mobile/1001/profile.app?deviceId=dev1&ICONCEPTSESSIONID=none");
		assertNull(profile.response);
		assertEquals("Session expired !", profile.error);
	}

	@Test
	public void syllabusAndItsAssessmentsAreFetchedAndParsed() throws Exception {
		// Removes any cached copy so the load must fetch from the server.
		IconceptModel.syllabusDefinitions.remove(2001L);
		IconceptModel.loadSyllabusFromServer("2001");
		// Loading saves the server's file as syllabus/2001.app in the data folder and parses it
		// into syllabusDefinitions.
		assertTrue(new File(dataDir, "syllabus/2001.app").isFile());
		Syllabus syllabus = IconceptModel.syllabusDefinitions.get(2001L);
		assertNotNull(syllabus);
		assertEquals("Class 8 Maths", syllabus.name);
		// Goes chapter, first child node, first content section, first content, and checks each id
		// and the section type.
		SyllabusNode chapter = syllabus.rootNode.children.get(0);
		assertEquals(5001L, chapter.id);
		ContentSection section = chapter.children.get(0).contentSections.get(0);
		assertEquals(ContentSection.SectionType.Exercise, section.sectionType);
		assertEquals(6001L, section.contents.get(0).id);

		IconceptModel.loadSyllabusAssessmentFromServer("2001");
		// The assessment loader fills syllabusAssessments under the same syllabus key.
		List<Assessment> assessments = IconceptModel.syllabusAssessments.get(2001L);
		assertEquals(1, assessments.size());
		assertEquals(4001L, assessments.get(0).getId());
		assertEquals(5002L, assessments.get(0).getNodeId());
	}

	@Test
	public void missingFileTakesTheFailurePath() throws Exception {
		// For a missing file getURLResponse returns null; the loader then writes no file and adds
		// no map entry.
		assertNull(IconceptUtil.getURLResponse(IconceptModel.remoteServerBaseURL + "/mobile/syllabus/9999.app", null, null, null));
		IconceptModel.loadSyllabusFromServer("9999");
		assertFalse(new File(dataDir, "syllabus/9999.app").exists());
		assertNull(IconceptModel.syllabusDefinitions.get(9999L));
	}

	@Test
	public void storedAttemptsGivePercentiles() throws Exception {
		String base = IconceptModel.remoteServerBaseURL;
		List<NameValuePair> attempt = new ArrayList<NameValuePair>();
		attempt.add(new BasicNameValuePair("data", "<assessmentAttempt percentage=\"40\"/>"));
		// Users 1001 and 1002 each post an attempt at assessment 4001 (ids A1 and B1, 40 and 90
		// percent) in the "data" form field; the path carries the user, assessment and attempt id.
		assertNotNull(IconceptUtil.getURLResponse(base + "/mobile/1001/storeassessattempt/4001/attempt/A1.htm", null, attempt, null));
		attempt.set(0, new BasicNameValuePair("data", "<assessmentAttempt percentage=\"90\"/>"));
		assertNotNull(IconceptUtil.getURLResponse(base + "/mobile/1002/storeassessattempt/4001/attempt/B1.htm", null, attempt, null));

		List<NameValuePair> user = new ArrayList<NameValuePair>();
		user.add(new BasicNameValuePair("userId", "1001"));
		InputStream stats = IconceptUtil.getURLResponse(base + "/mobile/fetchAssessmentStats.htm", null, user, null);
		// The stats for user 1001 must name its attempt A1 with the percentile the server gives,
		// 25.
		assertTrue(IconceptUtil.convertStreamToString(stats).contains("<assessmentAttempt id=\"A1\" assessmentId=\"4001\" percentile=\"25\"/>"));
	}

	@Test
	public void twoPendingRequestsEachAnswerTheirOwnListener() throws Exception {
		String loginUri = "/mobile/login.app?deviceId=dev1&emailId=" + EMAIL + "&daysDiff=10&passwd="
				+ IconceptUtil.getMD5Signature("learn123".getBytes());
		String profileUri = "/mobile/1001/profile.app?deviceId=dev1&ICONCEPTSESSIONID=none";
		Listener login = new Listener(context);
		Listener profile = new Listener(context);
		// Both tasks use the same arguments as request(); only the listener and the URI differ.
		ServerRequestTask loginTask = new ServerRequestTask(login, IconceptModel.remoteServerBaseURL, loginUri, null, false, "post", "");
		ServerRequestTask profileTask = new ServerRequestTask(profile, IconceptModel.remoteServerBaseURL, profileUri, null, false, "post", "");

		// Both tasks are started before either is awaited, so each result has to reach its own
		// listener.
		loginTask.execute();
		profileTask.execute();

		assertEquals("success", new JSONObject(await(login, loginUri).response).getString("code"));
		// The profile request uses session "none" and must fail even though the login beside it
		// succeeds.
		assertNull(await(profile, profileUri).response);
		assertEquals("Session expired !", profile.error);
	}

	/** Runs a ServerRequestTask as the app does ("post", no form) and waits for its callback. */
	private Listener request(String uri) throws Exception {
		Listener listener = new Listener(context);
		// The empty last argument and "post" are the form the app uses, as this method's comment
		// says.
		new ServerRequestTask(listener, IconceptModel.remoteServerBaseURL, uri, null, false, "post", "").execute();
		return await(listener, uri);
	}

	/** Runs the main looper until the listener is called back. */
	private static Listener await(Listener listener, String uri) throws InterruptedException {
		// Gives a 10-second limit. Each pass runs callbacks posted to the main looper, then sleeps
		// briefly so the request can finish in the background.
		long end = System.currentTimeMillis() + 10000;
		while (!listener.done && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// The message names the URI, so a timeout shows which request never called back.
		assertTrue("no callback for " + uri, listener.done);
		return listener;
	}


	/** The screen's part: ServerRequestTask calls back the context it was given. */
	static class Listener extends ContextWrapper implements ServerRequestListener {
		/**
		 * Volatile so the loop in await sees a write made on any thread.
		 */
		volatile boolean done;
		/**
		 * Set only on success; error is set only on failure, and either one sets done.
		 */
		String response;
		String error;

		Listener(Context base) {
			super(base);
		}

		@Override
		public void onExceptionOccured(String requestUrl, String ex) {
			error = ex;
			done = true;
		}

		@Override
		public void onResponseReceived(String requestUrl, String response) {
			this.response = response;
			done = true;
		}

		@Override
		public void showLoadingDialog(String message) {
		}

		@Override
		public void dismissLoadingDialog() {
		}

		@Override
		public Map<String, String> getRequestHeaders(String requestUrl) {
			// Null means the tasks send no extra request headers.
			return null;
		}
	}
}
