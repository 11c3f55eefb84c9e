/*
 * Exercises the offline sign-in screens by typing into their fields, clicking their buttons and
 * reading back toasts, text views, LNPref and started intents. Before each test the fixture is set
 * up, pointed at its data folder and put offline. Every path ends refused. Login from the user
 * list or from the email form fails. Offline registration and offline activation each produce a
 * request code and reject the confirmation code. The card unlock screen leaves no profile file
 * behind. The packed helper lets tests check which value a request code carries in its low bits.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import air.extensions.ContentDataFunction;

import com.zallatia.bo.UserProfile;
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

import java.io.File;
import java.nio.file.Files;

/**
 * Offline sign-in: OfflineRegistrationActivity (login from the LNUser table, offline
 * registration with a product key), OfflineActivationActivity and SDCardUnlockActivity. The
 * request codes come from ActivationUtil; every confirmation code meets the native signature
 * check, which the stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSignInJobsTest {

	/**
	 * Message shown when a well-formed confirmation code reaches the check and is rejected.
	 */
	private static final String BAD_CODE = "Please enter the valid confirmation code. Error code: -2";
	/** Digits 5, 10 and 15 of the key name the package: 519, the generic one the user picks from a list. */
	private static final String GENERIC_KEY = "0000-5000-0100-0090";
	/** Names package 605. */
	private static final String KEY_605 = "0000-6000-0000-0050";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final SignInFixture f = new SignInFixture();

	@Before
	public void setUp() throws Exception {
		f.setUp(tmp.getRoot());
		f.useDataFolder();
		f.goOffline();
	}

	@After
	public void tearDown() {
		f.tearDown();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Pops the oldest intent the screen started, or null when it started none, so an assertNull on
	 * it proves that no screen opened.
	 */
	private static Object next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The number a request code "TA<digits><check digit>..." packs, read from its first `digits` digits. */
	private static long packed(String requestCode, int digits) {
		// Skips the "TA" prefix and parses the next digits as one number. For a code
		// "TA00000000030015" with digits = 13, the substring is "0000000003001", giving 3001;
		// masking with 0xFFFFFF keeps its low 24 bits, still 3001.
		return Long.parseLong(requestCode.substring(2, 2 + digits));
	}

	@Test
	public void usersOfTheTableAreListedAndAChosenOneMeetsTheProfileCheck() throws Exception {
		f.storeProfile(SignInFixture.USER_ID, f.serverProfile());
		// a switch of user clears LNPref but leaves the table and the profile folders
		f.app.getSharedPreferences("LNPref", 0).edit().clear().commit();
		UserProfile user = new UserProfile();
		user.userId = SignInFixture.USER_ID;
		user.userName = "Asha";
		user.emailId = SignInFixture.EMAIL;
		// Stored as the MD5 of the password bytes, the form that the login compares against.
		user.password = IconceptUtil.getMD5Signature(SignInFixture.PASSWORD.getBytes());
		// With a row in the LNUser table, the screen opens on the user list rather than the email
		// form.
		new DBHelper(f.app).saveUserInfo(user, 0);

		OfflineRegistrationActivity activity = Robolectric.buildActivity(OfflineRegistrationActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_listViewUsers).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.include_usernamePassword).getVisibility());
		ListView list = (ListView) activity.findViewById(R.id.listview_users);
		assertEquals(1, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.username);
		assertEquals(SignInFixture.EMAIL, row.getText().toString());

		row.performClick();
		// The row click records the chosen user as current in LNPref before the profile check; the
		// check then ends in the toast, and no screen opens.
		assertEquals(SignInFixture.USER_ID, f.app.getSharedPreferences("LNPref", 0).getString("CurrentUserId", null));
		assertEquals("Try again in Online mode", SignInFixture.toast());
		assertNull(next(activity));
	}

	@Test
	public void emailAndPasswordLoginRefusesBeforeAndAtTheProfileCheck() throws Exception {
		f.storeProfile(SignInFixture.USER_ID, f.serverProfile());
		// after a switch of user no user is current: each user's folder is read
		f.app.getSharedPreferences("LNPref", 0).edit().clear().commit();
		// Nothing was written to the user table, so the email and password form is shown instead
		// of the list.
		OfflineRegistrationActivity activity = Robolectric.buildActivity(OfflineRegistrationActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.include_usernamePassword).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_listViewUsers).getVisibility());

		for (String[] login : new String[][] { { "asha", SignInFixture.PASSWORD }, { SignInFixture.EMAIL, "wrong-password" },
				{ SignInFixture.EMAIL, SignInFixture.PASSWORD } }) {
			// Clears the toasts of the previous round so that each assertion reads what this click
			// produced; the assertion message names the password tried.
			ShadowToast.reset();
			type(activity, R.id.emailTxt, login[0]);
			type(activity, R.id.pwdTxt, login[1]);
			click(activity, R.id.loginBtn);
			// the right password too: the stored profile's signature is checked before the MD5 compare
			assertEquals(login[1], "Incorrect Email/Password. Try again.", SignInFixture.toast());
			assertNull(next(activity));
		}
	}

	@Test
	public void offlineRegistrationGivesTheRequestCodeAndRefusesTheConfirmationCode() throws Exception {
		File pkg = new File(f.dataDir, "subscribablePackage/519.app");
		pkg.getParentFile().mkdirs();
		Files.copy(new File(f.serverData, "subscribablePackage/519.app").toPath(), pkg.toPath());
		// the package as IconceptModel holds it once it has passed its signature check
		IconceptModel.availableSubscribableUnits.add(SignInFixture.unit(new String(Files.readAllBytes(pkg.toPath()), "UTF-8")));

		OfflineRegistrationActivity activity = Robolectric.buildActivity(OfflineRegistrationActivity.class).setup().get();
		// settle drains whatever the register click queued before the form is filled in.
		click(activity, R.id.registerBtn);
		f.settle();

		type(activity, R.id.nameTxt, "Asha Rao");
		type(activity, R.id.emailTxt, SignInFixture.EMAIL);
		type(activity, R.id.pwdTxt, SignInFixture.PASSWORD);
		type(activity, R.id.cpwdTxt, SignInFixture.PASSWORD);
		type(activity, R.id.mobileTxt, "9800000000");
		// Empty, containing letters, and one digit short are each refused here with the same
		// message; the activation screen words the first two cases differently.
		for (String key : new String[] { "", "0000-5ABC-0100-0090", "0000-5000-0100-009" }) {
			type(activity, R.id.productKeyTxt, key);
			click(activity, R.id.submitBtn);
			assertEquals(key, "Please enter a proper product key", SignInFixture.toast());
		}

		type(activity, R.id.productKeyTxt, GENERIC_KEY);
		click(activity, R.id.submitBtn);
		// The generic key names package 519 but leaves the choice to the user, so the first submit
		// only shows the package chooser. The second submit, with the chooser showing, goes on to
		// the request code.
		assertEquals("Please select a package to be activated", SignInFixture.toast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pkgChooser).getVisibility());
		click(activity, R.id.submitBtn);

		assertEquals(GENERIC_KEY, text(activity, R.id.pkTxt));
		String requestCode = text(activity, R.id.reqCodeTxt);
		// On this screen the request code is TA, twelve digits, and the package id 519 at the end.
		assertTrue(requestCode, requestCode.matches("TA\\d{12}519"));
		// no user id yet: the code carries the hash of the device id
		assertEquals(new ContentDataFunction().getHashForString(SignInFixture.DEVICE_ID, 65535), packed(requestCode, 11) & 0xFFFF);

		type(activity, R.id.confCodeTxt, SignInFixture.confirmationCode(3000, 0, 0x12345678));
		click(activity, R.id.submitBtn);
		assertEquals(BAD_CODE, SignInFixture.toast());
		assertNull(next(activity));
		// No profile file exists after the refusal, so nothing was registered on the device.
		assertNull(IconceptUtil.getUserProfileFile(activity));
	}

	/**
	 * Signs a user in from the server profile and offers package 605, the one KEY_605 names,
	 * before building the activation screen.
	 */
	private OfflineActivationActivity activation() throws Exception {
		IconceptModel.setUserProfile(f.serverProfile());
		IconceptModel.availableSubscribableUnits.add(SignInFixture.unit("<subscribableUnit id=\"605\" name=\"Class 9 Science\""
				+ " type=\"Paid\" startDate=\"01/01/2024-00:00:00\" endDate=\"31/12/2030-23:59:59\"/>"));
		return Robolectric.buildActivity(OfflineActivationActivity.class).setup().get();
	}

	@Test
	public void offlineActivationShowsTheRequestCodeAndRefusesTheConfirmationCode() throws Exception {
		OfflineActivationActivity activity = activation();
		type(activity, R.id.productKeyTxt, KEY_605);
		click(activity, R.id.submitBtn);

		// Unlike the registration screen, this screen shows the key with its dashes removed.
		assertEquals(KEY_605.replace("-", ""), text(activity, R.id.pkTxt));
		String requestCode = text(activity, R.id.reqCodeTxt);
		// Fourteen digits with no package suffix; packed(requestCode, 13) reads all but the last
		// of them.
		assertTrue(requestCode, requestCode.matches("TA\\d{14}"));
		// the signed-in user's id is in the code's low 24 bits
		assertEquals(Long.parseLong(SignInFixture.USER_ID), packed(requestCode, 13) & 0xFFFFFF);

		// A malformed code such as "12ab" is refused with its own message. The well-formed code
		// after it reaches the check and gets BAD_CODE.
		type(activity, R.id.confCodeTxt, "12ab");
		click(activity, R.id.submitBtn);
		assertEquals("Please enter the proper confirmation code", SignInFixture.toast());

		type(activity, R.id.confCodeTxt, SignInFixture.confirmationCode(3000, 1001, 0x12345678));
		click(activity, R.id.submitBtn);
		assertEquals(BAD_CODE, SignInFixture.toast());
		assertNull(next(activity));
	}

	@Test
	public void productKeyRules() throws Exception {
		OfflineActivationActivity activity = activation();
		String[][] cases = { { "", "Please enter a valid product key" }, { "0000-6ABC-0000-0050", "Please enter a valid product key" },
				{ "0000-6000-0000-00501", "Please enter a proper product key" },
				{ "0000-5000-0000-0050", "The product key entered does not have valid package installed in the device" },
				{ GENERIC_KEY, "Please select a package" } };
		for (String[] c : cases) {
			type(activity, R.id.productKeyTxt, c[0]);
			click(activity, R.id.submitBtn);
			assertEquals(c[0], c[1], SignInFixture.toast());
		}
		// After the generic key the package list is left showing.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pkgLayout).getVisibility());
	}

	@Test
	public void cardUnlockShowsTheCardsRequestCodeAndRefusesTheConfirmationCode() throws Exception {
		File card = tmp.newFolder("card");
		new File(card, "data").mkdirs();
		// Registers a locked card profile with id 3001 and card id CARD0001 from the card folder;
		// its data subfolder is where the test later looks for a login file.
		IconceptModel.addExternalProfile("<signedDocument><userProfile id=\"3001\" sdcardId=\"CARD0001\" locked=\"true\">"
				+ "<subscribableUnit id=\"519\" name=\"Class 8 Maths\" type=\"Paid\" startDate=\"01/01/2024-00:00:00\""
				+ " endDate=\"31/12/2030-23:59:59\"/></userProfile><signature value=\"\"/></signedDocument>", card.getAbsolutePath());

		SDCardUnlockActivity activity = Robolectric.buildActivity(SDCardUnlockActivity.class).setup().get();

		String requestCode = text(activity, R.id.reqCodeTxt);
		assertTrue(requestCode, requestCode.matches("TA\\d{14}"));
		// The card profile's id, not a signed-in user's, fills the low 24 bits of the request
		// code.
		assertEquals(3001, packed(requestCode, 13) & 0xFFFFFF);

		type(activity, R.id.confCodeTxt, SignInFixture.confirmationCode(3000, 3001, 0x12345678));
		click(activity, R.id.submitBtn);
		// The refused code writes a login file neither on the card nor under the card id in the
		// app's files folder, and the screen stays open.
		assertFalse(new File(card, "data/login.app").exists());
		assertFalse(new File(activity.getFilesDir(), "login.app.CARD0001").exists());
		assertNull(next(activity));
		assertFalse(activity.isFinishing());
	}
}
