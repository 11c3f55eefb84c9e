/*
 * Opens the server's Facebook authorization page for the current user in a WebView, passing the
 * app id, requested permissions and a redirect to the server's connected endpoint.
 * FacebookWebViewClient receives this activity and reports the outcome through closeActivity.
 * Success sets status to 1; failure notifies the FBInteractClient held by facebookManager. In
 * onDestroy, all cookies are cleared, and after a success facebookManager.connect() runs.
 */
package com.zallatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zallatia.fb.FBInteractClient;
import com.zallatia.fb.FacebookManager;
import com.zallatia.model.IconceptModel;

/**
 * An activity which provides facilities to the user to login into facebook
 */
public class FacebookActivity extends Activity {

	/**
	 * Sent as client_id in the authorization query string.
	 */
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	public static final String LOGIN_SUCCESS_URL = "http://www.facebook.com/connect/login_success.html";
	public static final String LOGIN_SUCCESS_SECUREURL = "https://www.facebook.com/connect/login_success.html";
	public static final String LOGIN_FAIL_SECUREURL = "https://www.facebook.com/connect/login_success.html?error_reason";
	public static final String LOGIN_FAIL_URL = "http://www.facebook.com/connect/login_success.html?error_reason";
	public static final String AUTHORIZE_CANCEL = "https://graph.facebook.com/oauth/authorize_cancel";

	/**
	 * Each format takes the user id for %s and is appended to remoteServerBaseURL. For example,
	 * user id 42 gives base + "/data/42/facebook/auth.app".
	 */
	public static final String LN_FB_AUTH_URI_FMT = "/data/%s/facebook/auth.app";
	public static final String LN_FB_FEED_URI_FMT = "/data/%s/facebook/feed.app";
	public static final String LN_FB_ME_URI_FMT = "/data/%s/facebook/me.app";
	public static final String LN_FB_LOGIN_SUCCESS_FMT = "/data/%s/facebook/connected.app";
	public static final String LN_FB_LOGOUT = "/data/%s/facebook/logout.app";

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";
	public static final String KEY = "facebook-session";

	/**
	 * Static and dereferenced in closeActivity and, after a success, in onDestroy, so it must be
	 * set before either runs. Its activity field must be an FBInteractClient.
	 */
	public static FacebookManager facebookManager = null;

	public String failureReason = null;

	/**
	 * Stays 0 until closeActivity(true) sets it to 1; onDestroy reads it to decide whether to
	 * connect.
	 */
	public int status = 0;

	public Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String receivedMsg = (String) msg.obj;
			showAlert(receivedMsg);
		}
	};

	public void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("LearnNext");
		builder.setPositiveButton("Ok", null);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_login);
		WebView wv = (WebView) findViewById(R.id.fbWebView);
		WebSettings webSettings = wv.getSettings();
		// These settings let the page run script, zoom by pinch with the on-screen controls
		// hidden, and fit wide pages to the screen.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSavePassword(true);

		CookieManager cookieManager = CookieManager.getInstance();
		// Cookies are accepted during login and wiped in onDestroy.
		cookieManager.setAcceptCookie(true);
		wv.requestFocusFromTouch();
		wv.setWebViewClient(new FacebookWebViewClient(this));
		wv.setWebChromeClient(new WebChromeClient());
		// Result shape: base + auth path +
		// "?client_id=...&scope=...&display=popup&type=user_agent&redirect_uri=" + base +
		// connected path.
		String authorizeURL = IconceptModel.remoteServerBaseURL
				+ String.format(LN_FB_AUTH_URI_FMT, IconceptModel
						.getUserProfile().userId);
		String queryString = IconceptModel.remoteServerBaseURL
				+ String.format(LN_FB_LOGIN_SUCCESS_FMT, IconceptModel
						.getUserProfile().userId);
		String redirectUri = "client_id="
				+ APP_ID
				+ "&scope=publish_stream,user_location,user_hometown,user_education_history&display=popup&type=user_agent&redirect_uri="
				+ queryString;
		authorizeURL += "?" + redirectUri;
		wv.loadUrl(authorizeURL);
	}

	/**
	 * On failure the client gets an empty reason. finish leads to onDestroy, where a successful
	 * login goes on to connect.
	 */
	public void closeActivity(boolean success) {
		FBInteractClient client = (FBInteractClient) facebookManager.activity;
		if (success) {
			status = 1;
		} else {
			client.facebookLoginFailed("");
		}
		finish();
	}

	@Override
	protected void onDestroy() {

		CookieManager cookieManager = CookieManager.getInstance();

		// Removes every cookie in the WebView store, so the next login starts without the earlier
		// session.
		cookieManager.removeAllCookie();
		super.onDestroy();

		// Connect runs only after a successful login, after the activity's own teardown.
		if (status == 1) {
			facebookManager.connect();
		}
	}
}
