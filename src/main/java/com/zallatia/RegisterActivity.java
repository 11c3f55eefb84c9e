/*
 * Hosts a WebView that shows the server's login, user activation or SD-card activation page,
 * chosen by the "activate" and "sdcard" intent extras. The page talks back through a
 * RegisterInterface that holds this activity. The public Handlers let that code post error pages,
 * alerts, toasts and progress show or hide requests onto the thread that created the activity.
 * After login, showStudyClasses picks the next screen by brand and by whether a URISTR extra came
 * with the intent. Back on the registration or user activation page also goes through
 * showStudyClasses.
 */
package com.zallatia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.zallatia.bo.UserProfile;
import com.zallatia.jsinterface.RegisterInterface;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends ActionBarActivity {
	public WebView webView;
	public ProgressDialog dialog;
	public String errorURL;
	public Bundle extras;
	/**
	 * True when the intent carries a URISTR extra; it makes showStudyClasses relaunch that intent
	 * instead of a fixed screen.
	 */
	public boolean isFromCP = false;
	public List<UserProfile> lockedProfiles = new ArrayList<UserProfile>();

	/**
	 * msg.obj must be a String holding the failing URL. The URL is kept in errorURL, and the
	 * bundled error page is shown in its place.
	 */
	public Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			String url = (String) msg.obj;
			errorURL = url;
			url = "file:///android_asset/ShowError.html";
			webView.loadUrl(url);
		}
	};
	public Handler alertHandler = new Handler() {
		public void handleMessage(Message msg) {
			String message = (String) msg.obj;
			showAlert(message);
		}
	};
	public Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			String message = (String) msg.obj;
			showToast(message);
		}
	};
	/**
	 * msg.obj must be a Boolean: true shows a dialog and false dismisses the one last shown. A
	 * false message with no dialog showing does nothing.
	 */
	public Handler progressHandler = new Handler() {
		ProgressDialog progressDialog = null;

		public void handleMessage(Message msg) {
			Boolean value = (Boolean) msg.obj;
			if (value) {
				progressDialog = ProgressDialog.show(RegisterActivity.this,
						"LearnNext", "Loading data...");
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		}
	};

	public void showAlert(String message) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
		localBuilder.setTitle("LearnNext");
		localBuilder.setPositiveButton("Ok", null);
		localBuilder.setMessage(message);
		localBuilder.setCancelable(true);
		localBuilder.show();
	}

	public void showToast(String message) {
		Toast toast = Toast.makeText(getApplicationContext(), message,
				Toast.LENGTH_LONG);
		toast.show();
	}

	public void showStudyClasses() {

		if (IconceptUtil.getBrand().equals("pengala")) {
			finish();
		}
		
		// The pengala brand always goes to PengalaSettings. Other brands go to StudyClassActivity,
		// or to the caller's intent when one was passed in.
		if (IconceptUtil.getBrand().equals("pengala")) {
			Intent myIntent = new Intent(this, PengalaSettings.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(myIntent);
			finish();
		} 
		else {
			if (!isFromCP) {
				Intent myIntent = new Intent(this, StudyClassActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				myIntent.putExtra("IF_REGISTERED_OFFLINE", false);
				startActivity(myIntent);
				finish();
			} else {
				String uriStr = extras
						.getString("URISTR");
				String contentLocation = extras
						.getString("CONTENT_LOCATION");
				try {
					// The passed URI is parsed into a full intent. Clearing the selector and the
					// URI-grant flags means the parsed intent cannot redirect to another target or
					// carry read or write grants.
					Intent intent = Intent.parseUri(uriStr, Intent.URI_INTENT_SCHEME);
					intent.setSelector(null);
					intent.setFlags(intent.getFlags()
							& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
					ActivityInfo targetInfo = intent.resolveActivityInfo(
							getPackageManager(), 0);
					// A target that resolves but is not exported is only logged, and this activity
					// stays open.
					if (targetInfo != null && !targetInfo.exported) {
						CustomLogger.i(getClass().toString(),
								"Target activity is not exported: "
										+ targetInfo.name);
						return;
					}
					intent.putExtra("CONTENT_LOCATION",
							contentLocation);
					startActivity(intent);
					finish();
				} catch (URISyntaxException e) {
					// A malformed URISTR is logged and the user stays on this page.
					CustomLogger.e(getClass().toString(), null, e);
				}
			}
		}
	}

	/**
	 * Returns true only when there is an active network and it reports itself as connected.
	 */
	public boolean isOnline() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnected()) {

			return true;

		}

		return false;

	}
	/**
	 * Appends, without clearing first, the external profiles that are locked and have an SD-card
	 * id. It needs IconceptModel.externalProfiles to be non-null.
	 */
	public void setLockedProfiles() {
		List<UserProfile> externalProfiles = IconceptModel.externalProfiles;
		for (UserProfile externalProfile : externalProfiles) {
			if (externalProfile.locked && externalProfile.sdcardId!=null) {
				lockedProfiles.add(externalProfile);
			}
		}
	}

	
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Both setup calls must run before any page URL is built, because the URLs start with
		// IconceptModel.remoteServerBaseURL.
		IconceptUtil.setRemoteServerBaseURL();
		IconceptUtil.setAppProperties();
		extras = getIntent().getExtras();
		if (extras != null
				&& extras.getString("URISTR") != null) {
			isFromCP = true;
		}
		IconceptModel.context = RegisterActivity.this;
		setContentView(R.layout.register);
		webView = (WebView) findViewById(R.id.loginWebView);
		WebSettings localWebSettings = webView.getSettings();
		// JavaScript must be on for the page to reach registerInterface. Cookies and saved
		// passwords are turned off for the login pages.
		localWebSettings.setJavaScriptEnabled(true);
		localWebSettings.setBuiltInZoomControls(true);
		localWebSettings.setDisplayZoomControls(false);
		localWebSettings.setPluginState(WebSettings.PluginState.ON);
		localWebSettings.setLoadWithOverviewMode(true);
		localWebSettings.setUseWideViewPort(true);
		localWebSettings.setSavePassword(false);
		CookieManager.getInstance().setAcceptCookie(false);
		webView.requestFocusFromTouch();
		LoginWebViewClient webViewClient = new LoginWebViewClient(this);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new WebChromeClient());
		webView.addJavascriptInterface(new RegisterInterface(RegisterActivity.this),"registerInterface");
		boolean isActivate = false;
		boolean sdcardUnlock = false;
		// This local variable re-reads the same intent's extras and hides the field inside this
		// method.
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			isActivate = extras.getBoolean("activate");
			sdcardUnlock = extras.getBoolean("sdcard");
		}

		// Stays 0 if the package lookup fails; it is sent as clientVersion only on the login URL.
		int versionCode = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (isActivate) {
			// The locked profiles are gathered only for the SD-card page, before it loads.
			if(sdcardUnlock) {
				setLockedProfiles();
				webView.loadUrl(IconceptModel.remoteServerBaseURL
						+ "/mobile/activate_sdcard_input.htm?brand="
						+ IconceptUtil.getBrand());
				CustomLogger.i("RegisterActivity Loading URL ",
						IconceptModel.remoteServerBaseURL
								+ "/mobile/activate_sdcard_input.htm?brand="
								+ IconceptUtil.getBrand());
			} else {
				webView.loadUrl(IconceptModel.remoteServerBaseURL
						+ "/mobile/activate_user_input.htm?brand="
						+ IconceptUtil.getBrand());
				CustomLogger.i("RegisterActivity Loading URL ",
						IconceptModel.remoteServerBaseURL
								+ "/mobile/activate_user_input.htm?brand="
								+ IconceptUtil.getBrand());
			}
		} else {
			CustomLogger.i("URL", IconceptModel.remoteServerBaseURL
					+ "/mobile/login_user_input.htm?brand="
					+ IconceptUtil.getBrand() + "&clientVersion="
					+ versionCode);
			webView.loadUrl(IconceptModel.remoteServerBaseURL
					+ "/mobile/login_user_input.htm?brand="
					+ IconceptUtil.getBrand() + "&clientVersion="
					+ versionCode);
		}

	}

	protected void onDestroy() {
		// Dismissing here stops the dialog from outliving the destroyed window.
		if ((this.dialog != null) && (this.dialog.isShowing())) {
			this.dialog.dismiss();
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		boolean bool = true;
		switch (paramInt) {
		case KeyEvent.KEYCODE_BACK:
			// The check is a substring match on the current URL. For example, a URL containing
			// activate_sdcard_input.htm matches neither test and falls to the default back
			// handling. In the two matching cases the key is consumed and returns true.
			if (webView.getUrl() != null && webView.getUrl().indexOf(
					"register_user_input.htm") != -1) {
				showStudyClasses();
			} else if (webView.getUrl() != null && webView.getUrl().indexOf(
					"activate_user_input.htm") != -1) {
				showStudyClasses();
			} else {
				bool = super.onKeyDown(paramInt, paramKeyEvent);
			}
			break;
		default:
			bool = super.onKeyDown(paramInt, paramKeyEvent);
		}
		return bool;
	}
	
	public void finishApp() {
		finish();
	}
	
	/**
	 * Starts a fresh copy of this activity with activate set and sdcard unset, so it loads the
	 * user activation page. The current copy is then closed.
	 */
	public void openActivatePage(){
		Intent i = new Intent(RegisterActivity.this, RegisterActivity.class);
		i.putExtra("activate", true);
		startActivity(i);
		finish();
	}

}
