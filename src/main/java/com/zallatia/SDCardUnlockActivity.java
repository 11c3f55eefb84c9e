/*
 * Lets the user unlock a locked external card profile by typing the confirmation code that matches
 * the request code shown on screen. onCreate collects the locked profiles from the shared model.
 * Every getter reads only the first of them, so the request code, card id, package and path all
 * come from one profile. The submit handler decodes the code and rebuilds the signed string from
 * those values. It then checks that string against the server signature. On success it builds a
 * signed XML profile, validates it, writes it to the card and to app storage, and opens the study
 * class screen. Any failure is only logged, so the user stays on this screen.
 */
package com.zallatia;

import air.extensions.ContentDataFunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallatia.bo.SubscribableUnit;
import com.zallatia.bo.UserProfile;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.ActivationUtil;
import com.zallatia.util.DU;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.RegisterUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SDCardUnlockActivity extends Activity {

	/**
	 * Filled once by setLockedProfiles in onCreate; the getters read only index 0.
	 */
	public List<UserProfile> lockedProfiles  = new ArrayList<UserProfile>();

	private String activationRequestCode = null;

	private String confirmationCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Points the shared static model context at this activity before any profile work runs.
		IconceptModel.context = this;
		setContentView(R.layout.sdcard_req_confirm);
		// Must run before getCardARC, which reads this list; with no locked profile the request
		// code is null and the text view shows nothing.
		setLockedProfiles(); //Load available locked extrenal profiles
		// Runs outside any try, so a server id that is not a number makes Long.parseLong throw out
		// of onCreate.
		this.activationRequestCode = getCardARC(); //Get Activation Request Code from Card
		TextView reqCodeTxtEl = (TextView) findViewById(R.id.reqCodeTxt);
		reqCodeTxtEl.setText(activationRequestCode);
		Button submitButton = (Button) findViewById(R.id.submitBtn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					EditText ccTextEl = (EditText) findViewById(R.id.confCodeTxt);
					String confCode = ccTextEl.getText().toString();
					confirmationCode = confCode;
					// Returns -1 when no locked profile exists; getCardSU() then returns null and
					// reading .id throws, which the catch below only logs.
					long cardIdInServer = getCardIdInServer();
					String cardId = getCardId();
					long pkgId = getCardSU().id; //Package ID from SU
					// A null map skips verification without any message to the user.
					HashMap<String, Integer> decodeMap = ActivationUtil.decodeConfirmationCode(confCode);
					if(decodeMap != null) {
						// Unboxing throws if a key is absent; the catch below logs it.
						int serverCardId = decodeMap.get("userId"); //cardId at Server
						int serverExpiry = decodeMap.get("expiry"); //expiry
						int serverSign = decodeMap.get("serverSign"); //Signature From Server
						ContentDataFunction cdf = new ContentDataFunction();
						int hash = cdf.getHashForString(cardId, 65535); //Hash for cardId
						// Uses the server card id from the code only when the profile has no local
						// server id (-1); otherwise it uses the stored one. The parts are joined
						// with no separators: server id 12, package 3, expiry 400, hash 77 and
						// request code "AB" give "12340077AB".
						String str = ((cardIdInServer == -1) ? serverCardId:cardIdInServer)+""+pkgId+serverExpiry+hash+activationRequestCode;
						// Lowercase hex with no leading zeros; a negative int prints as its 32-bit
						// two's complement, so -1 gives "ffffffff".
						String hexStr = String.format("%x", serverSign); //Converting Int signature to String
						int validity = cdf.isValidSignature(str, hexStr); //Signature Validation
						// Any non-zero result leaves the screen unchanged.
						if(validity == 0) { //Signature Verification Successful
							Date refDate = DU.parse("01/01/2009-23:59:59");
							// The expiry is a day count added to a fixed reference date, so 30
							// gives a date 30 days after it.
							Date expiryDate = DU.addDays(refDate, serverExpiry, true);
							storeProfile(serverCardId, pkgId, cardId, activationRequestCode, confCode, expiryDate);
						}
					}
				} catch(Exception e) { CustomLogger.e(getClass().toString(), null, e); }
			}
		});
		Button cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exit();	
			}
		});
	}

	/**
	 * Builds the request code from the first locked profile's card id and server id. It does so
	 * only when that profile has at least one subscription; otherwise it returns null.
	 */
	public String getCardARC() {
		String s = null;
		if(lockedProfiles != null && lockedProfiles.size() != 0) {
			UserProfile lockedPofile = lockedProfiles.get(0);
			String cardId = lockedPofile.sdcardId;
			String cardIdInServer = lockedPofile.cardIdInServer;
			if(lockedPofile.subscriptions != null && lockedPofile.subscriptions.size() != 0) {
				SubscribableUnit unit = lockedPofile.subscriptions.get(0);
				s = ActivationUtil.generateUserARC(cardId, Long.parseLong(cardIdInServer), -1, false);
			}
		}
		return s;
	}

	/**
	 * Returns the first subscription of the first locked profile, or null; the submit handler
	 * takes its id as the package id.
	 */
	public SubscribableUnit getCardSU() {
		SubscribableUnit unit = null;
		if(lockedProfiles != null && lockedProfiles.size() != 0) {
			UserProfile lockedPofile = lockedProfiles.get(0);
			String sdcardId = lockedPofile.sdcardId;
			String cardIdInServer = lockedPofile.cardIdInServer;
			if(lockedPofile.subscriptions != null && lockedPofile.subscriptions.size() != 0) {
				unit = lockedPofile.subscriptions.get(0);
			}
		}
		return unit;
	}
	
	/**
	 * Searches the first profile's subscriptions for a matching id, or returns null; since submit
	 * passes the id taken from getCardSU(), this finds that same unit.
	 */
	public SubscribableUnit getCardSU(long pkgId) {
		SubscribableUnit subscribableUnit = null;
		if(lockedProfiles != null && lockedProfiles.size() != 0) {
			UserProfile lockedPofile = lockedProfiles.get(0);
			String sdcardId = lockedPofile.sdcardId;
			String cardIdInServer = lockedPofile.cardIdInServer;
			if(lockedPofile.subscriptions != null && lockedPofile.subscriptions.size() != 0) {
				List<SubscribableUnit> subscriptions = lockedPofile.subscriptions;
				for (SubscribableUnit su : subscriptions) {
					if(su.id == pkgId) {
						subscribableUnit = su;
						break;
					}
				}
			}
		}
		return subscribableUnit;
	}

	public String getCardId() {
		String sdcardId = null;
		if(lockedProfiles != null && lockedProfiles.size() != 0) {
			UserProfile lockedPofile = lockedProfiles.get(0);
			sdcardId = lockedPofile.sdcardId;
		}
		return sdcardId;
	}

	public String getCardPath() {
		String path = null;
		if(lockedProfiles != null && lockedProfiles.size() != 0) {
			UserProfile lockedPofile = lockedProfiles.get(0);
			path = lockedPofile.path;
		}
		return path;
	}
	
	/**
	 * Returns -1 with no locked profile; a stored id that is not a number throws
	 * NumberFormatException.
	 */
	public long getCardIdInServer() {
		long cardIdInServer = -1;
		if(lockedProfiles != null && lockedProfiles.size() != 0) {
			UserProfile lockedPofile = lockedProfiles.get(0);
			String cardId = lockedPofile.cardIdInServer;
			cardIdInServer = Long.parseLong(cardId);
		}
		return cardIdInServer;
	}

	/**
	 * Appends without clearing, so each call adds matching profiles again; only profiles that are
	 * locked and carry a card id qualify.
	 */
	public void setLockedProfiles() {
		List<UserProfile> externalProfiles = IconceptModel.externalProfiles;
		for (UserProfile externalProfile : externalProfiles) {
			if(externalProfile.locked && externalProfile.sdcardId != null) {
				lockedProfiles.add(externalProfile);
			}
		}
	}

	//Storing External User Profile on the card and in app storage
	public void storeProfile(long userId, long pkgId, String deviceId, String arc, String confirmationCode, Date expiryDate) throws Exception {
		String offlineProfile = createSignedProfile(userId, pkgId, deviceId, arc, confirmationCode, expiryDate);
		// Only status 0 persists anything; any other status returns silently.
		int validityStat = RegisterUtil.isValidAppProfile(this, offlineProfile, deviceId, true);
		if(validityStat == 0) {
			byte[] buffer = new byte[1024];
			try {
				// Replaces any existing login.app under the card's data folder.
				String loginPath = getCardPath()+"/data/login.app";
				File f = new File(loginPath);
				if(f.exists()) f.delete();
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				ByteArrayInputStream bais = new ByteArrayInputStream(offlineProfile.getBytes());
				// Copies in 1024-byte chunks; getBytes uses the platform default charset.
				while(bais.available() > 0) {
					int len = bais.read(buffer);
					fos.write(buffer, 0, len);
				}
				fos.flush();
				fos.close();
			} catch(Exception e) { CustomLogger.e(getClass().toString(), null, e); }
			try {
				// Second copy in private app storage, named per card id: id "X" gives
				// "login.app.X". Each write has its own try, so a failed card write does not stop
				// this one.
				FileOutputStream fos = openFileOutput("login.app."+deviceId, MODE_PRIVATE);
				ByteArrayInputStream bais = new ByteArrayInputStream(offlineProfile.getBytes());
				while(bais.available() > 0) {
					int len = bais.read(buffer);
					fos.write(buffer, 0, len);
				}
				fos.flush();
				fos.close();
			} catch(Exception e) { CustomLogger.e(getClass().toString(), null, e); }
			// Runs even if both writes failed, since their exceptions are only logged.
			showStudyClasses();
		}
	}

	//Creating Offline User profile
	public String createSignedProfile(long userId, long pkgId, String deviceId, String arc, String confirmationCode, Date expiryDate) throws Exception {
		String profile = createOfflineProfile(userId, pkgId, deviceId, arc, confirmationCode, expiryDate);
		ContentDataFunction cdf = new ContentDataFunction();
		String encoding = cdf.getAppEncoding(profile);
		// The profile XML is inserted unescaped, so it must already be well-formed for the
		// envelope to parse.
		String signedDocumentStr = "<signedDocument>"+profile+"<signature value=\""+encoding+"\"/></signedDocument>";
		return signedDocumentStr;
	}

	/**
	 * The id attribute is omitted when userId is -1, and sdcardId is omitted when deviceId is
	 * null. The subscribableUnit child appears only when pkgId matches a subscription of the first
	 * locked profile.
	 */
	public String createOfflineProfile(long userId, long pkgId, String deviceId, String arc, String confirmationCode, Date expiryDate) throws Exception {
		UserProfile up = IconceptModel.getUserProfile();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element userProfileEl = doc.createElement("userProfile");
		if(userId != -1) {
			userProfileEl.setAttribute("id", ""+userId);
		}
		if(deviceId != null) {
			userProfileEl.setAttribute("sdcardId", deviceId);
		}
		SubscribableUnit newSU = getCardSU(pkgId);
		if(newSU != null) {
			Element suEl = doc.createElement("subscribableUnit");
			suEl.setAttribute("id", ""+newSU.id);
			if(newSU.name != null) {
				suEl.setAttribute("name", newSU.name);
			}
			if(newSU.type != null) {
				suEl.setAttribute("type", newSU.type.name());
			}
			// The start date is the moment of unlocking, and the unit is flagged offline.
			suEl.setAttribute("startDate", DU.format(new Date()));
			if(expiryDate != null) {
				suEl.setAttribute("endDate", DU.format(expiryDate));
			}
			if(arc != null) {
				suEl.setAttribute("requestCode", arc);
			}
			if(confirmationCode != null) {
				suEl.setAttribute("confirmationCode", confirmationCode);
			}
			suEl.setAttribute("offline", "true");
			userProfileEl.appendChild(suEl);
		}
		String userProfileXML = IconceptUtil.xmlToString(userProfileEl);
		return userProfileXML;
	}

	public void showStudyClasses() {
		Intent intent = new Intent(this, StudyClassActivity.class);
		startActivity(intent);
		// Finishing keeps this screen off the back stack.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back behaves like cancel and goes to the study classes.
		showStudyClasses();
	}

	public int getPackageFromScratchCard(String productKey) {
		// Takes the characters at zero-based positions 4, 9 and 14, so "ABCD1EFGH2IJKL3" yields
		// "123", which is 123. A key shorter than 15 characters or a non-digit throws.
		String pkgIdStr = productKey.substring(4, 5)+""+productKey.substring(9, 10)+""+productKey.substring(14, 15);
		return Integer.parseInt(pkgIdStr);
	}

	public void exit() {
		showStudyClasses();
	}

}
