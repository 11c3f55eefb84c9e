/*
 * Runs the chapter screen: a breadcrumb header of board, class, subject and chapter filled from
 * the static selections in IconceptModel, a two-tab host for lessons and tests, and a home button.
 * It also offers a feature-tool popup grid and a help popup that shows the app version. onCreate
 * must look up the header views before anything styles or fills them, then size the header text by
 * screen bucket and build the tabs last. The popups are opened by posting a message whose obj is
 * the string "true" to a Handler; any other string hides them, and boolean flags record which
 * popup is up. Choosing the download manager starts a SyllabusLoader task that waits for a
 * background chapter-diff thread and then opens DownloadManagerActivity.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatia.bo.featuretool;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DownloadManagerAdapter;
import com.zallatia.util.FeaturedToolInfoAdapter;
import com.zallatia.util.IconceptUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab host activity that also handles clicks on the home and feature-tool buttons itself, through
 * the switch in onClick.
 */
public class LessonTabActivity extends TabActivity implements OnClickListener
{

	private LinearLayout	toplayout;
	LinearLayout			topImageLayout;
	Button					ftoolBtn, hmBtn;
	private PopupWindow		popupWindowFtool;
	private View			layout;
	/**
	 * Visibility flags. isFToolPopUpShowing is kept by fToolHandler, isPopUpShowing2 by handler2
	 * and the help close button, and isPopUpShowing3 by handler3.
	 */
	protected boolean		isFToolPopUpShowing, isPopUpShowing, isPopUpShowing1, isPopUpShowing2, isPopUpShowing3;
	public GridView			GridMain;
	public TabHost			tabHost;
	/**
	 * Shared static list. The grid's click handler in this class reads StudyClassActivity.fTools
	 * rather than this list.
	 */
	public static List<featuretool> fTools = new ArrayList<featuretool>();

	Button					helpBtn;

	Button					calenderBtn;
	Button					reportsBtn;
	Button					downloadListBtn;

	Button					nextToolBtn;
	/**
	 * Becomes true once the feature-tool button has been tapped. setFeatureToolWindow dismisses
	 * the popup only while it is true, and at creation it is still false.
	 */
	boolean					ftoolstatus	= false;
	private PopupWindow		popupWindowHelp;
	private View			helplayout;
	public TextView			server_version_text;
	public static DownloadManagerAdapter adapter;
	private View			tabIndicator;
	public Toast			toast	= null;
	/**
	 * Kept in a field so that onDestroy can cancel the task and close its progress dialog.
	 */
	private SyllabusLoader	syllabusLoader;
	ImageView  imageLayout11;

	
	/**
	 * Breadcrumb labels filled in onCreate. The arrow views only separate the names and are
	 * resized along with them.
	 */
	TextView className;
	TextView board_name;
	TextView arrow1;
	TextView subjectName;
	TextView arrow2;
	TextView chapterName;
	TextView arrow3;
	TextView lessonName;
	
	
	ImageView lnbrandImg;

	/**
	 * Toggles downloadWindow with flag. The first call shows it centered over the decor view and
	 * makes it focusable, the next call dismisses it and clears focus, and so on in turn.
	 */
	protected void openMenu()
	{

		if (!flag)
		{

			downloadWindow.setAnimationStyle(com.zallatia.R.style.downloadManager);
			downloadWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			downloadWindow.setFocusable(true);
			downloadWindow.update();
			flag = true;
		}
		else
		{
			downloadWindow.dismiss();
			downloadWindow.setFocusable(false);
			flag = false;
		}
	}

	/**
	 * True while downloadWindow is shown by openMenu. Only openMenu reads or changes it.
	 */
	boolean	flag	= false;

