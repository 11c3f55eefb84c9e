/*
 * Lets a user sign in or register without a network connection by checking and writing signed XML
 * profiles on the device. onCreate shows either a list of known users or an email/password form.
 * Login scans stored login.app files through getUserId, while both register buttons first load
 * subscription packages from external storage in LoadSus and then show the registration form. The
 * form goes through validateAllFields, which derives a package id from the product key;
 * setRequestConfirmLayout then shows an activation request code and waits for a confirmation code.
 * isValidSignature checks that code, and storeProfile builds, signs and writes the profile before
 * opening StudyClassActivity.
 */
package com.zallatia;

import air.extensions.ContentDataFunction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.AppCompatButton;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatia.bo.StudyClass;
import com.zallatia.bo.SubscribableUnit;
import com.zallatia.bo.UserProfile;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.ActivationUtil;
import com.zallatia.util.DU;
import com.zallatia.util.EmailValidator;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.ListViewGenAdapter;
import com.zallatia.util.RegisterUtil;
import com.zallatia.util.StudyClassAdapter;
import com.zallatia.util.SubscribableUnitAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the form values, package id, device id and request code in fields, because each later
 * screen reads what an earlier screen set. The steps must therefore run in order: form, then
 * request code, then confirmation.
 */
@SuppressLint("ResourceAsColor")
public class OfflineRegistrationActivity extends Activity {

	private String productKey = null;

	/**
	 * Stays -1 unless assigned. isValidSignature and createOfflineProfile use -1 to mean no known
	 * user id, so the id decoded from the confirmation code is used instead.
	 */
	private long userId = -1;

	/**
	 * Set by validateAllFields, either from the product key or from the package dropdown. It feeds
	 * the request code, the signed string and the subscribable unit lookup.
	 */
	private long pkgId = -1;

	private String deviceId = null;

	/**
	 * Generated in setRequestConfirmLayout and reused unchanged in the signature check and the
	 * stored profile, so all three must see the same value.
	 */
	private String activationRequestCode = null;

	private String confirmationCode = null;

	private String userName = null;

	private String password = null;
	private String confirmPassword = null;

	private String emailId = null;

	private String mobileNumber = null;

	private long studyClassId = -1;

	private LinearLayout layout_listViewUsers;
	private LinearLayout.LayoutParams listViewUserListParms;
	private View include_userNamePasswordLayout;
	private EditText emailTxt;
	private EditText passwordTxt;
	private Button loginBtn;
	private ListView listView_users;
	private TextView registerBtn;
	private int screenLayoutSize;
	private AppCompatButton signIn;
	LinearLayout.LayoutParams pwdParms;
	LinearLayout.LayoutParams signInParms;
	private DisplayMetrics metrics;

	/**
	 * Proceeds only when the current profile file exists and RegisterUtil reports status 0 for it
	 * against IconceptModel.DEVICE_ID. Any other outcome shows the same toast asking for online
	 * mode.
	 */
	public void offlineDirectLogin(String userId) {
		File loginFile = IconceptUtil.getUserProfileFile(this);
		if (!loginFile.exists()) {
			Toast t = Toast.makeText(this, "Try again in Online mode",
					Toast.LENGTH_LONG);
			t.show();
			return;
		}
		String profileXML = IconceptUtil.getUserProfileXML(this);
		int validityStat = RegisterUtil.isValidProfileData(this, profileXML,
				IconceptModel.DEVICE_ID, false);
		if (validityStat != 0) {
			Toast t = Toast.makeText(this, "Try again in Online mode",
					Toast.LENGTH_LONG);
			t.show();
		} else {
			// An empty id leaves the stored current-user preference as it was, while still opening
			// the study classes.
			if (!"".equals(userId))
				IconceptUtil.saveCurrentUserIdPref(IconceptModel.context,
						userId);
			showStudyClasses();
		}
	}

