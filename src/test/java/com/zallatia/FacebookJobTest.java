/*
 * Drives the assessment report's share area through a full sign-in, a post and a logout, through a
 * cancelled sign-in, and through a logout with an expired session. Each test starts from a report
 * for the attempt that setUp puts on IconceptModel, with the session preferences emptied and the
 * static user and manager cleared. shareAndOpenSignIn types the post, presses Post, and builds the
 * sign-in activity from the intent the report starts. The tests then fetch the served pages with
 * get and redirect and pass each URL to the web view's client in a browser's order: onPageStarted,
 * then onPageFinished or shouldOverrideUrlLoading. awaitAlert polls, because the result dialogs do
 * not always appear before the click returns.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.fb.FBUser;
import com.zallatia.fb.FacebookManager;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Facebook from an assessment report: the share button signs in through FacebookActivity
 * against the content server replacement's stand-in endpoints, keeps the session and the user,
 * and posts the text; a cancelled sign-in leaves nothing behind. Robolectric's WebView loads no
 * pages, so the test plays the WebView: it fetches what the stand-in serves and hands the URLs to
 * the activity's real FacebookWebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobTest {

	/**
	 * Holds a slash, a percent sign and an ampersand, and the posts file is later matched against
	 * Pattern.quote of it, so these characters must reach the server unchanged.
	 */
	private static final String POST = "Rational Numbers: 3/3 + 100% & a first try";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Owns the server data folder and the running server whose base URL the sign-in pages come
	 * from.
	 */
	private final AssessmentFixture fx = new AssessmentFixture();
	/**
	 * The preferences named by FacebookManager.KEY; the tests read the token and expiry from it
	 * directly to see what the sign-in stored.
	 */
	private SharedPreferences session;

	@Before
	public void setUp() throws Exception {
		fx.setUp(tmp.getRoot(), true);
		// Static fields outlive a test in the same JVM, so a user left from an earlier test would
		// make the report start out signed in.
		FacebookManager.fbUser = null;
		FacebookActivity.facebookManager = null;
		session = fx.context.getSharedPreferences(FacebookManager.KEY, Context.MODE_PRIVATE);
		// commit writes synchronously, so the preferences are empty before the report reads them.
		session.edit().clear().commit();
		// The report of an attempt the test job left: an easy test at 100 per cent is Excellent,
		// which shows the share area.
		Assessment assessment = new Assessment();
		assessment.setId(4002);
		assessment.setName("Rational Numbers test");
		assessment.setSyllabusID(Long.parseLong(AssessmentFixture.SYLLABUS_ID));
		assessment.setDifficultyLevel("Easy");
		assessment.setSystemEvaluated(true);
		AssessmentAttempt attempt = new AssessmentAttempt();
		attempt.setAssessmentID("4002");
		attempt.setTimeTaken("2024-05-01 10:15:00");
		attempt.setTotalMarks("3");
		attempt.setMarksScored("3");
		attempt.setTotalQuestions("3");
		attempt.setTotalCorrectAns("3");
		attempt.setTotalWrongAns("0");
		attempt.setTotalUnAttempted("0");
		attempt.setTotalPercent("100");
		IconceptModel.assessment = assessment;
		IconceptModel.assessAttempt = attempt;
	}

	@After
	public void tearDown() throws Exception {
		fx.tearDown();
		FacebookManager.fbUser = null;
		FacebookActivity.facebookManager = null;
		session.edit().clear().commit();
	}

	@Test
	public void shareFromTheReportSignsInKeepsTheSessionPostsAndLogsOut() throws Exception {
		final ShowAssessmentReport report = Robolectric.buildActivity(ShowAssessmentReport.class).setup().get();
		// The share area must be visible, or the Post button could not be pressed.
		assertEquals(View.VISIBLE, report.findViewById(R.id.fbLayout).getVisibility());
		ActivityController<FacebookActivity> login = shareAndOpenSignIn(report);
		WebView page = (WebView) login.get().findViewById(R.id.fbWebView);
		String base = fx.server.getBaseURL() + "/data/1001/facebook/";
		String authUrl = shadowOf(page).getLastLoadedUrl();
		// The redirect_uri points back to connected.app under the same per-user path, which is the
		// address the page's form then sends to.
		assertEquals(base + "auth.app?client_id=" + FacebookActivity.APP_ID
				+ "&scope=publish_stream,user_location,user_hometown,user_education_history&display=popup&type=user_agent"
				+ "&redirect_uri=" + base + "connected.app", authUrl);
		WebViewClient client = shadowOf(page).getWebViewClient();
		String authPage = get(authUrl);
		client.onPageStarted(page, authUrl, null);
		client.onPageFinished(page, authUrl);

		// Connect: the page's form goes to connected.app, which redirects to the success URL.
		String connectUrl = new URL(new URL(authUrl), attribute(authPage, "action")).toString();
		// false means the client leaves this load to the web view instead of handling the URL
		// itself.
		assertFalse(client.shouldOverrideUrlLoading(page, connectUrl));
		client.onPageStarted(page, connectUrl, null);
		// The Location header is read without following it, so the success URL is handed only to
		// the client and never requested.
		String successUrl = redirect(connectUrl);
		assertTrue(successUrl, successUrl.startsWith(FacebookActivity.LOGIN_SUCCESS_URL + "#access_token="));
		assertFalse(client.shouldOverrideUrlLoading(page, successUrl));
		client.onPageStarted(page, successUrl, null);
		assertTrue(login.get().isFinishing());
		// Keeps the access_token value up to the next ampersand;
		// "...#access_token=abc&expires_in=5" gives "abc".
		String token = successUrl.replaceAll(".*access_token=([^&]*).*", "$1");
		assertEquals(token, session.getString(FacebookManager.TOKEN, null));
		// 86000 * 1000 ms is just under a day, so any session that lasts a day or more passes,
		// with room for the time the test takes.
		assertTrue(session.getLong(FacebookManager.EXPIRES, 0) > System.currentTimeMillis() + 86000 * 1000L);
		// The post result is awaited only after the sign-in activity has gone through pause, stop
		// and destroy.
		login.pause().stop().destroy();
		awaitAlert("Message has been successfully posted to your wall");

		assertEquals("Asha", FacebookManager.fbUser.getFirstName());
		assertEquals("Asha Rao", FacebookManager.fbUser.getName());
		assertEquals("Asha", text(report, R.id.fbStatus));
		assertEquals(View.VISIBLE, report.findViewById(R.id.fbLoginBtn).getVisibility());
		assertEquals("", text(report, R.id.fbPost));
		String posts = AssessmentFixture.read(new File(fx.serverData, "facebook/posts/1001.txt"));
		// The whole file must be one line: the user id, an underscore and digits, a tab, the text
		// and a newline, so a second post would fail the match.
		assertTrue(posts, posts.matches("1001_\\d+\t" + Pattern.quote(POST) + "\n"));

		// After sign-in the same button logs out.
		report.findViewById(R.id.fbLoginBtn).performClick();
		awaitAlert("You logged out of facebook successfully");
		assertNull(FacebookManager.fbUser);
		assertNull(session.getString(FacebookManager.TOKEN, null));
		assertEquals(View.GONE, report.findViewById(R.id.fbLoginBtn).getVisibility());
	}

	@Test
	public void cancelledSignInKeepsNoSessionAndPostsNothing() throws Exception {
		ShowAssessmentReport report = Robolectric.buildActivity(ShowAssessmentReport.class).setup().get();
		ActivityController<FacebookActivity> login = shareAndOpenSignIn(report);
		WebView page = (WebView) login.get().findViewById(R.id.fbWebView);
		WebViewClient client = shadowOf(page).getWebViewClient();
		String authUrl = shadowOf(page).getLastLoadedUrl();
		client.onPageStarted(page, authUrl, null);
		client.onPageFinished(page, authUrl);

		// Cancel on the stand-in page leads to the success URL with an error_reason.
		String cancelUrl = attribute(get(authUrl), "href");
		assertEquals(FacebookActivity.LOGIN_SUCCESS_URL + "?error_reason=user_denied", cancelUrl);
		client.onPageStarted(page, cancelUrl, null);
		// A cancel finishes the sign-in activity just as a success does.
		assertTrue(login.get().isFinishing());
		login.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(session.getString(FacebookManager.TOKEN, null));
		assertNull(FacebookManager.fbUser);
		assertNull(shadowOf(report).getNextStartedActivity());
		// The typed post stays in its field, unlike after the successful post, where the field is
		// emptied.
		assertEquals(POST, text(report, R.id.fbPost));
		assertEquals("", text(report, R.id.fbStatus));
		assertFalse(new File(fx.serverData, "facebook/posts/1001.txt").exists());
	}

	@Test
	public void logoutWithAnExpiredSessionSaysItFailed() throws Exception {
		// signed in earlier, but the stored session has expired since
		FBUser user = new FBUser();
		user.setFirstName("Asha");
		FacebookManager.fbUser = user;
		// An expiry one second in the past leaves a stored token that is already out of date while
		// a user is still set in memory.
		session.edit().putString(FacebookManager.TOKEN, "token").putLong(FacebookManager.EXPIRES, System.currentTimeMillis() - 1000).commit();
		ShowAssessmentReport report = Robolectric.buildActivity(ShowAssessmentReport.class).setup().get();

		report.findViewById(R.id.fbLoginBtn).performClick();

		awaitAlert("Unable to log out of facebook");
	}

	/** Types the post, presses Post and opens the sign-in screen the report then starts. */
	private ActivityController<FacebookActivity> shareAndOpenSignIn(final ShowAssessmentReport report) throws Exception {
		((EditText) report.findViewById(R.id.fbPost)).setText(POST);
		report.findViewById(R.id.fbPostBtn).performClick();
		// Polls because the sign-in activity may not have been started when performClick returns.
		AssessmentFixture.await(() -> shadowOf(report).peekNextStartedActivity() != null);
		Intent toLogin = shadowOf(report).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), toLogin.getComponent().getClassName());
		// setup takes the activity through create, start and resume, and the loaded URL is read
		// from its web view only after that.
		return Robolectric.buildActivity(FacebookActivity.class, toLogin).setup();
	}

	private static void awaitAlert(final String message) throws InterruptedException {
		// Only the latest dialog counts, so the wait ends only once the expected message is the
		// newest one shown.
		AssessmentFixture.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	private static String attribute(String html, String name) {
		// Takes the first name="..." in the page, so with "href" the cancel link has to be the
		// page's first link.
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(html);
		assertTrue(name, m.find());
		// Attribute values in HTML write an ampersand as &amp;, so it is turned back before the
		// URL is used.
		return m.group(1).replace("&amp;", "&");
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			// An error status would already have thrown from getInputStream, so this check catches
			// only other non-200 success codes.
			assertEquals(200, c.getResponseCode());
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Where the page at url redirects to, as a WebView would follow it. */
	private static String redirect(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With redirects off, the 302 itself and its Location header can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		c.disconnect();
		return location;
	}

	private static String text(ShowAssessmentReport activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
