/*
 * Drives start-up and sign-in through DemoActivity, WelcomeFragment and RegisterActivity under
 * Robolectric, checking the dialogs, preferences, files and next started activities each path
 * leaves. Every test gets a fresh SignInFixture rooted in its own temporary folder, which supplies
 * the content server, the data folder, the online or offline state and a stored profile when
 * asked. Tests arrange server data or profile state first, then launch and settle, then assert.
 * The version list the server hands out is rewritten per test to pick the prompt. Dialog texts
 * come from Robolectric's shadow dialogs and started screens from the activity's shadow.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zallatia.bo.UserProfile;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.fragment.WelcomeFragment;
import com.zallatia.jsinterface.RegisterInterface;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Start-up and online sign-in: DemoActivity, WelcomeFragment,
 * RegisterActivity with LoginWebViewClient and RegisterInterface, against the content server
 * replacement. The native stand-in refuses every profile signature, so online sign-in ends at the
 * app's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpJobsTest {

	private static final String UPDATE = "There is an update to this app";
	/**
	 * Only the start of the refusal message is compared (with startsWith), because the error code
	 * that follows it varies.
	 */
	private static final String REFUSED = "Profile validation  failed with error code:";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One fixture per test instance; setUp roots it in the rule's temporary folder, so no data
	 * folder or server state carries over between tests.
	 */
	private final SignInFixture f = new SignInFixture();

	@Before
	public void setUp() throws Exception {
		f.setUp(tmp.getRoot());
	}

	@After
	public void tearDown() {
		f.tearDown();
	}

	/**
	 * setup() runs the activity through create, start and resume, and settle() then runs the work
	 * that start-up queued, so dialogs and started activities exist before the caller asserts.
	 */
	private DemoActivity launch(Intent intent) {
		ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class, intent);
		DemoActivity activity = controller.setup().get();
		f.settle();
		return activity;
	}

	private DemoActivity launch() {
		return launch(new Intent(f.app, DemoActivity.class));
	}

	/**
	 * Replaces the version list in the server's data folder with a single entry; the next launch's
	 * version check reads it, and isOptionalUpgrade picks between the remind-later prompt and the
	 * compulsory one.
	 */
	private void versionList(String versionName, String optional) throws Exception {
		Files.write(new File(f.serverData, "clientVersionList.app").toPath(), ("<versions><version versionName=\"" + versionName
				+ "\" isOptionalUpgrade=\"" + optional + "\"/></versions>").getBytes("UTF-8"));
	}

	private static View welcome(DemoActivity activity) {
		// The welcome fragment is looked up by the tag equal to its class name; a null result
		// fails the test with the message rather than a later NullPointerException.
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(WelcomeFragment.class.getName());
		assertNotNull("the welcome screen is shown", fragment);
		return fragment.getView();
	}

	/**
	 * Robolectric removes the intent it returns, so a second call gives the following started
	 * activity or null, which is how a test shows that exactly one screen was started.
	 */
	private static Intent next(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static List<String> dialogMessages() {
		List<String> messages = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only alert dialogs still showing and carrying a message are kept, in the order they
			// were shown, so a dismissed prompt does not count.
			if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null) {
				messages.add(shadowOf((AlertDialog) d).getMessage().toString());
			}
		}
		return messages;
	}

	@Test
	public void startUpSetsUpItsDataFolderAndPromptsForTheUpdateTheVersionListNames() throws Exception {
		// "2.0" with an optional upgrade differs from the "1.0" the no-prompt test treats as
		// installed, so the optional prompt with its remind-later button is expected.
		versionList("2.0", "true");

		DemoActivity activity = launch();

		// Start-up must record the fixture's data folder both in the model and in the LNData
		// preferences, take the server URL from the data folder's settings and stamp the last
		// access time.
		assertEquals(f.dataDir.getAbsolutePath(), IconceptModel.externalStorageDirPrimary);
		assertEquals(f.dataDir.getAbsolutePath(), f.app.getSharedPreferences("LNData", 0).getString("LNPathPrimary", null));
		assertEquals(f.server.getBaseURL(), IconceptModel.remoteServerBaseURL);
		assertTrue(f.app.getSharedPreferences("LNData", 0).getString("LAST_VIEW", "").startsWith("LastAccessTime:"));
		assertEquals(SignInFixture.DEVICE_ID, IconceptModel.DEVICE_ID);

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(UPDATE, shadowOf(prompt).getTitle().toString());
		assertEquals("What would you like to do.", SignInFixture.alertMessage());
		// The negative button is pressed, then settle() runs the start-up work the prompt was
		// holding back.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		f.settle();

		// "Remind Me Later" goes on: school info copied from the assets and read, first-run welcome
		assertTrue(new File(f.dataDir, "schoolInfo.app").isFile());
		assertFalse(IconceptModel.getSchoolInfo().studyClasses.isEmpty());
		assertTrue(new File(activity.getFilesDir(), "installComplete.app").isFile());
		assertTrue(SignInFixture.visibleTexts(welcome(activity)).contains("Welcome to the world of"));
	}

	@Test
	public void noPromptWhenTheListNamesTheInstalledVersion() throws Exception {
		versionList("1.0", "true");

		DemoActivity activity = launch();

		// alertMessage() is null when no alert with a message shows, so no prompt appeared and
		// start-up went on to the welcome screen.
		assertNull(SignInFixture.alertMessage());
		welcome(activity);
	}

	@Test
	public void versionListWithoutAVersionGoesStraightOn() throws Exception {
		// A list with no version element must not prompt either.
		Files.write(new File(f.serverData, "clientVersionList.app").toPath(), "<versions/>".getBytes("UTF-8"));

		DemoActivity activity = launch();

		assertNull(SignInFixture.alertMessage());
		welcome(activity);
	}

	@Test
	public void offlineItGoesStraightOnWithoutAskingTheServer() throws Exception {
		versionList("2.0", "false");
		// The server is stopped as well as the fixture going offline, so a request would fail;
		// reaching the welcome screen without a prompt shows no request was needed.
		f.server.stop();
		f.server = null;
		f.goOffline();

		DemoActivity activity = launch();

		assertNull(SignInFixture.alertMessage());
		welcome(activity);
	}

	@Test
	public void mandatoryUpdateOffersOnlyTheStore() throws Exception {
		versionList("2.0", "false");

		DemoActivity activity = launch();

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("It is compulsory to update the Application", SignInFixture.alertMessage());
		// For a compulsory update the remind-later button is hidden, leaving only the store
		// button.
		assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// Pressing the store button must open the app's store page by a VIEW intent and finish the
		// activity.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		f.settle();

		Intent store = next(activity);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.zallatia"), store.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thePromptComesOnTheFirstOfEveryFourLaunches() throws Exception {
		versionList("2.0", "true");
		// laterRun() makes the launches count as later runs rather than a first run.
		f.laterRun();
		List<Boolean> prompted = new ArrayList<Boolean>();
		for (int i = 0; i < 5; i++) {
			// Clearing the shadow's dialogs before each launch keeps the latest dialog belonging
			// to that launch only.
			ShadowAlertDialog.reset();
			launch();
			prompted.add(UPDATE.equals(titleOfLatestDialog()));
		}
		// Five launches give prompts on the first and fifth: one prompt in every four launches.
		assertEquals("[true, false, false, false, true]", prompted.toString());
	}

	private static String titleOfLatestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A missing or dismissed dialog counts as no prompt; String.valueOf turns a null title
		// into "null", which never equals UPDATE.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void firstRunWelcomeLeadsToLogin() throws Exception {
		DemoActivity activity = launch();
		View view = welcome(activity);
		// On a first run only the first welcome layout shows until continue is pressed.
		assertEquals(View.GONE, view.findViewById(R.id.secondScreenLayout).getVisibility());

		view.findViewById(R.id.continueBtn).performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.secondScreenLayout).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.firstScreenlayout).getVisibility());
		// The second layout's text must end with the installed notice; the login button then
		// starts RegisterActivity and finishes the welcome's activity.
		assertTrue(((TextView) view.findViewById(R.id.text1)).getText().toString().endsWith(" is installed! "));

		view.findViewById(R.id.loginButton).performClick();
		assertEquals(RegisterActivity.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineWelcomeLeadsToOfflineLogin() throws Exception {
		f.goOffline();
		DemoActivity activity = launch();
		View view = welcome(activity);

		view.findViewById(R.id.continueBtn).performClick();
		// Offline, the same second screen ends with the offline-login text instead.
		assertTrue(((TextView) view.findViewById(R.id.text1)).getText().toString().endsWith("proceed with Offline mode login."));

		view.findViewById(R.id.loginButton).performClick();
		// The login button first shows the no-connection alert; only its positive button leads to
		// OfflineRegistrationActivity.
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(SignInFixture.alertMessage().startsWith("Device does not seem to have internet connection."));
		offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		f.settle();
		assertEquals(OfflineRegistrationActivity.class.getName(), next(activity).getComponent().getClassName());
	}

	@Test
	public void laterRunsWithoutAProfileGoStraightToLogin() throws Exception {
		f.laterRun();
		DemoActivity online = launch();
		// Without a stored profile a later run skips the welcome screen: online it starts
		// RegisterActivity, offline OfflineRegistrationActivity.
		assertEquals(RegisterActivity.class.getName(), next(online).getComponent().getClassName());

		f.goOffline();
		DemoActivity offline = launch();
		assertEquals(OfflineRegistrationActivity.class.getName(), next(offline).getComponent().getClassName());
	}

	private RegisterActivity register(Intent intent) throws Exception {
		// RegisterActivity is built directly, with no DemoActivity start-up before it, so the
		// fixture's data folder is put in place first.
		f.useDataFolder();
		return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
	}

	private static RegisterInterface bridge(RegisterActivity activity) {
		// The object the WebView exposes under the name the server's page script calls, so tests
		// can make the page's calls themselves.
		return (RegisterInterface) shadowOf(activity.webView).getJavascriptInterface("registerInterface");
	}

	@Test
	public void loginPageOfTheServerHandsAProfileThatTheCheckRefuses() throws Exception {
		RegisterActivity activity = register(new Intent());
		String base = f.server.getBaseURL();

		String url = shadowOf(activity.webView).getLastLoadedUrl();
		// The login page is loaded from the server with the brand and clientVersion parameters.
		assertEquals(base + "/mobile/login_user_input.htm?brand=ln&clientVersion=1", url);
		assertTrue(SignInFixture.fetch(url).contains("action=\"login_user_input.htm\""));

		// the page's form, submitted as the WebView would, answers the call the page makes
		String signedIn = SignInFixture.fetch(base + "/mobile/login_user_input.htm", "brand", "ln",
				"emailId", SignInFixture.EMAIL, "password", SignInFixture.PASSWORD);
		// The returned page's storeProfile call is parsed for its arguments; the first must be the
		// profile the server holds for the fixture's user.
		List<String> args = SignInFixture.scriptArguments(signedIn, "registerInterface.storeProfile");
		assertEquals(f.serverProfile(), args.get(0));
		bridge(activity).storeProfile(args.get(0), args.get(1), args.get(2));

		String message = SignInFixture.alertMessage();
		assertTrue(message, message.startsWith(REFUSED) && !message.contains(":-"));
		// The refusal must leave nothing behind: no login file for the user, no current user id,
		// no stored password and no next screen.
		assertFalse(new File(activity.getFilesDir(), SignInFixture.USER_ID + "/login.app").exists());
		assertNull(f.app.getSharedPreferences("LNPref", 0).getString("CurrentUserId", null));
		assertNull(f.app.getSharedPreferences("LNData", 0).getString("LNUserPassword", null));
		assertNull(next(activity));
	}

	@Test
	public void activationAndCardUnlockLoadTheirPages() throws Exception {
		// The activate extra switches the page to user activation; copying that intent and adding
		// sdcard switches it to the card page.
		Intent activate = new Intent().putExtra("activate", true);
		RegisterActivity activation = register(activate);
		String url = shadowOf(activation.webView).getLastLoadedUrl();
		assertEquals(f.server.getBaseURL() + "/mobile/activate_user_input.htm?brand=ln", url);
		assertTrue(SignInFixture.fetch(url).contains("name=\"productKey\""));

		RegisterActivity card = register(new Intent(activate).putExtra("sdcard", true));
		assertEquals(f.server.getBaseURL() + "/mobile/activate_sdcard_input.htm?brand=ln", shadowOf(card.webView).getLastLoadedUrl());
	}

	@Test
	public void pageThatFailsToLoadShowsTheErrorPageAndRetriesItsForm() throws Exception {
		RegisterActivity activity = register(new Intent());
		WebView webView = activity.webView;
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String failing = f.server.getBaseURL() + "/mobile/register_user_input.htm?x=1";

		// A page start followed by a connection error is what the client sees when a load fails;
		// settle() lets its handling run.
		client.onPageStarted(webView, failing, null);
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", failing);
		f.settle();

		assertEquals("file:///android_asset/ShowError.html", shadowOf(webView).getLastLoadedUrl());
		// open() throws when the asset is missing, so this checks the error page the WebView was
		// sent to is shipped.
		activity.getAssets().open("ShowError.html").close();
		// The retry URL is the failed URL without its query string, kept on the bridge for the
		// error page and reloaded by the alert's retry button.
		String retryUrl = f.server.getBaseURL() + "/mobile/register_user_input.htm";
		assertEquals(retryUrl, bridge(activity).getErrorURL());
		assertEquals("Seems your internet connection is slow, please Retry..", SignInFixture.alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		f.settle();
		assertEquals(retryUrl, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void storedProfileLogsInAutomaticallyAndTheProfileCheckRefuses() throws Exception {
		String profile = f.serverProfile();
		f.laterRun();
		f.storeProfile(SignInFixture.USER_ID, profile);
		// Request URLs are recorded from here until stopRecordingRequests, covering only the
		// automatic login of this launch.
		List<String> urls = TestHost.recordRequestUrls();

		DemoActivity activity = launch();

		TestHost.stopRecordingRequests();
		// the credentials go in the form body, not in the URL
		assertTrue(urls.toString(), urls.toString().contains("/mobile/login.app?") && !urls.toString().contains("passwd"));
		// The session from the automatic login is kept in the LNData preferences and in the model,
		// and both must match.
		String sessionId = f.app.getSharedPreferences("LNData", 0).getString("LNUserIconceptSessionId", null);
		assertNotNull("auto-login got a session", sessionId);
		assertEquals(sessionId, IconceptModel.ICONCEPTSESSIONID);
		String message = SignInFixture.alertMessage();
		assertTrue(message, message != null && message.startsWith(REFUSED) && !message.contains(":-"));
		assertNull(next(activity));
		// The refusal leaves the stored profile file as it was.
		assertEquals(profile, new String(Files.readAllBytes(IconceptUtil.getUserProfileFile(activity).toPath()), "UTF-8"));
	}

	@Test
	public void refusedAutoLoginShowsTheLoginPage() throws Exception {
		f.laterRun();
		f.storeProfile(SignInFixture.USER_ID, f.serverProfile());
		SharedPreferences data = f.app.getSharedPreferences("LNData", 0);
		// The stored password is replaced with the MD5 of a different word, so the server refuses
		// the automatic login.
		data.edit().putString("LNUserPassword", IconceptUtil.getMD5Signature("wrong".getBytes())).commit();

		// Built without launch() because settle()'s return value is checked here.
		DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
		// the version list and the login, and no request for the profile without a session
		assertEquals(2, f.settle());

		assertEquals(RegisterActivity.class.getName(), next(activity).getComponent().getClassName());
		// A refused login stores no session id.
		assertNull(data.getString("LNUserIconceptSessionId", null));
	}

	@Test
	public void userRegisteredOfflineIsSyncedAndARefusedSyncOnlyShowsTheLoginPage() throws Exception {
		f.laterRun();
		// what the offline registration leaves: the user's profile, with a name of two words, to be synced
		f.storeProfile(SignInFixture.USER_ID, f.serverProfile().replace("userName=\"Asha\"", "userName=\"Ravi Kumar\""));
		UserProfile user = new UserProfile();
		user.userId = SignInFixture.USER_ID;
		// The user is also saved in the database, alongside the stored profile.
		new DBHelper(f.app).saveUserInfo(user, 1);

		DemoActivity synced = launch();
		// A successful sync starts StudyClassActivity and stores a session id.
		assertEquals(StudyClassActivity.class.getName(), next(synced).getComponent().getClassName());
		assertNotNull(f.app.getSharedPreferences("LNData", 0).getString("LNUserIconceptSessionId", null));

		// Altering part of the stored profile makes the check refuse it; the refusal then starts
		// only RegisterActivity, shown by the second next() being null.
		f.storeProfile(SignInFixture.USER_ID, f.serverProfile().replace("70c9a296", "00000000"));
		DemoActivity refused = launch();
		assertEquals(RegisterActivity.class.getName(), next(refused).getComponent().getClassName());
		assertNull(next(refused));
	}

	@Test
	public void offlineTheStoredProfileIsCheckedAndRefused() throws Exception {
		f.laterRun();
		f.storeProfile(SignInFixture.USER_ID, f.serverProfile());
		f.goOffline();

		DemoActivity activity = launch();

		List<String> messages = dialogMessages();
		// Offline the check shows two messages in order: the refusal with its code, then the
		// generic validation failure; no screen is started.
		assertEquals(2, messages.size());
		assertTrue(messages.get(0), messages.get(0).startsWith(REFUSED));
		assertEquals("Profile Validation failed", messages.get(1));
		assertNull(next(activity));
	}

	/**
	 * A content URI another app could ask to view.
	 */
	private static final String CONTENT = "lncontent://swfhost/data/swfs/clock.swf";

	@Test
	public void requestOfAnotherAppIsKeptThroughLoginAndHandedOn() throws Exception {
		Intent wanted = new Intent(Intent.ACTION_VIEW, Uri.parse(CONTENT)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		f.laterRun();
		// URISTR carries the wanted intent as an intent-scheme URI string; DemoActivity must hand
		// it and CONTENT_LOCATION on to the login screen unchanged.
		Intent launcher = new Intent(f.app, DemoActivity.class)
				.putExtra("URISTR", wanted.toUri(Intent.URI_INTENT_SCHEME)).putExtra("CONTENT_LOCATION", "/sdcard/x");

		Intent login = next(launch(launcher));
		assertEquals(RegisterActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(wanted.toUri(Intent.URI_INTENT_SCHEME), login.getStringExtra("URISTR"));
		assertEquals("/sdcard/x", login.getStringExtra("CONTENT_LOCATION"));

		RegisterActivity activity = register(login);
		// After sign-in, showStudyClasses() must start the kept request instead of the study
		// classes and finish the activity.
		bridge(activity).showStudyClasses();

		Intent handedOn = next(activity);
		assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
		assertEquals(Uri.parse(CONTENT), handedOn.getData());
		assertEquals("/sdcard/x", handedOn.getStringExtra("CONTENT_LOCATION"));
		// The read permission flag the requester added is not carried into the started intent.
		assertEquals(0, handedOn.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void requestForAScreenNotOpenToOtherAppsIsDropped() throws Exception {
		// An explicit intent naming the app's own StudyClassActivity: showStudyClasses() must
		// start nothing and leave the activity open.
		Intent inner = new Intent().setClassName("com.zallatia", StudyClassActivity.class.getName());
		RegisterActivity activity = register(new Intent().putExtra("URISTR", inner.toUri(Intent.URI_INTENT_SCHEME)));

		bridge(activity).showStudyClasses();

		assertNull(next(activity));
		assertFalse(activity.isFinishing());
	}
}
