/*
 * Starts the app. On create it sets up crash reporting, the shared static state on IconceptModel
 * and the configuration. When the device is online and the brand is not "pengala", it first
 * fetches the server's client version list; otherwise it goes straight to routing. doProcessing
 * chooses the route from whether a stored profile exists and whether the device is online. Online
 * logins and syncs are asynchronous: their replies come back through onResponseReceived and end in
 * a profile fetch before the next screen opens. Offline profiles are checked locally, and with no
 * profile the welcome fragment or a registration screen is shown.
 */
package com.zallatia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.fragment.WelcomeFragment;
import com.zallatia.listener.ServerRequestListener;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DU;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.ServerRequestTask;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/***
 * 
 * Entry Activity: checks for an app update, then logs in with the stored profile (online or offline)
 * and opens StudyClassActivity or PengalaSettings, or shows the welcome / registration screens.
 * 
 *
 */
public class DemoActivity extends ActionBarActivity implements ServerRequestListener{

	private static final String TAG = DemoActivity.class.getSimpleName();

	private Toolbar toolbar; // Declaring the Toolbar Object
	/**
	 * Launch intent extras, kept so the login fallbacks can forward URISTR and CONTENT_LOCATION to
	 * RegisterActivity.
	 */
	Bundle extras;
	/**
	 * True only when the launch intent carries a "URISTR" extra; showLoginPage forwards the extras
	 * only in that case, so extras is never null when they are read.
	 */
	boolean isFromCP = false;
    /**
     * versionName attribute from the server's version list. It stays null until setVersionInfo
     * parses one, and checkingVersion treats null as no update.
     */
    private String currentVersionName;
	final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 5;
	/**
	 * Sets up the toolbar and the app state, then starts processing.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_home);
        extras = getIntent().getExtras();
        if(extras!= null && extras.getString("URISTR")!= null){
            isFromCP = true;
        }
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		// The toolbar is installed but hidden; this screen shows only the welcome fragment or
		// hands off to another activity.
		getSupportActionBar().hide();
		File storageDir = getFilesDir();
		String contentLoc = storageDir.getParent();
		// The cache is cleared under the parent of the files directory, which is the app's data
		// directory.
		IconceptUtil.clearCache(contentLoc);

		// These statics must be set before any helper reads IconceptModel.context, such as the
		// DBHelper in doProcessing and the preferences read in doAutoLogin.
		IconceptModel.context = this;
		IconceptModel.activity = this;
        IconceptUtil.setDeviceId(this);
		processingForIntel();
		setDefaults();
		// setConfigurations sets the remote base URL and the app properties, which the brand check
		// below and every server request read.
		setConfigurations();
		IconceptUtil.storeStartData(this);
        // The version check returns later through onResponseReceived to setVersionInfo, which then
        // calls checkingVersion or doProcessing. This branch therefore defers routing instead of
        // running it here.
        if(IconceptUtil.isOnline() && !getBrand().equals("pengala")){
            setUpgradePopUpWindow();
        }else{
            doProcessing();
        }
	}
	private boolean isSchoolInfoExists() {
		File schoolInfoFile = IconceptUtil.getSchoolInfoFilePath();
		CustomLogger.i(TAG, "isSchoolInfoExists() " + schoolInfoFile.exists());
		return schoolInfoFile.exists();
	}

	/**
	 * Sets values in the school info pojo from the school info file, if it exists.
	 */
	public void setSchoolInfo() {
		// A read or parse failure is logged and swallowed, so the model keeps whatever school info
		// it had before.
		File f = IconceptUtil.getSchoolInfoFilePath();
		if (f.exists()) {
			String schoolInfoXML = null;
			try {
				schoolInfoXML = IconceptModel.fetchData(f);
				if (schoolInfoXML != null) {
					IconceptModel.setSchoolInfo(schoolInfoXML);
				}
			} catch (Exception e) {
				CustomLogger.e("StudyClassActivity", "setSchoolInfo()", e);
			}
		}
	}
	public void setConfigurations() {
		try {
			// A failure here is only logged; the base URL and the properties are still set
			// afterwards.
			IconceptUtil.detectExistingPath(this.getApplicationContext());
		} catch (Exception e) {
			CustomLogger.e("StudyClassActivity", "setConfigurations()", e);
		}
		IconceptUtil.setRemoteServerBaseURL();
		IconceptUtil.setAppProperties();
	}

