/*
 * Runs one HTTP GET or POST off the UI thread and reports the body or an error message back to the
 * Context that started it, which must implement ServerRequestListener. onPreExecute can show a
 * loading dialog, and doInBackground fills responseMap with either a success or a failure entry.
 * onPostExecute then routes that entry to onResponseReceived or onExceptionOccured and dismisses
 * the dialog. All tasks share one static DefaultHttpClient created on first use, so cookies from
 * earlier responses go out with later requests and can be read through getCookies.
 */
package com.zallatia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.zallatia.CustomLogger;
import com.zallatia.R;
import com.zallatia.listener.ServerRequestListener;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ServerRequestTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

	/**
	 * Holds this task's result. The failure key takes priority when onPostExecute reads it.
	 */
	private HashMap<String, Object> responseMap = new HashMap<String, Object>();
	public static final String SUCCESS_KEY = "success";
	public static final String ERR_KEY = "failure";

	/**
	 * Shared by every task and created lazily in doInBackground, so it stays null until the first
	 * online request.
	 */
	private static HttpClient httpClient;
	static int i = 1;
	private String URL;
	private String URI;
	private HashMap<String, Object> reqParamMap;
	private boolean showLoadingDialog;
	private ServerRequestListener serverRequestListener;
	private String requestMethod = "post";
	private String msgString;
	private Context context;
	
	/**
	 * Sends a GET request when requestMethod is "get", otherwise a POST request.
	 * 
	 * @param context
	 * @param URL
	 * @param URI
	 * @param reqParamMap
	 * @param showLoadingDialog
	 */
	public ServerRequestTask(Context context, String URL, String URI,
			HashMap<String, Object> reqParamMap, boolean showLoadingDialog, String requestMethod, String msgString) {
		try {
			
			this.context = context;
			// The cast is the only step here that can throw, so a context without the listener
			// interface fails at construction with a descriptive message.
			serverRequestListener = (ServerRequestListener) context;
			this.URL = URL;
			this.URI = URI;
			this.reqParamMap = reqParamMap;
			this.showLoadingDialog = showLoadingDialog;
			this.requestMethod = requestMethod;
			this.msgString = msgString;
			
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement serverRequestListener.");
		}
	}

	@Override
	protected void onPreExecute() {
		if (this.showLoadingDialog) {
			serverRequestListener.showLoadingDialog(msgString);
		}
		super.onPreExecute();
	}

	/**
	 * Requesting server using given URL, URI and parameters.
	 */
	@Override
	protected HashMap<String, Object> doInBackground(Void... params) {
		
		// The offline check comes first, so no client is created and the caller gets a readable
		// error instead of an exception.
		if(!isOnline(context)){
			responseMap.put(ServerRequestTask.ERR_KEY,
					context.getString(R.string.err_no_connection));
			return responseMap;
		}
		
		CustomLogger.i("ServerRequestTask:doInBackGround()", "hitting to this url:" + URL + URI);
		
		HttpUriRequest request;
		
		if (httpClient == null)
			httpClient = new DefaultHttpClient();
		
		// Only the exact lowercase string "get" selects GET. Any other value, such as "GET" or
		// "put", sends a POST.
		Boolean isGet = requestMethod.equals("get") ? true : false;
		
		
		if (!isGet)
			request = new HttpPost(URL + URI);
		else
			request = new HttpGet(URL + URI);
		
		CustomLogger.i("ServerRequestTask:doInBackGround()", "hitting to this url:" + URL + URI);
		
		try {

			// Parameters are form-encoded into the POST body; for GET the map is not sent at all.
			if (reqParamMap != null && !isGet) {
				List<NameValuePair> reqParams = getReqParams(reqParamMap);
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(reqParams));
			}
			
			CustomLogger.i("ServerRequestTask:doInBackGround()", "hitting to this url:" + URL + URI);
			
			HttpResponse response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();

			InputStream content = entity.getContent();
			
			CustomLogger.i("ServerRequestTask:doInBackGround()", "hitting to this url:" + URL + URI);
			
			String result = IconceptUtil.convertStreamToString(content);
			CustomLogger.i("ServerRequestTask", "server response : " + result);
			
			// An empty or null body is reported as a failure rather than passed to the listener as
			// a success.
			if (null == result || result.equals("")) {
				 
				responseMap.put(ServerRequestTask.ERR_KEY, "Session expired !");
			} else {
				responseMap.put(ServerRequestTask.SUCCESS_KEY, result);
			}
			return responseMap;

		} catch (HttpHostConnectException e) {

			// This catch must come before ConnectException because HttpHostConnectException is its
			// subclass. Both map to the connection-refused message.
			responseMap.put(ServerRequestTask.ERR_KEY,
					context.getString(R.string.err_connetion_refused));
			return responseMap;
		} catch (ConnectException ce) {

			responseMap.put(ServerRequestTask.ERR_KEY,
					context.getString(R.string.err_connetion_refused));
			return responseMap;
		} catch (ConnectTimeoutException ctoe) {
			responseMap.put(ServerRequestTask.ERR_KEY,
					context.getString(R.string.err_connetion_time_out));
			return responseMap;
		} catch (SocketTimeoutException ste) {
			responseMap.put(ServerRequestTask.ERR_KEY,
					context.getString(R.string.err_connetion_time_out));
			return responseMap;
		} catch (Exception e) {

		}
		// Any other exception leaves the map empty, so onPostExecute calls onResponseReceived with
		// a null body.
		return responseMap;
	}

	@Override
	protected void onPostExecute(HashMap<String, Object> responseMap) {
		super.onPostExecute(responseMap);
		if (responseMap.containsKey(ServerRequestTask.ERR_KEY)) {
			serverRequestListener.onExceptionOccured(URI,
					(String) responseMap.get(ERR_KEY));
		} else {
			serverRequestListener.onResponseReceived(URI,
					(String) responseMap.get(SUCCESS_KEY));
		}
		// Called after either outcome, whether or not a dialog was shown.
		serverRequestListener.dismissLoadingDialog();
	}

	/**
	 * Preparing NameValuePairs
	 * 
	 * @param reqParamMap
	 * @return
	 */
	private static List<NameValuePair> getReqParams(
			HashMap<String, Object> reqParamMap) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				reqParamMap.size());

		for (String key : reqParamMap.keySet()) {
			// Every value must be a String, because another type makes this cast throw
			// ClassCastException.
			nameValuePairs.add(new BasicNameValuePair(key, (String) reqParamMap
					.get(key)));
		}
		return nameValuePairs;
	}

	private static void setHeadersForRequest(HttpUriRequest request,
			Map<String, String> requestHeaders) {
		for (String key : requestHeaders.keySet()) {
			request.addHeader(key, requestHeaders.get(key));
		}
	}

	/**
	 * True only when an active network exists and reports connected. getActiveNetworkInfo needs
	 * the network-state permission.
	 */
	public static boolean isOnline(Context pContext) {
	    ConnectivityManager cm = (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	       return true;
	    }

	    return false;
	}
	
	/**
	 * Returns List of cookies from WebService
	 * 
	 * @return
	 * @see List
	 * @see Cookie
	 * @see ArrayList
	 */
	public static List<Cookie> getCookies() {
		// Returns null until some task has created the shared client, and otherwise the cookies it
		// has collected so far.
		if (httpClient == null)
			return null;
		List<Cookie> cookies = ((DefaultHttpClient) httpClient)
				.getCookieStore().getCookies();
		return cookies;
	}
}
