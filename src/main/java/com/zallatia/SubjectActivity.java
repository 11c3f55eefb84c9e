/*
 * Shows the subjects of the currently selected study class as image buttons in up to two rows, and
 * loads a subject's syllabus before opening its chapter screen. State is shared with other screens
 * through static fields on IconceptModel: it reads the study class, board and user profile, and
 * writes the context, the sorted subject list, the selected syllabus and its mapped NCERT
 * syllabus. onCreate runs a fixed sequence: it finds the views, sizes them for the screen bucket
 * and density, builds the feature-tool and help popups, then filters and lays out the syllabi. The
 * popups are shown or hidden through two Handlers that receive a "true" or other string message.
 * Two AsyncTasks do the slow work: one fetches a syllabus, the other waits for the download
 * service's diff thread and then opens the download manager.
 */
package com.zallatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallatia.bo.DownloadChapter;
import com.zallatia.bo.StudyClass;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.featuretool;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.FeaturedToolInfoAdapter;
import com.zallatia.util.IconceptUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubjectActivity extends MenuActivity implements OnClickListener {

	public Button hmBtn;
	Button ftoolBtn;
	private PopupWindow popupWindowFtool;
	private PopupWindow popupWindowHelp;
	private View layout;
	private View helplayout;
	/**
	 * Masked screen-size bucket. setViewsBasedOnDeviceDensity sets it and createSubjectButtons
	 * reads it, so the density step must run first.
	 */
	private int screenSize;
	private LinearLayout toplayout;
	TextView board_name, arrow, className, server_version_text;
	public GridView GridMain;
	/**
	 * subjectCont and cslayout1 are looked up from the same layout id, so both refer to one
	 * container.
	 */
	LinearLayout cslayout1, cslayout2, subjectCont;
	LinearLayout.LayoutParams parms1, parms2;
	StudyClass studyClass;
	List<Syllabus> studyClassSyllabi;
	/**
	 * Set true once the feature-tool button has been tapped; setFeatureToolWindow checks it before
	 * attaching the popup content.
	 */
	boolean ftoolstatus = false;
	boolean flag = false;
	public LinearLayout rl;
	/**
	 * These flags follow the popup state. The handlers and the help close button set them.
	 */
	protected boolean isFToolPopUpShowing;
	protected boolean isHelpPopUpShowing;
	public SubjectActivity subjectActivity = this;
	public Thread t;
	/**
	 * Kept so that onDestroy can cancel the task and dismiss its progress dialog.
	 */
	private SyllabusLoader syllabusLoader;

	/**
	 * Set only by the one-argument constructor; the no-argument path leaves it null.
	 */
	Activity activity;

	public SubjectActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Android creates activities through this no-argument constructor.
	 */
	public SubjectActivity() {

	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (IconceptModel.context != null) {
			IconceptModel.context = null;
		}
		// Later static calls, including ContentQueueManager.getInstance(IconceptModel.context) in
		// SyllabusLoader, get this activity as their context.
		IconceptModel.context = this;

		IconceptUtil.putAllSubjectImages();

		// This must be read before setViewsBasedOnDeviceDensity, because that method writes
		// studyClass.name into the header label.
		studyClass = IconceptModel.studyClass;

		setContentView(R.layout.subject);

		getViewsFromLayout();
		setViewResources();
		// This call sets screenSize, which the row split in createSubjectButtons depends on.
		setViewsBasedOnDeviceDensity();
		setFeatureToolWindow();

		List<Syllabus> syllabi = IconceptModel.getUserProfile().syllabi;

		// Keeps the profile syllabi whose studyClass is the very same object as the selected one,
		// and contains() drops repeats. For example, a profile of [A(class X), B(class Y), A] with
		// X selected gives [A].
		studyClassSyllabi = new ArrayList<Syllabus>();
		for (Syllabus syllabus : syllabi) {
			if (syllabus.studyClass == studyClass
					&& !studyClassSyllabi.contains(syllabus)) {
				studyClassSyllabi.add(syllabus);
			}
		}

		createSubjectButtons();
	}

	private void createSubjectButtons() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The list object is published before it is sorted. Because the sort works in place, the
		// model sees the sorted order, and LoadSyllabus scans this list to find the NCERT mapping.
		IconceptModel.selectedStudyClassSyllabi = studyClassSyllabi;

		LinearLayout subjectImages = new LinearLayout(subjectCont.getContext());

		subjectImages.setOrientation(LinearLayout.HORIZONTAL);
		subjectImages.setGravity(Gravity.CENTER_HORIZONTAL);

		int curCount = 0;
		int totalCount = studyClassSyllabi.size();
		int i = totalCount + 1;
		int maxSubj = 6;
		LinearLayout cslayout = cslayout1;

		// Sorts ascending by subject id. Any pair where either subject is null compares equal, so
		// those entries keep no defined position relative to the others.
		Collections.sort(studyClassSyllabi, new Comparator<Syllabus>() {

			@Override
			public int compare(Syllabus lhs, Syllabus rhs) {
				if (lhs.subject != null && rhs.subject != null) {
					return (lhs.subject.id > rhs.subject.id) ? 1
							: (lhs.subject.id < rhs.subject.id) ? -1 : 0;
				}
				return 0;
			}
		});

		for (Syllabus syllabus : studyClassSyllabi) {
			curCount++;
			// Places the first six subjects in the top row and the rest in the second row. On a
			// large screen at 120 dpi the limit is five instead. For 8 subjects this gives 6 + 2
			// normally and 5 + 3 on large 120 dpi; there is no third row, so every extra subject
			// goes into the second.
			if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
					&& metrics.densityDpi == 120) {
				if (curCount <= 5)
					cslayout = cslayout1;
				else
					cslayout = cslayout2;
			} else {
				if (curCount <= maxSubj)
					cslayout = cslayout1;
				else
					cslayout = cslayout2;
			}
			rl = new LinearLayout(cslayout.getContext());
			rl.setOrientation(LinearLayout.VERTICAL);
			rl.setGravity(Gravity.LEFT);

			ImageButton ib = new ImageButton(cslayout.getContext());
			// The syllabus id, narrowed to int, becomes the view id. showChapters reads it back as
			// the syllabus id to load.
			ib.setId((int) syllabus.id);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setMinimumHeight(100);
			ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
			setSubjectImage(ib, syllabus);
		
			
			// A failure while starting the load is logged here and not rethrown, so a bad tap does
			// not crash the screen.
			ib.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						showChapters(v);
					} catch (Exception e) {
						CustomLogger.e("SubjectActivity", "Subject click", e);
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the buttons in a row share its width. The right margin converts 10
			// through pixelsToSp.
			lp.weight = 1;
			lp.rightMargin = (int) IconceptUtil.pixelsToSp(this, 10f);
			rl.addView(ib, lp);

			LinearLayout.LayoutParams cslaLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			cslaLayoutParams.setMargins(0, 0, 0, 0);
			cslaLayoutParams.weight = 1;
			// Each button sits in its own vertical wrapper, and that wrapper goes into the chosen
			// row.
			cslayout.addView(rl, cslaLayoutParams);
		}
	}

	public void getViewsFromLayout() {
		toplayout = (LinearLayout) findViewById(R.id.topLayout);
		hmBtn = (Button) findViewById(R.id.home_btn);
		hmBtn.setOnClickListener(this);
		ftoolBtn = (Button) findViewById(R.id.ftoolimg);
		ftoolBtn.setOnClickListener(this);
		subjectCont = (LinearLayout) findViewById(R.id.subjectContainer);
		board_name = (TextView) findViewById(R.id.board_name);
		arrow = (TextView) findViewById(R.id.arrow1);
		className = (TextView) findViewById(R.id.class_name);
		cslayout1 = (LinearLayout) findViewById(R.id.subjectContainer);
		cslayout2 = (LinearLayout) findViewById(R.id.subjectContainer1);
		// Two separate LayoutParams objects keep the margins set for one row from changing the
		// other row.
		parms1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		parms2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	public void setViewResources() {
		// A StateListDrawable uses the first state that matches. The empty state set matches every
		// state, so it must be added after the pressed state or the pressed image would never
		// appear.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.home_over));
		states.addState(new int[] {}, getResources()
				.getDrawable(R.drawable.home));
		hmBtn.setBackgroundDrawable(states);
	}

	public void setViewsBasedOnDeviceDensity() {
		// The remaining branches compare the same masked bucket again. Each one sets the header
		// label sizes and texts, then picks row margins, in pixels, by density.
		screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			board_name.setTextSize(IconceptUtil.pixelsToSp(this,
					new Float(15)));
			board_name.setText(IconceptModel.selectedBoard.name);
			arrow.setTextSize(IconceptUtil.pixelsToSp(this, new Float(15)));
			className
					.setTextSize(IconceptUtil.pixelsToSp(this, new Float(15)));
			className.setText(studyClass.name);
			// Here the large bucket has a default case, so any density not listed still gets
			// margins of (80,30) and (80,90). For example, a large mdpi screen puts the top row at
			// a 30 px top margin and the second row at 70 px.
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				parms1.setMargins(30, 0, 0, 10);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(35, 5, 20, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				parms1.setMargins(80, 30, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(75, 70, 20, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				parms1.setMargins(80, 15, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(75, 9, 20, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				parms1.setMargins(80, 15, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 35, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			default:
				parms1.setMargins(80, 30, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 90, 20, 0);
				cslayout2.setLayoutParams(parms2);
			}

		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			board_name.setTextSize(IconceptUtil.pixelsToSp(this,
					new Float(15)));
			board_name.setText(IconceptModel.selectedBoard.name);
			arrow.setTextSize(IconceptUtil.pixelsToSp(this, new Float(15)));
			className
					.setTextSize(IconceptUtil.pixelsToSp(this, new Float(15)));
			className.setText(studyClass.name);
			// This switch has no default case. A small screen at a density not listed gets label
			// sizes but keeps the row params from the layout file.
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				parms1.setMargins(80, 15, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 35, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				parms1.setMargins(80, 15, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 35, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				parms1.setMargins(80, 15, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 35, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				// Only small xhigh screens enlarge the header text to 20; every other small
				// density uses 15.
				board_name.setTextSize(IconceptUtil.pixelsToSp(this,
						new Float(20)));
				board_name.setText(IconceptModel.selectedBoard.name);
				arrow.setTextSize(IconceptUtil.pixelsToSp(this, new Float(20)));
				className.setTextSize(IconceptUtil
						.pixelsToSp(this, new Float(20)));
				className.setText(studyClass.name);
				parms1.setMargins(80, 15, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 35, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			}

		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			board_name.setTextSize(IconceptUtil.pixelsToSp(this,
					new Float(15)));
			board_name.setText(IconceptModel.selectedBoard.name);
			arrow.setTextSize(IconceptUtil.pixelsToSp(this, new Float(15)));
			className
					.setTextSize(IconceptUtil.pixelsToSp(this, new Float(15)));
			className.setText(studyClass.name);
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				parms1.setMargins(80, 15, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 35, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				parms1.setMargins(80, 15, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 35, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				parms1.setMargins(80, 15, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 35, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				parms1.setMargins(80, 15, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 35, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			}
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			board_name
					.setTextSize(IconceptUtil.pixelsToSp(this, new Float(16)));
			board_name.setText(IconceptModel.selectedBoard.name);
			arrow.setTextSize(IconceptUtil.pixelsToSp(this, new Float(16)));
			className
					.setTextSize(IconceptUtil.pixelsToSp(this, new Float(16)));
			className.setText(studyClass.name);
			// Top margins grow with density on xlarge screens. For example, hdpi places the rows
			// at 140 and 260 px and xhigh at 240 and 340 px; densities not listed keep the
			// layout's own params.
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				parms1.setMargins(80, 80, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 160, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				parms1.setMargins(80, 80, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 160, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				parms1.setMargins(80, 140, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 260, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				parms1.setMargins(80, 240, 0, 0);
				cslayout1.setLayoutParams(parms1);
				parms2.setMargins(80, 340, 0, 0);
				cslayout2.setLayoutParams(parms2);
				break;
			}
		} else {
			// Reached for a size bucket outside small, normal, large and xlarge, such as an
			// undefined one. It applies the single default margin set without checking density.
			board_name.setTextSize(IconceptUtil.pixelsToSp(this,
					new Float(15)));
			board_name.setText(IconceptModel.selectedBoard.name);
			arrow.setTextSize(IconceptUtil.pixelsToSp(this, new Float(15)));
			className
					.setTextSize(IconceptUtil.pixelsToSp(this, new Float(15)));
			className.setText(studyClass.name);
			parms1.setMargins(80, 15, 0, 0);
			cslayout1.setLayoutParams(parms1);
			parms2.setMargins(80, 35, 0, 0);
			cslayout2.setLayoutParams(parms2);
		}
	}

	/**
	 * Builds both popups once, up front. The feature-tool popup holds a grid adapter over five
	 * labelled icons; the help popup shows the app version name and has a close button.
	 */
	public void setFeatureToolWindow() {
		popupWindowFtool = new PopupWindow(this);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(this);
		layout = inflater.inflate(R.layout.featuretool_gridview, null);
		GridMain = (GridView) layout.findViewById(R.id.ftool_grid);
		Resources res = getResources();
		List<featuretool> fToolInfo = new ArrayList<featuretool>();
		fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res,
				R.drawable.calendar_normal), "Calender"));
		fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res,
				R.drawable.report_normal), "Reports"));
		fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res,
				R.drawable.downlod_normal), "Download Manager"));
		fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res,
				R.drawable.nexttools_normal), "Next Tools"));
		fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res,
				R.drawable.help_normal), "Help"));
		FeaturedToolInfoAdapter adapter = new FeaturedToolInfoAdapter(this,
				fToolInfo);
		GridMain.setAdapter(adapter);

		GridMain.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Looks up the tool at the tapped position in StudyClassActivity.fTools and picks
				// the action by comparing its name with each label.
				featuretool fTool = StudyClassActivity.fTools.get(position);

				String selectedftoolid = fTool.getName();
				if (selectedftoolid == "Calendar") {
					// The calendar screen is opened only on Honeycomb or later. Older devices get
					// an alert instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						startActivity(new Intent(SubjectActivity.this,
								CalenderTabActivity.class));
					} else {
						showAlert("This android version does not support calendar");
					}
				} else if (selectedftoolid == "Reports") {

					startActivity(new Intent(SubjectActivity.this,
							TestReportTabActivity.class));

				} else if (selectedftoolid == "Download Manager") {

					// The download manager needs an initialized ContentQueueManager. The loader
					// created here is stored so that onDestroy can cancel it.
					if (ContentQueueManager.isInitialized) {
						syllabusLoader = new SyllabusLoader(
								SubjectActivity.this);
						syllabusLoader.execute();
					} else {
						showAlert("Unable to start download manager. Either server has disabled the feature (or) the application has logged in offline");
					}

				} else if (selectedftoolid == "Next Tools") {

					startActivity(new Intent(SubjectActivity.this,
							NextToolsActivity.class));

				} else if (selectedftoolid == "Help") {

					openHelpPopUpWindow();
				}
			}
		});

		popupWindowHelp = new PopupWindow(this);
		LinearLayout mainLayoutHelp = new LinearLayout(this);
		mainLayoutHelp.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflaterHelp = LayoutInflater.from(this);
		helplayout = inflaterHelp
				.inflate(R.layout.customer_help_layout, null);
		server_version_text = (TextView) helplayout
				.findViewById(R.id.server_version);
		// If the package lookup fails, versionName stays null and the label shows "Version name -
		// null".
		String versionName = null;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			int verCode = pInfo.versionCode;
			versionName = pInfo.versionName;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
			CustomLogger.e(this.getClass().toString(), "", e1);
		}
		server_version_text.setText("Version name - " + versionName);

		Button close_button = (Button) helplayout
				.findViewById(R.id.close_button);
		close_button.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				isHelpPopUpShowing = false;
				popupWindowHelp.dismiss();

			}
		});

		// The help popup gets its content here but is not shown until helpHandler receives "true".
		popupWindowHelp.setContentView(helplayout);

		// Lets the feature-tool popup take key focus and receive touches outside its area.
		popupWindowFtool.setOutsideTouchable(true);
		popupWindowFtool.setFocusable(true);
		// If the tool button had already been pressed, the popup is marked hidden and dismissed
		// before its content is set again.
		if (ftoolstatus == true) {
			isFToolPopUpShowing = false;
			popupWindowFtool.dismiss();
		}
		popupWindowFtool.setContentView(layout);
	}

	public void showChapters(View v) throws Exception {

		// The view id was set from the syllabus id in createSubjectButtons. Nothing is shown until
		// LoadSyllabus finishes.
		int id = v.getId();
		LoadSyllabus loadSyllabus = new LoadSyllabus(id);
		loadSyllabus.execute();
	}

	protected void openFtoolPopUpWindow() {

		// Routes the show request through fToolHandler instead of calling the popup directly. The
		// Handler is bound to the thread that created it, which is the one that constructed the
		// activity.
		Message msg = new Message();
		msg.obj = "true";
		fToolHandler.sendMessage(msg);
	}

	// "true" shows the feature tool popup, anything else hides it
	Handler fToolHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String aResponse = (String) msg.obj;

			if (aResponse.equals("true")) {
				// Every case first shows the popup at top-right, 100 px down, then update() moves
				// it to y = top bar height plus an offset and sets its width. For example, a large
				// mdpi screen with a 60 px top bar gets y = 83 and width 380, while large ldpi
				// gets y = 58 and width 300.
				int screenSize = getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK;
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				isFToolPopUpShowing = true;
				if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					switch (metrics.densityDpi) {
					case DisplayMetrics.DENSITY_LOW:
					case DisplayMetrics.DENSITY_MEDIUM:
					case DisplayMetrics.DENSITY_HIGH:
						popupWindowFtool.showAtLocation(getWindow()
								.getDecorView(), Gravity.TOP
								| Gravity.RIGHT, 0, 100);
						popupWindowFtool.update(0,
								toplayout.getHeight() + 30, 500,
								LayoutParams.WRAP_CONTENT);
						break;
					default:
						popupWindowFtool.showAtLocation(getWindow()
								.getDecorView(), Gravity.TOP
								| Gravity.RIGHT, 0, 100);
						popupWindowFtool.update(0,
								toplayout.getHeight() + 30, 500,
								LayoutParams.WRAP_CONTENT);
						break;
					}
				} else if ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
					switch (metrics.densityDpi) {
					case DisplayMetrics.DENSITY_LOW:
						popupWindowFtool.showAtLocation(getWindow()
								.getDecorView(), Gravity.TOP
								| Gravity.RIGHT, 0, 100);
						popupWindowFtool.update(0,
								toplayout.getHeight() - 2, 300,
								LayoutParams.WRAP_CONTENT);
						break;
					case DisplayMetrics.DENSITY_MEDIUM:
					case DisplayMetrics.DENSITY_HIGH:
						popupWindowFtool.showAtLocation(getWindow()
								.getDecorView(), Gravity.TOP
								| Gravity.RIGHT, 0, 100);
						popupWindowFtool.update(0,
								toplayout.getHeight() + 23, 380,
								LayoutParams.WRAP_CONTENT);
						break;
					default:
						popupWindowFtool.showAtLocation(getWindow()
								.getDecorView(), Gravity.TOP
								| Gravity.RIGHT, 0, 100);
						popupWindowFtool.update(0,
								toplayout.getHeight() + 30, 500,
								LayoutParams.WRAP_CONTENT);
						break;
					}
				} else {
					System.out.println("enter subjectactivty default");
					popupWindowFtool.showAtLocation(
							getWindow().getDecorView(), Gravity.TOP
									| Gravity.RIGHT, 0, 100);
					popupWindowFtool.update(0, toplayout.getHeight() + 30,
							500, LayoutParams.WRAP_CONTENT);
				}

			} else {
				isFToolPopUpShowing = false;
				popupWindowFtool.dismiss();
			}
		}
	};

	protected void openHelpPopUpWindow() {

		Message msg = new Message();
		msg.obj = "true";
		helpHandler.sendMessage(msg);

	}

	// "true" shows the help popup, anything else hides it
	Handler helpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String aResponse = (String) msg.obj;

			// The help popup is first placed centered with an offset of 400,400, then update()
			// resets it to position 0,0 with a size of 600 by 400 px.
			if (aResponse.equals("true")) {

				isHelpPopUpShowing = true;
				popupWindowHelp.showAtLocation(
						getWindow().getDecorView(), Gravity.CENTER, 400,
						400);
				popupWindowHelp.update(0, 0, 600,
						400);
			} else {
				isHelpPopUpShowing = false;
				popupWindowHelp.dismiss();
			}
		}
	};

	/**
	 * Loads one syllabus off the main thread, holding a modal dialog that cannot be cancelled. On
	 * success it opens the chapter tabs.
	 */
	class LoadSyllabus extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progDialog;
		int id;

		public LoadSyllabus(int syllabsid) {
			this.id = syllabsid;
		}

		@Override
		protected void onPreExecute() {

			progDialog = ProgressDialog.show(SubjectActivity.this, "",
					"Loading Syllabus , Please Wait...", true, false);

		}

		@Override
		protected Boolean doInBackground(String... param) {
			// The server loads run first. Success is then judged only by whether the local
			// syllabus file exists afterwards, not by any return value from the loads.
			String syllabusId = String.valueOf(id);
			IconceptModel.loadSyllabusFromServer(syllabusId);
			IconceptModel.loadSyllabusAssessmentFromServer(syllabusId);
			File syllabusFile = new File(IconceptUtil.getFilePath(
					Long.valueOf(syllabusId), "/" + "syllabus" + "/"));
			if (syllabusFile.exists()) {
				Syllabus syllabus = IconceptModel
						.getSyllabusOfId(Long.valueOf(syllabusId));
				IconceptModel.selectedSyllabus = syllabus;
				List<Syllabus> studyClassSyllabi = IconceptModel.selectedStudyClassSyllabi;
				// When more than one NCERT syllabus shares the subject, the last match in the
				// sorted list wins. When none matches, the mapped value is left as it was.
				for (Syllabus syl : studyClassSyllabi) {
					if (syl.isNCERT && syl.subject.id == syllabus.subject.id) {
						IconceptModel.mappedNCERTSyllabus = syl;
					}
				}
				return true;
			} else {
				// doInBackground runs off the main thread, so the alert is posted to the UI
				// thread. The task then returns false.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showAlert("Unable to load the course information. Please Check your internet connection or try again later.");
					}
				});

			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The dialog is closed whether or not the load succeeded. Only a true result goes on
			// to the chapter screen.
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			if (!result) {
				return;
			}
			Intent intent = new Intent(SubjectActivity.this,
					ChapterTabActivity.class);
			startActivity(intent);
		}

	}

	private void setSubjectImage(ImageButton ib, Syllabus syllabus) {
		IconceptUtil.setSubjectDrawable(ib, syllabus);

	}

	/**
	 * Prepares the download manager screen. It loads the chapter syllabi of queued downloads, then
	 * waits for the download service's diff thread before opening the screen.
	 */
	class SyllabusLoader extends AsyncTask {
		ProgressDialog dialog;
		SubjectActivity studyClassActivity;
		ContentQueueManager queueManager;

		public SyllabusLoader(SubjectActivity studyClassActivity) {
			this.studyClassActivity = studyClassActivity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike LoadSyllabus, this dialog can be cancelled by the user.
			dialog = ProgressDialog.show(studyClassActivity, "",
					"Just a Moment...", true);
			dialog.setCancelable(true);
			queueManager = ContentQueueManager.getInstance(IconceptModel.context);
			// Holds the queue manager's lock while walking its download list, so the list is not
			// changed by others using the same lock. This loop runs on the main thread, before
			// doInBackground starts.
			synchronized (queueManager) {
				for (DownloadChapter downloadChapter : queueManager.toDownloadChapterList) {
					IconceptModel.loadChapterSyllabus(Long.toString(downloadChapter.syllabusId));
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Blocks this background thread until the running chapter-diff thread ends, so the
				// download manager opens with finished results. Interrupts and other errors are
				// logged, and the task then continues.
				Thread checkingThread = DownloadService.computeChapDiffThread;
				if (checkingThread != null && checkingThread.isAlive())
					DownloadService.computeChapDiffThread.join();
			} catch (Exception e) {
				e.printStackTrace();
				CustomLogger.e(this.getClass().toString(), null, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Opens the download manager first and closes the dialog afterwards. If the task was
			// cancelled, AsyncTask skips this method.
			Intent intent = new Intent(SubjectActivity.this, 
					DownloadManagerActivity.class);
			startActivity(intent);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IconceptUtil.showMemoryStats(this, SubjectActivity.class, "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		IconceptUtil.showMemoryStats(this, SubjectActivity.class, "onStop()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The download service is stopped each time this screen is paused, if it is running.
		if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
			Intent serviceIntent = new Intent(this, DownloadService.class);
			stopService(serviceIntent);
		}
		CustomLogger.i("MemoryStats:SubjectActivity", "onPause Called !");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interrupt set to true can interrupt the join in doInBackground. Its
		// dialog is dismissed here because onPostExecute will not run after a cancel.
		if (syllabusLoader != null) {
			syllabusLoader.cancel(true);
			if (syllabusLoader.dialog != null && syllabusLoader.dialog.isShowing()) {
				syllabusLoader.dialog.dismiss();
			}
		}
		if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
			Intent serviceIntent = new Intent(this, DownloadService.class);
			stopService(serviceIntent);
		}
		CustomLogger.i("MemoryStats:SubjectActivity", "OnDestroy Called !");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_btn:
			// Clears StudyClassActivity.firsttime before returning. FLAG_ACTIVITY_CLEAR_TOP brings
			// an existing StudyClassActivity forward and finishes the activities above it.
			StudyClassActivity.firsttime = false;
			Intent intent = new Intent(this, StudyClassActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.ftoolimg:
			// Sets ftoolstatus after posting the show message, so a later call to
			// setFeatureToolWindow dismisses the popup first.
			openFtoolPopUpWindow();
			ftoolstatus = true;
			break;

		}

	}

}
