/*
 * Shows the chapter screen for the selected subject: a board, class and subject breadcrumb, a tab
 * host, a pop-up grid of feature tools and a help pop-up. onCreate runs a fixed order: it looks up
 * views, sets button backgrounds and listeners, sizes the breadcrumb for the screen size, builds
 * both pop-ups and then adds the tabs. That order matters because later steps read view fields and
 * the static refresh image that the first step assigns. The pop-ups are opened and closed through
 * Handler messages whose payload is the string "true" or another value. Choosing Download Manager
 * starts a background task that waits for a DownloadService thread before opening the download
 * manager screen.
 */
package com.zallatia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.Assessment.AssessmentType;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.bo.featuretool;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DownloadManagerAdapter;
import com.zallatia.util.FeaturedToolInfoAdapter;
import com.zallatia.util.IconceptUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so one onClick method serves both the home button and the
 * feature-tool button, switching on the view id.
 */
public class ChapterTabActivity extends TabActivity implements OnClickListener {

	Button hmBtn,ftoolBtn;
	
	private LinearLayout toplayout;
	LinearLayout topImageLayout;	
	public GridView GridMain;
	TextView board_name,arrow1,className,arrow2,subjectName, subjName;
	public static DownloadManagerAdapter adapter;
	ImageView subjectImage;
	Button reportsBtn;
	Button calenderBtn;
	Button nextToolBtn,helpBtn;
	/**
	 * Static so the static startAnimation and stopAnimation methods can reach it; it stays null
	 * until getViewsFromLayout runs, and any earlier call to either method throws a
	 * NullPointerException.
	 */
	static ImageView mRefershImage;
	static Animation animation1;
	Button	downloadListBtn;
	/**
	 * Starts false and becomes true after the feature-tool button is first clicked;
	 * setFeatureToolWindow reads it to dismiss a pop-up that may be open.
	 */
	boolean ftoolstatus=false;
	private View layout;
	private PopupWindow popupWindowFtool;
	private PopupWindow popupWindowHelp;
	private View helplayout;
	public TextView server_version_text;
	/**
	 * Set by the handlers and close buttons whenever a pop-up is shown or dismissed, so they track
	 * what is on screen.
	 */
	protected boolean isFToolPopUpShowing;
	protected boolean isHelpPopUpShowing;
	List<SyllabusNode> chapters;
	
	public TabHost tabHost;
	private View tabIndicator;
	public Toast toast=null;	
	boolean flag=false;
	/**
	 * Kept as a field so onDestroy can cancel the running task and close its progress dialog.
	 */
	private SyllabusLoader syllabusLoader;
		
