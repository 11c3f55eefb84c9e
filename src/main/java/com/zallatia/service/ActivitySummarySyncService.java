/*
 * Uploads stored activity summaries to the server, one request per file, from a folder chosen by
 * the intent's FolderPath extra. Files in the session folder are first wrapped by createXml into a
 * session XML document listing one activity per stored JSON summary. Files in the test folder are
 * posted as read. Both paths end in pushToServer, which posts the text as a form field and deletes
 * the file on success. Nothing is sent without IconceptModel's session id, and errors for one file
 * are printed so the loop moves on to the next.
 */
package com.zallatia.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Xml;

import com.google.gson.Gson;
import com.zallatia.CustomLogger;
import com.zallatia.bo.ActivitySummary;
import com.zallatia.listener.ServerRequestListener;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlSerializer;

/**
 * Intent service that posts each stored summary file under data/session or data/test of the
 * external files dir. A file is deleted after a 2xx reply with a non-empty body; otherwise it stays for a later
 * run.
 */
public class ActivitySummarySyncService extends IntentService implements ServerRequestListener{
	/**
	 * Created on the first push and then reused for every later one.
	 */
	private static HttpClient httpClient;
	/**
	 * Set on each intent to the folder whose files are being sent. pushToServer builds the path of
	 * the file to delete from it.
	 */
	String folderPath="";
	
	public ActivitySummarySyncService() {
		super(ActivitySummarySyncService.class.getName());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		System.out.println("MyActivitySummarySyncService started");
		boolean isSession=true;
		// The extra must be present, and any value other than session, ignoring case, selects the
		// test folder.
		if((intent.getStringExtra("FolderPath")).equalsIgnoreCase("session")){
			isSession = true;
			folderPath = getApplicationContext().getExternalFilesDir("data").getAbsolutePath()+"/session/";
		}else{
			isSession = false;
			folderPath = getApplicationContext().getExternalFilesDir("data").getAbsolutePath()+"/test/";
		}
		// without a session nothing can be pushed
		if(IconceptModel.ICONCEPTSESSIONID==null || IconceptModel.ICONCEPTSESSIONID.equals("")){
			stopSelf();
			return;
		}
		//if there is a session ID
		File sessionFolder = new File(folderPath);
		if(!sessionFolder.exists()){
			//if the directory does not exist for some reason
			stopSelf();
			return;
		}

		// listFiles returns null when the path is not a directory or cannot be read.
		File[] sessionFiles = sessionFolder.listFiles();
		if(sessionFiles==null){
			//stopping service if the directory cannot be listed
			stopSelf();
			return;
		}
		
		for (File file : sessionFiles) {
			try {
				// Read from the file
				String data = IconceptModel.fetchData(file);
				// Post the file data to the backend
				if(isSession){
					//push as xml for session, raw data for test summary
					createXml(file.getName(), data);
				}else{
					pushToServer(data, file.getName());//push Http
				}
				
				} catch (Exception e) {
				// A failed read, parse or post only skips this file, which stays on disk.
				e.printStackTrace();
			}
		}
		stopSelf();
	}
	
	/**
	 * Method to push session data to the URI, using the URI and session ID in IconceptModel
	 */
	private synchronized void pushToServer(String data, String fileName) {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"LNPref", 0);

