/*
 * Callbacks for a server request keyed by its URL: the response or exception text, loading dialog
 * control, and the headers to send.
 */
package com.zallatia.listener;

import java.util.Map;

public interface ServerRequestListener {

	public void onExceptionOccured(String requestUrl, String ex);
	
	public void onResponseReceived(String requestUrl, String response);
	public void showLoadingDialog(String message);
	public void dismissLoadingDialog();
	
	public Map<String, String> getRequestHeaders(String requestUrl);
}
