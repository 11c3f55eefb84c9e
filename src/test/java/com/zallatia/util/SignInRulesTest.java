package com.zallatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallatia.bo.Board;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The rules the sign-in jobs rest on: how ActivationUtil packs a request code,
 * how RegisterUtil binds a profile to its device, and the password hash form the offline login
 * compares with the stored profile's.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

	private Context context;
	private Context savedContext;
	private Board savedBoard;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		savedContext = IconceptModel.context;
		savedBoard = IconceptModel.selectedBoard;
		// ContentDataFunction's class initialiser needs the context
		IconceptModel.context = context;
		IconceptModel.selectedBoard = null;
	}

	@After
	public void tearDown() {
		IconceptModel.context = savedContext;
		IconceptModel.selectedBoard = savedBoard;
	}

	/**
	 * "TA", the packed fields as a zero-padded decimal (random 7 bits, days 12 bits, then the device
	 * hash in 16 bits or the user id in 24 bits), then a check digit: the digit sum from the right
	 * with every other digit doubled, the last one first, modulo 10.
	 */
	@Test
	public void requestCodePacksItsFieldsAsDecimalDigitsWithACheckDigit() {
		assertEquals("TA343597383678", ActivationUtil.generateARC(0xFFFF, 0xFFF, 0x7F, -1, -1, false));
		assertEquals("TA002684354570", ActivationUtil.generateARC(1, 0, 1, -1, -1, false));
		assertEquals("TA00687530321692", ActivationUtil.generateARC(0, 2, 1, 1001, -1, false));
		assertEquals("TA87960930222079", ActivationUtil.generateARC(0, 0xFFF, 0x7F, 0xFFFFFF, -1, false));
	}

	@Test
	public void chosenPackageAndBoardFollowTheCheckDigit() {
		assertEquals("TA002684354570", ActivationUtil.generateARC(1, 0, 1, -1, 519, false));
		assertEquals("TA002684354570519", ActivationUtil.generateARC(1, 0, 1, -1, 519, true));
		IconceptModel.selectedBoard = new Board();
		IconceptModel.selectedBoard.id = 5;
		assertEquals("TA00268435457051905", ActivationUtil.generateARC(1, 0, 1, -1, 519, true));
		IconceptModel.selectedBoard.id = 12;
		assertEquals("TA00268435457051912", ActivationUtil.generateARC(1, 0, 1, -1, 519, true));
	}

	private static String profile(String emailId, String deviceId) {
		return "<signedDocument><userProfile id=\"1001\" emailId=\"" + emailId + "\" deviceId=\"" + deviceId
				+ "\"/><signature value=\"00\"/></signedDocument>";
	}

	@Test
	public void profileIsBoundToItsDeviceUnlessItIsTheVendorDemo() {
		String device = "5a6b7c8d9e0f1a2b";
		assertEquals(-4, RegisterUtil.isValidProfileData(context, profile("asha@example.org", device), "another", false));
		// on its own device the profile gets as far as the signature, which the stand-in refuses
		int own = RegisterUtil.isValidProfileData(context, profile("asha@example.org", device), device, false);
		assertNotEquals(0, own);
		assertNotEquals(-4, own);
		int demo = RegisterUtil.isValidProfileData(context, profile("demo@vendor.example", device), "another", false);
		assertNotEquals(0, demo);
		assertNotEquals(-4, demo);
		String two = "<signedDocument><p><userProfile id=\"1\"/><userProfile id=\"2\"/></p><signature value=\"00\"/></signedDocument>";
		assertEquals(-3, RegisterUtil.isValidProfileData(context, two, device, false));
	}

	@Test
	public void passwordHashIsTheLowercaseHexMd5TheServerStores() throws Exception {
		// a digest with a byte below 0x10 keeps its leading zero
		assertEquals("e99a18c428cb38d5f260853678922e03", IconceptUtil.getMD5Signature("abc123".getBytes("UTF-8")));
		String users = new String(Files.readAllBytes(new File("stubs/server/data/users.txt").toPath()), "UTF-8");
		assertTrue(users.contains("|asha@example.org|" + IconceptUtil.getMD5Signature("learn123".getBytes("UTF-8")) + "|"));
	}
}