	/**
	 * Routes the user on one of three paths: stored profile and online, stored profile and
	 * offline, or no profile. Each path ends by starting another activity, sending a server
	 * request, or showing the welcome fragment.
	 */
	public void doProcessing(){
		if (!isSchoolInfoExists()) {
			// When no school info file exists, one is saved under the external files directory's
			// "data" folder, so setSchoolInfo below has a file to read.
			String appInternalPath = getExternalFilesDir(null) + "/data";
			IconceptModel.saveSchoolInfo(this, appInternalPath);
		}
		setSchoolInfo();
		File storageDir = this.getFilesDir();
		Boolean isExists = IconceptUtil.isUserProfileExists(this); //getting profile from internal path or external path
		String profileData = IconceptUtil.getUserProfileXML(this);
		DBHelper dbService = new DBHelper(IconceptModel.context);
		// With a profile and a connection, empty profile data falls back to a plain auto-login.
		if (isExists && IconceptUtil.isOnline()) {
			if(profileData != ""){
				CustomLogger.i("doProcessing ", "Profile Exist and user is online");
				String userId = getUserId(profileData);
				// A true result from toSyncWithServer sends the stored profile to the server
				// through doProfileSync; false means an ordinary auto-login.
				boolean isSynced = dbService.toSyncWithServer(userId);
				if(isSynced){
					doProfileSync(profileData);
				}else{
					doAutoLogin();
				}
			}else{
				doAutoLogin();
			}
		} else if (isExists && !IconceptUtil.isOnline()) {
			// Offline with a profile: the profile is validated locally. If valid, it is written to
			// the user directory and the next screen opens with IF_REGISTERED_OFFLINE set to
			// whether the user still awaits a server sync.
			CustomLogger.i("doProcessing ", "Profile didnot Exist and user is offline");
			boolean isValid = IconceptUtil.checkProfileValidity(this,profileData);
			if (!isValid) {
				IconceptUtil.showAlert("Profile Validation failed", this, true,
						true);
			} else {
				IconceptUtil.writeUserDirectory(this,profileData);
				String userId = getUserId(profileData);
				if (IconceptUtil.getBrand().equals("pengala")) {
					Intent intent = new Intent(this, PengalaSettings.class);
					intent.putExtra("IF_REGISTERED_OFFLINE", dbService.toSyncWithServer(userId));
					// Only this brand's screen clears the activities above it in the stack.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					CustomLogger.i(DemoActivity.this.getClass().toString(),
							"Start PengalaSettings");
					finish();
				} else {
					// default action
					Intent intent = new Intent(this, StudyClassActivity.class);
					intent.putExtra("IF_REGISTERED_OFFLINE", dbService.toSyncWithServer(userId));
					startActivity(intent);
					CustomLogger.i(DemoActivity.this.getClass().toString(),
							"Start StudyClassActivity");
					finish();
				}
			}
		} else {
			// No usable profile: the marker file separates the very first launch from later ones.
			File installCompleteFile = new File(storageDir,
					"installComplete.app");

			// First launch: the marker is written before the welcome page appears, so the next
			// launch without a profile goes to showLoginPage instead.
			if (!installCompleteFile.exists()) {
				markInstallCompleted();
				showWelcomePage(false);
			} else {
				showLoginPage(isFromCP,extras);
			}
		}
	}
    /**
     * Writes "success" to installComplete.app in the private files directory. doProcessing checks
     * only whether the file exists, and a write failure is just logged.
     */
    public void markInstallCompleted() {
        try {
            FileOutputStream fos = openFileOutput("installComplete.app",
                    MODE_PRIVATE);
            fos.write("success".getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            CustomLogger.e("DemoActivity.class", "Exception in markInstallCompleted() ", e);
        }
    }

    /**
     * The flag reaches WelcomeFragment as the "isFirstTime" argument; doProcessing passes false.
     */
    public void showWelcomePage(boolean first) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFirstTime", first);
        showFragment(new WelcomeFragment(), WelcomeFragment.class.getName(),
                false, bundle);
    }

    /**
     * Resets the model's lists, then opens RegisterActivity when online or
     * OfflineRegistrationActivity when offline. This activity finishes on either path.
     */
    public void showLoginPage(boolean isFromCP,Bundle extras) {
        setDefaults();
		if(IconceptUtil.isOnline()){
            Intent intent = new Intent(this,RegisterActivity.class);
            if(isFromCP) {
                intent.putExtra("URISTR", extras.getString("URISTR"));
                intent.putExtra("CONTENT_LOCATION",extras.getString("CONTENT_LOCATION"));
            }
			startActivity(intent);
			finish();
		}else{
			CustomLogger.i(this.getClass().toString(),
					"Enter showloginPage() in onffline mode");
			Intent intent = new Intent(this ,OfflineRegistrationActivity.class);
			startActivity(intent);
			finish();
		}
    }
	
    public void showFragment(Fragment frag, String name, boolean addToBackstack,
                             Bundle data) {
        // Nothing is committed once the activity is finishing, for example after it has already
        // handed off to another screen.
        if (!this.isFinishing()) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            if (addToBackstack)
                transaction.addToBackStack(name);

            if (data != null) {
                frag.setArguments(data);
            }

            // replace leaves only this fragment in the frame layout.
            transaction.replace(R.id.frameLayout, frag, name);
            transaction.commit();
        }

    }
    private void setUpgradePopUpWindow() {
        CustomLogger.i("DemoDomain","fetching Domain");

            // A GET of the version list for product type LN on channel M. onResponseReceived
            // routes the reply by the "clientVersionList" substring in its URI.
            new ServerRequestTask(this, IconceptModel.remoteServerBaseURL, "/data/clientVersionList.app?productTypeName=LN&channel=M", null, true, "get",
                    "Loading..").execute();

    }
	/**
	 * Reads the first version element of the reply. A parse error is logged and checkingVersion
	 * still runs; with currentVersionName still null, that leads straight to doProcessing. A null
	 * or empty reply skips the check altogether.
	 */
	private void setVersionInfo(String response) {
		if (response != null && !response.equals("")) {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			try {
				DocumentBuilder documentBuilder = documentBuilderFactory
						.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(response));
				Document doc = documentBuilder.parse(is);
                Element element = (Element) doc.getElementsByTagName("version").item(0);
                if (element != null) {
				currentVersionName = element.getAttribute("versionName");
                // Under the DOM rules, a missing attribute yields "", not null, and
                // showAppVersionDetails treats "" as a compulsory update.
                isOptionalUpgrade = element.getAttribute("isOptionalUpgrade");
                }
			} catch (ParserConfigurationException e) {
				CustomLogger.e("StudyClassActivity.class", "setVersionInfo()", e);
			} catch (SAXException e) {
				CustomLogger.e("StudyClassActivity.class", "setVersionInfo()", e);
			} catch (IOException e) {
				CustomLogger.e("StudyClassActivity.class", "setVersionInfo()", e);
			}
			checkingVersion();
		} else {
			doProcessing();
		}
	}
	/**
	 * Empties the model's collections and resets the selected board and the guest email.
	 * Collections that are null stay null, and the guest email becomes "" rather than null.
	 */
	public static void setDefaults(){
		if(IconceptModel.allowedBoards != null){
			IconceptModel.allowedBoards.clear();
		}
		if(IconceptModel.subscriptions != null){
			IconceptModel.subscriptions.clear();
		}
		if(IconceptModel.availableSyllabiMap != null){
			IconceptModel.availableSyllabiMap.clear();
		}
		if(IconceptModel.syllabiSubscriptionsMap != null){
			IconceptModel.syllabiSubscriptionsMap.clear();
		}
		if(IconceptModel.externalProfiles != null){
			IconceptModel.externalProfiles.clear();
		}
		if(IconceptModel.availableSubscribableUnits != null){
			IconceptModel.availableSubscribableUnits.clear();
		}
		if(IconceptModel.selectedBoard != null){
			IconceptModel.selectedBoard = null;
		}
		if(IconceptModel.guestEmailId != null){
			IconceptModel.guestEmailId = "";
		}
	}
	/**
	 * Compares the installed versionName with the server's by string equality. A match or a
	 * missing server version goes on to doProcessing; a mismatch shows the prompt only on the
	 * launches picked by isCounterCompleted.
	 */
	public void checkingVersion() {
		try {
            String versionName= getPackageManager().getPackageInfo(getPackageName(),0 ).versionName;
			if (currentVersionName == null || versionName.equals(currentVersionName)) {
				doProcessing();
			} else {
				if (isCounterCompleted()) {
					showAppVersionDetails();
				} else {
					doProcessing();
				}

			}
		} catch (PackageManager.NameNotFoundException e) {
			CustomLogger.e("DemoActivity", "checkingVersion() ", e);
		}

	}

    /**
     * The dialog cannot be cancelled. An optional update offers "Remind Me Later", which continues
     * to doProcessing; a compulsory one offers only "Upgrade Now", so routing never runs.
     */
    public void showAppVersionDetails() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("There is an update to this app");
        // A null attribute or "true" counts as optional.
        if(isOptionalUpgrade == null || isOptionalUpgrade.equals("true")) {
            builder.setMessage("What would you like to do.");
            builder.setNegativeButton("Remind Me Later",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            doProcessing();

                        }
                    });
        }else{
            builder.setMessage("It is compulsory to update the Application");
        }


        builder.setPositiveButton("Upgrade Now",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName();
                        try {
                            // The store app's market URI is tried first. If no activity handles
                            // it, ActivityNotFoundException falls back to the web listing, and the
                            // activity finishes either way.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            dialog.dismiss();
                            finish();

                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            dialog.dismiss();
                            finish();

                        }

                    }
                });

        builder.show();
    }

    // Returns true on the first of every MAX_COUNT calls, so the update prompt is not shown on every launch
    private boolean isCounterCompleted() {
        int newCount = 0;
        int MAX_COUNT = 4;
        SharedPreferences sharedPref = getSharedPreferences(
                "PlayStoreCounter", 0); // 0 - for private mode

        // Trace: with no stored count the default is 0, giving newCount 1, which is stored and
        // returns true. The next three calls store 2, 3 and 4 and return false. At a stored 4 the
        // count resets to 0, so the 5th, 9th and later mismatched launches prompt again.
        int count = sharedPref.getInt("count_key", newCount);

        System.out.println("Pref def " + count);

        if (count >= MAX_COUNT) {
            count = 0;
        }

        newCount = count + 1;

        SharedPreferences.Editor editor = sharedPref.edit();
        // Because of the reset above, newCount is 1 to 4 for any count this method stored, so the
        // write happens on every call.
        if (newCount <= MAX_COUNT) {
            editor.putInt("count_key", newCount).commit();
            System.out.println("Pref " + newCount);
        }

        if (newCount == 1) {
            return true;
        } else {
            return false;
        }

    }
	/**
	 * When a user profile file is found, this resolves the external storage profile directory and
	 * copies its profile.app into the user directory. The copy runs only if profileDir was set;
	 * resolution errors are just logged.
	 */
	private void processingForIntel(){
		File file = IconceptUtil.getUserProfileFile(this);
		if(file != null){
            try {
                IconceptUtil.setExternalStorageDirProfile();
            }catch (Exception e){
                CustomLogger.e("DemoActivity","setExternalStorageDirProfile()",e);
            }
			if (IconceptModel.profileDir != null) {
				createNewAppFile();
			}
		}

	}
    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
        DemoActivity.this.finish();
    }
    /**
     * Dispatch is by substring of the request URI, and the order matters. The sync URI from
     * doProfileSync contains both "login" and "clientAuthenticated", so the clientAuthenticated
     * test must come first. The profile URI "/mobile/<id>/profile.app" matches only "profile".
     */
    @Override
    public void onResponseReceived(String uri, String str)  {

        if ((uri.indexOf("clientAuthenticated") != -1)) {
             setLoginSyncResponse(str);
        }else if ((uri.indexOf("login") != -1)) {
            setAutoLoginResponse(str);
        }else if ((uri.indexOf("profile") != -1)) {
            updateUserProfile(str);
        }else if (uri.indexOf("clientVersionList") != -1) {
            setVersionInfo(str);
        }
        }
    /**
     * Handles the reply to doProfileSync. A "code" of "error" returns to the login page. Any
     * exception, including a JSONException from getString when "code" is missing, also falls back
     * to the login page.
     */
    private void setLoginSyncResponse(String str) {
        try {
            // The user id here comes from the stored profile's "id" attribute only, not the
            // userId-first lookup in getUserId.
            String userId = IconceptUtil.getLoggedInUserDetail(IconceptUtil.getUserProfileXML(this), "id");
            JSONObject jsnObj = new JSONObject(str);
            if (jsnObj.getString("code").equals("error")) {
                showLoginPage(isFromCP,extras);
                return;
            }
            if (jsnObj.has("iconceptSessionId")) {
                IconceptUtil.saveIconceptSessionIdPref(this, jsnObj.getString("iconceptSessionId"));
            }

            if (userId != "") {
                IconceptUtil.saveCurrentUserIdPref(IconceptModel.context,userId);
            }

            if (IconceptUtil.getBrand().equals("pengala")) {
                Intent intent = new Intent(this, PengalaSettings.class);
                intent.putExtra("IF_REGISTERED_OFFLINE",false);
                // NEW_TASK with CLEAR_TASK starts the next screen in a fresh task, with no screens
                // behind it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                CustomLogger.i(DemoActivity.this.getClass().toString(),
                        "Start PengalaSettings");
                finish();
            } else {
                // default action
                Intent intent = new Intent(this, StudyClassActivity.class);
                intent.putExtra("IF_REGISTERED_OFFLINE", false);
                startActivity(intent);
                CustomLogger.i(DemoActivity.this.getClass().toString(),
                        "Start StudyClassActivity");
                finish();
            }
        } catch (Exception e) {
            CustomLogger.e("DemoActivity.class", "setLoginSyncResponse()", e);
            showLoginPage(isFromCP,extras);
        }
    }

    /**
     * Handles the auto-login reply. On success it stores the session id in the preferences and in
     * the static field, then posts the profile request, whose reply goes to updateUserProfile.
     * Without an iconceptSessionId key, the static field keeps its previous value.
     */
    private void setAutoLoginResponse(String response) {
        try {
            String userId = IconceptUtil.getLoggedInUserDetail(IconceptUtil.getUserProfileXML(this), "id");
            JSONObject jsnObj = new JSONObject(response);
            if (jsnObj.getString("code").equals("error")) {
				/*
				 * invalid user
				 */
                showLoginPage(isFromCP,extras);
                return;
            }
            if (jsnObj.has("iconceptSessionId")) {
                IconceptUtil.saveIconceptSessionIdPref(this, jsnObj.getString("iconceptSessionId"));
                IconceptModel.ICONCEPTSESSIONID = jsnObj.getString("iconceptSessionId");
            }
            new ServerRequestTask(this,
                    IconceptModel.remoteServerBaseURL, "/mobile/" + userId + "/profile.app?deviceId="
                    + IconceptModel.DEVICE_ID + "&ICONCEPTSESSIONID=" + IconceptModel.ICONCEPTSESSIONID, null, true, "post",
                    "Logging you in ..").execute();
        } catch (Exception e) {
            CustomLogger.e("DemoActivity.class", "setAutoLoginRespone()", e);
            showLoginPage(isFromCP,extras);
        }
    }
    public void updateUserProfile(String response) {
        CustomLogger.i(this.getClass().toString(), "storeProfile : " + response);
        try {
            // A reply of zero or one character is treated as no profile. A null reply throws here
            // and is caught below, which leads to the same login page.
            if(response.length() <= 1){
                showLoginPage(isFromCP,extras);
                return;
            }
        }
         catch(Exception e){
            e.printStackTrace();
            showLoginPage(isFromCP,extras);
            return;
        }
		// Only a valid profile is written to the user directory and leads to the next screen.
		boolean isValid = IconceptUtil.checkProfileValidity(this,response);
		if (isValid) {
			IconceptUtil.writeUserDirectory(this,response);
			// Prefers the "userId" attribute and falls back to "id", the same lookup as getUserId.
			String userId = IconceptUtil.getLoggedInUserDetail(response, "userId");
			if(userId == ""){
                userId = IconceptUtil.getLoggedInUserDetail(response, "id");
            }
			if (userId != "") {
				IconceptUtil.saveCurrentUserIdPref(IconceptModel.context,userId);
			}
			if (IconceptUtil.getBrand().equals("pengala")) {
				Intent intent = new Intent(this, PengalaSettings.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				CustomLogger.i(DemoActivity.this.getClass().toString(),
						"Start PengalaSettings");
				finish();
			} else {
				// default action
				Intent intent = new Intent(this, StudyClassActivity.class);
				intent.putExtra("IF_REGISTERED_OFFLINE",false);
				startActivity(intent);
				CustomLogger.i(DemoActivity.this.getClass().toString(),
						"Start StudyClassActivity");
				finish();
			}
		}
	}

    @Override
    public void onExceptionOccured(String uri, String msg){

    }
    @Override
    public Map<String, String> getRequestHeaders(String string){
        return null;
    }
    /**
     * Reads profile.app from IconceptModel.profileDir line by line, adding '\n' after each line.
     * On a read error it logs and returns whatever was read so far, possibly an empty string.
     */
    public String readFromSD() {
		String loginDotAppPath = IconceptModel.profileDir;
		File sdcard = new File(loginDotAppPath);
		File file = new File(sdcard, "profile.app");
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (Exception e) {
			CustomLogger.e(this.getClass().toString(), null, e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					CustomLogger.e(this.getClass().toString(), null, e);
				}
			}
		}
		return text.toString();
	}

	/**
	 * Copies the profile found in the external profile directory into the user directory.
	 */
	public void createNewAppFile() {
		String retrievedDataFromSD = readFromSD();
		IconceptUtil.writeUserDirectory(this,retrievedDataFromSD);
	}
	/**
	 * The password comes from the "LNUserPassword" preference in "LNData". Otherwise it is the
	 * profile's password attribute with every space replaced by '0', so "ab c" becomes "ab0c".
	 */
	private void doAutoLogin() {
		String profileData = IconceptUtil.getUserProfileXML(this);
		String emailId = IconceptUtil.getLoggedInUserDetail(profileData, "emailId");
		SharedPreferences lnPreference = IconceptModel.context.getSharedPreferences("LNData", 0);
		String password = lnPreference.getString("LNUserPassword", null);
        if(password == null){
            password = IconceptUtil.getLoggedInUserDetail(profileData, "password");
            password = password.replace(" ", "0");
        }
		CustomLogger.i("doAutoLogin", "Ready for Autologin");
		// The credentials go in the form body, which encodes them, and not in the URL.
		HashMap<String, Object> credentials = new HashMap<String, Object>();
		credentials.put("emailId", emailId);
		credentials.put("passwd", password);
		new ServerRequestTask(this, IconceptModel.remoteServerBaseURL,
				"/mobile/login.app?deviceId=" + IconceptModel.DEVICE_ID + "&daysDiff=" + DU.getDifferenceDays(DU.now(), DU.getActivationRefDate()), credentials, true, "post", "Logging you in ..")
				.execute();
	}
	/**
	 * Sends the stored profile's fields in the query string and the password in the body.
	 * clientAuthenticated=true makes onResponseReceived pass the reply to setLoginSyncResponse.
	 */
	private void doProfileSync(String profileData) {
		String emailId = IconceptUtil.getLoggedInUserDetail(profileData, "emailId");
		String firsName = IconceptUtil.getLoggedInUserDetail(profileData, "userName");
		String mobileNo = IconceptUtil.getLoggedInUserDetail(profileData, "mobile");
		String password = IconceptUtil.getLoggedInUserDetail(profileData, "password");
		String userId = getUserId(profileData);
		// The brand is upper-cased for productTypeName, so "pengala" is sent as "PENGALA".
		String brand  = IconceptUtil.getBrand().toUpperCase();
		String channel = "M";
		HashMap<String, Object> credentials = new HashMap<String, Object>();
		credentials.put("passwd", password);
		new ServerRequestTask(this, IconceptModel.remoteServerBaseURL,
				"/mobile/login.app?deviceId=" + IconceptModel.DEVICE_ID + "&userId=" + userId + "&autoCreateUser=false&emailId=" + URLEncoder.encode(emailId)
						+ "&firstName=" + URLEncoder.encode(firsName) + "&mobileNo=" + URLEncoder.encode(mobileNo) + "&clientAuthenticated=true" + "&productTypeName=" + brand
						+ "&daysDiff=" + getDaysDiff() + "&channel=" + channel, credentials, true, "post", "Syncing ..").execute();
	}
	/**
	 * Returns the profile's "userId" attribute, or its "id" attribute when "userId" is empty.
	 */
	private String getUserId(String profileData) {
		String userId = IconceptUtil.getLoggedInUserDetail(profileData, "userId");
		if(userId == ""){
            userId = IconceptUtil.getLoggedInUserDetail(profileData, "id");
        }
		return userId;
	}
    @Override
    public void showLoadingDialog(String msg) {

        IconceptUtil.showLoadingDialog(this, msg);
    }

    @Override
    public void dismissLoadingDialog() {
        IconceptUtil.dismissLoadingDialog(this);
    }
    /**
     * Reads "brand" from the app properties loaded in setConfigurations; onCreate uses it to
     * decide whether to run the version check.
     */
    private String getBrand() {
        return (String) IconceptUtil.appProperties.get("brand");
    }
    public int getDaysDiff() {
        int clientDateInDays = DU.getDifferenceDays(DU.now(), DU.getActivationRefDate());
        return clientDateInDays;
    }
    /**
     * "true" or null means the update can be postponed; anything else makes it compulsory.
     */
    private String isOptionalUpgrade;

    @Override
    protected void onStop() {
        super.onStop();
        // The activity finishes whenever it leaves the foreground, for example when the store
        // opens, so it never resumes from the stopped state.
        finish();
    }
}
