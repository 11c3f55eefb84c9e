/*
 * Runs an assessment in a WebView that loads a bundled HTML page and exposes an
 * AssessmentInterface to its scripts, after first registering itself as IconceptModel.context.
 * Horizontal flings longer than 80 pixels call the page's nextQuestionAndroid or
 * prevQuestionAndroid. A LoginProgressTask holds a progress dialog open for five seconds while the
 * page loads. Each time the screen stops it starts ActivitySummarySyncService, and the back key
 * asks for confirmation before closing.
 */
package com.zallatia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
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
import com.zallatia.model.IconceptModel;
import com.zallatia.service.ActivitySummarySyncService;
import com.zallatia.util.Constants;
import com.zallatia.util.IconceptUtil;

public class StartAssessmentActivity extends MenuActivity {

	private WebView webview;
	private GestureDetector gestureDetector;
	private LoginProgressTask loginTask;
	
	/**
	 * This threshold is larger than the review screen's. A fling from x 300 to 250 travels 50 and
	 * is ignored, while one from 300 to 210 travels 90 and moves to the next question.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(IconceptModel.context!=null) {
			IconceptModel.context = null;
		}
		// The shared model keeps this activity as its context, replacing any earlier one.
		IconceptModel.context = this;
		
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
		webSettings.setLoadsImagesAutomatically(true);
		webview.requestFocus(View.FOCUS_DOWN);
		webview.requestFocusFromTouch();
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient());
		// Page scripts reach the AssessmentInterface under the name AssessmentObj.
		webview.addJavascriptInterface(new AssessmentInterface(this), "AssessmentObj");
		if(Build.VERSION.SDK_INT >= Constants.KITKAT_API_VERSION_1 && (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			// On API 19 and up, in builds already marked debuggable, FLAG_DEBUGGABLE stays in the
			// flags and WebView content debugging is turned on.
			this.getApplicationInfo().flags |=  ApplicationInfo.FLAG_DEBUGGABLE;
			WebView.setWebContentsDebuggingEnabled(true);
		}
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
		// Here the page load starts directly in onCreate, so the task below only times the dialog.
		webview.loadUrl("file:///android_asset/ShowAssessment.html");
		rl.addView(webview, rlwv);
		loginTask = new LoginProgressTask(this);
		loginTask.execute();
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE ) {
				CustomLogger.i("StartAssessmentActivity", "RightToLeft");
				webview.loadUrl("javascript:nextQuestionAndroid()");
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE) {
				CustomLogger.i("StartAssessmentActivity", "LeftToRight");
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
        // Touches go to the view hierarchy first and then to the gesture detector, whose answer is
        // returned.
        super.dispatchTouchEvent( e );
        return gestureDetector.onTouchEvent( e );
    }
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDestroy() {
		try {
			// All teardown is inside one try, so a failure while dismissing the dialog or
			// destroying the WebView is logged and super.onDestroy still runs.
			if(loginTask != null && loginTask.dialog != null && loginTask.dialog.isShowing()) {
				loginTask.dialog.dismiss();
			}
			webview.setVisibility(View.GONE);
			webview.destroy();
		}catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e(getClass().toString(),null, e);
		}
		super.onDestroy();
	}

	
	
	class LoginProgressTask  extends AsyncTask {
		ProgressDialog dialog;
		StartAssessmentActivity activity;
		public LoginProgressTask(StartAssessmentActivity activity) {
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
			// Sleeping off the UI thread keeps the progress dialog up for five seconds;
			// onPostExecute then closes it if it is still showing.
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
				CustomLogger.e(getClass().toString(),null, e);
			}
			return true;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		IconceptUtil.showMemoryStats(this,StartAssessmentActivity.class,"onStart()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Starts the summary sync service with a FolderPath extra of test on every stop. This
		// includes the screen going to the background, not only the activity finishing.
		Intent intent = new Intent(this,ActivitySummarySyncService.class);
		intent.putExtra("FolderPath", "test");
		startService(intent);
		IconceptUtil.showMemoryStats(this,StartAssessmentActivity.class,"onStop()");
	}
	
	@Override
    public void onBackPressed() {
		
		
		// Back does not close the screen by itself because super.onBackPressed is not called. Only
		// the Yes button finishes it; NO just closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		

		// set dialog message
		alertDialogBuilder.setMessage("Do you want really close?");
		alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
    	
    	
			public void onClick(DialogInterface dialog,int id) {
				StartAssessmentActivity.this.finish();
				}
		});
		alertDialogBuilder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		

}
}