	/**
	 * Walks each subdirectory of the app's internal files directory and looks for a login.app
	 * inside it. For each one, reads the whole file, checks it with RegisterUtil against this
	 * device's ANDROID_ID, and parses the first userProfile element. On the first profile whose
	 * email matches case-insensitively and whose stored password hash equals the hash of the
	 * entered password, that file is copied over the current profile file and its id attribute is
	 * returned. Directories without the file, unreadable files, failed checks and parse errors are
	 * skipped; -1 means no match.
	 */
	public static int getUserId(String emailId, String password, Context c) {
		File internalStorgeDir = c.getFilesDir();
		File[] listFiles = internalStorgeDir.listFiles();
		int i = 0;
		for (i = 0; i < listFiles.length; ++i) {
			CustomLogger.i("OfflineRegistrationActivity.class",
					"Enter getUserID() listfile size : " + listFiles.length);
			File f = listFiles[i];
			if (!f.isDirectory()) {
				continue;
			}
			File loginFile = new File(f, "login.app");
			if (!loginFile.exists()) {
				continue;
			}
			byte[] result = null;
			String deviceId = Settings.Secure.getString(c.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean read = true;
			try {
				FileInputStream fis = new FileInputStream(loginFile);
				byte[] buffer = new byte[1024];
				while (fis.available() > 0) {
					int len = fis.read(buffer);
					baos.write(buffer, 0, len);
				}
				fis.close();
				baos.flush();
				baos.close();
			} catch (IOException e) {
				read = false;
				e.printStackTrace();
				CustomLogger.e("OfflineRegistrationActivity.class", null, e);
			}
			if (!read) {
				continue;
			}
			result = baos.toByteArray();
			String profileXML = new String(result);

			int validityStat = RegisterUtil.isValidProfileData(c, profileXML,
					deviceId, false);

			// A profile that fails the device check is skipped before parsing, so a copy made on
			// another device cannot log in here.
			if (validityStat != 0) {
				continue;
			}

			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(result);
				DocumentBuilderFactory dbFac = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder dBldr = dbFac.newDocumentBuilder();
				Document doc = dBldr.parse(bais);

				NodeList profileNodeList = doc.getElementsByTagName(
						"userProfile");

				if (profileNodeList == null
						|| profileNodeList.getLength() == 0) {
					continue;
				}
				Node profileNode = profileNodeList.item(0);

				String profileEmailId = profileNode.getAttributes()
						.getNamedItem("emailId").getNodeValue();
				CustomLogger.i("OfflineRegistrationActivity.class",
						"profileEmailId " + profileEmailId);
				String profilePasswordHash = profileNode.getAttributes()
						.getNamedItem("password").getNodeValue();
				// The entered password is hashed the same way createOfflineProfile hashes it when
				// writing the profile, so the two values can be compared as strings, ignoring
				// case.
				String enteredPasswordHash = IconceptUtil
						.getMD5Signature(password.getBytes());
				if (profileEmailId.equalsIgnoreCase(emailId)
						&& profilePasswordHash != null
						&& profilePasswordHash
								.equalsIgnoreCase(enteredPasswordHash)) {
					// Copying the matched file over the current profile file makes the later study
					// class screens read this user's profile.
					File actualLoginFile = IconceptUtil.getUserProfileFile(c);
					copyFile(loginFile, actualLoginFile);
					return Integer.parseInt(profileNode.getAttributes()
							.getNamedItem("id").getNodeValue());
				}

			} catch (Exception e) {
				CustomLogger.e("OfflineRegistrationActivity.class", null, e);
			}
		}
		return -1;
	}

	/**
	 * Replaces f2 with a byte copy of f1, read in 1024-byte chunks until read returns -1. Any
	 * existing f2 is deleted first, so a shorter source leaves no old trailing bytes. IO errors
	 * propagate to the caller.
	 */
	public static void copyFile(File f1, File f2) throws Exception {
		if (f2.exists()) {
			f2.delete();
		}
		f2.createNewFile();
		FileInputStream fis = new FileInputStream(f1);
		FileOutputStream fos = new FileOutputStream(f2);
		byte[] buffer = new byte[1024];
		while (true) {
			int len = fis.read(buffer);
			if (len == -1) {
				break;
			}
			fos.write(buffer, 0, len);
		}
		fis.close();
		fos.flush();
		fos.close();
	}