	/**
	 * Shows a cancelable dialog with one "Ok" button. The button has no listener, so tapping it
	 * only closes the dialog.
	 */
	public void showAlert(String msg)
	{
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle("LearnNext");

		alertDlg.setPositiveButton("Ok", null);

		alertDlg.setMessage(msg);
		alertDlg.setCancelable(true);
		alertDlg.show();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

		// The layout must be set before getViewsFromLayout, or every findViewById there returns
		// null.
		setContentView(R.layout.lesson_tab_view);

		// Order matters: setViewResources and the header code below use the fields this call
		// fills.
		getViewsFromLayout();
		setViewResources();
		setViewsBasedOnDeviceDensity();
		setFeatureToolWindow();

		popupWindowHelp = new PopupWindow(this);

		LinearLayout popLayoutHelp = new LinearLayout(this);
		popLayoutHelp.setOrientation(LinearLayout.VERTICAL);
		// The help layout is inflated with no parent, so it lives only inside popupWindowHelp.
		helplayout = LayoutInflater.from(this).inflate(R.layout.customer_help_layout, null);

		server_version_text = (TextView) helplayout.findViewById(R.id.server_version);
		// version stays null if the package lookup fails, and the string concatenation below then
		// shows the word "null".
		String version = null;
		try
		{
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionCode = pInfo.versionCode;
			version = pInfo.versionName;

		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			CustomLogger.e(this.getClass().toString(), "", e);
		}

		server_version_text.setText(" Version name - " + version);

		Button close_button = (Button) helplayout.findViewById(R.id.close_button);
		// Clears isPopUpShowing2 before dismissing, so the flag agrees with the hide branch of
		// handler2.
		close_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				isPopUpShowing2 = false;
				popupWindowHelp.dismiss();

			}
		});

		popupWindowHelp.setContentView(helplayout);

		// Each of these labels is overwritten only when its selection exists; otherwise the text
		// from the layout stays.
		if (IconceptModel.selectedSyllabus != null)
		{
			subjectName.setText(IconceptModel.selectedSyllabus.subject.name);
		}

		if (IconceptModel.studyClass != null)
		{
			className.setText(IconceptModel.studyClass.name);
		}

		if (IconceptModel.selectedChapter != null)
		{
			chapterName.setText(IconceptModel.selectedChapter.name);
		}

		LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(16, 8);
		/**
		 * 
		 * Below code is dynamic screen support for different resolutions
		 * 
		 * */

		LinearLayout.LayoutParams lprims = new LinearLayout.LayoutParams(16, 8);
		// The size bucket comes from screenLayout masked with SCREENLAYOUT_SIZE_MASK, and each
		// bucket then switches on densityDpi. Only the extra-large cases above low density use
		// 16. Every other case uses 15.
		if ((getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{

			// Every size branch reads fresh display metrics so it can switch on densityDpi.
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			switch (metrics.densityDpi)
			{
				case DisplayMetrics.DENSITY_LOW:
					
					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					// The board name is set inside every size branch instead of with the labels
					// above, so each case and the final else repeat it.
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);

					// Only the large low, medium and high cases set margins on imgLayoutParams, at
					// 70 left and 24 bottom.
					imgLayoutParams.setMargins(70, 0, 0, 24);
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);

					imgLayoutParams.setMargins(70, 0, 0, 24);
					break;
				case DisplayMetrics.DENSITY_HIGH:

					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);

					imgLayoutParams.setMargins(70, 0, 0, 24);
					break;
				default:
					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);
				
					break;
			}
		}
		else if ((getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			switch (metrics.densityDpi)
			{
				case DisplayMetrics.DENSITY_LOW:
					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);
					
					break;
				case DisplayMetrics.DENSITY_MEDIUM:

					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);

					break;
				// The high density case has no body of its own and falls through into default, so
				// both set 15.
				case DisplayMetrics.DENSITY_HIGH:
				default:

					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);

					break;
			}
		}
		else if ((getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{

			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			switch (metrics.densityDpi)
			{
				case DisplayMetrics.DENSITY_LOW:

					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);
					
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);
					
					break;
				case DisplayMetrics.DENSITY_HIGH:
				default:

					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);
					
					break;
			}
		}
		else if ((getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{

			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			switch (metrics.densityDpi)
			{
				case DisplayMetrics.DENSITY_LOW:
					
					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);
				

					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					// In the extra-large bucket the text grows to 16 from medium density upward,
					// for example a 160 dpi tablet.
					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);
				
					break;
				case DisplayMetrics.DENSITY_HIGH:
					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);
				
					break;
				// Extra-high density and any density not listed share the 16 size.
				case DisplayMetrics.DENSITY_XHIGH:
				default:

					board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					board_name.setText(IconceptModel.selectedBoard.name);
					arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
					lnbrandImg.setBackgroundResource(R.drawable.ln_logo);
				
					break;
			}
		}
		else
		{
			// Reached for any size bucket other than the four tested, such as an undefined one. It
			// sets 15 and leaves lnbrandImg with the background from the layout.
			board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
			board_name.setText(IconceptModel.selectedBoard.name);
			arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
			className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
			arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
			subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
			arrow3.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
			chapterName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
			
		}

		// The tabs are built only after the header is filled and sized.
		setTabs();
	}

	/**
	 * Builds the feature-tool popup: a grid of five entries in fixed order (calendar, reports,
	 * download manager, next tools, help), each a decoded bitmap with a label, plus a click
	 * handler that launches the matching screen.
	 */
	private void setFeatureToolWindow()
	{
		popupWindowFtool = new PopupWindow(this);

		LinearLayout popLayout = new LinearLayout(this);
		popLayout.setOrientation(LinearLayout.VERTICAL);
		layout = LayoutInflater.from(this).inflate(R.layout.featuretool_gridview, null);
		GridMain = (GridView) layout.findViewById(R.id.ftool_grid);

		Resources res = getResources();

		List<featuretool> fToolInfo = new ArrayList<featuretool>();

		fToolInfo.add(new featuretool((BitmapFactory.decodeResource(res, R.drawable.calendar_normal)), "Calender"));

		fToolInfo.add(new featuretool((BitmapFactory.decodeResource(res, R.drawable.report_normal)), "Reports"));

		fToolInfo.add(new featuretool((BitmapFactory.decodeResource(res, R.drawable.downlod_normal)),
				"Download Manager"));

		fToolInfo.add(new featuretool((BitmapFactory.decodeResource(res, R.drawable.nexttools_normal)), "Next Tools"));

		fToolInfo.add(new featuretool((BitmapFactory.decodeResource(res, R.drawable.help_normal)), "Help"));

		// The adapter gets the local fToolInfo list, so the grid shows these five entries in this
		// order.
		GridMain.setAdapter(new FeaturedToolInfoAdapter(LessonTabActivity.this, fToolInfo));

		GridMain.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				// The tapped position indexes StudyClassActivity.fTools, and the name of that
				// entry picks the action by exact, case-sensitive string comparison.
				featuretool fTool = StudyClassActivity.fTools.get(position);
				String selectedftoolid = fTool.getName();
				
				if ("Calendar".equals(selectedftoolid))
				{
					// CalenderTabActivity opens only on API level 11 or later. Older devices get
					// an alert instead.
					if(Build.VERSION.SDK_INT >= 11)
					{
						Intent intent=new Intent(LessonTabActivity.this,CalenderTabActivity.class);
						startActivity(intent);
					}
					else
					{
						showAlert("This android version does not support calendar");
					}

				}
				else if ("Reports".equals(selectedftoolid))
				{
					Intent intent=new Intent(LessonTabActivity.this,TestReportTabActivity.class);
					startActivity(intent);
				}
				else if ("Download Manager".equals(selectedftoolid))
				{
					// The download manager needs ContentQueueManager to be initialized. If it is,
					// the loader first waits for the chapter-diff thread and then opens the
					// manager.
					if(ContentQueueManager.isInitialized)
					{
						syllabusLoader = new SyllabusLoader(LessonTabActivity.this);
						syllabusLoader.execute();
					}
					else
					{
						showAlert("Unable to start download manager. Either server has disabled the feature (or) the application has logged in offline");
					}
				}
				else if ("Next Tools".equals(selectedftoolid))
				{
					Intent intent=new Intent(LessonTabActivity.this,NextToolsActivity.class);
					startActivity(intent);
				}
				else if ("Help".equals(selectedftoolid))
				{
					openPopUpWindowHelp();
				}

			}
		});

		// Outside-touchable plus focusable lets a tap outside the popup, or the back key, close
		// it.
		popupWindowFtool.setOutsideTouchable(true);
		popupWindowFtool.setFocusable(true);
		if (ftoolstatus)
		{
			isPopUpShowing = false;
			popupWindowFtool.dismiss();
		}

		// The grid layout becomes the popup's content last, after its adapter and listener are
		// attached.
		popupWindowFtool.setContentView(layout);

	}

	private void setViewsBasedOnDeviceDensity()
	{

	}

	/**
	 * Caches the views from lesson_tab_view. It must run after setContentView and before any
	 * method that uses these fields.
	 */
	private void getViewsFromLayout()
	{
		toplayout = (LinearLayout) findViewById(R.id.topLayout);
		topImageLayout = (LinearLayout) findViewById(R.id.parent_layout);
		ftoolBtn = (Button) findViewById(R.id.ftoolimg);

		hmBtn = (Button) findViewById(R.id.home_btn);
		
		
		lnbrandImg = (ImageView) findViewById(R.id.ln_cobrand_img);
		
		board_name = (TextView) findViewById(R.id.board_name);
		arrow1 = (TextView) findViewById(R.id.arrow1);
		className = (TextView) findViewById(R.id.class_name);
		arrow2 = (TextView) findViewById(R.id.arrow2);
		subjectName = (TextView) findViewById(R.id.subject_name);
		arrow3 = (TextView) findViewById(R.id.arrow3);
		chapterName = (TextView) findViewById(R.id.chapter_name);
		
		// This id is subjectname, not subject_name as above. lessonName later shows the chapter
		// name.
		lessonName = (TextView) findViewById(R.id.subjectname);
		
	}

	private void setViewResources()
	{

		// The header background is chosen from the selected syllabus using the "_top" suffix.
		int imgResource = IconceptUtil.getImageDrawable(IconceptModel.selectedSyllabus, "_top");
		topImageLayout.setBackgroundResource(imgResource);

		StateListDrawable states = new StateListDrawable();
		// The pressed state is added before the empty state set because the empty set matches
		// every state and the first match wins. In the other order the hover image would never
		// show.
		states.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.ftool_hover));
		states.addState(new int[] {}, getResources().getDrawable(R.drawable.ftool));
		ftoolBtn.setBackgroundDrawable(states);
		// Both buttons send their clicks to this activity's onClick, which tells them apart by
		// view id.
		ftoolBtn.setOnClickListener(this);

		StateListDrawable hmStates = new StateListDrawable();
		hmStates.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.home_over));
		hmStates.addState(new int[] {}, getResources().getDrawable(R.drawable.home));
		hmBtn.setBackgroundDrawable(hmStates);
		hmBtn.setOnClickListener(this);

		if (IconceptModel.selectedChapter != null)
		{
			lessonName.setText(IconceptModel.selectedChapter.name);
		}
		
	}

	/**
	 * Shows the feature-tool popup when msg.obj is the string "true" and dismisses it for any
	 * other string. The obj must be a non-null String, or the cast or the equals call throws.
	 */
	Handler	fToolHandler	= new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{

							if (((String) msg.obj).equals("true"))
							{

								int s = getResources().getConfiguration().screenLayout;
								// Masking with 15 keeps the same low four bits as
								// SCREENLAYOUT_SIZE_MASK, leaving only the size bucket.
								int size = s & 15;
								DisplayMetrics metrics = new DisplayMetrics();
								LessonTabActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
								isFToolPopUpShowing = true;
								if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
								{
							
									// The popup is shown first and then moved, because update only
									// changes a popup that is already showing.
									popupWindowFtool.showAtLocation(LessonTabActivity.this.getWindow()
											.getDecorView(), Gravity.TOP
											| Gravity.RIGHT, 0, 100);
									// It moves to x 0 and y equal to the header height plus 30,
									// with a width of 500. For example, an 80 px header puts the
									// top of the popup at y 110.
									popupWindowFtool.update(0, toplayout.getHeight() + 30, 500,
											ViewGroup.LayoutParams.WRAP_CONTENT);

								}
								else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE)
								{

									switch (metrics.densityDpi)
									{

										case DisplayMetrics.DENSITY_LOW:
											popupWindowFtool.showAtLocation(LessonTabActivity.this.getWindow()
													.getDecorView(), Gravity.TOP
													| Gravity.RIGHT, 0, 100);
											// Large low-density screens get a narrower popup:
											// width 300 and y equal to the header height minus 2.
											popupWindowFtool.update(0, toplayout.getHeight() - 2, 300,
													ViewGroup.LayoutParams.WRAP_CONTENT);
											break;

										case DisplayMetrics.DENSITY_MEDIUM:
										case DisplayMetrics.DENSITY_HIGH:
											popupWindowFtool.showAtLocation(LessonTabActivity.this.getWindow()
													.getDecorView(), Gravity.TOP
													| Gravity.RIGHT, 0, 100);
											// Large medium- and high-density screens use width 380
											// and an offset of 23 below the header.
											popupWindowFtool.update(0, toplayout.getHeight() + 23, 380,
													ViewGroup.LayoutParams.WRAP_CONTENT);
											break;

										default:
											popupWindowFtool.showAtLocation(LessonTabActivity.this.getWindow()
													.getDecorView(), Gravity.TOP
													| Gravity.RIGHT, 0, 100);
											popupWindowFtool.update(0, toplayout.getHeight() + 30, 500,
													ViewGroup.LayoutParams.WRAP_CONTENT);

									}

								}
								else
								{
									popupWindowFtool.showAtLocation(LessonTabActivity.this.getWindow()
											.getDecorView(), Gravity.TOP
											| Gravity.RIGHT, 0, 100);

									popupWindowFtool.update(0, toplayout.getHeight() + 30, 500,
											ViewGroup.LayoutParams.WRAP_CONTENT);

								}

							}
							else
							{
								isFToolPopUpShowing = false;
								popupWindowFtool.dismiss();
							}
						}
					};

	protected void openFtoolPopUpWindow()
	{
		// Posts rather than showing at once, so the popup opens on the looper the Handler was
		// created on, the activity's thread, once the current click finishes.
		Message msg = new Message();
		msg.obj = "true";
		fToolHandler.sendMessage(msg);
	}

	/**
	 * Help popup counterpart of fToolHandler: "true" shows it at the center and sizes it to 600 by
	 * 400, and any other string hides it.
	 */
	Handler	handler2	= new Handler()
						{
							@Override
							public void handleMessage(Message msg)
							{

								if (((String) msg.obj).equals("true"))
								{

									isPopUpShowing2 = true;
									popupWindowHelp.showAtLocation(LessonTabActivity.this.getWindow().getDecorView(),
											Gravity.CENTER, 400, 400);
									popupWindowHelp.update(0, 0, 600, 400);
								}
								else
								{
									isPopUpShowing2 = false;
									popupWindowHelp.dismiss();
								}
							}
						};

	// Shows or hides the down-arrow popup depending on the message
	Handler	handler3	= new Handler()
						{
							@Override
							public void handleMessage(Message msg)
							{

								if (((String) msg.obj).equals("true"))
								{

									isPopUpShowing3 = true;
									popupWindowDownArrow.showAtLocation(LessonTabActivity.this.getWindow()
											.getDecorView(), Gravity.RIGHT, 120, -130);
									// This two-argument update sets only the size: width 400 and
									// height 180.
									popupWindowDownArrow.update(400, 180);
								}
								else
								{
									isPopUpShowing3 = false;
									popupWindowDownArrow.dismiss();
								}
							}
						};

	protected void openPopUpWindowHelp()
	{
		Message msg = new Message();
		msg.obj = "true";
		handler2.sendMessage(msg);
	}

	private PopupWindow		downloadWindow;
	private PopupWindow		popupWindowDownArrow;

	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
			case R.id.home_btn:
				// StudyClassActivity.firsttime is cleared before the return, so that screen sees a
				// repeat visit.
				StudyClassActivity.firsttime=false;
				Intent intent = new Intent(LessonTabActivity.this, StudyClassActivity.class);
				// With CLEAR_TOP, an existing StudyClassActivity in the task is brought forward
				// and the activities above it are closed. finish() then ends this one as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			case R.id.ftoolimg:

				openFtoolPopUpWindow();
				// Set after posting the open message. setFeatureToolWindow is the method that
				// reads it.
				ftoolstatus = true;
				break;
		}

	}

	/**
	 * Adds the Lessons tab and then the Tests tab, so their indices are 0 and 1. It selects
	 * Lessons, then colors the selected title black and the others white.
	 */
	private void setTabs()
	{
		tabHost = getTabHost();
		addTab("Lessons");
		addTab("Tests");
		tabHost.setCurrentTab(0);
		
		// The change listener is not yet attached here, so the first selected title has to be
		// colored by hand.
		TextView tv = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);
		tv.setTextColor(Color.BLACK);
		
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId)
			{
				// On each change every title is reset to white, then only the current one is
				// painted black.
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
				{
					TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title); 
					tv.setTextColor(Color.parseColor("#ffffff"));
				}
				((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(R.id.title))
				.setTextColor(Color.BLACK);
			}
		});

	    // Runs after addTab, so the size of 18 here replaces the 20 that addTab set on each title.
	    for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
	    {
	    	((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title))
	    	.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(18)));
	    }
	}

	/**
	 * Maps the label to the tab's activity, ignoring case: "Lessons" opens LessonActivity, "Tests"
	 * opens LoadAssessmentActivity with TestType set to Chapter, and any other label opens
	 * ShowSolvedProblems.
	 */
	private void addTab(String label)
	{
		Intent intent;

		if ("lessons".equalsIgnoreCase(label))
		{
			intent = new Intent(this, LessonActivity.class);
		}
		else if("tests".equalsIgnoreCase(label)) {
			intent = new Intent(this, LoadAssessmentActivity.class);
			intent.putExtra("TestType", "Chapter");
		}
		else
		{
			intent = new Intent(this, ShowSolvedProblems.class);
		}

		// The tab tag is "tab" plus the label, for example "tabLessons".
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);

		// The indicator layout depends on the brand string that IconceptUtil.getBrand returns.
		// Only the exact value "samsung" picks the alternate layout.
		if (IconceptUtil.getBrand().equals("samsung"))
		{
			tabIndicator = LayoutInflater.from(this).inflate(R.layout.reporttabindicator_samsung,
					getTabWidget(), false);
		}
		else
		{
			tabIndicator = LayoutInflater.from(this).inflate(R.layout.testreporttabindicator,
					getTabWidget(), false);
		}
		
		LinearLayout ll = (LinearLayout) tabIndicator.findViewById(R.id.tabView);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Both margins and the padding below are the given numbers passed through
		// IconceptUtil.pixelsToSp and then truncated to int.
		lp.topMargin = (int) IconceptUtil.pixelsToSp(this, (float) 2);
		lp.rightMargin = (int) IconceptUtil.pixelsToSp(this, (float) 2);
		ll.setLayoutParams(lp);

		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(label);
		title.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(20)));
		int lrpadding = (int) IconceptUtil.pixelsToSp(this, (float) 12);
		title.setPadding(lrpadding, 0, lrpadding, 0);
		
		spec.setIndicator(tabIndicator);
		
		// Giving the spec an intent makes the tab host run that activity as the tab's content.
		spec.setContent(intent);
		tabHost.addTab(spec);

	}

	/**
	 * The loader's progress dialog belongs to this activity's window, so it is dismissed here
	 * rather than left open after the activity is gone.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(syllabusLoader!=null){
			// cancel(true) interrupts the worker thread, which can end its join early. A cancelled
			// task gets onCancelled instead of onPostExecute, so the download manager does not
			// open.
			syllabusLoader.cancel(true);
			if(syllabusLoader.dialog!=null&&syllabusLoader.dialog.isShowing()){
				syllabusLoader.dialog.dismiss();
			}
		}
	}


/**
 * Inner class so that onPostExecute can start an activity through LessonTabActivity.this. It shows
 * a progress dialog, waits on a background thread, then opens the download manager.
 */
class SyllabusLoader extends AsyncTask
{
	ProgressDialog   dialog;
	LessonTabActivity studyClassActivity;
	
	public SyllabusLoader(LessonTabActivity view)
	{
		studyClassActivity = view;
	}
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		// An indeterminate, cancelable spinner with an empty title, shown on the UI thread before
		// the background wait starts.
		dialog = ProgressDialog.show(this.studyClassActivity, "" ,"Calculating chapterdiff...",true);
		dialog.setCancelable(true);
	}
	
	@Override
	protected Object doInBackground(Object... arg0) 
	{
		try
		{
			// The thread is read once into a local. If it is null or has already finished, the
			// task returns at once.
			Thread thread = DownloadService.computeChapDiffThread;
			if(thread!=null && thread.isAlive())
			{
				if(thread!=null)
					DownloadService.computeChapDiffThread.join();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			CustomLogger.e(this.getClass().toString(),null,e);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		// Runs on the UI thread after the wait and opens DownloadManagerActivity, then closes the
		// spinner if the user has not already cancelled it.
		Intent intent= new Intent(LessonTabActivity.this,DownloadManagerActivity.class);
		startActivity(intent);	
		if(dialog.isShowing()){
			dialog.dismiss();
		}
	}
}


}
