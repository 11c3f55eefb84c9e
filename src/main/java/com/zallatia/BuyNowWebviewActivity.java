/*
 * Shows a web page in a WebView whose address comes from the "URL" extra of the starting intent,
 * and closes at once when there is none. onCreate stores the activity in the shared static
 * IconceptModel.context, configures the view and loads the page. Back walks the page history
 * before leaving, and onDestroy tears the WebView down.
 */
package com.zallatia;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

public class BuyNowWebviewActivity extends MenuActivity{

	private WebView webview;
	String URL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any activity previously held in the shared context field is replaced by this one.
		if(IconceptModel.context != null)
		{
			IconceptModel.context = null;
		}

		IconceptModel.context = this;
		setContentView(R.layout.buy_now_webview);

		//getting the buy now webview link supplied from calling activity.
		Bundle b = getIntent().getExtras();
		if(b != null){
			if(b.getString("URL") != null)
			{
				URL = b.getString("URL");
			}
		}

		webview = (WebView) findViewById(R.id.webView);

		//setting the webview specification
		WebSettings set = webview.getSettings();
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(true);
		set.setDisplayZoomControls(false);
		set.setLoadWithOverviewMode(true);
		set.setUseWideViewPort(true);
		set.setLoadsImagesAutomatically(true);

		webview.requestFocus(View.FOCUS_DOWN);
		webview.requestFocusFromTouch();
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient());

		// Without a URL there is nothing to display, so the activity finishes instead of showing a
		// blank view.
		if(URL != null)
			webview.loadUrl(URL);
		else
			finish();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDestroy() {
		// Destroying the WebView frees its native resources. A failure here is only logged, so
		// super.onDestroy still runs.
		try {
			webview.setVisibility(View.GONE);
			webview.destroy();			
		} catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e(getClass().toString(), null, e);
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IconceptUtil.showMemoryStats(this, BuyNowWebviewActivity.class, "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		IconceptUtil.showMemoryStats(this, BuyNowWebviewActivity.class, "onStop()");
	}

	@Override
	public void onBackPressed() {
		if(webview.canGoBack()){
			webview.goBack();
		}
		else{
			super.onBackPressed();
		}
	}
}
