/*
 * Builds a row of five feature buttons, each an image button with a text label laid over it, and
 * opens a screen chosen by the tapped button's view id. A horizontal fling asks IconceptModel for
 * a neighbouring feature tool, stores it in IconceptModel.featuretool and restarts this activity
 * to show it. The download-list button runs SyllabusLoader in the background: it waits for the
 * chapter-diff thread and checks that every queued chapter exists in its syllabus, then either
 * opens DownloadManagerActivity or shows an alert. State is shared with other screens through
 * static fields on IconceptModel.
 */
package com.zallatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallatia.bo.DownloadChapter;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.bo.UserProfile;
import com.zallatia.bo.featuredtools;
import com.zallatia.fb.FBInteractClient;
import com.zallatia.listener.ProgressListener;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.RegisterUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FeaturesToolActivity extends Activity implements FBInteractClient, ProgressListener {
	/**
	 * One button per entry of fTools, all created in onCreate before any is laid out.
	 */
	public ImageButton[] ibArr = null;
	/**
	 * Each tool's id doubles as its button's view id. showftoolpage dispatches on it, and it must
	 * be nonzero because 0 marks "no previous button" during layout.
	 */
	public List<featuredtools> fTools = new ArrayList<featuredtools>();
	/**
	 * Used only by the switch-user button, which calls switchUser on it.
	 */
	public StudyClassActivity studyclassactv= new StudyClassActivity();
	public ImageButton ftdownBtn;
	private GestureDetector gestureDetector ;
	/**
	 * Kept so that onDestroy can cancel the running task and dismiss its dialog.
	 */
	private SyllabusLoader syllabusLoader;

	@Override
 	public void refreshListView() {
 	}

	/**
	 * Shows a cancelable dialog with a single Ok button that just closes it.
	 */
	public void showAlert(String errMsg){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("LearnNext");
		alertDialog.setPositiveButton("Ok", null);
		alertDialog.setMessage(errMsg);
		alertDialog.setCancelable(true);
		alertDialog.show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.featuretool);
		IconceptModel.featuretoolactivity = this;
		gestureDetector = new GestureDetector(new MyGestureDetector());

		RelativeLayout featureToolCont = (RelativeLayout)this.findViewById(R.id.featuretoolContaioner);
		String deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
		Boolean isProfileFileExists = IconceptUtil.isUserProfileExists(this);
		int status = IconceptUtil.validateDate(this);
		File profileFile = IconceptUtil.getUserProfileFile(this);
		// The login label is filled only when a profile file exists, it is valid for this device
		// id, and validateDate returns at least -2.
		if ((isProfileFileExists) && (RegisterUtil.isValidProfile(getBaseContext(), profileFile, deviceId, false)) && (status >= -2)) {
				setLoginStatus(IconceptModel.getUserProfile());
		}

		Button logoutBtn = (Button)findViewById(R.id.switchUserBtn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				studyclassactv.switchUser();

			}
		});
		ftdownBtn =(ImageButton)findViewById(R.id.ftdownbtn);
		ftdownBtn.setBackgroundColor(Color.TRANSPARENT);
		StateListDrawable ftStates = new StateListDrawable();
		// Order matters: a StateListDrawable uses the first state set that matches, and the empty
		// set added next matches every state, so added first it would hide the pressed image.
		ftStates.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.dwnarrow_normal));
		ftStates.addState(new int[] {}, getResources().getDrawable(R.drawable.dwnarrow_hlite));
		ftdownBtn.setImageDrawable(ftStates);
		ftdownBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(FeaturesToolActivity.this,StudyClassActivity.class);
				startActivity(intent);
			}

		});
		featuredtools ftool =null;
		ftool = new featuredtools(1,"Reports");
		fTools.add(ftool);
		ftool = new featuredtools(2,"Calendar");
		fTools.add(ftool);
		ftool = new featuredtools(3,"Download List");
		fTools.add(ftool);
		ftool = new featuredtools(4,"Help");
		fTools.add(ftool);
		ftool = new featuredtools(5,"Next Tools");
		fTools.add(ftool);
		// Set only when unset, so an instance restarted by a fling keeps the tool that onFling
		// just stored.
		if (IconceptModel.featuretool == null) {
			IconceptModel.featuretool = fTools.get(0);
		}

		LinearLayout fToolImages = new LinearLayout(featureToolCont.getContext());
		System.out.println("enter oncreate () of featuresToolActivity 2 ----------------");
		fToolImages.setOrientation(LinearLayout.HORIZONTAL);
		fToolImages.setGravity(Gravity.CENTER_HORIZONTAL);

		ibArr = new ImageButton[fTools.size()];

		for (int i=0;i<ibArr.length ;i++)
		{
		   ibArr[i] = new ImageButton(featureToolCont.getContext());
		}

		int i=0;
		int fToolId=0;
		RelativeLayout.LayoutParams ibrl = null;
		int lastFeatureToolID = 0;
		ImageButton ib = null;
		// Two units of bottom padding under each label, converted through pixelsToSp.
		int tbpadding =(int)IconceptUtil.pixelsToSp(this, 2f);
		for (featuredtools featool : fTools) {
		   fToolId = featool.id;
		   ib = ibArr[i++];
		   ib.setClickable(true);
		   // The view id has to be set before the RelativeLayout rules below refer to it.
		   ib.setId(fToolId);
		   ib.setBackgroundColor(Color.TRANSPARENT);
		   setFeatureToolimage(ib,featool);
		   //Text View
		   TextView tv = new TextView(featureToolCont.getContext());
		   tv.setText(featool.name);
		   tv.setTextSize(IconceptUtil.pixelsToSp(this, 18f));
		   tv.setTextColor(Color.BLACK);
		   tv.setPadding(2,0,0,tbpadding);
		   Typeface font = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Medium.otf");
		   tv.setTypeface(font);
		   tv.setGravity(Gravity.BOTTOM);
		   // Aligned to all four edges of its button, so the label covers the button's bounds, and
		   // bottom gravity puts the text along the image's lower edge.
		   RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		   rll.addRule(RelativeLayout.ALIGN_LEFT,ib.getId());
		   rll.addRule(RelativeLayout.ALIGN_RIGHT, ib.getId());
		   rll.addRule(RelativeLayout.ALIGN_BOTTOM, ib.getId());
		   rll.addRule(RelativeLayout.ALIGN_TOP, ib.getId());
		   ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// handle button click here
					try
					{
						showftoolpage(v);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						CustomLogger.e(getClass().toString(),null,e);
					}
				}
			});
		   ibrl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			// The first button gets no rule and sits at the container's start. Each later one is
			// placed right of the previous id, bottom-aligned with it and spaced 7 units. For
			// example, Calendar (id 2) goes right of Reports (id 1).
			if(lastFeatureToolID!=0){

				ibrl.addRule(RelativeLayout.RIGHT_OF,lastFeatureToolID);
				ibrl.addRule(RelativeLayout.ALIGN_BOTTOM,lastFeatureToolID);
				ibrl.leftMargin=(int)IconceptUtil.pixelsToSp(this, 7.0f);
			}
			lastFeatureToolID = fToolId ;
			// Children added later are drawn above earlier ones, so each label is drawn over its
			// button.
			featureToolCont.addView(ib, ibrl);
			featureToolCont.addView(tv, rll);
		}

		featureToolCont.addView(fToolImages);

		this.findViewById(R.id.subjectContainer);
		System.out.println("enter oncreate () of featuresToolActivity 5 ----------------");
	}
	/**
	 * A null profile leaves the label unchanged.
	 */
	public void setLoginStatus(UserProfile userProfile){
		if(userProfile!=null){
			TextView tvLoginInfo = (TextView) this.findViewById(R.id.loginInfo);
				tvLoginInfo.setText("Logged in as "+userProfile.userName);
		}
	}
	/**
	 * Dispatches on the view id set in onCreate. The checks are separate ifs, but an id matches at
	 * most one of them. Calendar needs API level 11 or higher, and the download list needs an
	 * initialized ContentQueueManager.
	 */
	protected void showftoolpage(View v)
	{
		int cid = v.getId();
		if(cid==1)
		{
				startActivity(new Intent(this,TestReportTabActivity.class));
		}
		if(cid==2)
		{
			if (Build.VERSION.SDK_INT >= 11)
				startActivity(new Intent(this,CalenderTabActivity.class));
			else
				showAlert("This android version does not support calendar");
		}
		if(cid==3)
		{
			if (ContentQueueManager.isInitialized)
				showDownloadList();
			else
				showAlert("Unable to start download manager. Either server has disabled the feature (or) the application has logged in offline");
		}

		if(cid==4)
		{
				startActivity(new Intent(this,TestReportTabActivity.class));
		}
		if(cid==5)
		{
			startActivity(new Intent(this,NextToolsActivity.class));
		}
		if(cid==6)
		{
			startActivity(new Intent(this,NextToolsActivity.class));
		}
		if(cid==7)
		{
			startActivity(new Intent(this,TestReportTabActivity.class));
		}
		if(cid==8)
		{
			startActivity(new Intent(this,TestReportTabActivity.class));
		}
	}

	/**
	 * Each call creates a new loader and replaces the field, so onDestroy only reaches the latest
	 * one.
	 */
	private void showDownloadList(){
		syllabusLoader = new SyllabusLoader(this);
		syllabusLoader.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(syllabusLoader!=null){
			// Cancels with interruption and then dismisses the loader's dialog, so the dialog is
			// not left attached to a destroyed activity's window.
			syllabusLoader.cancel(true);
			if(syllabusLoader.dialog!=null&&syllabusLoader.dialog.isShowing()){
				syllabusLoader.dialog.dismiss();
			}
		}
	}

	/**
	 * Names are compared case-insensitively. Each matched branch uses the same image for the
	 * pressed and normal states, and a name that matches no branch gets an empty drawable.
	 */
	private void setFeatureToolimage(ImageButton ib, featuredtools featool)
	{
		StateListDrawable ftStates = new StateListDrawable();
		// Assigns images for the button states.
		if("Reports".equalsIgnoreCase(featool.name))
		{
			ftStates.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.reports));
			// Assigns image for normal state.
			ftStates.addState(new int[] {}, getResources().getDrawable(R.drawable.reports));
		}
		else if("Calendar".equalsIgnoreCase(featool.name))
		{
			ftStates.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.calendar));
			// Assigns image for normal state.
			ftStates.addState(new int[] {}, getResources().getDrawable(R.drawable.calendar));
		}
		else if("Download List".equalsIgnoreCase(featool.name))
		{
			ftStates.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.reports));
			// Assigns image for normal state.
			ftStates.addState(new int[] {}, getResources().getDrawable(R.drawable.reports));
		}
		else if("Help".equalsIgnoreCase(featool.name))
		{
			ftStates.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.reports));
			// Assigns image for normal state.
			ftStates.addState(new int[] {}, getResources().getDrawable(R.drawable.reports));
		}
		else if("Next Studio".equalsIgnoreCase(featool.name))
		{
			ftStates.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.calendar));
			// Assigns image for normal state.
			ftStates.addState(new int[] {}, getResources().getDrawable(R.drawable.calendar));
		}
		else if("Next Tools".equalsIgnoreCase(featool.name))
		{
			ftStates.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.reports));
			// Assigns image for normal state.
			ftStates.addState(new int[] {}, getResources().getDrawable(R.drawable.reports));
		}
		ib.setImageDrawable(ftStates);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e)
	{
		// Normal dispatch to the child views happens first, then every event is also fed to the
		// gesture detector, whose result is returned in place of super's.
		super.dispatchTouchEvent(e);
		return gestureDetector.onTouchEvent(e);
	}

	/**
	 * Compared against raw MotionEvent x coordinates, so it is in pixels.
	 */
	private static final int SWIPE_MIN_DISTANCE = 20;
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
	    	Intent intent = new Intent(FeaturesToolActivity.this.getBaseContext(), FeaturesToolActivity.class);
	    	featuredtools featuretool=null;
	        // A fling counts as leftward when it ends more than 20 px left of where it began. For
	        // example, 300 to 250 gives 50, so the model is asked with false and the new screen
	        // slides in from the right. A null answer leaves everything unchanged.
	        if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE){
        		featuretool = IconceptModel.getPrevNextfeaturetool(IconceptModel.featuretool,false);
        		if(featuretool!=null){
	        		IconceptModel.featuretool = featuretool;
	        		// The activity restarts itself and finishes the current instance, so onCreate
	        		// rebuilds the screen for the tool now stored in the model.
	        		startActivity(intent);
	        		finish();
					overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	        	}
	        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE){
        		featuretool = IconceptModel.getPrevNextfeaturetool(IconceptModel.featuretool,true);
	        		if(featuretool!=null){
	        			IconceptModel.featuretool = featuretool;
	        			startActivity(intent);
	        			finish();
		        		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
	        		}
				}
	        // Always false, whether or not the fling switched screens.
	        return false;
	    }

	    @Override
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
	}


	/**
	 * Raw AsyncTask whose result is an Integer: 1 when a queued chapter is missing from its
	 * syllabus, otherwise 0, including after an exception.
	 */
	class SyllabusLoader extends AsyncTask{
		ProgressDialog dialog;
		FeaturesToolActivity featurestoolActivity;

		public SyllabusLoader(FeaturesToolActivity activity1){
			featurestoolActivity = activity1;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			dialog = ProgressDialog.show(featurestoolActivity, "", "Calculating chapterdiff...", true);
			// Back dismisses the dialog, but the task keeps running and still acts in
			// onPostExecute.
			dialog.setCancelable(true);
		}
		@Override
		protected Object doInBackground(Object... args){
			boolean syllabuNotFoundFlag = false;
			try{
				// Blocks this background thread, not the UI thread, until the chapter-diff thread
				// ends, so the queue is read only after that computation finishes.
				if(DownloadService.computeChapDiffThread!=null && DownloadService.computeChapDiffThread.isAlive()){
					if(DownloadService.computeChapDiffThread!=null)
						DownloadService.computeChapDiffThread.join();
				}
				ContentQueueManager cqManager = ContentQueueManager.getInstance(IconceptModel.context);
				Vector<DownloadChapter> toDownloadQueue= cqManager.toDownloadChapterList;
				// Holds the manager's monitor during the walk, so other code that synchronizes on
				// the same manager cannot run at the same time.
				synchronized(cqManager){
					for(DownloadChapter downloadChapter:toDownloadQueue){
						// A chapterId that is not numeric throws NumberFormatException, which the
						// catch below turns into result 0.
						SyllabusNode chapter = IconceptModel.getChapterIdForSyllabus(Long.parseLong(downloadChapter.chapterId), downloadChapter.syllabusId);
						if(chapter==null){
							syllabuNotFoundFlag = true;
							// Stops at the first missing chapter, since one is enough to refuse
							// opening the download manager.
							break;
						}
					}
				}
				if(syllabuNotFoundFlag)
					return new Integer(1);
				return new Integer(0);
			}catch (Exception e) {
				e.printStackTrace();
				CustomLogger.e(getClass().toString(),null,e);
			}
			return Integer.valueOf(0);
		}

		@Override
		protected void onPostExecute(Object result){
			super.onPostExecute(result);
				// The cast holds because every return path in doInBackground yields an Integer.
				Integer intResult = (Integer)result;
				if(intResult.intValue()==1){
					showAlert("Unable to start download manager. Try after some time");
				}else{
					startActivity(new Intent(FeaturesToolActivity.this,DownloadManagerActivity.class));
				}
				if(dialog.isShowing())
					dialog.dismiss();
		}
	}

	/**
	 * The FBInteractClient callbacks below are empty, so this screen ignores every one of them.
	 */
	@Override
	public void facebookInteractFailed(String msg)
	{
	}

	@Override
	public void facebookInteractSucceeded()
	{
	}

	@Override
	public void facebookLoginFailed(String msg)
	{
	}

	@Override
	public void facebookLoginSuccess()
	{
	}

	@Override
	public void facebookLoggedout()
	{
	}

	@Override
	public void facebookLogoutFailed(String msg)
	{
	}

}
