/*
 * A base activity that sets no content view of its own. It handles options-menu actions and a
 * customer-help popup toggled through Handler messages. It also drives a download-list flow:
 * SyllabusLoader waits in the background for DownloadService's chapter-diff thread, then opens
 * DownloadManagerActivity. The Facebook and progress listener callbacks are left empty.
 */
package com.zallatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zallatia.fb.FBInteractClient;
import com.zallatia.listener.ProgressListener;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.util.DownloadManagerAdapter;

@SuppressLint("HandlerLeak") 
public class MenuActivity extends Activity implements FBInteractClient ,ProgressListener{
	public static DownloadManagerAdapter adapter;
	boolean flag=false;
	
	private View layout;
	protected boolean isPopUpShowing;
	private PopupWindow popupWindow;
	private PopupWindow downloadWindow;
	private SyllabusLoader syllabusLoader;

	/**
	 * msg.obj must be a String. "true" shows the help popup, and any other string hides it.
	 * openPopUpWindow is the sender shown here.
	 */
	Handler handler=new Handler() {
		public void handleMessage(Message msg) {
			if(((String)msg.obj).equals("true")) {
				isPopUpShowing=true;
				// The update call after showing sets the position offsets to 0,0 and the size to
				// 550x300, replacing the 400,400 offsets passed to showAtLocation.
				popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 400, 400);
				popupWindow.update(0,0,550,300);
			}
			else {
				isPopUpShowing=false;
				popupWindow.dismiss();
			}
		};
	};
	/**
	 * Lets code on other threads post alert text as message.obj. The Handler is built during
	 * activity construction, so showAlert runs on that thread's looper.
	 */
	public Handler alertHandler = new Handler() {
		public void handleMessage(Message message) {
			String alertMsg = (String) message.obj;
			showAlert(alertMsg);
		};
	};
	public android.widget.Toast toast = null;

	public void showAlert(String message) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
		localBuilder.setTitle("LearnNext");
		localBuilder.setPositiveButton("Ok", null);

		localBuilder.setMessage(message);

		localBuilder.setCancelable(true);
		localBuilder.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once and kept in a public field for reuse.
		toast = Toast.makeText(this, "Error occured while Downloading .Might be SDcard is Full / No Internet", Toast.LENGTH_SHORT);
		popupWindow = new PopupWindow(this);
		LinearLayout parent = new LinearLayout(this);
		parent.setOrientation(LinearLayout.VERTICAL);
		// The help layout is the popup's content. Its close button hides the popup and resets
		// isPopUpShowing, just as a non-"true" message would.
		layout = LayoutInflater.from(this).inflate( R.layout.customer_help_layout,null);
		Button close_button=((Button)layout.findViewById(R.id.close_button));
		close_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			isPopUpShowing=false;
			popupWindow.dismiss();
			}
		});
		
		popupWindow.setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		// The popup is dismissed before super.onDestroy. The loader's dialog is closed here
		// because a cancelled AsyncTask skips onPostExecute, which would otherwise dismiss it.
		isPopUpShowing=false;
		popupWindow.dismiss();
		if(syllabusLoader!=null){
			syllabusLoader.cancel(true);
			if(syllabusLoader.dialog!=null&&syllabusLoader.dialog.isShowing()){
				syllabusLoader.dialog.dismiss();
			}
		}
		super.onDestroy();
	}
	
	protected void openMenu() {
		
			// flag toggles the download window: the first call shows it centered and focusable,
			// the next call dismisses it and clears focusability.
			if(flag==false)
			{	downloadWindow.setAnimationStyle(R.style.downloadManager);
				downloadWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				
				
				downloadWindow.setFocusable(true);
				downloadWindow.update();
				
				flag=true;
				}
		else	
			{
			downloadWindow.dismiss();
			downloadWindow.setFocusable(false);
			flag=false;
			}

	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mitem) {
		// Each case falls through to the superclass call, so its return value is what the menu
		// gets.
		switch(mitem.getItemId()) {	
		
		case R.id.assessreports:
			startActivity(new Intent(this,TestReportTabActivity.class));
			break;
			
		case R.id.test_menu_report:
			openPopUpWindow();
			break;
		case R.id.download_manager:
			// When the queue manager hasn't been initialized, an alert explains why instead of
			// opening the list.
			if(
					!ContentQueueManager.isInitialized
					){
				showAlert("Unable to start download manager. Either server has disabled the feature (or) the application has logged in offline" );
			}else{
				showDownloadList();
			}
			break;
		case R.id.next_tools: {
				startActivity(new Intent(this,NextToolsActivity.class));
			break;
		}
		
		case R.id.calendar:
			// The calendar opens only on API level 11 or later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				startActivity(new Intent(this, CalenderTabActivity.class));
			} else {
				showAlert("This android version does not support calendar");
			}
			break;
		}

		return super.onOptionsItemSelected(mitem);
	}
	
	private void showDownloadList() {
		syllabusLoader = new SyllabusLoader(this);
		syllabusLoader.execute();
	}
	
	class SyllabusLoader extends AsyncTask<Object, Object, Object> {
		ProgressDialog dialog;
		MenuActivity studyClassActivity;
		public SyllabusLoader(MenuActivity activity) {
			this.studyClassActivity = activity;
		}
		
		protected void onPreExecute(){
			super.onPreExecute();
			dialog = ProgressDialog.show(studyClassActivity, "", "Calculating chapterdiff...", true);
			dialog.setCancelable(true);
			
		} 

		@Override
		protected Object doInBackground(Object... params) {
			try{
				// join blocks this background thread, not the UI, until the chapter-diff thread
				// ends. When no thread is running, the task returns at once. Any exception, such
				// as an interrupt from cancel(true), is only logged.
				Thread thread= DownloadService.computeChapDiffThread;

				// wait for a running chapter diff computation to finish
				if(thread!=null && thread.isAlive())
				{
					DownloadService.computeChapDiffThread.join();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				CustomLogger.e(this.getClass().toString(), null, e);
			}
			return null;
		}
		
        /**
         * The download list opens even if the user dismissed the cancelable dialog early; the
         * dialog is closed only if it is still showing.
         */
        protected void onPostExecute(Object result){
            super.onPostExecute(result);
            openDownloadList();
            
			if( dialog.isShowing()) dialog.dismiss();
		}
		 
	}

	private void openDownloadList() {
		startActivity(new Intent(this,DownloadManagerActivity.class));
	}
	
	private void openPopUpWindow() {
		// Routed through the handler, so the popup is shown on a later pass of the main looper.
		Message msg = new Message();
		msg.obj="true";
		handler.sendMessage(msg);
	}
	
	/**
	 * The FBInteractClient and ProgressListener callbacks do nothing in this class.
	 */
	@Override
	public void facebookInteractFailed(String error) {
		
	}
	@Override
	public void facebookInteractSucceeded() {
		
	}
	@Override
	public void facebookLoggedout() {
		
	}
	@Override
	public void facebookLogoutFailed(String error) {
		
	}
	@Override
	public void facebookLoginSuccess() {
		
	}
	@Override
	public void facebookLoginFailed(String error) {
		
	}
	@Override
	public void refreshListView() {
		
	}
}
