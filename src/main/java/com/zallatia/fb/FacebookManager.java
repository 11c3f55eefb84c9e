/*
 * Keeps a Facebook access token in private SharedPreferences and runs all network work on
 * AsyncTasks that call the app server's Facebook endpoints under remoteServerBaseURL, keyed by the
 * current user's id. connect() runs FacebookAsyncTask to restore the token and fetch the profile
 * into the static fbUser; if that fails it opens FacebookActivity through login(), and on success
 * it notifies the activity and, when fbActivity is POST, posts postMessage. disconnect() runs the
 * same task in logout mode, which clears the stored session once the server replies. The activity
 * field must be set, and must implement FBInteractClient, before any call, because every result is
 * delivered by casting it.
 */
package com.zallatia.fb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zallatia.CustomLogger;
import com.zallatia.FacebookActivity;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.conn.EofSensorInputStream;
import org.eclipse.jetty.util.ajax.JSON;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FacebookManager {
	// Your Facebook Application ID must be set before running
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Keys that save writes and restore reads, inside the preferences file named by KEY.
	 */
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";
	public static final String KEY = "facebook-session";

	public static final String LOGIN_SUCCESS_URL = "http://www.facebook.com/connect/login_success.html";
	public static final String LOGIN_SUCCESS_SECUREURL = "https://www.facebook.com/connect/login_success.html";
	public static final String LOGIN_FAIL_URL = "http://www.facebook.com/connect/login_success.html?error_reason";
	public static final String LOGIN_FAIL_SECUREURL = "https://www.facebook.com/connect/login_success.html?error_reason";
	public static final String AUTHORIZE_CANCEL = "https://graph.facebook.com/oauth/authorize_cancel";

	/**
	 * Each %s is filled with the current user's id and the result is appended to
	 * remoteServerBaseURL, so user id "42" gives "/data/42/facebook/me.app".
	 */
	public static final String LN_FB_AUTH_URI_FMT = "/data/%s/facebook/auth.app";
	public static final String LN_FB_ME_URI_FMT = "/data/%s/facebook/me.app";
	public static final String LN_FB_FEED_URI_FMT = "/data/%s/facebook/feed.app";
	public static final String LN_FB_LOGOUT = "/data/%s/facebook/logout.app";

	public static final String LN_FB_LOGIN_SUCCESS_FMT = "/data/%s/facebook/connected.app";

	/**
	 * Static, so it is shared by every manager; fetchProfile sets it and a logout with a non-empty
	 * reply sets it to null.
	 */
	public static FBUser fbUser;

	public static enum FBActivity {
		NONE, POST;
	}

	/**
	 * Chooses the follow-up after a successful connect; onPostConnect posts only for POST, and
	 * nothing here resets it afterwards.
	 */
	public FBActivity fbActivity = FBActivity.NONE;

	/**
	 * Used for preferences, progress dialogs, starting FacebookActivity and, cast to
	 * FBInteractClient, for every result callback.
	 */
	public Activity activity;
	public String postMessage;

	/**
	 * With connect true the background step fetches the profile, otherwise it logs out; the
	 * boolean outcome is kept in status so that onPostExecute can read it on the UI thread.
	 */
	class FacebookAsyncTask extends AsyncTask {
		public boolean connect = true;
		ProgressDialog dialog;
		boolean status;

		FacebookManager facebookManager;

		public FacebookAsyncTask(FacebookManager facebookManager) {
			this.facebookManager = facebookManager;
		}

		/**
		 * Returns null only for null input; a non-map input yields an empty FBUser. Keys match
		 * case-insensitively and values are cast to String, so {"id":"7","name":"A B"} gives a
		 * user with id 7 and name "A B".
		 */
		public FBUser createUser(Object map) {
			FBUser fbUser = null;
			if (map == null) {
				return fbUser;
			}
			fbUser = new FBUser();
			if (map instanceof HashMap) {
				HashMap hashMap = (HashMap) map;
				Set keys = hashMap.keySet();
				Iterator iterator = keys.iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					if (key.equalsIgnoreCase("first_name")) {
						fbUser.setFirstName((String) hashMap.get(key));
					} else if (key.equalsIgnoreCase("last_name")) {
						fbUser.setLastName((String) hashMap.get(key));
					} else if (key.equalsIgnoreCase("name")) {
						fbUser.setName((String) hashMap.get(key));
					} else if (key.equalsIgnoreCase("id")) {
						fbUser.setId((String) hashMap.get(key));
					} else if (key.equalsIgnoreCase("gender")) {
						fbUser.setGender((String) hashMap.get(key));
					}
				}
			}
			return fbUser;

		}

		/**
		 * Restores the saved token, calls the me endpoint with it, reads the whole reply, parses
		 * it as JSON and builds the user from it. It returns false for no valid session, no
		 * stream, a read error or a parse error, and otherwise true, since createUser never
		 * returns null for a non-null input.
		 */
		public boolean fetchProfile() {
			boolean status = true;
			FBSession session = new FBSession();
			status = FacebookManager.this.restore(session);
			if (!status) {// Validated FB data not populated
				return false;
			}
			String urlForGet = IconceptModel.remoteServerBaseURL
					+ String.format(LN_FB_ME_URI_FMT, IconceptModel
							.getUserProfile().userId) + "?access_token="
					+ session.getAccessToken();
			InputStream inputStream = null;
			try {
				inputStream = IconceptUtil.getURLResponse(urlForGet, null,
						null, null);
			} catch (Exception e) {
				e.printStackTrace();
				CustomLogger.e(getClass().toString(), null, e);
			}
			if (inputStream == null) {
				return false;
			} else {
				if (inputStream instanceof EofSensorInputStream) {
					EofSensorInputStream es = ((EofSensorInputStream) inputStream);
				}
			}

			// Copies the reply in 1024-byte chunks until read returns -1; an IOException leaves
			// result null, which ends the method with false.
			byte[] result = null;
			try {
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				while (true) {
					int read = inputStream.read(buffer);
					if (read == -1) {
						break;
					}
					baos.write(buffer, 0, read);
				}
				baos.flush();
				result = baos.toByteArray();
				baos.close();
			} catch (IOException e) {
				CustomLogger.e(getClass().toString(), null, e);
			}
			if (result == null) {
				return false;
			}
			String strRes = new String(result);
			Object parse = null;
			try {
				parse = JSON.parse(strRes);
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(), null, e);
			}
			if (parse == null) {
				return false;
			} else {
				// Writes the outer static fbUser, because no local of that name exists in this
				// method.
				fbUser = createUser(parse);
				if (fbUser != null) {
					status = true;
				} else {
					status = false;
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (connect) {
				if (status == false) {
					facebookManager.login();
				} else {
					activity.invalidateOptionsMenu();
					FBInteractClient fbi = (FBInteractClient) activity;
					fbi.facebookLoginSuccess();
					onPostConnect();
				}
			} else {
				activity.invalidateOptionsMenu();
				FBInteractClient fbi = (FBInteractClient) activity;
				if (status)
					fbi.facebookLoggedout();
				else
					fbi.facebookLogoutFailed("Unable to log out of facebook");
			}
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String msg;
			if (connect) {
				msg = "Loading facebook details ...";
			} else {
				msg = "Logging out of facebook ...";

			}
			if (dialog == null || !dialog.isShowing()) {
				dialog = ProgressDialog.show(facebookManager.activity, "", msg,
						true);
			}
		}

		/**
		 * Sends auth.logout with the saved token through the server, using the single-argument
		 * URLEncoder.encode, which encodes with the platform default charset. Any reply body
		 * clears the stored preferences, even an empty one, but an empty body still returns false
		 * while fbUser stays set.
		 */
		public boolean logout() {
			boolean status = true;
			FBSession session = new FBSession();
			status = FacebookManager.this.restore(session);
			if (!status) {// Validated FB data not populated
				return false;
			}
			String data = "access_token=" + session.getAccessToken()
					+ "&method=" + URLEncoder.encode("auth.logout");
			data += "&next="
					+ URLEncoder
							.encode("http://static.ak.fbcdn.net/connect/xd_proxy.php#origin=http://www.app-origin.example");
			String url = IconceptModel.remoteServerBaseURL
					+ String.format(LN_FB_LOGOUT, IconceptModel
							.getUserProfile().userId) + "?" + data;

			InputStream inputStream = null;
			try {
				inputStream = IconceptUtil.getURLResponse(url, null, null, null);
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(), null, e);
			}
			if (inputStream == null) {
				return false;
			}

			byte[] result = null;
			try {
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				while (true) {
					int read = inputStream.read(buffer);
					if (read == -1) {
						break;
					}
					baos.write(buffer, 0, read);
				}
				baos.flush();
				result = baos.toByteArray();
				baos.close();
			} catch (IOException e) {
				CustomLogger.e(getClass().toString(), null, e);
			}
			if (result == null) {
				return false;
			}

			FacebookManager.this.clearSession();
			String urlForUserLogout = IconceptModel.remoteServerBaseURL
					+ String.format(LN_FB_AUTH_URI_FMT, IconceptModel
							.getUserProfile().userId);

			String strRes = new String(result);
			if (strRes == null || strRes.length() == 0) {
				status = false;
			} else {
				fbUser = null;
			}
			return status;
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (connect) {
				status = fetchProfile();
			} else {
				status = logout();
			}
			return null;
		}

	}

	/**
	 * facebookManager must be set before execute, as postToFacebook does. A post that stops early
	 * leaves postStatus false and failureMessage null, and that null is passed to
	 * facebookInteractFailed.
	 */
	class FBPostAsyncTask extends AsyncTask {

		ProgressDialog dialog;
		FacebookManager facebookManager;
		public String failureMessage;
		public boolean postStatus = false;

		/**
		 * Restores the token, sends the URL-encoded postMessage to the feed endpoint and parses
		 * the reply as XML instead of JSON. Only the first publish element counts.
		 */
		public void post() {
			boolean status = true;
			FBSession session = new FBSession();
			status = facebookManager.restore(session);
			if (!status) {// Validated FB data not populated
				return;
			}
			String msg = facebookManager.postMessage;
			msg = URLEncoder.encode(msg);
			String urlForGet = IconceptModel.remoteServerBaseURL
					+ String.format(LN_FB_FEED_URI_FMT, IconceptModel
							.getUserProfile().userId) + "?access_token="
					+ session.getAccessToken() + "&message=" + msg;
			InputStream inputStream = null;
			try {
				inputStream = IconceptUtil.getURLResponse(urlForGet, null, null,
						null);
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(), null, e);
			}
			if (inputStream == null) {
				return;
			}

			byte[] result = null;
			try {
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				while (true) {
					int read = inputStream.read(buffer);
					if (read == -1) {
						break;
					}
					baos.write(buffer, 0, read);
				}
				baos.flush();
				result = baos.toByteArray();
				baos.close();
			} catch (IOException e) {
				CustomLogger.e(getClass().toString(), null, e);
			}
			if (result == null) {
				return;
			}
			String strRes = new String(result);
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new ByteArrayInputStream(strRes
						.getBytes()));
				// <publish id="123"/> marks success, while <publish message="x"/> leaves
				// postStatus false and sets failureMessage to "x".
				NodeList list = doc.getElementsByTagName("publish");
				if (list.getLength() == 0) {
					return;
				}
				Node node = list.item(0);
				Node namedItem = node.getAttributes().getNamedItem("id");
				if (namedItem != null) {
					String postedFBId = namedItem.getNodeValue();
					postStatus = true;
				} else {
					namedItem = node.getAttributes()
							.getNamedItem("message");
					if (namedItem != null) {
						failureMessage = namedItem.getNodeValue();
					}
				}
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(), null, e);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			FBInteractClient fbi = (FBInteractClient) facebookManager.activity;
			if (postStatus) {
				fbi.facebookInteractSucceeded();
			} else {
				fbi.facebookInteractFailed(failureMessage);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog == null || !dialog.isShowing()) {
				dialog = ProgressDialog.show(facebookManager.activity, "",
						"Posting data to facebook ...", true);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			post();
			return null;
		}
	}

	/**
	 * A new task is built on each call because an AsyncTask instance can execute only once.
	 */
	public void connect() {
		FacebookAsyncTask fbTask = new FacebookAsyncTask(this);
		fbTask.execute();
	}

	public void disconnect() {
		FacebookAsyncTask fbTask = new FacebookAsyncTask(this);
		// Must be set before execute, because doInBackground reads this flag to choose logout.
		fbTask.connect = false;
		fbTask.execute();
	}

	public void postToFacebook() {
		FBPostAsyncTask fbTask = new FBPostAsyncTask();
		fbTask.facebookManager = this;
		fbTask.execute();
	}

	/**
	 * Hands this manager to FacebookActivity through its static field before the activity starts,
	 * so the new screen can reach the manager.
	 */
	public void login() {
		Intent startNewIntent = new Intent(activity, FacebookActivity.class);
		FacebookActivity.facebookManager = this;
		activity.startActivity(startNewIntent);
	}

	/**
	 * NONE does nothing here, and POST starts a separate post task.
	 */
	public void onPostConnect() {
		switch (fbActivity) {
		case POST:
			postToFacebook();
		default:
			break;
		}
	}

	/**
	 * Writes the token and expiry synchronously; commit returns whether the write succeeded.
	 */
	public boolean save(final FBSession session) {
		SharedPreferences.Editor editor = activity.getSharedPreferences(KEY,
				Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getExpires());
		return editor.commit();
	}

	/**
	 * Removes every entry in the session file, the token and the expiry alike.
	 */
	public boolean clearSession() {
		SharedPreferences.Editor editor = activity.getSharedPreferences(KEY,
				Context.MODE_PRIVATE).edit();
		editor.clear();
		return editor.commit();
	}

	/**
	 * A missing token restores as null and a missing expiry as 0, and the result is whatever
	 * session.isValid() reports for those values.
	 */
	public boolean restore(final FBSession session) {
		SharedPreferences savedSession = activity.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		boolean isRecovered = false;
		if (savedSession != null) {
			session.setAccessToken(savedSession.getString(TOKEN, null));
			session.setExpires(savedSession.getLong(EXPIRES, 0));
			isRecovered = session.isValid();
		}

		return isRecovered;
	}
}