	/**
	 * Shows a cancelable dialog with a single Ok button that only closes it, used for feature
	 * messages that cannot run.
	 */
	public void showAlert(String string) {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("LearnNext");
		builder.setPositiveButton("Ok", null);
		builder.setMessage(string);
		builder.setCancelable(true);
		builder.show();
	}

		
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapter_tab_view);
	
		// Must come first: every later step reads view fields assigned here, and tab creation
		// starts an animation on the static refresh image.
		getViewsFromLayout();
		
		setViewResources();
		
		setViewsBasedOnDeviceDensity();
		
		setFeatureToolWindow();
		// Runs last so the breadcrumb and pop-ups exist before tab setup starts the refresh
		// animation.
		setTabs();
	}
	

	/**
	 * Builds both pop-ups once; they are only shown later through the handlers, so nothing is
	 * displayed here.
	 */
	public void setFeatureToolWindow() {
		popupWindowFtool = new PopupWindow(this);
		LinearLayout viewGroup = new LinearLayout(this);
		viewGroup.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		layout = layoutInflater.inflate(R.layout.featuretool_gridview,null);
		GridMain=(GridView) layout.findViewById(R.id.ftool_grid);		
		Resources res =getResources();
		// Five tools in a fixed order, and the grid position of each cell matches its index in
		// this list.
		List<featuretool>fToolInfo = new ArrayList<featuretool>();
		fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res, R.drawable.calendar_normal),"Calender"));
		fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res, R.drawable.report_normal),"Reports"));
		fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res, R.drawable.downlod_normal),"Download Manager"));
		fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res, R.drawable.nexttools_normal),"Next Tools"));
		fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res, R.drawable.help_normal),"Help"));

		GridMain.setAdapter(new FeaturedToolInfoAdapter(this, fToolInfo));
		GridMain.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View v, int position,long id) {
			// The clicked tool is looked up by position in StudyClassActivity.fTools, not in the
			// list above, so that list must use the same order for a click to pick the matching
			// tool.
			featuretool fTool=StudyClassActivity.fTools.get(position);
				String selectedftoolid =fTool.getName();
				
				if (selectedftoolid=="Calendar") {
					// Calendar needs API level 11 or higher; on older devices an alert is shown
					// and nothing starts.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						Intent intent = new Intent(ChapterTabActivity.this,CalenderTabActivity.class);
						startActivity(intent);
					}else{
						showAlert("This android version does not support calendar");
					}
				}
				else if(selectedftoolid=="Reports") {
					Intent intent = new Intent(ChapterTabActivity.this,TestReportTabActivity.class);
					startActivity(intent);
				}
				else if(selectedftoolid=="Download Manager"){ 
					// When the content queue was not set up, an alert is shown instead of starting
					// the loader.
					if(ContentQueueManager.isInitialized) {
						// A new loader is made on each click; the field then holds the latest one,
						// which is the one onDestroy cancels.
						syllabusLoader = new SyllabusLoader(ChapterTabActivity.this);
						syllabusLoader.execute();
					}else {
						showAlert("Unable to start download manager. Either server has disabled the feature (or) the application has logged in offline");
					}
				}
				else if(selectedftoolid=="Next Tools") {
					Intent intent = new Intent(ChapterTabActivity.this,NextToolsActivity.class);
					startActivity(intent);
				}
				else if(selectedftoolid=="Help"){
					openPopUpWindowHelp();
				}
			}
		});
		
		popupWindowHelp= new PopupWindow(this);
		LinearLayout helpViewGroup = new LinearLayout(this);
		helpViewGroup.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater helpLayoutInflater = LayoutInflater.from(this);
		helplayout = helpLayoutInflater.inflate(R.layout.customer_help_layout,null);
				
		/* Version Name */
		server_version_text=(TextView) helplayout.findViewById(R.id.server_version);
		// versionName stays null if the package lookup fails, and string concatenation then shows
		// "Version name - null".
		String versionName =null; 
        int versionCode;
        PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			 versionCode=pInfo.versionCode;
	         versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			CustomLogger.e(getClass().toString(), "", e1);
		}
		server_version_text.setText("Version name - "+versionName);
		
		Button close_button=(Button)  helplayout.findViewById(R.id.close_button);
		close_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The flag is cleared before dismissing so it matches the pop-up state that
				// fToolHandler and helpHandler also keep.
				isHelpPopUpShowing=false;
				popupWindowHelp.dismiss();
		}
	});
	popupWindowHelp.setContentView(helplayout);
	// Makes the tool pop-up focusable and lets it receive touches outside its bounds.
	popupWindowFtool.setOutsideTouchable(true);
	popupWindowFtool.setFocusable(true);
	// On the first call from onCreate the flag is still false, so this dismiss only runs when the
	// method is called again after the tool button was clicked.
	if(ftoolstatus){
		isFToolPopUpShowing=false;
		popupWindowFtool.dismiss();
	}
	popupWindowFtool.setContentView(layout);
	}
	
	/**
	 * Chooses breadcrumb text sizes from the screen-size bucket and, inside some buckets, from the
	 * density; every branch also sets the board, class and subject names from IconceptModel, which
	 * must already be set.
	 */
	private void setViewsBasedOnDeviceDensity() {
		LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(16, 8);
		LinearLayout.LayoutParams imgLayoutParams1 = new LinearLayout.LayoutParams(16, 8);
		// Each screen-size bucket sets the breadcrumb text and sizes.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));
			
			board_name.setText(IconceptModel.selectedBoard.name);

			
			arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

			className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

			className.setText(IconceptModel.studyClass.name);

			arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

			subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));
	
			subjectName.setText(IconceptModel.selectedSyllabus.subject.name);

			// Large screens: low and medium density get left margins of 70 and 110, high and xhigh
			// 80 and 120; any other density switches to size 20 text with margins 80 and 120.
			switch(metrics.densityDpi){
			case DisplayMetrics.DENSITY_LOW:
				imgLayoutParams.setMargins(70, 0, 0, 24);
				imgLayoutParams1.setMargins(110, 0, 0, 24);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				imgLayoutParams.setMargins(70, 0, 0, 24);
				imgLayoutParams1.setMargins(110, 0, 0, 24);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				imgLayoutParams.setMargins(80, 0, 0, 24);
				imgLayoutParams1.setMargins(120, 0, 0, 24);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				imgLayoutParams.setMargins(80, 0, 0, 24);
				imgLayoutParams1.setMargins(120, 0, 0, 24);
				break;
			default:
				board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(20.0f)));
				board_name.setText(IconceptModel.selectedBoard.name);

				arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(20.0f)));

				className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(20.0f)));
				className.setText(IconceptModel.studyClass.name);

				arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(20.0f)));

				subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(20.0f)));

				subjectName.setText(IconceptModel.selectedSyllabus.subject.name);

				imgLayoutParams.setMargins(80, 0, 0, 24);
				imgLayoutParams1.setMargins(120, 0, 0, 24);
				break;
			}
		}else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_SMALL){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Small screens: every density falls through to default, so all use size 17 text and
			// set only the first margin, to 80.
			switch(metrics.densityDpi){
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_HIGH:
			default:

				board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));
				board_name.setText(IconceptModel.selectedBoard.name);

				arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

				className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));
				className.setText(IconceptModel.studyClass.name);

				arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

				subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

				subjectName.setText(IconceptModel.selectedSyllabus.subject.name);

				imgLayoutParams.setMargins(80, 0, 0, 24);
				break;
			}
		}
		else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_NORMAL){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));
			board_name.setText(IconceptModel.selectedBoard.name);

			arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

			className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));
			className.setText(IconceptModel.studyClass.name);

			arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

			subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

			subjectName.setText(IconceptModel.selectedSyllabus.subject.name);

		}else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			switch(metrics.densityDpi){
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_XHIGH:
			default:

				board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16.0f)));
				board_name.setText(IconceptModel.selectedBoard.name);

				arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16.0f)));

				className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16.0f)));
				className.setText(IconceptModel.studyClass.name);

				arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16.0f)));

				subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16.0f)));

				subjectName.setText(IconceptModel.selectedSyllabus.subject.name);
				imgLayoutParams.setMargins(90, 0, 0, 24);
				imgLayoutParams1.setMargins(120, 0, 0, 24);
				break;
			}
		}else{
			board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));
			board_name.setText(IconceptModel.selectedBoard.name);

			arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

			className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));
			className.setText(IconceptModel.studyClass.name);

			arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

			subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(17.0f)));

			subjectName.setText(IconceptModel.selectedSyllabus.subject.name);

			imgLayoutParams.setMargins(90, 0, 0, 24);
			imgLayoutParams1.setMargins(120, 0, 0, 24);
		}
	}

	private void setViewResources()
	{
		// A StateListDrawable uses the first state set that matches, and the empty set matches any
		// state, so the pressed entry must be added first or the pressed image never shows.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int []{android.R.attr.state_pressed},getResources().getDrawable(R.drawable.home_over));
		states.addState(new int []{},getResources().getDrawable(R.drawable.home));
		hmBtn.setBackgroundDrawable(states);
		hmBtn.setOnClickListener(this);
		
		// The syllabus plus the "_top" suffix picks the header background resource for the
		// selected subject.
		int imgResource = IconceptUtil.getImageDrawable(IconceptModel.selectedSyllabus, "_top");
		topImageLayout.setBackgroundResource(imgResource);
		
		StateListDrawable hmStates = new StateListDrawable();
		hmStates.addState(new int []{android.R.attr.state_pressed},getResources().getDrawable(R.drawable.ftool_hover));
		hmStates.addState(new int []{},getResources().getDrawable(R.drawable.ftool));
		ftoolBtn.setBackgroundDrawable(hmStates);
		ftoolBtn.setOnClickListener(this);
		
		subjName.setText(IconceptModel.selectedSyllabus.subject.name);

		
		
	}


	/**
	 * All findViewById lookups happen here against chapter_tab_view, so it must run after
	 * setContentView.
	 */
	private void getViewsFromLayout()
	{
		toplayout=(LinearLayout) findViewById(R.id.topLayout);
		ftoolBtn=(Button) findViewById(R.id.ftoolimg);
			
		hmBtn=(Button) findViewById(R.id.home_btn);
			
		topImageLayout = (LinearLayout)findViewById(R.id.parent_layout);
		
		board_name = (TextView)findViewById(R.id.board_name);
		arrow1 = (TextView)findViewById(R.id.arrow1);
		className = (TextView)findViewById(R.id.class_name);
		arrow2 = (TextView)findViewById(R.id.arrow2);
		subjectName = (TextView)findViewById(R.id.subject_name);
		subjName = (TextView)findViewById(R.id.subjectname);
		
		mRefershImage =(ImageView)findViewById(R.id.refersh_ch_tab);
		
	
		
	}

	
	
	/**
	 * Created while the activity is built, so it is tied to the main thread's Looper and its
	 * pop-up calls run there. msg.obj must be a non-null String: "true" shows the tool pop-up and
	 * any other value dismisses it.
	 */
	Handler fToolHandler = new Handler(){

		public void handleMessage(Message msg){

			String val=(String) msg.obj;

			if(val.equals("true")){
				int size = getResources().getConfiguration().screenLayout &
						Configuration.SCREENLAYOUT_SIZE_MASK;
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				isFToolPopUpShowing = true;
				// Each branch shows the pop-up at the top right and then update moves and sizes it
				// just below the header; for xlarge, a header 80 px high gives y = 110 and width
				// 500.
				if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE){
					popupWindowFtool.showAtLocation(getWindow().getDecorView(), Gravity.TOP| Gravity.RIGHT, 0, 100);
				popupWindowFtool.update(0, toplayout.getHeight()+30,500, LayoutParams.WRAP_CONTENT);
				}else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE){
				// Large screens: low density uses width 300 at header height minus 2, medium and
				// high use width 380 at plus 23, and other densities use width 500 at plus 30.
				switch(metrics.densityDpi){
				case DisplayMetrics.DENSITY_LOW:
				popupWindowFtool.showAtLocation(getWindow().getDecorView(), Gravity.TOP| Gravity.RIGHT, 0, 100);
				popupWindowFtool.update(0, toplayout.getHeight()-2, 300, LayoutParams.WRAP_CONTENT);
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					popupWindowFtool.showAtLocation(getWindow().getDecorView(), Gravity.TOP| Gravity.RIGHT, 0, 100);
					popupWindowFtool.update(0, toplayout.getHeight()+23, 380, LayoutParams.WRAP_CONTENT);
					break;
				case DisplayMetrics.DENSITY_HIGH:
					popupWindowFtool.showAtLocation(getWindow().getDecorView(), Gravity.TOP| Gravity.RIGHT, 0, 100);
					popupWindowFtool.update(0, toplayout.getHeight()+23, 380, LayoutParams.WRAP_CONTENT);
					break;
				default:
					popupWindowFtool.showAtLocation(getWindow().getDecorView(), Gravity.TOP| Gravity.RIGHT, 0, 100);
					popupWindowFtool.update(0, toplayout.getHeight()+30,500, LayoutParams.WRAP_CONTENT);
					break;
			}
		}
		
				else{
				// Small, normal and undefined sizes all share the xlarge placement.
				popupWindowFtool.showAtLocation(getWindow().getDecorView(), Gravity.TOP| Gravity.RIGHT, 0, 100);
				popupWindowFtool.update(0, toplayout.getHeight()+30,500, LayoutParams.WRAP_CONTENT);
				}
		}
			else{
			isFToolPopUpShowing = false;
			popupWindowFtool.dismiss();
			}
		}
	};
	/**
	 * Same message contract as fToolHandler, but for the help pop-up.
	 */
	Handler helpHandler = new Handler(){

		public void handleMessage(Message msg){

			String val=(String) msg.obj;

			if(val.equals("true")){

				isHelpPopUpShowing = true;
				popupWindowHelp.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 400, 400);
				// Replaces the offset given to showAtLocation, so the help pop-up ends up centred
				// with a fixed size of 600 by 400.
				popupWindowHelp.update(0, 0,600,400);
			}

			else{
				isHelpPopUpShowing = false;
				popupWindowHelp.dismiss();
			}
		}
	};
	
	/**
	 * Posts a "true" message instead of showing the pop-up directly, so the pop-up appears on a
	 * later pass of the main loop.
	 */
	protected  void openFtoolPopUpWindow() {

		Message msg= new Message();
		msg.obj ="true";
		fToolHandler.sendMessage(msg);
	}
	
	protected void openPopUpWindowHelp() {
		Message msg= new Message();
		msg.obj ="true";
		helpHandler.sendMessage(msg);
	}
	
	/**
	 * Parses the assessment XML of the selected syllabus and returns true at the first Standard
	 * assessment; an empty list gives false.
	 */
	private boolean isTestsAvailable() {
		List<Assessment> assessList=IconceptUtil.parseAssessmentXMLFile(IconceptModel.selectedSyllabus.id, this);
		boolean available=false;
		for (Assessment assessment : assessList) {
			if(assessment.getType()==AssessmentType.Standard){
				available=true;
				break;
			}
		}
		return available;
	}
	
	/**
	 * Always adds the Chapters tab, adds Model Tests only when isTestsAvailable finds a Standard
	 * test, and selects the first tab.
	 */
	private void setTabs() {
		  tabHost = getTabHost();
		 
		    // setting the title for each tab
		    addTab("Chapters");
		    if(isTestsAvailable()){
		    	addTab("Model Tests");
		    }
		    tabHost.setCurrentTab(0);
		    TextView tv = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);
		    // The selected tab is marked by black title text; the listener below keeps that rule
		    // on every tab change.
		    tv.setTextColor(Color.BLACK);

		    // These sizes replace the size 20 that addTab gave each title: small screens get 15,
		    // every other bucket 18.
		    if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_SMALL){

		    	DisplayMetrics metrics = new DisplayMetrics();
		    	getWindowManager().getDefaultDisplay().getMetrics(metrics);

		    	for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
		    		tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title);
		    		tv.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15.0f)));
		    	}
		    }else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE || 
		    		(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_NORMAL ||
		    		(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE){

		    	DisplayMetrics metrics = new DisplayMetrics();
		    	getWindowManager().getDefaultDisplay().getMetrics(metrics);

		    	for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
		    		tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title);
		    		tv.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(18.0f)));
		    	}
		    }else{
		    	for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
		    		tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title);
		    		tv.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(18.0f)));
		    	}
		    }
		    tabHost.setOnTabChangedListener(new OnTabChangeListener() {
		    	 
		        // Sets every title white first and then colours only the current tab black, so one
		        // tab is highlighted at a time.
		        public void onTabChanged(String tabId) {
		            for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
		                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title);
		                tv.setTextColor(Color.parseColor("#ffffff"));
		            }
		                    	
		            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(R.id.title);
		            tv.setTextColor(Color.BLACK);
		        }
		    });
	}

	/**
	 * A label of "chapters" in any case loads ChapterActivity, and any other label loads
	 * LoadAssessmentActivity with the TestType extra set to "Model". The tag is built from the
	 * label, for example "tab Chapters ".
	 */
	private void addTab(String labelId) {
	    Intent intent;
	    if("chapters".equalsIgnoreCase(labelId)){
		    intent=new Intent(this,ChapterActivity.class);
	    }else{
		    intent=new Intent(this,LoadAssessmentActivity.class);
		    intent.putExtra("TestType", "Model");
	    }
	    TabSpec spec = tabHost.newTabSpec("tab " + labelId + " ");
	    // Samsung devices get their own indicator layout; both layouts must contain tabView and
	    // title ids.
	    if(IconceptUtil.getBrand().equals("samsung")){
	    	tabIndicator = LayoutInflater.from(this)
				.inflate(R.layout.reporttabindicator_samsung, getTabWidget(), false);
	    }else
		{
		tabIndicator = LayoutInflater.from(this)
					.inflate(R.layout.testreporttabindicator, getTabWidget(), false);
		}
	    
		LinearLayout ll = (LinearLayout)tabIndicator.findViewById(R.id.tabView);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		                                LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		
		// pixelsToSp returns a float, and the cast truncates it to whole pixels for the margins
		// and padding.
		lp.topMargin=(int) IconceptUtil.pixelsToSp(this, 2.0f);
		lp.rightMargin=(int) IconceptUtil.pixelsToSp(this, 2.0f);
		
		ll.setLayoutParams(lp);

	    TextView title = (TextView) tabIndicator.findViewById(R.id.title);
	    title.setText(labelId);
	    title.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(20.0f)));
	    int lrpadding=(int) IconceptUtil.pixelsToSp(this, 12.0f);
	    title.setPadding(lrpadding, 0, lrpadding, 0);
	    spec.setIndicator(tabIndicator);
	    spec.setContent(intent);
	    tabHost.addTab(spec);
	    // Runs for each added tab, so the refresh image's rotation is loaded and restarted once
	    // per tab.
	    startAnimation();
	}

	/**
	 * Cancels the loader with interruption, so a join in progress can end early, and closes its
	 * dialog so it is not left attached to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(syllabusLoader!=null){
			syllabusLoader.cancel(true);
			if(syllabusLoader.dialog!=null&&syllabusLoader.dialog.isShowing()){
				syllabusLoader.dialog.dismiss();
			}
		}
		// Stops the download service when this screen is destroyed, if it is running.
		if(IconceptUtil.isMyServiceRunning(DownloadService.class)){
			Intent  serviceIntent=new Intent(this,DownloadService.class);
			stopService(serviceIntent);
		}
		CustomLogger.i("MemoryStats:SubjectActivity", "OnDestroy Called !");
		}

	
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.home_btn:
			{
				// Clearing firsttime before going home tells StudyClassActivity this is a return
				// visit; FLAG_ACTIVITY_CLEAR_TOP reuses the existing home activity and closes the
				// ones above it.
				StudyClassActivity.firsttime=false;
				Intent homeScreenIntent = new Intent(ChapterTabActivity.this, StudyClassActivity.class);
				homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeScreenIntent);
			}
			break;
			case R.id.ftoolimg:
			// onClick already runs on the main thread, so this Runnable runs at once and the
			// handler message does the actual showing.
			runOnUiThread(new Runnable() {
				
				public void run() {
					openFtoolPopUpWindow();
				}
			});
			// Recorded so a later setFeatureToolWindow call knows a pop-up may be open.
			ftoolstatus=true;
			break;
			
		}
	}
	
	/**
	 * Loads the rotate animation with the shared IconceptModel context, so that context must be
	 * set before any tab is added.
	 */
	public static void startAnimation(){
		animation1 = AnimationUtils.loadAnimation(IconceptModel.context, R.anim.rotate);
		mRefershImage.startAnimation(animation1);
	}
	
	/**
	 * Clears the rotation and hides the refresh image entirely.
	 */
	public static void stopAnimation(){
		mRefershImage.clearAnimation();
		mRefershImage.setVisibility(ImageView.GONE);
	}
	
	/**
	 * Raw AsyncTask that shows a progress dialog, waits off the main thread for a DownloadService
	 * thread to finish, then opens the download manager.
	 */
	class SyllabusLoader extends AsyncTask{

		ChapterTabActivity studyClassActivity;
		ContentQueueManager queueManager;
		ProgressDialog dialog;

		public SyllabusLoader(ChapterTabActivity studyClassActivity) {
		  this.studyClassActivity=studyClassActivity;
		}

		protected void onPreExecute() {
		        super.onPreExecute();
		        dialog = ProgressDialog.show(studyClassActivity, "", "Just a Moment...", true);
		        // Back closes only the dialog; the task keeps running and onPostExecute still
		        // opens the download manager.
		        dialog.setCancelable(true);
		    }

		@Override
		protected Object doInBackground(Object... params) {
			try{
				// The join happens only when a thread exists and is alive; a finished thread or no
				// thread returns at once.
				Thread t1=DownloadService.computeChapDiffThread;
				if(t1!=null&&t1.isAlive()&&t1!=null){
					DownloadService.computeChapDiffThread.join();
				}
			}catch(Exception exception){
				exception.printStackTrace();
				CustomLogger.e(getClass().toString(), null, exception);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
		        super.onPostExecute(result);
		        Intent intent = new Intent(ChapterTabActivity.this,DownloadManagerActivity.class);
				startActivity(intent);
				if(dialog.isShowing()){
	            dialog.dismiss();
		        }
		}
	}
	
	
	
}
