/*
 * Hosts the content player and picks one of two paths by SDK level. Above level 13 it embeds a
 * ContentActivity, started through the local activity manager, in a frame. Otherwise it uses a
 * WebView that loads a local ShowContent page. onCreate sets the shared model context and checks
 * the license first; a non-zero result or an exception forwards to the study class screen instead.
 * Calls into the player go through callHostFunction or sendCommand. The ContentInterface ci is
 * created in onCreate, given to both the web bridge and the embedded activity, and cleared when
 * onDestroy tears the player down.
 */
package com.zallatia;

import air.extensions.ContentDataFunction;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallatia.bo.UserProfile;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.jsinterface.ContentInterface;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.RegisterUtil;

import java.io.File;

public class SWFHostActivity extends ActivityGroup {

	/**
	 * Set once when the class loads.
	 */
	public static int sdkVersion = 0;

	RelativeLayout webLayout;

	static {
		sdkVersion = Build.VERSION.SDK_INT;
	}

	public WebView webview;

	public LinearLayout swfHostContainer;

	public int height1;

	public int width1;

	public ContentInterface ci;

	public ViewGroup activityHost;

	/**
	 * Lets code post alert text to this activity's thread; msg.obj must be a String or the cast
	 * throws.
	 */
	public Handler alertHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String value = (String) msg.obj;
			showAlert(value);
		}

	};

	public static boolean isAIRSupportedVersion() {
		// True from level 14 upward; this choice drives every AIR-or-WebView branch below.
		return (Build.VERSION.SDK_INT > 13);
	}

	public static String swfURI = null;

	public SWFHostActivity() {
		// Passes false as ActivityGroup's single-activity-mode flag.
		super(false);
	}

	/**
	 * On the web path, pipes become commas and the text goes in unquoted, so "1|2" runs
	 * javascript:fn(1,2); each part must be a valid JavaScript expression. On the AIR path,
	 * "onTrackchanged" has its double quotes stripped, and the call does nothing when the model
	 * has no extension context.
	 */
	public void callHostFunction(final String fn, String param) {
		if (!isAIRHost()) {
			String param1 = param.replaceAll("\\|", ",");
			String url = "javascript:" + fn + "(" + param1 + ")";
			if (this.webview != null) {
				this.webview.loadUrl(url);
			}
		} else {
			if (fn.equals("onTrackchanged")) {
				param = param.replaceAll("\"", "");
			}
			if(IconceptModel.contentExtensionContext != null) {
				IconceptModel.contentExtensionContext.callFlashFunction(fn,
						param);
			}
		}
	}

	/**
	 * Logs on every call, and onCreate calls it several times.
	 */
	public boolean isAIRHost() {
		CustomLogger.i(this.getClass().toString(),
				"is AIR supported version :" + isAIRSupportedVersion());
		return isAIRSupportedVersion();
	}

	/**
	 * A read failure is logged and leaves the model unchanged; on success the XML goes into the
	 * model and is then saved to the database.
	 */
	public void loadUserProfile() throws Exception {
		Message message = new Message();
		Bundle b = new Bundle();
		b.putString("msg", "");
		String userProfileXML = null;
		File loginFile = IconceptUtil.getUserProfileFile(this);
		try {
			userProfileXML = IconceptModel.fetchData(loginFile);
		} catch (Exception e) {
			CustomLogger.e(this.getClass().toString(), "load user profile", e);
		}
		if (userProfileXML != null) {
			IconceptModel.setUserProfile(userProfileXML);
			DBHelper dbService = new DBHelper(IconceptModel.context);
			dbService.saveUserInfo(IconceptModel.getUserProfile(), 0);
		}
	}

	/**
	 * Returns 0 when valid and -2 when not. A non-guest user needs a loaded profile whose deviceId
	 * equals this device's ANDROID_ID. The guest account only needs some profile. A null profile
	 * deviceId throws, and onCreate treats that as invalid.
	 */
	public int isValidLicense() throws Exception { 
		// 0 means a valid license
		int valid = 0;
		UserProfile userProfile = IconceptModel.getUserProfile();
		String deviceId = Settings.Secure.getString(getBaseContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!IconceptModel.guestEmailId.equalsIgnoreCase("demo@example.com")) {
			if (userProfile != null) {
				if (userProfile.deviceId.equals(deviceId)) {
					valid = 0;
				} else {
					valid = -2;
				}
			} else {
				valid = -2;
			}
		} else if (IconceptModel.guestEmailId.equalsIgnoreCase("demo@example.com")) {
			//Guest account skips the device check
			if (userProfile != null) {
				valid = 0;
			} else {
				valid = -2;
			}
		} else {
			if (userProfile == null) {
				File file = IconceptUtil.getUserProfileFile(this);
				if (file.exists()) {
					boolean valid1 = RegisterUtil.isValidProfile(
							getBaseContext(), file, deviceId, false);
					if (valid1) {
						valid = 0;
						loadUserProfile();
					} else {
						valid = -2;
					}
				} else {
					valid = -2;
				}
			} else {
				valid = -1;
			}
		}
		return valid;
	}

	public void showAlert(String message) {
		// Shows nothing until onCreate has created ci after a valid license, and nothing after
		// destroySubActivity clears it.
		if (ci != null) {

			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
			localBuilder.setTitle("LearnNext");
			localBuilder.setPositiveButton("Ok", null);
			localBuilder.setMessage(message);
			localBuilder.setCancelable(true);
			localBuilder.show();

		}
	}

	public ContentActivity getSWFHolderActivity() {
		// Returns null when no activity is registered under "SWFHolder" or it is another type.
		Activity activity = getLocalActivityManager().getActivity("SWFHolder");
		if (activity instanceof ContentActivity) {
			activity = (ContentActivity) activity;
		} else {
			activity = null;
		}
		return (ContentActivity) activity;
	}

	public void sendCommand(String cmd, String args) {
		// Throws NullPointerException if the holder activity is absent.
		ContentActivity c = getSWFHolderActivity();
		c.callFlashFunction(cmd, args);
	}

	private void addActivityToActivityHost(ViewGroup activityHost)
			throws Exception {
		Intent i = Intent.parseUri("lncontent://swfhost", Intent.URI_INTENT_SCHEME);
		LocalActivityManager localActivityManager = getLocalActivityManager();
		if (localActivityManager == null) {
			throw new IllegalStateException(
					"Did you forget to call 'public void setup(LocalActivityManager activityGroup)'?");
		}
		// Starts the embedded player under the id "SWFHolder", which getSWFHolderActivity looks
		// up, and passes it ci before its view is attached.
		Window window = localActivityManager.startActivity("SWFHolder", i);
		ContentActivity activity = getSWFHolderActivity();
		activity.contentInterface = this.ci;
		View localView = (window != null) ? window.getDecorView() : null;
		// Mode 3 keeps the soft keyboard always hidden.
		window.setSoftInputMode(3);
		if ((localView != null)) {
			localView.setVisibility(0);
			localView.setFocusableInTouchMode(false);
		}
		activityHost.addView(localView);
	}

	public void handleInvalidLicense() {
		Uri dataSC =  getIntent().getData();
		// Forwards the launch data URI as a string plus the CONTENT_LOCATION extra, so the study
		// class screen gets the original request.
		String uriStr = (dataSC != null) ? dataSC.toString() : null; 
		String contentLocationSC = null;
		if(dataSC != null && !dataSC.equals("null")) { 
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				contentLocationSC = extras.getString("CONTENT_LOCATION");
			}
		}
		Intent intent = new Intent(this, StudyClassActivity.class);
		intent.putExtra("URISTR", uriStr);
		intent.putExtra("CONTENT_LOCATION",contentLocationSC);
		startActivity(intent);
		finish();
	}

	public void configureWebView() {
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setSavePassword(false);
		webview.requestFocusFromTouch(); 
		 // SSL errors are left to the user: the load waits until they tap continue or cancel.
		 webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SWFHostActivity.this);
				builder.setMessage("Something wrong in certificate, still want to continue? ");
				builder.setPositiveButton("continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								handler.proceed();
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								handler.cancel();
								dialog.dismiss();
							}
						});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 System.out.println("OUL:"+url);
			    // Returning true stops the WebView from following any link itself; the URL is only
			    // printed.
			    return true;
			}

		});
		webview.setWebChromeClient(new WebChromeClient());
		// Exposes ci to page scripts as "ContObj".
		webview.addJavascriptInterface(
				ci,
				"ContObj");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(IconceptModel.context != null) {
			IconceptModel.context = null;
		}
		IconceptModel.context = this;
		// Starts at -1 so an exception in the check counts as invalid.
		int v = -1;
		try {
			v = isValidLicense();
		} catch (Exception e) {
			CustomLogger.e(this.getClass().toString(), "invalid license", e);
		}
		if (v != 0) {
			handleInvalidLicense();
		} else {
			setContentView(R.layout.swfhost);
			swfHostContainer = (LinearLayout) findViewById(R.id.swfHostConatiner);
			ci = new ContentInterface(this);
			width1 = getApplicationContext().getResources()
					.getDisplayMetrics().widthPixels;
			height1 = getApplicationContext().getResources()
					.getDisplayMetrics().heightPixels;
			if (!isAIRHost()) {
				webview = new WebView(this);
				webview.setBackgroundDrawable(getResources().getDrawable(
						android.R.color.white));
				webview.setBackgroundColor(getResources().getColor(android.R.color.white));
				LinearLayout.LayoutParams hostLP = new LinearLayout.LayoutParams(
						(height1 * 4 / 3) + 2, height1);
				swfHostContainer.addView(webview, hostLP);
			} else {
				activityHost = new FrameLayout(this);
				LinearLayout.LayoutParams hostLP = new LinearLayout.LayoutParams(
						(height1 * 4 / 3) + 2, height1);
				swfHostContainer.addView(activityHost, hostLP);
			}
			ViewGroup h = (isAIRHost()) ? activityHost : webview;
			if (!isAIRHost()) {
				configureWebView();
			}
			showFlashContent();
		}
	}

	public void showFlashContent() {
		if (!isAIRHost()) {
			CustomLogger.i(this.getClass().toString(), "show flash content"); 
			String url = "";
			// Uses the port from string resources and a request token built for the page path and
			// device token. The SSL flag switches the URL to https on a separate port.
			String port = getText(R.string.pref_port_value).toString();
			ContentDataFunction cdf = new ContentDataFunction();
			String requestToken = cdf.getRequestToken("/client/ShowContent.html", IconceptModel.deviceToken);
			url = "http://127.0.0.1:" + port + "/" + requestToken +"/client/ShowContent.html";
			boolean useSSL  = getText(R.string.pref_ssl_value).toString().trim().equals("true");
			if(useSSL) {
				port = getText(R.string.pref_ssl_port_value).toString();
				url = "https://127.0.0.1:" + port + "/" + requestToken + "/client/ShowContent.html";
			}
			webview.loadUrl(url);
		} else {
			try {
				addActivityToActivityHost(activityHost);
			} catch (Exception e) {
				CustomLogger.e(this.getClass().toString(), "unable to open AIR 3.0", e);
				e.printStackTrace();
				showAlert("Unable to open the Content Player in AIR 3.0");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void destroySubActivity() {
		// The web path hides and destroys the WebView. The AIR path backs out of the embedded
		// activity and tells the player to close. Clearing ci afterwards stops showAlert from
		// showing dialogs.
		if (!isAIRHost()) {
			if (webview != null) {
				webview.setVisibility(View.GONE);
				webview.destroy();
				webview = null;
			}
		} else {
			ContentActivity contentActivity = getSWFHolderActivity();
			if (contentActivity != null) {
				contentActivity.onBackPressed();
				callHostFunction("closeApplication", "");
			}
		}
		ci = null;
	}

	@Override
	protected void onDestroy() {
		destroySubActivity();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Hides the activity window once its view leaves the window.
		setVisible(false);
	}

}