	/**
	 * Marks the login page as hidden so the back key returns to it, then fills the class spinner
	 * from the school info and the package spinner from availableSUInSdcardList. LoadSus fills
	 * that list before it calls this method.
	 */
	public void setOfflineRegisterLayout() {
		isLoginPageShow = false;
		setContentView(R.layout.offline_register);
		pkgLayout = (LinearLayout) findViewById(R.id.pkgLayout);
		classDropDown = (Spinner) findViewById(R.id.classChooser);
		pkgDropDown = (Spinner) findViewById(R.id.pkgChooser);

		// The school info list is filtered and sorted in place, so the removed classes are also
		// gone from that shared list after this runs.
		List<StudyClass> studyClasses = IconceptModel.getSchoolInfo().studyClasses;
		filterStudyClasses(studyClasses); // Remove unwanted classes
		sortStudyClasses(studyClasses); // Sort classes so they appear in order

		StudyClassAdapter studyClassAdapter = new StudyClassAdapter(this,
				android.R.layout.simple_spinner_item, studyClasses);
		studyClassAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		classDropDown.setAdapter(studyClassAdapter);

		ArrayAdapter<SubscribableUnit> subsAdapter =
				new SubscribableUnitAdapter(this,
						android.R.layout.simple_spinner_item,
						availableSUInSdcardList);
		subsAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		pkgDropDown.setAdapter(subsAdapter);

		AppCompatButton submitBtn = (AppCompatButton) findViewById(R.id.submitBtn);
		// Copies every field from the form into the activity's fields before validating, because
		// validateAllFields and the later screens read those fields rather than the views.
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView nameTxt = (TextView) findViewById(R.id.nameTxt);
				TextView emailTxt = (TextView) findViewById(R.id.emailTxt);
				TextView pwdTxt = (TextView) findViewById(R.id.pwdTxt);
				TextView confirmPwdTxt = (TextView) findViewById(R.id.cpwdTxt);
				TextView mobileTxt = (TextView) findViewById(R.id.mobileTxt);
				TextView pkTxt = (TextView) findViewById(R.id.productKeyTxt);
				userName = nameTxt.getText().toString();
				emailId = emailTxt.getText().toString();
				password = pwdTxt.getText().toString();
				confirmPassword = confirmPwdTxt.getText().toString();
				mobileNumber = mobileTxt.getText().toString();
				studyClassId = classDropDown.getSelectedItemId();
				productKey = pkTxt.getText().toString();
				validateAllFields();

			}
		});

	}

	/**
	 * Checks the fields in a fixed order and shows a toast only for the first failure. The name
	 * may contain only letters and spaces, the trimmed password needs at least 6 characters, and
	 * the class id must be positive. The product key must contain only digits and hyphens and hold
	 * exactly 16 characters once spaces and hyphens are removed; for example, 1234-5678-9012-3456
	 * passes.
	 */
	private void validateAllFields() {
		if (userName == null || userName.trim().equals("")
				|| !userName.matches("^[a-zA-Z ]+$")) {
			Toast.makeText(this, "Please enter proper name", Toast.LENGTH_LONG)
					.show();
		} else if (!EmailValidator.isValidEmail(emailId)) {
			Toast.makeText(this, "Please enter proper email ID",
					Toast.LENGTH_LONG).show();
		} else if (password == null || password.trim().length() < 6) {
			Toast.makeText(this, "Please enter proper password",
					Toast.LENGTH_LONG).show();
		} else if (confirmPassword == null
				|| !confirmPassword.equals(password)) {
			Toast.makeText(this, "The password did not match",
					Toast.LENGTH_LONG).show();
		} else if (studyClassId <= 0) {
			Toast.makeText(this, "Please select a study class",
					Toast.LENGTH_LONG).show();
		} else if (!isValidPhoneNumber(mobileNumber)) {
			Toast.makeText(this, "Please enter a valid number",
					Toast.LENGTH_LONG).show();
		} else if (!isValidProductKey(productKey)) {
			Toast.makeText(this, "Please enter a proper product key",
					Toast.LENGTH_LONG).show();
		} else if (productKey.replaceAll(" ", "").replaceAll("-", "")
				.length() != 16) {
			Toast.makeText(this, "Please enter a proper product key",
					Toast.LENGTH_LONG).show();
		} else {
			// Hyphens are stripped before extraction, and the earlier checks leave exactly 16
			// digits, so the fixed substring positions and parseInt stay in range.
			int packageId = getPackageFromScratchCard(productKey.replaceAll("-", ""));
			pkgId = pkgDropDown.getSelectedItemId();
			// For package id 519 the first press only reveals the package dropdown and returns. A
			// second press takes the dropdown selection and flags it, and that flag goes into the
			// request code.
			if (packageId == 519) {
				if (pkgDropDown.getVisibility() != View.VISIBLE) {
					Toast t = Toast.makeText(this,
							"Please select a package to be activated",
							Toast.LENGTH_LONG);
					pkgDropDown.setVisibility(View.VISIBLE);
					t.show();
					return;
				}
				isUserSelectPkg = true;
			} else {
				pkgId = packageId;
			}
			// A non-positive id, from the dropdown or the key, blocks the move to the confirmation
			// screen.
			if (pkgId <= 0) {
				Toast.makeText(this, "Please select a valid package",
						Toast.LENGTH_LONG).show();
			} else {
				setRequestConfirmLayout();
			}
		}
	}

	/**
	 * Keeps class numbers of -4 or lower and 6 to 13. For example, 5 and 14 are removed, while 6
	 * and 13 stay. The iterator's remove is used so the list can shrink during the loop.
	 */
	private void filterStudyClasses(List<StudyClass> studyClasses) {
		// TODO: DON'T hardcode class
		Iterator<StudyClass> iterator = studyClasses.iterator();
		while (iterator.hasNext()) {
			StudyClass studyClass = iterator.next();

			// Remove classes from -3 to 5 and those above 13.
			if ((studyClass.classNumber > -4 && studyClass.classNumber < 6)
					|| (studyClass.classNumber > 13)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Orders classes by ascending classNumber, so 6 comes before 13 in the dropdown.
	 */
	private void sortStudyClasses(List<StudyClass> studyClasses) {
		Collections.sort(studyClasses, new Comparator<StudyClass>() {
			@Override
			public int compare(StudyClass lhs, StudyClass rhs) {
				return lhs.classNumber > rhs.classNumber ? 1 : (lhs.classNumber < rhs.classNumber ? -1 : 0);
			}
		});
	}

	private Spinner classDropDown;
	private Spinner pkgDropDown;
	private LinearLayout pkgLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IconceptModel.context = OfflineRegistrationActivity.this;
		setContentView(R.layout.offline_login);
		getViewsFromLayout();
		// Must run before the list sizing below, because it sets the height field used there.
		setViewResources();

		DBHelper dbService = new DBHelper(IconceptModel.context);
		if (dbService.getNoOfUsers() > 0) {
			include_userNamePasswordLayout.setVisibility(View.GONE);
			layout_listViewUsers.setVisibility(View.VISIBLE);
		} else {
			chooseAccount.setVisibility(View.GONE);
			include_userNamePasswordLayout.setVisibility(View.VISIBLE);
			layout_listViewUsers.setVisibility(View.GONE);
		}

		List<UserProfile> userProfileList = dbService.getAllUsers();
		// The user list height scales with the number of users. With a 1920-pixel screen height,
		// four or more users get 640, three get 480 and two get 320. One user or none gets
		// match_parent.
		if (userProfileList.size() >= 4)
			{listView_users.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (height / 3)));}

		else if (userProfileList.size() == 2)
			{listView_users.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (height / 6)));}
		else if (userProfileList.size() == 3)
			{listView_users.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (height / 4)));}
		else
			{listView_users.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));}

        ListViewGenAdapter adapter = new ListViewGenAdapter(this, userProfileList);
        listView_users.setAdapter(adapter);


		// Onclick listener for Login and Register buttons
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				login();

			}
		});

		// Both register entry points load the packages in the background first, because the
		// registration form needs that list.
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new LoadSus().execute();

			}
		});


		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LoadSus().execute();
			}
		});
	}

	/**
	 * Checks the email format and a trimmed password of at least 3 characters, then asks
	 * getUserId. Only a positive id counts as success; every failure shows the same message, so it
	 * never reveals which part was wrong.
	 */
	private void login() {
		emailId = emailTxt.getText().toString();
		password = passwordTxt.getText().toString();
		if (!EmailValidator.isValidEmail(emailId)) {
			Toast.makeText(this, "Incorrect Email/Password. Try again.",
					Toast.LENGTH_LONG).show();
		} else if (password == null || password.trim().length() < 3) {
			Toast.makeText(this, "Incorrect Email/Password. Try again.",
					Toast.LENGTH_LONG).show();
		} else {
			int status = getUserId(emailId, password, this);

			CustomLogger.i(
					getClass().toString(),
					"Enter offlineregsiactivity class logine button onclick() in offline mode : "+status);
			if (status > 0) {
				showStudyClasses();
			} else {
				Toast.makeText(this, "Incorrect Email/Password. Try again.",
						Toast.LENGTH_LONG).show();
			}

		}
	}

	private void getViewsFromLayout() {
		layout_listViewUsers = (LinearLayout) findViewById(R.id.layout_listViewUsers);

		include_userNamePasswordLayout = findViewById(
				R.id.include_usernamePassword);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		listView_users = (ListView) findViewById(R.id.listview_users);
		registerBtn = (TextView) findViewById(R.id.registerBtn);
		signIn = (AppCompatButton) findViewById(R.id.button_diffUser);

		emailTxt = (EditText) findViewById(R.id.emailTxt);
		passwordTxt = (EditText) findViewById(R.id.pwdTxt);
		chooseAccount = (TextView) findViewById(R.id.choose_account);
	}

	private TextView chooseAccount;

	/**
	 * Records the screen height that onCreate uses to size the user list. The layout params built
	 * here are only prepared, not attached to views.
	 */
	private void setViewResources(){

		emailTxt.setSingleLine(true);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenLayoutSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		width = getResources().getDisplayMetrics().widthPixels;
		height = getResources().getDisplayMetrics().heightPixels;
		listViewUserListParms = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pwdParms = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		signInParms = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

	}

	@SuppressWarnings("unused")
	private int width;

	private int height;

	/**
	 * Set when the user chose the package from the dropdown; it changes the request code that
	 * setRequestConfirmLayout generates.
	 */
	private boolean isUserSelectPkg = false;
	/**
	 * Tells onKeyDown whether the back key should close the activity or rebuild the login screen.
	 */
	boolean isLoginPageShow = true;

	/**
	 * Accepts a non-empty string of digits and hyphens only; the length check is done separately
	 * in validateAllFields.
	 */
	public boolean isValidProductKey(String pk) {
		boolean validStat = false;

		if (pk != null && !pk.equals("")) {
			String regex = "^[0-9\\-]*$";
			Pattern pattern = Pattern.compile(regex);

			Matcher matcher = pattern.matcher(pk);
			if (matcher.matches()) {
				validStat = true;
			}
		}

		return validStat;
	}

	/**
	 * Accepts 10 to 25 characters drawn from digits, '.', '(', ')' and '-'. For example,
	 * (555)123-4567 has 13 characters and passes, while 12345 is too short.
	 */
	public boolean isValidPhoneNumber(String mobileNum) {
		boolean validStat = false;

		if (mobileNum != null && !mobileNum.equals("")) {
			String regex = "^[0-9.()-]{10,25}$";
			Pattern pattern = Pattern.compile(regex);

			Matcher matcher = pattern.matcher(mobileNum);
			if (matcher.matches()) {
				validStat = true;
			}
		}

		return validStat;
	}

	List<SubscribableUnit> availableSUInSdcardList;

	private static int index = 0;

	/**
	 * Collects file names from the subscribablePackage folder on primary and, if set, secondary
	 * external storage. Names that start with digits and a dot give a package id, such as 505 from
	 * 505.xml. Each id is looked up in the model; if it is missing and its file exists, the file
	 * is read and registered. Units already in the result are not added twice, and the result is
	 * empty when neither folder exists.
	 */
	public List<SubscribableUnit> getAvailableSUInSdcard() {
		List<SubscribableUnit> availableSus = new ArrayList<SubscribableUnit>();
		String[] children_pri = null, children_sec = null;
		File dir_pri = new File(IconceptModel.externalStorageDirPrimary
				+ "/subscribablePackage/");
		List<String> totalSUList = null;
		if (dir_pri.exists()) {
			children_pri = dir_pri.list();
		}

		if (null != IconceptModel.externalStorageDirSecondary) {
			File dir_sec = new File(IconceptModel.externalStorageDirSecondary
					+ "/subscribablePackage/");
			if (dir_sec.exists()) {
				children_sec = dir_sec.list();
			}
		}

		if (children_pri != null || children_sec != null) {
			Message m = new Message();
			m.obj = new Boolean(true);

			// Builds one list from whichever folders exist: primary alone, primary plus secondary,
			// or secondary alone.
			if (children_pri != null)
				totalSUList = new ArrayList<String>(
						Arrays.asList(children_pri));
			if (children_pri != null && children_sec != null)
				totalSUList.addAll(Arrays.asList(children_sec));

			if (children_pri == null && children_sec != null)
				totalSUList = new ArrayList<String>(
						Arrays.asList(children_sec));

			Object[] children = totalSUList.toArray();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					if (!((String) children[i]).matches("^\\d+\\..*")) {
						continue;
					}
					String suId = ((String) children[i]).substring(0,
							((String) children[i]).indexOf("."));

					SubscribableUnit su = IconceptModel
							.getAvailableSubscribableUnit(suId);
					if (su == null
							&& IconceptUtil.isSUFileExists(Long.parseLong(suId))) {
						File suFilePath = IconceptUtil
								.getSuFilePath(Long.parseLong(suId));

						String subscribableUnitXML;
						try {
							subscribableUnitXML = IconceptModel
									.fetchData(suFilePath);

							su = IconceptModel
									.setAvailableSubscribableUnit(
											subscribableUnitXML,
											Long.parseLong(suId));
						} catch (Exception e) {
							CustomLogger.e(getClass().toString(), null, e);
						}

					}
					if (su != null && !availableSus.contains(su)) {
						availableSus.add(su);
					}
				}
			}

		}
		return availableSus;
	}

	/**
	 * Shows the product key and a request code generated from ANDROID_ID, userId, pkgId and the
	 * dropdown flag. The user sends this code away and types back the confirmation code it
	 * returns. The code is kept in a field because the signature check and the stored profile both
	 * need the exact same value.
	 */
	public void setRequestConfirmLayout() {
		setContentView(R.layout.req_confirm);

		TextView productKeyTxt = (TextView) findViewById(R.id.pkTxt);
		productKeyTxt.setText(productKey);

		Button submitButton = (Button) findViewById(R.id.submitBtn);

		TextView reqCodeTxt = (TextView) findViewById(R.id.reqCodeTxt);
		deviceId = Settings.Secure.getString(this.getBaseContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String arc = ActivationUtil.generateUserARC(
				deviceId, userId, pkgId, isUserSelectPkg);
		activationRequestCode = arc;
		reqCodeTxt.setText(arc);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText ccTextEl = (EditText) findViewById(R.id.confCodeTxt);
				confCode = ccTextEl.getText().toString().trim();
				confirmationCode = confCode;
				// Rejects codes shorter than 17 characters or holding anything other than hex
				// digits before decoding. A null decode result gives error code -3.
				if (confCode.length() < 17) {
					Toast.makeText(
							OfflineRegistrationActivity.this,
							"Please enter the proper confirmation code",
							Toast.LENGTH_LONG).show();
				} else if (!(confCode
						.matches("^[abcdefABCDEF0-9]*$"))) {
					Toast t = Toast.makeText(
							OfflineRegistrationActivity.this,
							"Please enter the valid confirmation code",
							Toast.LENGTH_LONG);
					t.show();
				} else {
					HashMap<String, Integer> decodeMap = ActivationUtil
							.decodeConfirmationCode(confCode);
					if (decodeMap == null) {
						System.out.println("Decode map: " + decodeMap
								+ " Error code: -3");
						Toast t = Toast.makeText(
								OfflineRegistrationActivity.this,
								"Please enter the valid confirmation code. Error code: -3",
								Toast.LENGTH_LONG);
						t.show();
					} else
						isValidSignature(decodeMap);
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();
			}
		});

	}

	private String confCode;

	/**
	 * Rebuilds the string the server is expected to have signed and checks serverSign against it.
	 * With a known user id the string is userId, pkgId, expiry and request code joined. Otherwise
	 * the decoded user id is used, and a 16-bit-masked hash of deviceId is placed before the
	 * request code. For example, 42, 505, 300, hash 1234 and code ABC give 425053001234ABC. The
	 * error codes are -2 for a bad signature, -4 when storing fails and -5 for an exception.
	 */
	private void isValidSignature(HashMap<String, Integer> decodeMap) {

		int serverUserId = decodeMap.get("userId");
		int serverExpiry = decodeMap.get("expiry");
		int serverSign = decodeMap.get("serverSign");

		String str;
		String hexStr;

		ContentDataFunction cdf = new ContentDataFunction();
		// The signed string depends on whether a user id is already known
		if (userId != -1) {
			str = "" + userId + pkgId + serverExpiry + activationRequestCode;
			System.out.println("Final Str:userId:" + userId + "pkgId:" + pkgId
					+ "serverExpiry:" + serverExpiry + "ARC:"
					+ activationRequestCode);
		} else {
			int hash = cdf.getHashForString(
					deviceId, 0xFFFF);
			str = "" + serverUserId + pkgId + serverExpiry + hash
					+ activationRequestCode;
		}
		// Renders the signature as 8 zero-padded hex digits, so 255 becomes 000000ff and -1
		// becomes ffffffff.
		hexStr = String.format("%08x", serverSign);
		int validity = cdf
				.isValidSignature(str, hexStr);
		if (validity != 0) {
			CustomLogger.i("wrong  Validity ", "validity is " + validity
					+ " -> Error code: -2");
			Toast t = Toast
					.makeText(
							OfflineRegistrationActivity.this,
							"Please enter the valid confirmation code. Error code: -2",
							Toast.LENGTH_LONG);
			t.show();
		} else {
			try {
				// serverExpiry is applied to a fixed reference date string to give the expiry date
				// written into the profile.
				Date refDate = DU.parse("01/01/2009-23:59:59");
				Date expiryDate = DU.addDays(refDate, serverExpiry, true);
				boolean stored = storeProfile(serverUserId, pkgId,
						deviceId, activationRequestCode, confCode,
						expiryDate);
				if (!stored) {
					Toast t = Toast
							.makeText(
									OfflineRegistrationActivity.this,
									"Please enter the valid confirmation code. Error code: -4",
									Toast.LENGTH_LONG);
					t.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast t = Toast
						.makeText(
								OfflineRegistrationActivity.this,
								"Please enter the valid confirmation code. Error code: -5",
								Toast.LENGTH_LONG);
				t.show();
			}
		}
	}

	/**
	 * Builds the signed profile and lets RegisterUtil judge it for this device. Only status 0
	 * writes the profile to the user directory, saves a positive user id as the current user and
	 * opens the study classes. A null profile first shows a toast about the missing subscription
	 * file.
	 */
	public boolean storeProfile(long userId, long pkgId,
			String deviceId, String arc, String confirmationCode,
			Date expiryDate) throws Exception {
		String offlineProfile = createSignedProfile(userId, pkgId, deviceId,
				arc, confirmationCode, expiryDate);
		if (offlineProfile == null) {
			Toast.makeText(getApplicationContext(),
					"You don't have subscription file for this class."
							+ "Conect ONLINE or contant customer support",
					Toast.LENGTH_LONG).show();
		}

		int validityStat = RegisterUtil.isValidAppProfile(this, offlineProfile,
				deviceId);
		if (validityStat != 0) {
			return false;
		} else {
			IconceptUtil.writeUserDirectory(this,
					offlineProfile);
			if (userId > 0) {
				IconceptUtil.saveCurrentUserIdPref(IconceptModel.context,String.valueOf(userId));
			}
			showStudyClasses();
			return true;
		}
	}

	/**
	 * Wraps the profile XML with its signature, giving <signedDocument>profile<signature
	 * value="..."/></signedDocument>. The value comes from ContentDataFunction over the profile
	 * text, so any change to the profile string after signing breaks it. A null profile yields
	 * null.
	 */
	public String createSignedProfile(long userId,
			long pkgId, String deviceId, String arc,
			String confirmationCode, Date expiryDate) throws Exception {

		String profile = createOfflineProfile(userId, pkgId, deviceId, arc,
				confirmationCode, expiryDate);

		if (profile == null)
			return null;
		ContentDataFunction contentDataFunction = new ContentDataFunction();

		String encoding = contentDataFunction.getAppEncoding(profile);
		System.out.println("createSignedProfile : encoding = " + encoding);

		String signedDocument;
		signedDocument = "<signedDocument>" + profile + "<signature value=\""
				+ encoding + "\"/>" + "</signedDocument>";

		return signedDocument;
	}

	/**
	 * Builds a userProfile element from the form fields, with the password stored as its hash. A
	 * subscribableUnit child holds the unit's id, name and type, a start date of now, the expiry,
	 * both codes and offline=true. The unit is looked up among available units first and then
	 * among subscriptions. If neither finds it, null is returned and no profile is made.
	 */
	public String createOfflineProfile(long userId,
			long pkgId, String deviceId, String arc,
			String confirmationCode, Date expiryDate) throws Exception {

		SubscribableUnit newSU = null;
		IconceptModel.getUserProfile();
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();

		Element userProfileEl = doc
				.createElement("userProfile");
		// The -1 markers for user and class mean the attribute is left out rather than written as
		// -1.
		if (userId != -1)
			userProfileEl.setAttribute("id",
					"" + userId);
		if (userName != null)
			userProfileEl.setAttribute("userName",
					userName);
		if (studyClassId != -1)
			userProfileEl.setAttribute(
					"studyClassId",
					"" + studyClassId);

		userProfileEl.setAttribute("mobile", mobileNumber);

		userProfileEl.setAttribute("emailId", emailId);

		new ContentDataFunction();
		String passwordEncoded = IconceptUtil.getMD5Signature(password.getBytes());

		userProfileEl.setAttribute("password",
				passwordEncoded);

		if (deviceId != null)
			userProfileEl.setAttribute("deviceId",
					deviceId);

		newSU = IconceptModel.getAvailableSubscribableUnit(pkgId + "");
		if (newSU == null) {
			System.out.println("getAvailableSubscribableUnit - " + newSU);
			newSU = IconceptModel.getSubscriptionOfId(pkgId + "");
		}
		String userProfileXML = null;

		if (newSU == null) {
			return null;
		} else {
			Element suEl = doc
					.createElement("subscribableUnit");
			suEl.setAttribute("id", newSU.id + "");

			if (newSU.name != null)
				suEl.setAttribute("name", newSU.name);
			if (newSU.type != null)
				suEl.setAttribute("type", newSU.type.name());
			suEl.setAttribute("startDate",
					DU.format(new Date()));
			if (expiryDate != null)
				suEl.setAttribute("endDate",
						DU.format(expiryDate));
			if (arc != null)
				suEl.setAttribute("requestCode", arc);
			if (confirmationCode != null)
				suEl.setAttribute("confirmationCode",
						confirmationCode);
			suEl.setAttribute("offline", "true");
			userProfileEl.appendChild(suEl);
			userProfileXML = IconceptUtil.xmlToString(userProfileEl);
		}

		return userProfileXML;
	}

	/**
	 * Opens StudyClassActivity with IF_REGISTERED_OFFLINE set, then finishes this activity so the
	 * back key does not return here.
	 */
	public void showStudyClasses() {
		CustomLogger.i(
				"showStudyClasses()","IF_REGISTERED_OFFLINE is true");
		Intent intent = new Intent(this, StudyClassActivity.class);
		intent.putExtra("IF_REGISTERED_OFFLINE", true);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
			if (!isLoginPageShow) {
				isLoginPageShow = true;
				onCreate(null);
			} else {
				isLoginPageShow = true;
				finish();
			}
			return true;
		}
		return false;
	}

	// The package id is made of the characters at positions 5, 10 and 15 of the key
	public int getPackageFromScratchCard(String productKey) {
		String pkgIdStr = productKey.substring(4, 5)
				+ productKey.substring(9, 10)
				+ productKey.substring(14, 15);
		int pkgId = Integer.parseInt(pkgIdStr);
		return pkgId;
	}

	/**
	 * Leaving the confirmation screen goes to the study classes, as a completed registration does.
	 */
	public void exit() {
		showStudyClasses();
	}

	/**
	 * Reads the package list off the UI thread behind a modal progress dialog, then opens the
	 * registration form on the UI thread. If no packages were found, a toast points the user to
	 * online mode instead.
	 */
	class LoadSus extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog progDialog;

		public LoadSus() {

		}

		@Override
		protected void onPreExecute() {
			// Display loading GUI
			progDialog = ProgressDialog.show(OfflineRegistrationActivity.this,
					"", "Loading Files, Please Wait...", true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// The result is stored in the activity field that setOfflineRegisterLayout reads; the
			// Boolean returned is not used.
			availableSUInSdcardList = getAvailableSUInSdcard();

			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (progDialog.isShowing())
				progDialog.dismiss();

			if (availableSUInSdcardList.size() < 1) {
				Toast t = Toast
						.makeText(
								OfflineRegistrationActivity.this,
								"There is no Subscription file ,first Login/Register in Online mode.Then Proceed in offline mode",
								Toast.LENGTH_LONG);
				t.show();
			} else {
				setOfflineRegisterLayout();
			}
		}
	}

}