		String currentUserId = prefs.getString("CurrentUserId", "0");
		// The remote path uses the current user id and the second underscore-separated part of the
		// file name, with .ssn turned into .app. For example, user 12 and file s1_1500.ssn give
		// /data/12/sessionSummary/summary-1500.app. A name without an underscore throws here,
		// outside the try, and onHandleIntent's catch handles it.
		String uri = String.format("/data/%s/sessionSummary/summary-%s",
				currentUserId, fileName.split("_")[1].replace(".ssn", ".app"));
		if(IconceptModel.remoteServerBaseURL==null){
			//base URL not initialised yet
			IconceptUtil.setRemoteServerBaseURL();
		}
		try {
			if (httpClient == null) {
				httpClient = new DefaultHttpClient();
			}

			System.out.println("MyActivitySummarySyncService url "+IconceptModel.remoteServerBaseURL 
					+ uri
					+ " & channel = M "+ " & productType = 1");
			// The session id, channel M and productType 1 go in the query string, while the data
			// goes in the body.
			HttpUriRequest request = new HttpPost(IconceptModel.remoteServerBaseURL 
					+ uri+"?ICONCEPTSESSIONID=" + IconceptModel.ICONCEPTSESSIONID
					+ "&channel=M"+ "&productType=1");

			// the data is sent as a form parameter
			try {
				HashMap<String, Object> reqParamMap = new HashMap<>();
				reqParamMap.put("data", data);// data to push to the server

				if (reqParamMap != null) {
					List<NameValuePair> reqParams = getReqParams(reqParamMap);
					request.addHeader("IConcept-Method", "store");
					((HttpPost) request)
							.setEntity(new UrlEncodedFormEntity(reqParams));
				}

				HttpResponse httpResponse = httpClient.execute(request);

				String result = "";
				// A null response leaves result empty, which is then treated as failure.
				if (httpResponse != null) {
					HttpEntity entity = httpResponse.getEntity();				
					InputStream instream = entity.getContent();
					result = IconceptUtil.convertStreamToString(instream);
				}

				System.out.println("MyActivitySummarySyncService response  "+result);
				// log the result
				CustomLogger.i("ServerRequestTask",
						"server response : " + result);
				// Only a 2xx status with a non-empty body counts as success. The file
				// is resolved against the folderPath set by the latest intent.
				if (result != null && !result.isEmpty()
						&& httpResponse.getStatusLine().getStatusCode() >= 200
						&& httpResponse.getStatusLine().getStatusCode() < 300) {
					//delete on success.
					File file = new File(folderPath+ fileName);
					if(file.exists()){
						file.delete();
					}
				}
			} catch (HttpHostConnectException hhce) {
				System.out.println(hhce.getMessage());
			} catch (ConnectException ce) {
				System.out.println(ce.getMessage());
			} catch (ConnectTimeoutException ctoe) {
				System.out.println(ctoe.getMessage());
			} catch (SocketTimeoutException stoe) {
				System.out.println(stoe.getMessage());
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Pass only the parameters.
	 */
	private static List<NameValuePair> getReqParams(
			HashMap<String, Object> reqParamMap) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				reqParamMap.size());

		Set<String> keySet = reqParamMap.keySet();
		for (String key : keySet) {
			// Every value must be a String, because each one is cast before it becomes a form
			// pair.
			nameValuePairs.add(new BasicNameValuePair(key, (String) reqParamMap
					.get(key)));
		}
		return nameValuePairs;
	}

