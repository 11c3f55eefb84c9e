/*
 * Tests the home screen's settings popup, the pengala brand's settings screen and manage space
 * against the local content server, through HomeFixture. Each test starts signed in, opens a
 * screen, clicks one control, and calls f.settle() before checking anything the click started in
 * the background. The checks then look at preferences, started intents, alerts, toasts and files.
 * tearDown restores the brand property and the session id, which two of the tests change on shared
 * statics.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallatia.database.helper.DBHelper;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * The home's settings popup (change board, activate, logout, buy), the pengala brand's settings
 * screen, and manage space.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards; its root goes to the
	 * fixture, so server data and created files never outlive a test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so every test gets its own fixture and server.
	 */
	private final HomeFixture f = new HomeFixture();

	@Before
	public void setUp() throws Exception {
		f.setUp(tmp.getRoot());
		f.signIn(HomeFixture.profile(HomeFixture.unit(HomeFixture.FUTURE)));
	}

	@After
	public void tearDown() {
		// appProperties is static and shared, and the pengala test switches the brand. Without
		// this reset, later tests would run as that brand.
		IconceptUtil.appProperties.setProperty("brand", "ln");
		IconceptModel.ICONCEPTSESSIONID = null;
		f.tearDown();
	}

	/** Opens the settings popup from the user image; returns its content. */
	private static View openSettings(StudyClassActivity home) {
		home.findViewById(R.id.userImg).performClick();
		// The popup is read from a private field by name, so renaming that field in
		// StudyClassActivity breaks this helper.
		PopupWindow popup = ReflectionHelpers.getField(home, "popUpWindowLogOut");
		assertTrue(popup.isShowing());
		// "Asha" comes from the profile signed in during setUp, which shows the popup reflects the
		// current user.
		assertEquals("Asha", ((TextView) popup.getContentView().findViewById(R.id.userNameText)).getText().toString());
		return popup.getContentView();
	}

	@Test
	public void changeBoardShowsTheOtherBoardsClasses() throws Exception {
		StudyClassActivity home = f.homeWithBoard(1);
		assertEquals(Arrays.asList("8"), HomeFixture.classButtons(home));

		openSettings(home).findViewById(R.id.changeBoardBtn).performClick();
		// Clicking change board clears the stored board; the -1 default confirms the key is gone
		// before a new choice is made.
		assertEquals(-1L, home.getSharedPreferences("LNPref", 0).getLong("board", -1));
		HomeFixture.chooseBoard(2);
		f.settle();
		// Choosing the second board stores id 2, and after settling the home shows that board's
		// name and only its class, 9 instead of 8.
		assertEquals(2L, home.getSharedPreferences("LNPref", 0).getLong("board", -1));
		assertEquals("ICSE", ((TextView) home.findViewById(R.id.boardName)).getText().toString());
		assertEquals(Arrays.asList("9"), HomeFixture.classButtons(home));
	}

	@Test
	public void activateOpensTheActivationPage() throws Exception {
		StudyClassActivity home = f.homeWithBoard(1);
		openSettings(home).findViewById(R.id.activateBtn).performClick();
		Intent activation = shadowOf(home).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), activation.getComponent().getClassName());
		// The activation page is asked for with activate=true and no sdcard extra, and the home
		// finishes behind it.
		assertTrue(activation.getBooleanExtra("activate", false));
		assertFalse(activation.hasExtra("sdcard"));
		assertTrue(home.isFinishing());
	}

	@Test
	public void logoutSignsOutAtTheServerAndStartsAgain() throws Exception {
		StudyClassActivity home = f.homeWithBoard(1);
		openSettings(home).findViewById(R.id.logoutBtn).performClick();
		f.settle();
		assertTrue(home.loggedOut);
		assertNull(IconceptModel.getUserProfile());
		// A successful logout empties the whole LNPref file, not just the user's keys.
		assertTrue(home.getSharedPreferences("LNPref", 0).getAll().isEmpty());
		Intent start = shadowOf(home).getNextStartedActivity();
		assertEquals(DemoActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(home.isFinishing());
		// the profile stays on the device for the next sign-in
		assertTrue(new File(f.app.getFilesDir(), "login.app").isFile());
	}

	@Test
	public void logoutWithoutTheServerKeepsTheUserAndSaysWhy() throws Exception {
		StudyClassActivity home = f.homeWithBoard(1);
		// With the server down, the logout request fails, so the user, the preferences and the
		// home screen all stay as they were.
		f.stopServer();
		openSettings(home).findViewById(R.id.logoutBtn).performClick();
		f.settle();
		assertFalse(home.loggedOut);
		assertNotNull(IconceptModel.getUserProfile());
		assertNotNull(HomeFixture.alertSaying(
				"Unable to sign in as different user as we are unable to communicate with the server"));
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.isFinishing());
	}

	@Test
	public void refreshSignsInAgainWithTheCredentialsInTheFormBody() throws Exception {
		StudyClassActivity home = f.homeWithBoard(1);
		// as the sign-in page left it
		IconceptUtil.saveHashPasswordPref(home, IconceptUtil.getMD5Signature(SignInFixture.PASSWORD.getBytes()));
		List<String> urls = TestHost.recordRequestUrls();

		openSettings(home).findViewById(R.id.refreshButton).performClick();
		f.settle();

		// Recording stops before the assertions, so the list checked is exactly what the refresh
		// sent.
		TestHost.stopRecordingRequests();
		assertNotNull(home.getSharedPreferences("LNData", 0).getString("LNUserIconceptSessionId", null));
		// A login.app request must appear while no URL contains passwd, so the password never
		// travels in a query string.
		assertTrue(urls.toString(), urls.toString().contains("/mobile/login.app?") && !urls.toString().contains("passwd"));
	}

	@Test
	public void buyOpensThePurchasePageWhichAnswersUnpaid() throws Exception {
		StudyClassActivity home = f.homeWithBoard(1);
		// A known session id makes the expected buy URL predictable; tearDown clears it again.
		IconceptModel.ICONCEPTSESSIONID = "S42";
		openSettings(home).findViewById(R.id.buy_button).performClick();
		Intent buy = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(f.server.getBaseURL() + "/user/buy.htm?ICONCEPTSESSIONID=S42", buy.getDataString());

		// The test fetches the purchase URL itself to check that the server answers 200 with a
		// page marking the user unpaid.
		HttpURLConnection page = (HttpURLConnection) new URL(buy.getDataString()).openConnection();
		assertEquals(200, page.getResponseCode());
		InputStream in = page.getInputStream();
		String html = IconceptUtil.convertStreamToString(in);
		assertTrue(html, html.contains("unpaid"));
	}

	@Test
	public void pengalaSettingsOfferItsBoardsAndLoginSwitchesUser() throws Exception {
		// Switched before the home is built, since the home's behaviour depends on the brand.
		IconceptUtil.appProperties.setProperty("brand", "pengala");
		// the pengala brand's home shows only its way back
		StudyClassActivity home = HomeFixture.home();
		AlertDialog banner = HomeFixture.alertSaying("Oops. Content not specified. Please open a video from the Vidyanext app");
		assertNotNull(banner);
		banner.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		f.settle();
		assertEquals("com.pengala.LAUNCH", shadowOf(home).getNextStartedActivity().getAction());

		HomeFixture.subscribe(HomeFixture.PACKAGE);
		// opened as DemoActivity opens it after a sync, with no profile read yet
		Intent synced = new Intent(f.app, PengalaSettings.class).putExtra("IF_REGISTERED_OFFLINE", false);
		PengalaSettings settings = Robolectric.buildActivity(PengalaSettings.class, synced).setup().get();
		f.settle();
		assertEquals("Welcome  asha@example.org !", ((TextView) settings.findViewById(R.id.welcum_text)).getText().toString());
		// only boards 1, 2 and 15 are offered, after the placeholder
		Spinner boards = (Spinner) settings.findViewById(R.id.boardSpinner);
		// Position 0 is a placeholder with id -10, not a board.
		assertEquals(-10L, boards.getItemIdAtPosition(0));
		assertEquals(3, boards.getCount());
		assertFalse(HomeFixture.boardIds(boards).contains(3L));
		HomeFixture.choose(boards, 2);
		assertEquals(2L, settings.getSharedPreferences("LNPref", 0).getLong("board", -1));
		assertEquals("ICSE", IconceptModel.selectedBoard.name);

		settings.findViewById(R.id.loginBtn).performClick();
		// Unlike the home's logout, which keeps login.app, this login button deletes it along with
		// every LNPref entry and the profile in memory.
		assertFalse(new File(f.app.getFilesDir(), "login.app").exists());
		assertTrue(settings.getSharedPreferences("LNPref", 0).getAll().isEmpty());
		assertNull(IconceptModel.getUserProfile());
		assertEquals(DemoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	/**
	 * Creates parent folders and an empty file. The assertion also passes when the file already
	 * exists as a regular file, so a repeated call is harmless.
	 */
	private static File file(File dir, String name) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		// createNewFile returns false for an existing file, hence the isFile fallback.
		assertTrue(file.createNewFile() || file.isFile());
		return file;
	}

	@Test
	public void manageSpaceDeletesTheContentThenThePrivateData() throws Exception {
		File content = f.copyFromServer("/content/6001.app");
		File assessment = f.copyFromServer("/assessment/4001.app");
		File syllabus = f.copyFromServer("/syllabus/2001.app");
		File second = tmp.newFolder("second");
		File secondContent = file(second, "content/6002.app");
		SharedPreferences data = f.app.getSharedPreferences("LNData", 0);
		// The primary and secondary paths point at two separate roots, so the content delete must
		// walk both to remove 6002.app.
		data.edit().putString("LNPathPrimary", f.dataDir.getAbsolutePath()).putString("LNPathSecondary", second.getAbsolutePath())
				.commit();
		IconceptModel.setUserProfile(IconceptUtil.getUserProfileXML(f.app));
		// The user is saved into the database so that iconcept.db exists before the private data
		// delete is checked.
		new DBHelper(f.app).saveUserInfo(IconceptModel.getUserProfile(), 0);
		File login = new File(f.app.getFilesDir(), "login.app");
		File lib = file(f.app.getFilesDir(), "libFileLoader.so");
		File appDir = f.app.getFilesDir().getParentFile();

		ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		// The buttons are found by position: the first child of the content view holds them, child
		// 2 deletes content and child 1 deletes private data. Reordering the layout breaks these
		// indexes.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) manage.findViewById(android.R.id.content)).getChildAt(0);

		buttons.getChildAt(2).performClick();
		f.settle();
		assertEquals("Data deleted.", ShadowToast.getTextOfLatestToast());
		assertFalse(content.exists());
		assertFalse(assessment.exists());
		assertFalse(secondContent.exists());
		// only content and tests go
		assertTrue(syllabus.isFile());
		assertTrue(login.isFile());

		buttons.getChildAt(1).performClick();
		assertEquals("Private data deleted.", ShadowToast.getTextOfLatestToast());
		// The private data delete removes the database, the LNData preferences and login.app. It
		// keeps the native library and the syllabus in the external data folder.
		assertFalse(manage.getDatabasePath("iconcept.db").exists());
		assertFalse(new File(appDir, "shared_prefs/LNData.xml").exists());
		assertFalse(login.exists());
		assertTrue(lib.isFile());
		assertTrue(syllabus.isFile());
	}

	@Test
	public void contentOfTheOldDataPathIsDeletedWhenNoPrimaryIsStored() throws Exception {
		File old = tmp.newFolder("old");
		File content = file(old, "content/6001.app");
		File assessment = file(old, "assessment/4001.app");
		// Only the older LNPath key is set, with no LNPathPrimary, so the content delete has to
		// fall back to that path to find the files.
		f.app.getSharedPreferences("LNData", 0).edit().putString("LNPath", old.getAbsolutePath()).commit();

		ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		((ViewGroup) ((ViewGroup) manage.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
		f.settle();
		assertFalse(content.exists());
		assertFalse(assessment.exists());
	}
}
