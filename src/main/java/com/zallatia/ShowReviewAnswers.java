/*
 * Shows a review of assessment answers in a WebView that loads a bundled HTML page and exposes an
 * AssessmentInterface to its scripts. Horizontal flings become calls to the page's
 * nextQuestionAndroid and prevQuestionAndroid functions. A LoginProgressTask shows a progress
 * dialog, posts the page load to the UI thread and keeps the dialog up for five seconds. onDestroy
 * dismisses any dialog still open and destroys the WebView.
 */
package com.zallatia;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zallatia.jsinterface.AssessmentInterface;

public class ShowReviewAnswers extends MenuActivity {

	private WebView webview;
	private GestureDetector gestureDetector;
	private LoginProgressTask loginTask;
	
	/**
	 * Minimum horizontal travel in pixels for a fling to change question. A fling from x 300 to
	 * 285 travels 15 and counts as a next-question swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reviewans);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.webContainer);
		RelativeLayout.LayoutParams rlwv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		webview = new WebView(rl.getContext());
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webview.requestFocusFromTouch();
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient());
		// Page scripts reach the AssessmentInterface under the name AssessAttemptObj.
		webview.addJavascriptInterface(new AssessmentInterface(this), "AssessAttemptObj");
		gestureDetector = new GestureDetector(new MyGestureDetector());
		View mainview = findViewById(R.id.webContainer);
		View.OnTouchListener on = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		};
		mainview.setOnTouchListener(on);
		rl.addView(webview, rlwv);
		loginTask = new LoginProgressTask(this);
		loginTask.execute();
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Only the horizontal distance between the fling's start and end is checked; speed and
			// vertical travel are ignored. Leftward motion goes to the next question and rightward
			// motion to the previous one.
			if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE ) {
				CustomLogger.i("ShowReviewAnswers", "RightToLeft");
				webview.loadUrl("javascript:nextQuestionAndroid()");
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE) {
				CustomLogger.i("ShowReviewAnswers", "LeftToRight");
				webview.loadUrl("javascript:prevQuestionAndroid()");
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
			return false;
		}		
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e)
    {
        // Every touch reaches the normal view hierarchy first, so the WebView still scrolls and
        // zooms. The gesture detector then sees the same event, and its answer becomes the return
        // value.
        super.dispatchTouchEvent( e );
        return gestureDetector.onTouchEvent( e );
    }
	
	@Override
	protected void onDestroy() {
		// The task's dialog may still be open if the screen closes within the five seconds, so it
		// is dismissed here before the activity goes away.
		if (loginTask != null && loginTask.dialog != null && loginTask.dialog.isShowing()) {
			loginTask.dialog.dismiss();
		}
		try {
			webview.setVisibility(View.GONE);
			webview.destroy();
		}catch (Exception e) {
			CustomLogger.e(getClass().toString(),null, e);
		}
		webview = null;
		super.onDestroy();
	}
	
	class LoginProgressTask  extends AsyncTask {
		ProgressDialog dialog;
		ShowReviewAnswers activity;
		public LoginProgressTask(ShowReviewAnswers activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true);
		}

		@Override
		protected void onPostExecute(Object result) {
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
            // The load is posted to the UI thread because doInBackground runs off it and WebView
            // calls belong on the UI thread. The sleep that follows only holds the dialog open
            // while the page loads.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    webview.loadUrl("file:///android_asset/ShowAssessRep.html");
                }
            });
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(),null, e);
			}
			return true;
		}
	}


}
