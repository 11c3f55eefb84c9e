package com.zallatia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.zallatia.bo.SubscribableUnit;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.ActivationUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import server.ContentServer;

/**
 * What the sign-in jobs start from: the device id, the app's data folder with an
 * iconcept.properties pointing at the content server replacement (started on a free loopback port
 * from a copy of its example data), and the statics of IconceptModel the start-up screens set.
 * AsyncTasks run on a paused executor that settle() drains; the network is up unless a test calls
 * goOffline(). Saves and restores what it sets.
 */
final class SignInFixture {

	/** The deviceId of the server's example profile (profiles/1001.app). */
	static final String DEVICE_ID = "0000000000000000";
	static final String EMAIL = "asha@example.org";
	static final String PASSWORD = "learn123";
	static final String USER_ID = "1001";

	final Application app = RuntimeEnvironment.getApplication();
	final PausedExecutorService tasks = new PausedExecutorService();
	File dataDir;
	File serverData;
	ContentServer server;

	private Context savedContext;
	private String savedDir;
	private String savedSecondaryDir;
	private String savedBaseURL;
	private String savedDeviceId;

	void setUp(File tmp) throws Exception {
		savedContext = IconceptModel.context;
		savedDir = IconceptModel.externalStorageDirPrimary;
		savedSecondaryDir = IconceptModel.externalStorageDirSecondary;
		savedBaseURL = IconceptModel.remoteServerBaseURL;
		savedDeviceId = IconceptModel.DEVICE_ID;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		IconceptModel.context = app;
		IconceptModel.DEVICE_ID = DEVICE_ID;
		// DemoActivity looks for its data folder only while none is known
		IconceptModel.externalStorageDirPrimary = null;
		IconceptModel.externalStorageDirSecondary = null;
		IconceptModel.profileDir = null;
		DemoActivity.setDefaults();
		IconceptModel.clearUserProfile();

		serverData = new File(tmp, "server-data");
		TestHost.copyTree(new File("stubs/server/data").toPath(), serverData.toPath());
		server = ContentServer.start(serverData, 0);
		dataDir = new File(app.getExternalFilesDir(null), "data");
		write("/iconcept.properties", server.getBaseURL() + "\n");

		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		if (server != null) {
			server.stop();
		}
		DemoActivity.setDefaults();
		IconceptModel.clearUserProfile();
		IconceptModel.profileDir = null;
		IconceptModel.ICONCEPTSESSIONID = null;
		IconceptModel.activity = null;
		IconceptModel.context = savedContext;
		IconceptModel.externalStorageDirPrimary = savedDir;
		IconceptModel.externalStorageDirSecondary = savedSecondaryDir;
		IconceptModel.remoteServerBaseURL = savedBaseURL;
		IconceptModel.DEVICE_ID = savedDeviceId;
	}

	/** The data folder as DemoActivity leaves it, for screens started on their own. */
	void useDataFolder() throws Exception {
		IconceptModel.externalStorageDirPrimary = dataDir.getAbsolutePath();
		IconceptModel.remoteServerBaseURL = server.getBaseURL();
		InputStream school = app.getAssets().open("schoolInfo.app");
		IconceptModel.setSchoolInfo(IconceptModel.fetchData(school));
	}

	/**
	 * What a first run leaves for later ones: the school info in the data folder (the first run
	 * copies it there, with the assets' iconcept.properties, only while it is missing) and the
	 * install marker.
	 */
	void laterRun() throws Exception {
		write("/schoolInfo.app", IconceptModel.fetchData(app.getAssets().open("schoolInfo.app")));
		new File(app.getFilesDir(), "installComplete.app").createNewFile();
	}

	void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Runs the queued AsyncTasks (their requests reach the server) and the main looper until both
	 * are idle; returns how many tasks ran.
	 */
	int settle() {
		int ran = 0;
		do {
			ran += tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.hasQueuedTasks());
		return ran;
	}

	File write(String relPath, String text) throws Exception {
		File file = new File(dataDir, relPath);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** The stored profile of a signed-in user, where the app keeps it: files/{id}/login.app and LNPref CurrentUserId. */
	void storeProfile(String userId, String profileXml) throws Exception {
		File dir = new File(app.getFilesDir(), userId);
		dir.mkdirs();
		Files.write(new File(dir, "login.app").toPath(), profileXml.getBytes("UTF-8"));
		app.getSharedPreferences("LNPref", 0).edit().putString("CurrentUserId", userId).commit();
	}

	String serverProfile() throws Exception {
		return new String(Files.readAllBytes(new File(serverData, "profiles/" + USER_ID + ".app").toPath()), "UTF-8");
	}

	/** The (first) subscribable unit of a document as IconceptModel holds it once its package has passed the signature check. */
	static SubscribableUnit unit(String xml) throws Exception {
		return IconceptModel.readSubscribableUnit(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("subscribableUnit").item(0));
	}

	/**
	 * A confirmation code whose parity digit is right, so only the signature check can refuse it:
	 * 3 hex digits of expiry days, 6 of user id, 8 of server signature, 1 of parity.
	 */
	static String confirmationCode(int expiry, int userId, int serverSign) {
		String withoutParity = String.format("%03x%06x%08x", expiry, userId, serverSign);
		int parity = ActivationUtil.generateClientParityHex(withoutParity + "0", ActivationUtil.AUTH_CODE_VERSION_1);
		return withoutParity + Integer.toHexString(parity);
	}

	/** The message of the alert dialog shown last, or null when none is showing. */
	static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		CharSequence message = shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the shown TextViews (buttons included) under a view, in layout order. */
	static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				texts.add(text);
			}
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/** What a browser would get for a page of the server: GET, or POST of a form when fields are given. */
	static String fetch(String url, String... fields) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (fields.length > 0) {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
		}
		assertTrue(url + " answered " + c.getResponseCode(), c.getResponseCode() == 200);
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			body.write(buffer, 0, len);
		}
		in.close();
		return new String(body.toByteArray(), "UTF-8");
	}

	/** The string arguments of the first call of `function(` in a page's script, read as JavaScript string literals. */
	static List<String> scriptArguments(String page, String function) {
		List<String> args = new ArrayList<String>();
		int i = page.indexOf(function + "(");
		assertTrue("the page calls " + function, i >= 0);
		i += function.length() + 1;
		while (page.charAt(i) != ')') {
			if (page.charAt(i) != '"') {
				i++;
				continue;
			}
			StringBuilder s = new StringBuilder();
			for (i++; page.charAt(i) != '"'; i++) {
				char c = page.charAt(i);
				if (c == '\\') {
					c = page.charAt(++i);
					if (c == 'u') {
						c = (char) Integer.parseInt(page.substring(i + 1, i + 5), 16);
						i += 4;
					}
				}
				s.append(c);
			}
			args.add(s.toString());
			i++;
		}
		return args;
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

}
