/*
 * Passes hand-made inputs to the app's licence checks and expects each to be refused: documents
 * with an unverified signature, a profile signed with the app's own encoding, and a confirmation
 * code whose parity digit is right. It also runs the local server's URI check on tokens from
 * ContentInterface. A token must match its seed, hash, page and the current device token. setUp
 * puts the Robolectric application into IconceptModel.context and saves deviceToken. The token
 * test changes deviceToken, and tearDown restores both fields.
 */
package com.zallatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import air.extensions.ContentDataFunction;

import com.zallatia.SWFHostActivity;
import com.zallatia.jsinterface.ContentInterface;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mortbay.ijetty.handler.DefaultHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * The signature, profile and activation checks refuse what no server signed, and the local
 * server accepts only the URL tokens the app itself made.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceChecksTest {

	/**
	 * Used as the profile's deviceId and sdcardId, as the device id passed to every check, and as
	 * ANDROID_ID, so only the signature can make a check fail.
	 */
	private static final String DEVICE_ID = "a1b2c3d4e5f60718";

	/**
	 * A well-formed single userProfile element that the checks read fields from.
	 */
	private static final String PROFILE = "<userProfile id=\"77\" userName=\"pupil\" emailId=\"pupil@school.example\""
			+ " deviceId=\"" + DEVICE_ID + "\" sdcardId=\"" + DEVICE_ID + "\"/>";

	private Context context;
	private Context savedContext;
	private String savedDeviceToken;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		savedContext = IconceptModel.context;
		savedDeviceToken = IconceptModel.deviceToken;
		// ContentDataFunction's class initialiser needs the context
		IconceptModel.context = context;
	}

	@After
	public void tearDown() {
		IconceptModel.context = savedContext;
		IconceptModel.deviceToken = savedDeviceToken;
	}

	/**
	 * Builds the wrapper the checks parse: the profile followed by a signature element inside
	 * signedDocument.
	 */
	private static String signed(String profile, String signature) {
		return "<signedDocument>" + profile + "<signature value=\"" + signature + "\"/></signedDocument>";
	}

	@Test
	public void wellFormedSignedDocumentIsRefused() {
		// A well-formed hex signature value that no server produced.
		String document = signed(PROFILE, "0123456789abcdef0123456789abcdef");

		int ret = IconceptUtil.isValidDocument(document);
		// -1..-6 are the structure errors; anything else non-zero is the signature refusing
		assertNotEquals(0, ret);
		// A non-zero code outside -1..-6 shows the document got past the structure checks and
		// failed only at the signature.
		assertFalse("document structure should be accepted, got " + ret, ret >= -6 && ret <= -1);
	}

	@Test
	public void profileChecksRefuseServerAndLocallySignedProfiles() throws Exception {
		String serverSigned = signed(PROFILE, "0123456789abcdef0123456789abcdef");
		// Refused with both values of the last flag.
		assertNotEquals(0, RegisterUtil.isValidProfileData(context, serverSigned, DEVICE_ID, false));
		assertNotEquals(0, RegisterUtil.isValidProfileData(context, serverSigned, DEVICE_ID, true));

		// signed the way the offline activation screens sign a profile
		String localSigned = signed(PROFILE, new ContentDataFunction().getAppEncoding(PROFILE));
		// A signature made by getAppEncoding on the device is still refused by both profile
		// checks.
		assertNotEquals(0, RegisterUtil.isValidAppProfile(context, localSigned, DEVICE_ID));
		assertNotEquals(0, RegisterUtil.isValidProfileData(context, localSigned, DEVICE_ID, false));

		// The same document written to a file must also fail the file-based check.
		File file = new File(context.getFilesDir(), "profile.xml");
		FileOutputStream out = new FileOutputStream(file);
		out.write(localSigned.getBytes("UTF-8"));
		out.close();
		assertFalse(RegisterUtil.isValidProfile(context, file, DEVICE_ID, false));
	}

	@Test
	public void confirmationCodeWithGoodParityIsRefused() {
		// The code is built from these fields in the order used below.
		int expiry = 0x2a5;
		int userId = 0x01e240;
		int serverSign = 0x5eed1234;
		// Widths 3, 6 and 8 hex digits give a 17-character body, with leading zeros kept. For
		// example, 0x01e240 prints as "01e240".
		String withoutParity = String.format("%03x%06x%08x", expiry, userId, serverSign);
		int parity = ActivationUtil.generateClientParityHex(withoutParity + "0", ActivationUtil.AUTH_CODE_VERSION_1);
		assertTrue("parity must fit one hex digit: " + parity, parity >= 0 && parity < 16);
		// toHexString gives one lowercase digit because parity is below 16.
		String code = withoutParity + Integer.toHexString(parity);

		// A non-null map means the parity check passed; the decoded userId and expiry must match
		// the packed fields.
		HashMap<String, Integer> decoded = ActivationUtil.decodeConfirmationCode(code);
		assertNotNull("the parity check should pass", decoded);
		assertEquals(Integer.valueOf(userId), decoded.get("userId"));
		assertEquals(Integer.valueOf(expiry), decoded.get("expiry"));

		String arc = ActivationUtil.generateUserARC(DEVICE_ID, userId, 3, true);
		// Even with good parity and a request code made for this device and user, activation is
		// refused, and also with user id -1.
		assertFalse(ActivationUtil.isValidActivation(userId, 3, DEVICE_ID, expiry, arc, code));
		assertFalse(ActivationUtil.isValidActivation(-1, 3, DEVICE_ID, expiry, arc, code));
	}

	@Test
	public void localServerAcceptsOnlyTheAppsOwnTokens() {
		// The device id is set in the system settings and in the model, so token creation and
		// validation see the same device.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		IconceptModel.deviceToken = DEVICE_ID;
		// get() without setup() builds the activity without running its lifecycle; it is only
		// needed to construct ContentInterface.
		Activity host = Robolectric.buildActivity(SWFHostActivity.class).get();
		ContentInterface contentInterface = new ContentInterface(host);
		DefaultHandler handler = new DefaultHandler();

		String page = "/client/ShowContent.html";
		String token = contentInterface.getRequestToken(page);
		// A token is decimal digits, an underscore and lowercase hex, and validates as
		// "/<token><page>".
		assertTrue(token, token.matches("\\d+_[0-9a-f]+"));
		assertEquals(0, handler.validateURI("/" + token + page));

		String other = contentInterface.getRequestToken(page);
		// A second token for the same page validates as well.
		assertEquals(0, handler.validateURI("/" + other + page));

		String[] parts = token.split("_");
		String tail = parts[1];
		char last = tail.charAt(tail.length() - 1);
		// Changes only the last hex digit, keeping the token's shape, so the mismatch gives -2
		// rather than a format error.
		String forgedHash = parts[0] + "_" + tail.substring(0, tail.length() - 1) + (last == '0' ? '1' : '0');
		assertEquals(-2, handler.validateURI("/" + forgedHash + page));
		int seed = Integer.parseInt(parts[0]);
		// The same hash with the seed changed by one (1 when the seed is 0) also gives -2.
		assertEquals(-2, handler.validateURI("/" + (seed == 0 ? 1 : seed - 1) + "_" + tail + page));
		// a token is bound to its page and to the device
		assertEquals(-2, handler.validateURI("/" + token + "/client/Other.html"));
		// Under another device token the same token gives -2; the value is put back before the
		// format checks.
		IconceptModel.deviceToken = "another-device";
		assertEquals(-2, handler.validateURI("/" + token + page));
		IconceptModel.deviceToken = DEVICE_ID;

		// A token with no seed part, or with an extra "_1" part, gives -1, the code for a badly
		// formed token.
		assertEquals(-1, handler.validateURI("/" + tail + page));
		assertEquals(-1, handler.validateURI("/" + token + "_1" + page));
	}
}
