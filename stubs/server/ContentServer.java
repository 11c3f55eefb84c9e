/*
 * Stand-in: a small working replacement for the app's remote content server, which can't be had
 * here. The app reaches it through its base URL (the text of iconcept.properties, e.g.
 * http://127.0.0.1:8181) and every path below is appended to that text.
 *
 * It serves and stores from its own data folder, given on the command line:
 *   java -cp <classes> server.ContentServer <dataDir> <port> [basePath]   (port 0 = a free port)
 * or in-process: ContentServer.start(dataDir, port), getPort(), getBaseURL(), stop().
 *
 * Data folder: users.txt (id|e-mail|MD5 of the password|name|mobile), clientVersionList.app,
 * contentVersion.xml, profiles/{userId}.app, subscribablePackage/, syllabus/, syllabusassessment/,
 * content/, assessment/, download/ (client.zip, exercise.zip), facebook/{userId}.json. It writes
 * attempts/{userId}/{assessmentId}/{attemptId}.xml, sessionSummary/{userId}/, facebook/posts/ and
 * appends new users to users.txt.
 *
 * It holds documents and signs nothing: profiles and packages are served as stored, and the app's
 * own signature checks decide. Its sign-in pages and the social sign-in endpoints are plain
 * stand-in pages (those services are not rebuilt); the billing page always answers "unpaid".
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ContentServer implements HttpHandler {

	/** Ids taken from paths: no separators, no dots, so no path leaves the data folder. */
	private static final String ID = "([0-9A-Za-z_-]+)";

	private static final Pattern PROFILE = Pattern.compile("/mobile/" + ID + "/profile\\.app");
	private static final Pattern PACKAGE = Pattern.compile("/mobile/subscribablePackage/" + ID + "\\.app");
	private static final Pattern SYLLABUS = Pattern.compile("/mobile/syllabus/" + ID + "\\.app");
	private static final Pattern SYLLABUS_ASSESSMENT = Pattern.compile("/mobile/syllabusAssessment/" + ID + "\\.app");
	private static final Pattern CONTENT = Pattern.compile("/mobile/content/" + ID + "\\.app");
	private static final Pattern ASSESSMENT = Pattern.compile("/mobile/assessment/" + ID + "\\.app");
	private static final Pattern DOWNLOAD = Pattern.compile("/download/(client|exercise)\\.zip");
	private static final Pattern STORE_ATTEMPT = Pattern.compile("/mobile/" + ID + "/storeassessattempt/" + ID + "/attempt/" + ID + "\\.htm");
	private static final Pattern SESSION_SUMMARY = Pattern.compile("/data/" + ID + "/sessionSummary/summary-" + ID + "\\.app");
	private static final Pattern SIGN_IN_PAGE = Pattern.compile("/mobile/(login_user|register_user|activate_user|activate_sdcard)_input\\.htm");
	private static final Pattern FACEBOOK = Pattern.compile("/data/" + ID + "/facebook/(auth|connected|me|logout|feed)\\.app");
	private static final Pattern SYNC_ITEM = Pattern.compile(
			"<syncItem\\s+id='([^']*)'\\s+url='([^']*)'\\s+operation='([^']*)'>(.*?)</syncItem>", Pattern.DOTALL);
	private static final Pattern ATTEMPT_URL = Pattern.compile("/mobile/" + ID + "/storeassessattempt/" + ID + "/attempt/" + ID + "\\.htm$");

	/** The URL the app watches to end the social sign-in (FacebookWebViewClient). */
	private static final String SOCIAL_SUCCESS_URL = "http://www.facebook.com/connect/login_success.html";

	private final File dataDir;
	private final String basePath;
	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();
	/** Session id to session; ended by logout. */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/** Social access token to user id. */
	private final Map<String, String> socialTokens = new ConcurrentHashMap<String, String>();
	private HttpServer httpServer;
	private ExecutorService executor;
	/** Logs one line per request to standard output (set when run from the command line). */
	private volatile boolean logRequests;

	static class Session {
		String id;
		String userId;
		String deviceId;
	}

	static class User {
		String id;
		String emailId;
		String passwordHash;
		String name;
		String mobile;
	}

	private ContentServer(File dataDir, String basePath) {
		this.dataDir = dataDir;
		this.basePath = basePath;
	}

	public static ContentServer start(File dataDir, int port) throws IOException {
		return start(dataDir, port, "");
	}

	/**
	 * Starts serving dataDir on the loopback address. basePath is the path part of the app's base
	 * URL ("" when the base URL is just http://127.0.0.1:port); it must not end with "/".
	 */
	public static ContentServer start(File dataDir, int port, String basePath) throws IOException {
		if (!dataDir.isDirectory()) {
			throw new IOException("Not a data folder: " + dataDir);
		}
		if (basePath == null || basePath.equals("/")) {
			basePath = "";
		}
		if (basePath.endsWith("/") || (basePath.length() > 0 && !basePath.startsWith("/"))) {
			throw new IllegalArgumentException("basePath must start and must not end with '/': " + basePath);
		}
		ContentServer server = new ContentServer(dataDir.getAbsoluteFile(), basePath);
		server.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.httpServer.createContext(basePath.length() == 0 ? "/" : basePath, server);
		server.executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "content-server");
			t.setDaemon(true);
			return t;
		});
		server.httpServer.setExecutor(server.executor);
		server.httpServer.start();
		return server;
	}

	public int getPort() {
		return httpServer.getAddress().getPort();
	}

	/** The text to put in iconcept.properties to point the app at this server. */
	public String getBaseURL() {
		return "http://127.0.0.1:" + getPort() + basePath;
	}

	public File getDataDir() {
		return dataDir;
	}

	public void stop() {
		httpServer.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java server.ContentServer <dataDir> <port> [basePath]");
			System.exit(2);
		}
		final ContentServer server = start(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : "");
		server.logRequests = true;
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Content server stand-in: serving " + server.dataDir + " at " + server.getBaseURL());
	}

	// ------------------------------------------------------------------------------------------
	// Dispatch

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 500;
		try {
			String path = ex.getRequestURI().getRawPath().substring(basePath.length());
			Map<String, String> params = readParams(ex);
			status = dispatch(ex, path, params);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				sendEmpty(ex, 500);
			} catch (IOException ignored) {
				// the response was already under way
			}
		} finally {
			if (logRequests) {
				System.out.println("[content-server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
			}
			ex.close();
		}
	}

	private int dispatch(HttpExchange ex, String path, Map<String, String> params) throws Exception {
		String method = ex.getRequestMethod();
		Matcher m;
		if (path.equals("/data/clientVersionList.app")) {
			return !method.equals("GET") ? notAllowed(ex) : sendFile(ex, "clientVersionList.app", "text/xml");
		}
		if (path.equals("/mobile/login.app")) {
			return !method.equals("POST") ? notAllowed(ex) : login(ex, params);
		}
		if ((m = PROFILE.matcher(path)).matches()) {
			return !method.equals("POST") ? notAllowed(ex) : profile(ex, m.group(1), params);
		}
		if (path.equals("/mobile/getContentVersion.htm")) {
			return !method.equals("GET") ? notAllowed(ex) : sendFile(ex, "contentVersion.xml", "text/xml");
		}
		if ((m = PACKAGE.matcher(path)).matches()) {
			return !method.equals("GET") ? notAllowed(ex) : sendFile(ex, "subscribablePackage/" + m.group(1) + ".app", "text/xml");
		}
		if ((m = SYLLABUS.matcher(path)).matches()) {
			return !method.equals("GET") ? notAllowed(ex) : sendFile(ex, "syllabus/" + m.group(1) + ".app", "text/xml");
		}
		if ((m = SYLLABUS_ASSESSMENT.matcher(path)).matches()) {
			return !method.equals("GET") ? notAllowed(ex) : sendFile(ex, "syllabusassessment/" + m.group(1) + ".app", "text/xml");
		}
		if ((m = CONTENT.matcher(path)).matches()) {
			return !method.equals("GET") ? notAllowed(ex) : sendFile(ex, "content/" + m.group(1) + ".app", "application/octet-stream");
		}
		if ((m = ASSESSMENT.matcher(path)).matches()) {
			return !method.equals("GET") ? notAllowed(ex) : sendFile(ex, "assessment/" + m.group(1) + ".app", "application/octet-stream");
		}
		if ((m = DOWNLOAD.matcher(path)).matches()) {
			return !method.equals("GET") ? notAllowed(ex) : sendFile(ex, "download/" + m.group(1) + ".zip", "application/zip");
		}
		if ((m = STORE_ATTEMPT.matcher(path)).matches()) {
			return !method.equals("POST") ? notAllowed(ex) : storeAttempt(ex, m.group(1), m.group(2), m.group(3), params);
		}
		if (path.equals("/mobile/fetchAssessmentStats.htm")) {
			return !method.equals("POST") ? notAllowed(ex) : assessmentStats(ex, params);
		}
		if (path.equals("/mobile/synctoserver.htm")) {
			return !method.equals("POST") ? notAllowed(ex) : syncToServer(ex, params);
		}
		if (path.equals("/mobile/logout.htm")) {
			return !method.equals("GET") ? notAllowed(ex) : logout(ex, params);
		}
		if ((m = SESSION_SUMMARY.matcher(path)).matches()) {
			return !method.equals("POST") ? notAllowed(ex) : sessionSummary(ex, m.group(1), m.group(2), params);
		}
		if ((m = SIGN_IN_PAGE.matcher(path)).matches()) {
			if (method.equals("GET")) {
				return sendHtml(ex, 200, signInForm(m.group(1), params, null));
			}
			return !method.equals("POST") ? notAllowed(ex) : signInSubmit(ex, m.group(1), params);
		}
		if ((m = FACEBOOK.matcher(path)).matches()) {
			return !method.equals("GET") ? notAllowed(ex) : social(ex, m.group(1), m.group(2), params);
		}
		if (path.equals("/user/buy.htm")) {
			return !method.equals("GET") ? notAllowed(ex) : sendHtml(ex, 200, page("Purchase not made",
					"<p>This stand-in takes no payments, so the purchase is not made.</p>"
					+ "<p>Order status: <b id=\"status\">unpaid</b>. Nothing has been unlocked.</p>"));
		}
		return sendEmpty(ex, 404);
	}

	// ------------------------------------------------------------------------------------------
	// Login, profile, logout

	/**
	 * POST /mobile/login.app?deviceId=&daysDiff= with emailId and passwd in the form body
	 * (auto-login and refresh), also with &userId=&emailId=&clientAuthenticated=true&... and passwd
	 * in the body (profile sync). DemoActivity reads "code",
	 * StudyClassActivity reads "message"; "error" in both is the refusal they handle.
	 */
	private int login(HttpExchange ex, Map<String, String> params) throws IOException {
		User user = checkUser(params.get("emailId"), params.get("passwd"));
		if (user == null) {
			return send(ex, 200, "application/json", "{\"code\":\"error\",\"message\":\"error\"}");
		}
		Session session = newSession(user, params.get("deviceId"));
		ex.getResponseHeaders().add("Set-Cookie", "ICONCEPTSESSIONID=" + session.id + "; Path=/");
		return send(ex, 200, "application/json", "{\"code\":\"success\",\"message\":\"success\",\"iconceptSessionId\":\""
				+ session.id + "\",\"userId\":\"" + user.id + "\"}");
	}

	/**
	 * POST /mobile/{userId}/profile.app?deviceId=&ICONCEPTSESSIONID=: the stored profile of the
	 * signed-in user. No session: an empty body, which the app takes as "Session expired".
	 */
	private int profile(HttpExchange ex, String userId, Map<String, String> params) throws IOException {
		Session session = findSession(ex, params);
		if (session == null || !session.userId.equals(userId)) {
			return sendEmpty(ex, 401);
		}
		return sendFile(ex, "profiles/" + userId + ".app", "text/xml");
	}

	/** GET /mobile/logout.htm?userId=&deviceId=&brand=: ends the user's sessions on that device. */
	private int logout(HttpExchange ex, Map<String, String> params) throws IOException {
		String userId = params.get("userId");
		if (userId == null || userId.length() == 0) {
			return sendEmpty(ex, 400);
		}
		String deviceId = params.get("deviceId");
		for (Session s : new ArrayList<Session>(sessions.values())) {
			if (s.userId.equals(userId) && (deviceId == null || s.deviceId == null || s.deviceId.equals(deviceId))) {
				sessions.remove(s.id);
			}
		}
		return send(ex, 200, "text/plain", "logged out");
	}

	private Session newSession(User user, String deviceId) {
		Session session = new Session();
		session.id = randomHex(16);
		session.userId = user.id;
		session.deviceId = deviceId;
		sessions.put(session.id, session);
		return session;
	}

	/** The session named by the ICONCEPTSESSIONID parameter, or else by the cookie. */
	private Session findSession(HttpExchange ex, Map<String, String> params) {
		String id = params.get("ICONCEPTSESSIONID");
		if (id == null || id.trim().length() == 0) {
			id = null;
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			if (cookies != null) {
				for (String header : cookies) {
					for (String c : header.split(";")) {
						c = c.trim();
						if (c.startsWith("ICONCEPTSESSIONID=")) {
							id = c.substring("ICONCEPTSESSIONID=".length());
						}
					}
				}
			}
		}
		return id == null ? null : sessions.get(id.trim());
	}

	/** The user whose e-mail and password hash (lowercase hex MD5) match, or null. */
	private User checkUser(String emailId, String passwordHash) throws IOException {
		if (emailId == null || passwordHash == null) {
			return null;
		}
		User user = findUser(emailId);
		if (user == null || !user.passwordHash.equalsIgnoreCase(passwordHash.trim())) {
			return null;
		}
		return user;
	}

	private User findUser(String emailId) throws IOException {
		for (User user : readUsers()) {
			if (user.emailId.equalsIgnoreCase(emailId.trim())) {
				return user;
			}
		}
		return null;
	}

	private List<User> readUsers() throws IOException {
		List<User> users = new ArrayList<User>();
		File f = new File(dataDir, "users.txt");
		if (!f.exists()) {
			return users;
		}
		synchronized (lock) {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\\|", -1);
				if (fields.length < 3) {
					continue;
				}
				User user = new User();
				user.id = fields[0].trim();
				user.emailId = fields[1].trim();
				user.passwordHash = fields[2].trim();
				user.name = fields.length > 3 ? fields[3].trim() : "";
				user.mobile = fields.length > 4 ? fields[4].trim() : "";
				users.add(user);
			}
		}
		return users;
	}

	// ------------------------------------------------------------------------------------------
	// Sign-in stand-in pages (RegisterActivity's WebView, bridge "registerInterface")

	private String signInForm(String kind, Map<String, String> params, String message) {
		String brand = params.get("brand") == null ? "" : params.get("brand");
		StringBuilder b = new StringBuilder();
		b.append("<p>Plain stand-in page: the sign-in service is not rebuilt here.</p>");
		if (message != null) {
			b.append("<p id=\"message\" style=\"color:#b00\">").append(esc(message)).append("</p>");
		}
		String onSubmit = kind.equals("register_user")
				? " onsubmit=\"if(window.registerInterface){this.deviceId.value=registerInterface.getDeviceId();}\"" : "";
		b.append("<form method=\"post\" action=\"").append(kind).append("_input.htm\"").append(onSubmit).append(">");
		b.append("<input type=\"hidden\" name=\"brand\" value=\"").append(esc(brand)).append("\">");
		if (kind.equals("register_user")) {
			b.append("<input type=\"hidden\" name=\"deviceId\" value=\"\">");
			b.append("<p>Name <input name=\"userName\"></p>");
			b.append("<p>Mobile <input name=\"mobile\"></p>");
		}
		b.append("<p>E-mail <input name=\"emailId\" type=\"email\"></p>");
		b.append("<p>Password <input name=\"password\" type=\"password\"></p>");
		if (kind.equals("activate_user")) {
			b.append("<p>Activation key <input name=\"productKey\"></p>");
		}
		b.append("<p><input type=\"submit\" value=\"Submit\"></p></form>");
		if (kind.equals("login_user")) {
			b.append("<p><a href=\"register_user_input.htm\">New user? Register</a></p>");
		}
		String title = kind.equals("login_user") ? "Sign in" : kind.equals("register_user") ? "Register"
				: kind.equals("activate_user") ? "Activate" : "Unlock SD card";
		return page(title, b.toString());
	}

	/**
	 * The submit of a sign-in page: checks the user (or registers one) and answers a page whose
	 * script hands the stored profile to registerInterface.storeProfile(profile, sessionId,
	 * passwordHash), or storeSdcardProfile(profile) for the SD-card page.
	 */
	private int signInSubmit(HttpExchange ex, String kind, Map<String, String> params) throws IOException {
		String emailId = params.get("emailId");
		String password = params.get("password");
		if (emailId == null || emailId.trim().length() == 0 || password == null || password.length() == 0) {
			return sendHtml(ex, 200, signInForm(kind, params, "Please give your e-mail and password."));
		}
		String hash = md5Hex(password.getBytes(StandardCharsets.UTF_8));
		User user;
		if (kind.equals("register_user")) {
			user = register(params, hash);
			if (user == null) {
				return sendHtml(ex, 200, signInForm(kind, params, "This e-mail is already registered."));
			}
		} else {
			user = checkUser(emailId, hash);
			if (user == null) {
				return sendHtml(ex, 200, signInForm(kind, params, "Wrong e-mail or password."));
			}
		}
		File profile = new File(dataDir, "profiles/" + user.id + ".app");
		if (!profile.isFile()) {
			return sendHtml(ex, 200, signInForm(kind, params, "No profile is stored for this user."));
		}
		String profileXml = new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8);
		Session session = newSession(user, params.get("deviceId"));
		String call;
		if (kind.equals("activate_sdcard")) {
			call = "registerInterface.storeSdcardProfile(" + js(profileXml) + ");";
		} else {
			call = "registerInterface.storeProfile(" + js(profileXml) + ", " + js(session.id) + ", " + js(hash) + ");";
		}
		String note = kind.equals("activate_user") || kind.equals("activate_sdcard")
				? "<p>No activation is made by this stand-in: the stored profile is handed over unchanged.</p>" : "";
		return sendHtml(ex, 200, page("Signed in", note
				+ "<p id=\"status\">Handing the stored profile to the app.</p>"
				+ "<script>if (window.registerInterface) { " + call + " } else { document.getElementById('status')"
				+ ".textContent = 'Open this page in the app to store the profile.'; }</script>"));
	}

	/** Adds a user and a profile document for it (unsigned: this server signs nothing). */
	private User register(Map<String, String> params, String hash) throws IOException {
		synchronized (lock) {
			String emailId = params.get("emailId").trim();
			if (findUser(emailId) != null) {
				return null;
			}
			long max = 1000;
			for (User u : readUsers()) {
				try {
					max = Math.max(max, Long.parseLong(u.id));
				} catch (NumberFormatException e) {
					// ids that are not numbers take no part in numbering
				}
			}
			User user = new User();
			user.id = String.valueOf(max + 1);
			user.emailId = emailId;
			user.passwordHash = hash;
			user.name = clean(params.get("userName"));
			user.mobile = clean(params.get("mobile"));
			String line = user.id + "|" + clean(user.emailId) + "|" + hash + "|" + user.name + "|" + user.mobile + "\n";
			Files.write(new File(dataDir, "users.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			String profile = "<signedDocument><userProfile id=\"" + user.id + "\" userName=\"" + esc(user.name)
					+ "\" emailId=\"" + esc(user.emailId) + "\" password=\"" + hash + "\" mobile=\"" + esc(user.mobile)
					+ "\" deviceId=\"" + esc(clean(params.get("deviceId"))) + "\" locked=\"false\"/><signature value=\"\"/></signedDocument>";
			File f = new File(dataDir, "profiles/" + user.id + ".app");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), profile.getBytes(StandardCharsets.UTF_8));
			return user;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Assessment attempts, stats, sync

	/** POST /mobile/{uid}/storeassessattempt/{aid}/attempt/{attemptId}.htm, form data=<attemptXML>. */
	private int storeAttempt(HttpExchange ex, String userId, String assessmentId, String attemptId,
			Map<String, String> params) throws IOException {
		String data = params.get("data");
		if (data == null || data.trim().length() == 0) {
			return sendEmpty(ex, 400);
		}
		writeAttempt(userId, assessmentId, attemptId, data);
		return send(ex, 200, "text/xml", "<stored attemptId=\"" + attemptId + "\"/>");
	}

	private void writeAttempt(String userId, String assessmentId, String attemptId, String data) throws IOException {
		File f = new File(dataDir, "attempts/" + userId + "/" + assessmentId + "/" + attemptId + ".xml");
		synchronized (lock) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), data.trim().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * POST /mobile/fetchAssessmentStats.htm, form userId: one assessmentAttempt element per stored
	 * attempt of the user. The percentile is the percentile rank of the attempt's score among all
	 * stored attempts of the same assessment (below + half of equal, over all); "N/A" when the
	 * attempt carries no score.
	 */
	private int assessmentStats(HttpExchange ex, Map<String, String> params) throws IOException {
		String userId = params.get("userId");
		if (userId == null || !userId.matches(ID)) {
			return sendEmpty(ex, 400);
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><assessmentStats userId=\"" + userId + "\">");
		File userDir = new File(dataDir, "attempts/" + userId);
		File[] assessmentDirs = userDir.listFiles(File::isDirectory);
		if (assessmentDirs != null) {
			for (File assessmentDir : assessmentDirs) {
				List<Double> all = scoresOf(assessmentDir.getName());
				File[] attempts = assessmentDir.listFiles((d, n) -> n.endsWith(".xml"));
				if (attempts == null) {
					continue;
				}
				for (File attempt : attempts) {
					Double score = scoreOf(attempt);
					String percentile = "N/A";
					if (score != null && all.size() > 0) {
						double below = 0;
						for (Double s : all) {
							below += s < score ? 1 : s.equals(score) ? 0.5 : 0;
						}
						percentile = String.valueOf(Math.round(100.0 * below / all.size()));
					}
					String attemptId = attempt.getName().substring(0, attempt.getName().length() - 4);
					b.append("<assessmentAttempt id=\"").append(attemptId).append("\" assessmentId=\"")
							.append(assessmentDir.getName()).append("\" percentile=\"").append(percentile).append("\"/>");
				}
			}
		}
		b.append("</assessmentStats>");
		return send(ex, 200, "text/xml", b.toString());
	}

	/** Scores of every stored attempt (all users) of an assessment. */
	private List<Double> scoresOf(String assessmentId) {
		List<Double> scores = new ArrayList<Double>();
		File[] userDirs = new File(dataDir, "attempts").listFiles(File::isDirectory);
		if (userDirs == null) {
			return scores;
		}
		for (File userDir : userDirs) {
			File[] attempts = new File(userDir, assessmentId).listFiles((d, n) -> n.endsWith(".xml"));
			if (attempts == null) {
				continue;
			}
			for (File attempt : attempts) {
				Double score = scoreOf(attempt);
				if (score != null) {
					scores.add(score);
				}
			}
		}
		return scores;
	}

	/**
	 * The score of a stored attempt: the first number among the root element's attributes
	 * percentage, totalPercent, marksScored, score. Null when there is none.
	 */
	static Double scoreOf(File attempt) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(Files.readAllBytes(attempt.toPath())))
					.getDocumentElement();
			NamedNodeMap attrs = root.getAttributes();
			for (String name : new String[] {"percentage", "totalPercent", "marksScored", "score"}) {
				if (attrs.getNamedItem(name) != null) {
					return Double.valueOf(attrs.getNamedItem(name).getNodeValue().replace("%", "").trim());
				}
			}
		} catch (Exception e) {
			// not XML or no number: no score
		}
		return null;
	}

	/**
	 * POST /mobile/synctoserver.htm, form userId, brand, syncXML: stores every queued attempt
	 * (syncItem with operation 'store' and an attempt URL). The items are read as text, because
	 * the app embeds the attempt XML and the URL without escaping.
	 */
	private int syncToServer(HttpExchange ex, Map<String, String> params) throws IOException {
		String syncXML = params.get("syncXML");
		if (syncXML == null || syncXML.indexOf("<syncData>") == -1) {
			return sendEmpty(ex, 400);
		}
		int stored = 0;
		int skipped = 0;
		Matcher item = SYNC_ITEM.matcher(syncXML);
		while (item.find()) {
			Matcher url = ATTEMPT_URL.matcher(item.group(2));
			if (item.group(3).equals("store") && url.find() && item.group(4).trim().length() > 0) {
				writeAttempt(url.group(1), url.group(2), url.group(3), item.group(4));
				stored++;
			} else {
				skipped++;
			}
		}
		return send(ex, 200, "text/xml", "<syncResult stored=\"" + stored + "\" skipped=\"" + skipped + "\"/>");
	}

	/**
	 * POST /data/{uid}/sessionSummary/summary-{millis}.app?ICONCEPTSESSIONID=&channel=M&productType=1,
	 * header IConcept-Method: store, form data. The app deletes its file on any non-empty body, so
	 * every refusal has an empty body.
	 */
	private int sessionSummary(HttpExchange ex, String userId, String millis, Map<String, String> params) throws IOException {
		Session session = findSession(ex, params);
		String data = params.get("data");
		if (session == null || !session.userId.equals(userId)) {
			return sendEmpty(ex, 401);
		}
		if (!"store".equals(ex.getRequestHeaders().getFirst("IConcept-Method")) || data == null || data.length() == 0) {
			return sendEmpty(ex, 400);
		}
		File f = new File(dataDir, "sessionSummary/" + userId + "/summary-" + millis + ".app");
		synchronized (lock) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), data.getBytes(StandardCharsets.UTF_8));
		}
		return send(ex, 200, "text/plain", "stored");
	}

	// ------------------------------------------------------------------------------------------
	// Social sign-in stand-in (FacebookActivity's WebView and FacebookManager)

	private int social(HttpExchange ex, String userId, String action, Map<String, String> params) throws IOException {
		File user = new File(dataDir, "facebook/" + userId + ".json");
		String token = params.get("access_token");
		boolean connected = token != null && userId.equals(socialTokens.get(token));
		if (action.equals("auth")) {
			if (!user.isFile()) {
				return sendHtml(ex, 404, page("Not connected", "<p>No social account is stored for this user.</p>"));
			}
			return sendHtml(ex, 200, page("Connect", "<p>Plain stand-in page: the social sign-in service is not rebuilt here.</p>"
					+ "<form method=\"get\" action=\"connected.app\"><input type=\"submit\" value=\"Connect\"></form>"
					+ "<p><a href=\"" + SOCIAL_SUCCESS_URL + "?error_reason=user_denied\">Cancel</a></p>"));
		}
		if (action.equals("connected")) {
			if (!user.isFile()) {
				return sendHtml(ex, 404, page("Not connected", "<p>No social account is stored for this user.</p>"));
			}
			String newToken = randomHex(16);
			socialTokens.put(newToken, userId);
			String location = SOCIAL_SUCCESS_URL + "#access_token=" + newToken + "&expires_in=86400";
			ex.getResponseHeaders().add("Location", location);
			return sendHtml(ex, 302, page("Connected", "<p><a href=\"" + esc(location) + "\">Continue</a></p>"));
		}
		if (action.equals("me")) {
			if (!connected) {
				return sendEmpty(ex, 401);
			}
			return sendFile(ex, "facebook/" + userId + ".json", "application/json");
		}
		if (action.equals("logout")) {
			if (token != null) {
				socialTokens.remove(token);
			}
			return send(ex, 200, "text/plain", "true");
		}
		// feed
		if (!connected) {
			return send(ex, 200, "text/xml", "<publish message=\"Not connected\"/>");
		}
		// The app form-encodes the message (URLEncoder: ' ' as '+', '+' as %2B), so it is decoded
		// from the raw query here and not by the lenient query decoding.
		Matcher raw = Pattern.compile("(?:^|&)message=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
		String message = raw.find() ? URLDecoder.decode(raw.group(1), StandardCharsets.UTF_8) : "";
		File posts = new File(dataDir, "facebook/posts/" + userId + ".txt");
		String postId;
		synchronized (lock) {
			posts.getParentFile().mkdirs();
			postId = userId + "_" + System.currentTimeMillis();
			Files.write(posts.toPath(), (postId + "\t" + message.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return send(ex, 200, "text/xml", "<publish id=\"" + postId + "\"/>");
	}

	// ------------------------------------------------------------------------------------------
	// Requests and responses

	/**
	 * Query parameters, then form parameters of the body. The app puts values in the query
	 * without encoding them, so the query is decoded leniently: %XX only, '+' stays '+'. The body
	 * is a proper form (UrlEncodedFormEntity, ISO-8859-1 unless the content type says otherwise).
	 */
	static Map<String, String> readParams(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(percentDecode(pair.substring(0, eq)), percentDecode(pair.substring(eq + 1)));
				}
			}
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			Charset charset = StandardCharsets.ISO_8859_1;
			Matcher cs = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(type);
			if (cs.find()) {
				charset = Charset.forName(cs.group(1).replace("\"", ""));
			}
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
				}
			}
		}
		return params;
	}

	static String percentDecode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/** Sends a file of the data folder as it is stored, or 404 with an empty body. */
	private int sendFile(HttpExchange ex, String relPath, String contentType) throws IOException {
		File f = new File(dataDir, relPath);
		if (!f.isFile() || !f.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
			return sendEmpty(ex, 404);
		}
		return send(ex, 200, contentType, Files.readAllBytes(f.toPath()));
	}

	private int notAllowed(HttpExchange ex) throws IOException {
		return sendEmpty(ex, 405);
	}

	/** A response without a body (the app's callers take an empty body or a non-200 status as failure). */
	private int sendEmpty(HttpExchange ex, int status) throws IOException {
		return send(ex, status, null, (byte[]) null);
	}

	private int sendHtml(HttpExchange ex, int status, String html) throws IOException {
		return send(ex, status, "text/html; charset=UTF-8", html);
	}

	private int send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		return send(ex, status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	private int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		Headers headers = ex.getResponseHeaders();
		if (contentType != null) {
			headers.set("Content-Type", contentType);
		}
		if (body == null || body.length == 0) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.flush();
		}
		return status;
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}

	/** Escapes text for HTML and XML attribute values. */
	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** A JavaScript string literal of s, safe inside a script element. */
	static String js(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	/** A value fit for one field of users.txt. */
	private static String clean(String s) {
		return s == null ? "" : s.replace("|", " ").replace("\n", " ").replace("\r", " ").trim();
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder hex = new StringBuilder();
		for (byte x : b) {
			hex.append(String.format("%02x", x));
		}
		return hex.toString();
	}

	static String md5Hex(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", x));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