	private void createXml(String fileName, String data) throws Exception{
		// The file name is read as id_millis.ssn: the first part becomes the session id, and the
		// second, in milliseconds, is divided by 1000 into seconds. So s1_1500000.ssn gives id s1
		// and startTime 1500.
		String fileNameSplit[] = fileName.split("_");
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		xmlSerializer.setOutput(writer);
		xmlSerializer.startDocument("UTF-8", true);
		xmlSerializer.startTag("", "session");
		xmlSerializer.attribute("", "id", fileNameSplit[0]);
		long endTime = Long.parseLong(fileNameSplit[1].replace(".ssn", ""));
		xmlSerializer.attribute("", "startTime", endTime/1000+"");
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"LNPref", 0);
		String studentId = prefs.getString("CurrentUserId", "0");
		// A stored user id of 0, which is also the default when none is saved, skips the rest. In
		// that case nothing is pushed and the file stays for a later run.
		if(!studentId.equalsIgnoreCase("0")){
			//if there is an invalid user ID, return without writing.
			xmlSerializer.attribute("", "studentId", studentId);
			xmlSerializer.attribute("", "channel", "M");
			xmlSerializer.attribute("", "productType", "1");
			String userProfileXML = IconceptUtil.getUserProfileXML(getApplicationContext());
			String deviceId = IconceptUtil.getLoggedInUserDetail(userProfileXML, "deviceId");
			xmlSerializer.attribute("", "ucid", deviceId);
			// endTime is the time the XML is built, in seconds.
			xmlSerializer.attribute("", "endTime", (System.currentTimeMillis()/1000)+"");
			// The systemConfig block carries fixed values and empty elements.
			xmlSerializer.startTag("", "systemConfig");
			xmlSerializer.startTag("", "ram");
			xmlSerializer.attribute("", "size", "0");
			xmlSerializer.endTag("", "ram");
			xmlSerializer.startTag("", "processor");
			xmlSerializer.attribute("", "speed", "0");
			xmlSerializer.endTag("", "processor");
			xmlSerializer.startTag("", "screenResolution");
			xmlSerializer.attribute("", "spec", "0");
			xmlSerializer.endTag("", "screenResolution");
			xmlSerializer.startTag("", "defaultBrowser");
			xmlSerializer.attribute("", "name", "0");
			xmlSerializer.endTag("", "defaultBrowser");
			xmlSerializer.startTag("", "os");
			xmlSerializer.endTag("", "os");
			xmlSerializer.startTag("", "driveInfo");
			xmlSerializer.endTag("", "driveInfo");
			xmlSerializer.startTag("", "logicalDrives");
			xmlSerializer.endTag("", "logicalDrives");
			xmlSerializer.startTag("", "browsers");
			xmlSerializer.endTag("", "browsers");
			xmlSerializer.startTag("", "user");
			xmlSerializer.attribute("", "isAdmin", "0");
			xmlSerializer.endTag("", "user");
			xmlSerializer.startTag("", "adapterInfo");
			xmlSerializer.endTag("", "adapterInfo");
			xmlSerializer.endTag("", "systemConfig");
			xmlSerializer.startTag("", "activities");
			
			// Stored summaries are joined by a literal ||, and Pattern.quote is needed because
			// split takes a regex, where | means alternation. Empty pieces, such as one after a
			// trailing separator, are skipped.
			String[] split = data.split(Pattern.quote("||"));
			for(String summary : split){
				//one activity element per stored summary
				if(!summary.isEmpty()){
					// Each piece is parsed by Gson as an ActivitySummary, and its getters supply
					// the activity attributes. A malformed piece throws and abandons the whole
					// file.
					ActivitySummary as = new Gson().fromJson(summary, ActivitySummary.class);
					xmlSerializer.startTag("", "activity");
					xmlSerializer.attribute("", "type", as.getType());
					xmlSerializer.attribute("", "courseType", as.getCourseType());
					xmlSerializer.attribute("", "id", as.getId());
					xmlSerializer.attribute("", "syllabusId", as.getSyllabusId());
					xmlSerializer.attribute("", "startTime", as.getStartTime());
					xmlSerializer.attribute("", "endTime", as.getEndTime());
					xmlSerializer.attribute("", "idleTimeInSecs", as.getIdleTimeInSecs());
					xmlSerializer.attribute("", "percentage", as.getPercentage());
					xmlSerializer.attribute("", "framesForwarded", as.getFramesForwarded());
					xmlSerializer.attribute("", "framesRewound", as.getFramesRewound());
					xmlSerializer.endTag("", "activity");
				}
			}
			xmlSerializer.endTag("", "activities");	
			xmlSerializer.endTag("", "session");
			// The finished document is pushed with the original file name, so a success deletes
			// that file.
			xmlSerializer.endDocument();
			
			//push the generated xml to the server
			pushToServer(writer.toString(), fileName);
		}
	}

	/**
	 * These listener callbacks only print or do nothing, because pushToServer handles its reply
	 * itself rather than through them.
	 */
	@Override
	public void onResponseReceived(String uri, String response) {
		System.out.println(uri);
		System.out.println(response);
	}

	@Override
	public void onExceptionOccured(String uri, String msg) {
		System.out.println(uri);
		System.out.println(msg);
	}

	@Override
	public Map<String, String> getRequestHeaders(String url) {
		return null;
	}

	@Override
	public void showLoadingDialog(String msgString) {
	}

	@Override
	public void dismissLoadingDialog() {
	}
}
