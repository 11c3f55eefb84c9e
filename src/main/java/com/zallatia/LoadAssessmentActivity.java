/*
 * Lists the assessments for the chapter, lesson or whole syllabus selected earlier, all read from
 * the shared static state in IconceptModel, with the score and date of each one's first stored
 * attempt. A tap on a row opens the instructions screen, or the report if an attempt exists, and
 * downloads the assessment file first if it is not on storage. onCreate picks a layout from the
 * "TestType" extra, resolves the node and starts AssessmentLoading, which fills
 * displayedAssesList, attemptMap and the adapter rows that the click listener later reads by
 * position. Downloads run on a plain thread that reaches the UI only through runOnUiThread, and it
 * shares the success flag, progress dialog and thread reference with the cancel dialog.
 */
package com.zallatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.database.dao.AssessmentAttemptDAO;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.ListViewGenAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class LoadAssessmentActivity extends MenuActivity {

	
	public GridView GridMain;
	ListViewGenAdapter adapter;
	Button nextToolBtn, ftoolBtn, reportsBtn, calenderBtn, downloadListBtn,
			helpBtn;
	public View helplayout;

	/**
	 * Holds the assessments in the same order as the adapter rows, so a list position from a click
	 * indexes straight into it; only the loading task appends to it.
	 */
	List<Assessment> displayedAssesList = new ArrayList<Assessment>();
	
	ListView list;  
	RelativeLayout header;
	TextView testMsg;
	/**
	 * Maps an assessment id, as a string, to its stored attempts; the first entry of a list is the
	 * one displayed and opened. The loading task replaces the whole map, and onResume updates one
	 * entry.
	 */
	Hashtable<String, List<AssessmentAttempt>> attemptMap = new Hashtable<String, List<AssessmentAttempt>>();
	/**
	 * Opened and closed inside the loading task; onDestroy closes it again if it was ever created.
	 */
	AssessmentAttemptDAO dataSource = null;
	/**
	 * Keys of each row Hashtable that the loading task builds and hands to ListViewGenAdapter.
	 */
	public static final String TEST_NAME = "testName";
	public static final String LASTATTEMPTED_ON = "lastAttemptedOn";
	public static final String PERCENTAGE = "percentage";

	boolean ftoolstatus = false;

	private PopupWindow popupWindow, popupWindowHelp;
	/**
	 * Set by handler and handler2 to record whether each popup is on screen.
	 */
	protected boolean isPopUpShowing,isPopUpShowing2;
	boolean flag = false;
	private Syllabus selectedSyllabus;
	private SyllabusNode chapNode;
	private SyllabusNode lessonNode;
	private String testType;
	/**
	 * Created on the UI thread by showDownloadingDialog and dismissed from the download thread
	 * through dismissDialog.
	 */
	private ProgressDialog downloadProgressDialog;
	/**
	 * Cancelling from the download dialog sets this to null, and the download thread checks for
	 * null before it announces success and navigates.
	 */
	private Thread assessmentDownloaderThread;

	/**
	 * A message whose obj is the String "true" shows popupWindow at the top of the decor view; any
	 * other String dismisses it. obj must be a String, since the cast throws for other types and
	 * equals throws on null. Example: on a large screen with high density, the popup is placed at
	 * y 100 and then updated to x 0, y 60, 980 wide and 200 tall. An xlarge screen at low, medium
	 * or high density gets 1200 wide instead.
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(Message m) {
			if (((String)m.obj).equals("true")) {
				isPopUpShowing = true;
				if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
		    		DisplayMetrics metrics = new DisplayMetrics();
	    	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	         switch(metrics.densityDpi){
	    	            case DisplayMetrics.DENSITY_LOW:
	    	            	popupWindow.showAtLocation(
	    	        				getWindow().getDecorView(), Gravity.TOP, 0, 100);
	    	        		popupWindow.update(0, 60, 1200, 200);
	    	               break;
	    	            case DisplayMetrics.DENSITY_MEDIUM:
	    	            	popupWindow.showAtLocation(
	    	        				getWindow().getDecorView(), Gravity.TOP, 0, 100);
	    	        		popupWindow.update(0, 60, 1200, 200);
	    	               break;
	    	            case DisplayMetrics.DENSITY_HIGH:
	    	            	popupWindow.showAtLocation(
	    	        				getWindow().getDecorView(), Gravity.TOP, 0, 100);
	    	        		popupWindow.update(0, 60, 1200, 200);
	    	               break;
	    	        }
	    		}
	    		else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
		    		DisplayMetrics metrics = new DisplayMetrics();
	    	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	         switch(metrics.densityDpi){
	    	            case DisplayMetrics.DENSITY_LOW:
	    	            	System.out.println("enter subjectactivty low");
	    	            	popupWindow.showAtLocation(
	    	        				getWindow().getDecorView(), Gravity.TOP, 0, 100);
	    	        		popupWindow.update(0, 60, 980, 200);
	    	               break;
	    	            case DisplayMetrics.DENSITY_MEDIUM:
	    	            	System.out.println("enter subjectactivty med");
	    	            	popupWindow.showAtLocation(
	    	        				getWindow().getDecorView(), Gravity.TOP, 0, 100);
	    	        		popupWindow.update(0, 60, 980, 200);
	    	               break;
	    	            case DisplayMetrics.DENSITY_HIGH:
	    	            	System.out.println("enter subjectactivty high");
	    	            	popupWindow.showAtLocation(
	    	        				getWindow().getDecorView(), Gravity.TOP, 0, 100);
	    	        		popupWindow.update(0, 60, 980, 200);
	    	               break;
	    	            default :
	    	            	System.out.println("enter subjectactivty def");
		    	            	popupWindow.showAtLocation(
		    	        				getWindow().getDecorView(), Gravity.TOP, 0, 100);
		    	        		popupWindow.update(0, 60, 980, 200);
	    	        }
	    		}else{
	    			System.out.println("enter subjectactivty default");
	    			popupWindow.showAtLocation(
	        				getWindow().getDecorView(), Gravity.TOP, 0, 100);
	        		popupWindow.update(0, 60, 980, 200);
	    		}
			} else {
				isPopUpShowing = false;
				popupWindow.dismiss();
			}
			
		}
	};
	
	/**
	 * Same "true" and other-String protocol as handler, but for the help popup, which is centred
	 * and then resized to 550 by 300.
	 */
	Handler handler2 = new Handler() {
		public void handleMessage(Message m) {
			if (((String)m.obj).equals("true")) {
				isPopUpShowing2 = true;
				popupWindowHelp.showAtLocation(getWindow().getDecorView(),
						Gravity.CENTER, 400, 400);
				popupWindowHelp.update(0, 0, 550, 300);
			} else {
				isPopUpShowing2 = false;
				popupWindowHelp.dismiss();
			}
			
		}
	};
	/**
	 * Lets any thread show an alert: obj carries the message text and handleMessage runs it on the
	 * thread the activity was constructed on, which is the UI thread.
	 */
	public Handler alertHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			String message=(String) msg.obj;
			showAlert(message);
		}
	};



	/**
	 * Builds a cancelable alert with a single Ok button; the null listener means Ok only closes
	 * the dialog. It must run on the UI thread, which alertHandler ensures.
	 */
	@Override
	public void showAlert(String message)
	{
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(LoadAssessmentActivity.this);

		localBuilder.setTitle("LearnNext");
		localBuilder.setMessage(message);
		localBuilder.setPositiveButton("Ok",
				null);
		localBuilder.setCancelable(true);
		localBuilder.show();
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// The extras bundle must be present. Only "Chapter", "Lesson" and "Model" (case ignored)
		// choose a layout; the later findViewById calls depend on one of them having been set.
		if ("Chapter".equalsIgnoreCase(bundle.getString("TestType"))) {
			setContentView(R.layout.assessment);
			header=(RelativeLayout) findViewById(R.id.header);
			testMsg= (TextView) findViewById(R.id.message);
			// Chapter and Model start with the column header and the empty-list message hidden;
			// the loading task shows one of them once it knows whether any rows exist.
			testMsg.setVisibility(TextView.GONE);
			header.setVisibility(RelativeLayout.GONE);
			RelativeLayout assementbg = (RelativeLayout) findViewById(R.id.assessmenttop);
			int imgResourse = IconceptUtil.getImageDrawable(
					IconceptModel.selectedSyllabus, "_bottom");
			assementbg.setBackgroundResource(imgResourse);
		} else if ("Lesson".equalsIgnoreCase(bundle.getString("TestType"))) {
			CustomLogger.i(getClass().toString(), "enter lessonassement");
			setContentView(R.layout.lessonassessment);
			LinearLayout assementbg = (LinearLayout) findViewById(R.id.csMain);
			header=(RelativeLayout) findViewById(R.id.header);
			int imgResourse = IconceptUtil.getImageDrawable(
					IconceptModel.selectedSyllabus, "_bottom");
			assementbg.setBackgroundResource(imgResourse);
			TextView board_name=(TextView)findViewById(R.id.board_name);
			// Every breadcrumb label is scaled through pixelsToSp so the text keeps the same
			// proportion across screen densities.
			board_name.setTextSize(IconceptUtil.pixelsToSp(this, 15.0F));
			TextView arrow1=(TextView)findViewById(R.id.arrow1);
			arrow1.setTextSize(IconceptUtil.pixelsToSp(this, 15.0F));
			TextView className=(TextView)findViewById(R.id.class_name);
			className.setTextSize(IconceptUtil.pixelsToSp(this, 15.0F));
			className.setText(IconceptModel.studyClass.name);
			TextView arrow2=(TextView)findViewById(R.id.arrow2);
			arrow2.setTextSize(IconceptUtil.pixelsToSp(this, 15.0F));
			TextView subjectName=(TextView)findViewById(R.id.subject_name);
			subjectName.setTextSize(IconceptUtil.pixelsToSp(this, 15.0F));
			subjectName.setText(IconceptModel.selectedSyllabus.subject.name);
			TextView arrow3=(TextView)findViewById(R.id.arrow3);
			arrow3.setTextSize(IconceptUtil.pixelsToSp(this, 15.0F));
			TextView chapterName=(TextView)findViewById(R.id.chapter_name);
			chapterName.setTextSize(IconceptUtil.pixelsToSp(this, 15.0F));
			chapterName.setText(IconceptModel.selectedChapter.name);
			TextView arrow4=(TextView)findViewById(R.id.arrow4);
			arrow4.setTextSize(IconceptUtil.pixelsToSp(this, 15.0F));
			TextView lessonName=(TextView)findViewById(R.id.lesson_name);
			lessonName.setTextSize(IconceptUtil.pixelsToSp(this, 15.0F));
			lessonName.setText(IconceptModel.selectedLesson.name);
			Button tests=(Button)findViewById(R.id.blue_button);
			tests.setTextSize(IconceptUtil.pixelsToSp(this, 18.0F));
			int lrpadding=(int) IconceptUtil.pixelsToSp(this, 16.0F);
			tests.setPadding(lrpadding,0,lrpadding,0);
			LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			slp.topMargin = (int) IconceptUtil.pixelsToSp(this, 2.0F);
			slp.leftMargin = (int) IconceptUtil.pixelsToSp(this, 10.0F);
			tests.setLayoutParams(slp);
			// The lesson layout keeps its header visible, so its column layout is applied here
			// rather than by the loading task.
			setLayoutParameters();
		} else if ("Model".equalsIgnoreCase(bundle.getString("TestType"))) {
			// Devices whose brand, lower-cased, equals the given string get their own variant of
			// the assessment layout; the ids looked up afterwards are the same for both.
			if(IconceptUtil.getBrand().toLowerCase().equals("samsung"))
		    {
			 setContentView(R.layout.assessment_samsung);
			}else
			 setContentView(R.layout.assessment);
			header=(RelativeLayout) findViewById(R.id.header);
			testMsg= (TextView) findViewById(R.id.message);
			testMsg.setVisibility(TextView.GONE);
			header.setVisibility(RelativeLayout.GONE);
			RelativeLayout assementbg = (RelativeLayout) findViewById(R.id.assessmenttop);
			int imgResourse = IconceptUtil.getImageDrawable(
					IconceptModel.selectedSyllabus, "_bottom");
			assementbg.setBackgroundResource(imgResourse);
		}
		
		Thread offlineSyncThread = new Thread(new Runnable() {
			@Override
			public void run() {
			}
		});
		offlineSyncThread.start();
		
		// The selection is copied into fields before the loading task starts, because
		// doInBackground reads these fields and testType from its worker thread.
		selectedSyllabus = IconceptModel.selectedSyllabus;
		chapNode = null;
		lessonNode = null;
		if ("Chapter".equalsIgnoreCase(bundle.getString("TestType"))) {			
			// If no child is hidden from the client, chapNode stays null; the task then loads no
			// chapter attempts and shows no chapter assessments.
			List<SyllabusNode> syllabusNodeList = IconceptModel.selectedChapter.children;
			CustomLogger.i("AssessmentActivity", "SyllabusNodeListSize:" +syllabusNodeList.size());
			// the chapter's test node is the first child not shown in the client
			for (SyllabusNode syllabusNode : syllabusNodeList) {
				CustomLogger.i("AssessmentActivity", "syllabusNode.id:" +syllabusNode.id);
				if (!syllabusNode.isVisibleInClient) {
					chapNode = syllabusNode;
					break;
				}
			}
		} else if ("Lesson".equalsIgnoreCase(bundle.getString("TestType"))) {
			lessonNode = IconceptModel.selectedLesson;
		}
		
		testType = bundle.getString("TestType");
		
		// execute calls onPreExecute on this thread before returning, so the loading dialog is up
		// before the list listener is attached.
		AssessmentLoading loading = new AssessmentLoading(this);
		loading.execute();
		
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				CustomLogger.i("LessonActivity", "SelectedPosition:" + position);
				// Stored so onResume can refer back to the tapped row.
				IconceptModel.assessAttemptPosition = position;
				Assessment assessment = displayedAssesList.get(position);
				Intent nxtScrn = new Intent(view.getContext(), ShowAssessmentIns.class);
				if (assessment != null) {
					IconceptModel.assessmentID = assessment.getId();
					IconceptModel.assessment = assessment;
					CustomLogger.i("AssessmentActivity", "SelectedAssessmentID: "+IconceptModel.assessmentID);
					// When the assessment has an attempt, its XML is loaded into the model and the
					// target switches from the instructions screen to the report.
					if (attemptMap != null) {
						List<AssessmentAttempt> attemptList = attemptMap.get(String.valueOf(assessment.getId()));
						AssessmentAttempt attempt = null; 
						if (attemptList != null && attemptList.size() > 0) {
							attempt = attemptList.get(0);
							
						}
						if (attempt != null) {
							IconceptModel.assessAttempt = attempt;
							IconceptModel.attemptXML = attempt.getAttemptXML();
							IconceptModel.loadAssessmentXML();
							nxtScrn = new Intent(view.getContext(),ShowAssessmentReport.class);
						}
					}
					
					// The checks run in order: subscription validity first, then whether the file
					// is on storage, and only then navigation. The download path always opens the
					// instructions screen afterwards, not the report.
					if(IconceptModel.selectedSyllabus!=null&&!IconceptModel.isViewableAssessment(assessment.getSyllabusID(),assessment)){
						Message m=new Message();
						m.obj="Your subscription to this syllabus assessment is expired";
						alertHandler.sendMessage(m);
					}
					else if(!isAssessmentExist())
					{
						downLoadAssessment(IconceptModel.assessment);
					}
					else{
						startActivity(nxtScrn);
					}
				}
				
			}
		});
	}
	
	
	/**
	 * Relies on IconceptModel.assessmentID having been set, which the click handler does first.
	 * For id 42 it checks "<primary>/assessment/42.app" and then, if a secondary directory exists,
	 * the same path under it.
	 */
	private boolean isAssessmentExist() {
		boolean exists=false;
		String assessFilePath=IconceptModel.externalStorageDirPrimary+"/assessment/"+IconceptModel.assessmentID+".app";
		File file=new File(assessFilePath);
		if(file.exists())
		{
			exists=true;
		}
		else if(IconceptModel.externalStorageDirSecondary!=null)
		{
			
			assessFilePath=IconceptModel.externalStorageDirSecondary+"/assessment/"+IconceptModel.assessmentID+".app";
			file=new File(assessFilePath);
			if(file.exists())
			{
				exists=true;
			}
		}
		
		return exists;
	}

	/**
	 * Fetches "<base>/mobile/assessment/<id>.app" on a new thread and saves it through
	 * saveAssessmentFile. Success requires both the flag set by the save and a non-null thread
	 * reference, so a download the user cancelled does not toast or navigate even if it finishes.
	 */
	private void downLoadAssessment(final Assessment assessment) {
		assessmentDownloaderThread = new Thread() {
			@Override
			public void run() {
				// Reset so that a success from an earlier download cannot carry over to this one.
				assessmentDownloadedSuccessfully = false;
				showDownloadingDialog();
				try{
					InputStream responseIStream = IconceptUtil.getURLResponse(IconceptModel.remoteServerBaseURL+"/mobile"+"/assessment/"+assessment.getId()+".app", null, null,null);
					try{
						saveAssessmentFile(responseIStream);
					}finally{
						if(responseIStream!=null){
							responseIStream.close();
						}
					}
					dismissDialog(downloadProgressDialog);
				if (assessmentDownloadedSuccessfully && assessmentDownloaderThread != null) {
					showToast("Test Downloaded successfully.", LoadAssessmentActivity.this);
					CustomLogger.i("downLoadAssessment : onPostExecute", "Test Downloaded successfully.");
					startActivity(new Intent(LoadAssessmentActivity.this,ShowAssessmentIns.class));
				}
				}catch(HttpHostConnectException hhce){
					dismissDialog(downloadProgressDialog);
					CustomLogger.e("LoadAssessmentActivity", "downLoadAssessment : doInBackground()", hhce);
					showToast("Unable to Connect, You are offline.", LoadAssessmentActivity.this);
				}
				catch(ConnectException ce){
					dismissDialog(downloadProgressDialog);
					CustomLogger.e("LoadAssessmentActivity", "downLoadAssessment : doInBackground()", ce);
					showToast("Unable to Connect, You are offline.", LoadAssessmentActivity.this);
				}
				catch(ConnectTimeoutException ctoe){
					dismissDialog(downloadProgressDialog);
					CustomLogger.e("LoadAssessmentActivity", "downLoadAssessment : doInBackground()", ctoe);
					showToast("Connection TimeOut. Seems slow Network connection.", LoadAssessmentActivity.this);
				}catch(Exception e){
					dismissDialog(downloadProgressDialog);
					CustomLogger.e("LoadAssessmentActivity", "downLoadAssessment : doInBackground()", e);
					showToast("Some internal error occured. Try again.", LoadAssessmentActivity.this);
				}
			}
		};
		assessmentDownloaderThread.start();
	}
	
	/**
	 * Dialogs may only be touched on the UI thread, so the dismissal is posted there. A null or
	 * already hidden dialog is ignored.
	 */
	private void dismissDialog(final Dialog dialog) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(dialog!=null&&dialog.isShowing())
				 dialog.dismiss();
			}
		});
	}

	/**
	 * Written by saveAssessmentFile and read afterwards by the same download thread.
	 */
	private boolean assessmentDownloadedSuccessfully;
	/**
	 * A null stream does nothing and leaves the success flag false. Any old file is deleted, then
	 * the stream is copied in 1024-byte chunks; 2500 bytes arrive as 1024, 1024 and 452. The flag
	 * is set only after a full copy and close. An IOException deletes the partial file and shows a
	 * toast.
	 */
	private void saveAssessmentFile(InputStream is) {
		if(is!=null){
			File f = null;
			FileOutputStream fos = null;
			try{
				byte[] buffer = new byte[1024];
				int len = -1;
				int totalLen = 0;
				f = IconceptUtil.getWritableFilePath(IconceptModel.assessmentID, "/assessment/");
				if(f.exists()){
					f.delete();
				}
				fos = new FileOutputStream(f);
				while((len = is.read(buffer)) != -1){
					fos.write(buffer, 0, len);
					totalLen+=len;
				}
				fos.flush();
				fos.close();
				assessmentDownloadedSuccessfully=true;
			}catch(IOException e ){
				e.printStackTrace();
				if(f!=null){
					f.delete();
				}
				showToast("Some internal error occured. Try again.", LoadAssessmentActivity.this);
			}finally{
				if(fos!=null){
					try{
						fos.close();
					}catch(IOException ignored){
					}
				}
			}
		}
	}
	/**
	 * Static and posted to the UI thread, so background threads can call it with any activity.
	 */
	public static void showToast(final String msg, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Must run after IconceptModel.assessment is set, because the dialog title comes from it.
	 */
	private void showDownloadingDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				downloadProgressDialog = new ProgressDialog(LoadAssessmentActivity.this);
				downloadProgressDialog.setIndeterminate(false);
				downloadProgressDialog.setCancelable(true);
				downloadProgressDialog.setTitle(IconceptModel.assessment.getName());
				downloadProgressDialog.setMessage("Downloading please wait...");
				downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				downloadProgressDialog.setCanceledOnTouchOutside(false);
				// Back-press cancels the dialog, so the handler shows it again and asks for
				// confirmation. Ok interrupts the thread, clears the reference so the success
				// branch is skipped, and dismisses the dialog; Cancel leaves it showing.
				downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						downloadProgressDialog.show();
						AlertDialog.Builder localBuilder = new AlertDialog.Builder(LoadAssessmentActivity.this);

						localBuilder.setTitle("Alert!");
						localBuilder.setMessage("Current download will be cancelled");
						localBuilder.setCancelable(false);
						localBuilder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(assessmentDownloaderThread!=null)
										{
											assessmentDownloaderThread.interrupt();
											assessmentDownloaderThread = null;
										}
										downloadProgressDialog.dismiss();
									}
								});
						localBuilder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						localBuilder.show();
					}
				});
				downloadProgressDialog.show();
			}
		});
	}
	
	/**
	 * Lays out the column header: the title is 300 wide on the left, the percentage is 150 wide on
	 * the right, and last-attempted is 180 wide placed to the left of the percentage. It needs
	 * header and the three column views to exist in the current layout.
	 */
	public void setLayoutParameters()
	{
		TextView title=(TextView) findViewById(R.id.name);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, IconceptUtil.pixelsToSp(this, 15.0F));
		TextView percentage=(TextView) findViewById(R.id.percentage);
		percentage.setTextSize(TypedValue.COMPLEX_UNIT_SP, IconceptUtil.pixelsToSp(this, 15.0F));
		TextView lastattempton=(TextView) findViewById(R.id.lastattempton);
		lastattempton.setTextSize(TypedValue.COMPLEX_UNIT_SP, IconceptUtil.pixelsToSp(this, 15.0F));

		
		RelativeLayout.LayoutParams rlheader=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlheader.leftMargin=(int)IconceptUtil.pixelsToSp(this, 30.0F);
		rlheader.rightMargin=(int)IconceptUtil.pixelsToSp(this, 30.0F);
		rlheader.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rlheader.topMargin=(int)IconceptUtil.pixelsToSp(this, 19.0F);
		header.setLayoutParams(rlheader);
		
		RelativeLayout.LayoutParams rltitle=new RelativeLayout.LayoutParams((int)IconceptUtil.pixelsToSp(this, 300.0F), RelativeLayout.LayoutParams.WRAP_CONTENT);
		rltitle.leftMargin=(int)IconceptUtil.pixelsToSp(this, 30.0F);
		rltitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rltitle.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		rltitle.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		title.setLayoutParams(rltitle);
		
		RelativeLayout.LayoutParams rlper=new RelativeLayout.LayoutParams((int)IconceptUtil.pixelsToSp(this, 150.0F), RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlper.rightMargin=(int) IconceptUtil.pixelsToSp(this, 35.0F);
		rlper.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rlper.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		rlper.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		percentage.setLayoutParams(rlper);
		
		RelativeLayout.LayoutParams rllastatt=new RelativeLayout.LayoutParams((int)IconceptUtil.pixelsToSp(this, 180.0F), RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllastatt.rightMargin=(int)IconceptUtil.pixelsToSp(this, 35.0F);
		rllastatt.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		rllastatt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// LEFT_OF points at the percentage view's id, so that view must be in the same
		// RelativeLayout as this one.
		rllastatt.addRule(RelativeLayout.LEFT_OF, percentage.getId());
		lastattempton.setLayoutParams(rllastatt);
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dataSource != null) {
			dataSource.close();
		}
	}

	/**
	 * The raw AsyncTask is typed with Object, so doInBackground receives no parameters and returns
	 * null. It reads the activity's fields directly through the outer instance.
	 */
	class AssessmentLoading extends AsyncTask {
		private ProgressDialog dialog;
		LoadAssessmentActivity assessmentActivity;

		public AssessmentLoading(LoadAssessmentActivity loadAssessmentActivity) {
			this.assessmentActivity = loadAssessmentActivity;
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the list cannot be used until onPostExecute
			// dismisses it.
			dialog = ProgressDialog.show(assessmentActivity, "",	"Loading Assessments ...", true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Runs on the UI thread and attaches the adapter that doInBackground built.
			list.setAdapter(adapter);
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The attempt sync runs first, before local attempts are read from the DAO.
			IconceptUtil.syncAssessmentAttemptsToServer(getApplicationContext());
			List<Hashtable<String, String>> tempArr = new ArrayList<Hashtable<String, String>>();
			List<Assessment> assessList = IconceptUtil.parseAssessmentXMLFile(selectedSyllabus.id, assessmentActivity);
			
			dataSource = new AssessmentAttemptDAO(assessmentActivity);
			dataSource.open();
			// Picks the attempt source by test type. A chapter with a null chapNode keeps the map
			// as it was, initially empty, so the toString below still works.
			if ("Chapter".equalsIgnoreCase(testType) && chapNode != null) {
				attemptMap = dataSource.getChapterAssesAttemptMap(chapNode.id);
			}
			else if ("Model".equalsIgnoreCase(testType)) {
				attemptMap = dataSource.getSyllabusAssessmentAttemptMap(IconceptModel.selectedSyllabus.id);
			}
			else if ("Lesson".equalsIgnoreCase(testType)) {
				attemptMap = dataSource.getChapterAssesAttemptMap(lessonNode.id);				
			}
			dataSource.close();
			CustomLogger.i("Attempts for chap:", attemptMap.toString());

			for (Assessment assessment : assessList) {			
				// Chapter keeps Lesson-type assessments on chapNode; Model keeps every
				// Standard-type one from any node; Lesson keeps Lesson-type ones on the selected
				// lesson. Example: with testType "Model", a Lesson-type assessment is dropped
				// whatever its node.
				if (("Chapter".equalsIgnoreCase(testType) && chapNode != null && assessment.getNodeId() == chapNode.id
								&& assessment.getType() == Assessment.AssessmentType.Lesson)
					|| ("Model".equalsIgnoreCase(testType) && assessment.getType() == Assessment.AssessmentType.Standard)
					|| ("Lesson".equalsIgnoreCase(testType) && assessment.getNodeId() == lessonNode.id && 
									assessment.getType() == Assessment.AssessmentType.Lesson)) 
				{
					Hashtable<String, String> values = new Hashtable<String, String>();
					displayedAssesList.add(assessment);
					List<AssessmentAttempt> attemptList = attemptMap.get(String.valueOf(assessment.getId()));
					
					AssessmentAttempt attempt = null;
					if (attemptList != null) {
						// The first attempt in the list supplies the row's date and percentage;
						// rows without any attempt show "-" in both columns.
						attempt = attemptList.get(0);
					}
					
					values.put(TEST_NAME, assessment.getName());
					if (attempt == null) {
						values.put(LASTATTEMPTED_ON, "-");
						values.put(PERCENTAGE, "-");
					} else {
						CustomLogger.i("LoadAssessmentActivity", "Attempt Found:"+attempt.toString());
						values.put(LASTATTEMPTED_ON, attempt.getTimeTaken());
						values.put(PERCENTAGE, attempt.getTotalPercent());	
					}
					tempArr.add(values);
				}
			}

			// Only Chapter and Model switch between header and message here; runOnUiThread is
			// needed because this code runs on the worker thread.
			if("Chapter".equalsIgnoreCase(testType)||
					"Model".equalsIgnoreCase(testType))
			{
				if(tempArr.size()!=0)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setLayoutParameters();
							header.setVisibility(RelativeLayout.VISIBLE);
							testMsg.setVisibility(TextView.GONE);
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							header.setVisibility(RelativeLayout.GONE);
							testMsg.setVisibility(TextView.VISIBLE);
						}
					});
					
				}
			}
			
			// The rows are also kept in IconceptModel so onResume can refresh the adapter from
			// them after another screen changes them.
			adapter = new ListViewGenAdapter(assessmentActivity, tempArr);	
			IconceptModel.assessmentListRows = tempArr;
			return null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Logs memory figures at each start and stop of this screen.
		IconceptUtil.showMemoryStats(this, LoadAssessmentActivity.class, "onStart()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		IconceptUtil.showMemoryStats(this, LoadAssessmentActivity.class, "onStop()");
	}
	
	@Override
	protected void onResume() {
		// The adapter is null until the loading task has built it, so an early resume skips this.
		// When the task has run, the adapter is reloaded from the shared rows, and the model's
		// current attempt becomes the only entry for its assessment id, so the next tap on it
		// opens the report.
		if(adapter != null && IconceptModel.assessmentListRows != null && IconceptModel.assessmentListRows.size()>0){
			adapter.setData(IconceptModel.assessmentListRows);
			List<AssessmentAttempt> attemptList = new ArrayList<AssessmentAttempt>();
			if(IconceptModel.assessAttempt != null && IconceptModel.assessAttempt.getAssessmentID() != null ){
				attemptMap.remove(IconceptModel.assessAttemptPosition);
				attemptList.add(IconceptModel.assessAttempt);
				attemptMap.put(IconceptModel.assessAttempt.getAssessmentID(), attemptList);
			}
		}
		super.onResume();
	}
}
