/*
 * Shows a progress dialog while a page in the registration activity's WebView loads and dismisses
 * it when loading finishes. The dialog reference is shared with RegisterActivity through its
 * dialog field. On a load error, the failing URL is mapped to one of three input pages or kept as
 * it is. That URL is posted to the activity's errorHandler, and a Retry dialog that reloads it in
 * the same WebView is shown.
 */
package com.zallatia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallatia.model.IconceptModel;

class LoginWebViewClient extends WebViewClient {
	ProgressDialog dialog;
	RegisterActivity registerActivity;
	 public LoginWebViewClient(RegisterActivity registerActivity) {
	  		this.registerActivity = registerActivity;
	 } 
	 
	 
	 public void onPageStarted(WebView view, String url, Bitmap favicon) {
		 super.onPageStarted(view, url, favicon);
		 // A new dialog is made only when none is showing, so several onPageStarted calls during
		 // redirects don't stack dialogs.
		 if((dialog == null || !dialog.isShowing())){
			 dialog = ProgressDialog.show(registerActivity, "", "Loading please wait ...", true);	
			 registerActivity.dialog = dialog;
		 }
	 }
	 
	 @Override
	 public void onPageFinished(WebView view, String url) {
		 if(dialog != null && dialog.isShowing()){
			 dialog.dismiss();
		 }
		 super.onPageFinished(view, url);
	 }
	 
	 @Override
	 public void onReceivedError(WebView view, int errorCode,
			 String description, String failingUrl) {
		 super.onReceivedError(view, errorCode, description, failingUrl);
		 if(dialog.isShowing()){
			 dialog.dismiss();
		 }
		 Message msg = new Message();
		 
		 // The checks run in order and the first match wins. For example, a URL containing
		 // "login_user" becomes base + "/mobile/login_user_input.htm", so Retry reloads the input
		 // form. An unmatched URL is retried unchanged.
		 if(failingUrl.indexOf("login_user") != -1){
			 msg.obj = IconceptModel.remoteServerBaseURL +  "/mobile/login_user_input.htm";
		 }else if(failingUrl.indexOf("register_user") != -1){
			 msg.obj = IconceptModel.remoteServerBaseURL + "/mobile/register_user_input.htm";
		 }else if(failingUrl.indexOf("activate_user") != -1){
			 msg.obj = IconceptModel.remoteServerBaseURL + "/mobile/activate_user_input.htm";
		 }else {
			 msg.obj = failingUrl;
		 }
		 // The activity's handler receives the chosen URL as msg.obj before the Retry dialog
		 // appears.
		 registerActivity.errorHandler.sendMessage(msg);
		 
		 showErrorDialog((String)msg.obj, view);
		 
	 }

	/**
	 * The builder sets only a positive button, so Retry is the only choice offered. It reloads
	 * errorUrl in the WebView that failed.
	 */
	private void showErrorDialog(final String errorUrl, final WebView webView) {
		AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(registerActivity);
		alertDialogBuilder.setMessage("Seems your internet connection is slow, please Retry..");
		alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// SHOW WEB PAGE AGAIN
				webView.loadUrl(errorUrl);
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	 

	
}
