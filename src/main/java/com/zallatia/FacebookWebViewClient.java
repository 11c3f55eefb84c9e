/*
 * Runs the in-app web login by watching each page load and acting on its URL. Help, recovery,
 * registration and app pages are stopped and reported through the activity's alert handler. An
 * error or cancel redirect closes the activity with false. A success redirect has its query or
 * fragment parsed by getURLParams into a session that is saved before closing with true. Any other
 * page shows a single shared progress dialog, which onPageFinished or disposeDialog dismisses.
 */
package com.zallatia;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallatia.fb.FBSession;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class FacebookWebViewClient extends WebViewClient{
	public FacebookActivity facebookActivity =null;
	public FacebookWebViewClient(FacebookActivity activity){
		facebookActivity = activity;
	}
	ProgressDialog dialog;
	/**
	 * Keeps only the text after the first '?' or, when there is none, after the first '#', and
	 * returns null if neither appears. Each '&' piece is URL-decoded before it is split on '=',
	 * and pieces without a value are skipped. For example,
	 * "…/login_success.html#access_token=ABC&expires_in=3600" gives [access_token=ABC,
	 * expires_in=3600].
	 */
	public List<NameValuePair> getURLParams(String urlParams){
		String[] keyValuePairs = null;
		String[] keyValuePair = null;
		if(urlParams.indexOf('?')!=-1){
			keyValuePairs = urlParams.split("\\?");
			urlParams = keyValuePairs[1];	//just take what is after the url string
		}
		else if(urlParams.indexOf('#')!=-1){

			keyValuePairs = urlParams.split("#");
			urlParams = keyValuePairs[1];
		}
		else{
			urlParams = null;
		}
		if(urlParams == null)
			return null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs = urlParams.split("&");
		for(int i=0;i<keyValuePairs.length;i++){
			String keyValue = keyValuePairs[i];
			keyValue = URLDecoder.decode(keyValue);
			if(keyValue.indexOf("=")!=-1){
				// Only the text between the first and second '=' is kept as the value.
				keyValuePair = keyValue.split("=");
				if(keyValuePair.length<2)
					continue;
				NameValuePair nameValuePair = new BasicNameValuePair(keyValuePair[0],keyValuePair[1]);
				nameValuePairs.add(nameValuePair);
			}

		}
		return nameValuePairs;
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon){
		//registration, recovery, application and help pages are blocked with an alert
		super.onPageStarted(view, url, favicon);
		// The load is stopped and the method returns before any progress dialog is shown for a
		// blocked page.
		if(url.indexOf("facebook.com/r.php")!=-1||url.indexOf("facebook.com/recover.php")!=-1
				||url.indexOf("facebook.com/apps/application.php")!=-1||url.indexOf("facebook.com/help")!=-1){
			view.stopLoading();
			Message msg = new Message();
			msg.obj ="You are not allowed to navigate to this page";
			facebookActivity.alertHandler.sendMessage(msg);
			return;
		}

		// Tested before the success check below, because an error redirect also contains
		// "login_success.html" and would otherwise be treated as a successful login.
		if(url.indexOf("http://www.facebook.com/connect/login_success.html?error_reason")!=-1 || url.indexOf("https://www.facebook.com/connect/login_success.html?error_reason")!=-1 ){
			disposeDialog();
			facebookActivity.closeActivity(false);
			return;
		}
		//user has authorized so save the session and dismiss dialog
		if(url.indexOf("http://www.facebook.com/connect/login_success.html")!=-1 || url.indexOf("https://www.facebook.com/connect/login_success.html")!=-1 ){
			List<NameValuePair> nameValuePairs = getURLParams(url);
			FBSession fbSession = new FBSession();
			for(NameValuePair nameValuePair:nameValuePairs){
				if(nameValuePair.getName().equals("access_token")){
					fbSession.setAccessToken(nameValuePair.getValue());
				}
				else if(nameValuePair.getName().equals("accessToken")){
					fbSession.setAccessToken(nameValuePair.getValue());
				}
				else if(nameValuePair.getName().equals("expires")){
					// Converts a lifetime in seconds into an absolute time in milliseconds. For
					// example, 3600 seen at time T gives T + 3,600,000.
					long milliseconds = System.currentTimeMillis() + (Long.parseLong(nameValuePair.getValue()) * 1000);
					fbSession.setExpires(new Long(milliseconds));
				}
				else if(nameValuePair.getName().equals("expires_in")){
					long milliseconds = System.currentTimeMillis() + (Long.parseLong(nameValuePair.getValue()) * 1000);
					fbSession.setExpires(new Long(milliseconds));
				}
			}
			FacebookActivity.facebookManager.save(fbSession);
			disposeDialog();
			facebookActivity.closeActivity(true);
		}
		else if(url.indexOf("https://graph.facebook.com/oauth/authorize_cancel")!=-1){
			disposeDialog();
			facebookActivity.closeActivity(false);
		}
		else{
			// A redirect chain fires onPageStarted several times, and this check keeps a second
			// dialog from being stacked over the first.
			if(dialog!=null && dialog.isShowing())
				return;
			dialog = ProgressDialog.show(facebookActivity, "", "Loading ...", true);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
		super.onReceivedSslError(view, handler, error);
	}

	public void disposeDialog(){
		if(dialog!=null&&dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onPageFinished(WebView view, String url){
		super.onPageFinished(view, url);
		// Uses the same dialog field as onPageStarted and disposeDialog, so whichever runs first
		// dismisses it and the other finds it not showing.
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
}
