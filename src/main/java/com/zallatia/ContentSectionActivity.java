/*
 * Builds the lesson screen: a breadcrumb header from the board, class, subject, chapter and lesson
 * held in IconceptModel's static selection, then one image-button column per content section of
 * the selected lesson split over two rows, plus a tests column when the lesson has assessments. A
 * section button's view id is the section's id, which showContent turns back into a
 * ContentSection. It stores that as the selected section and then either opens
 * ContentPlayerActivity or, when the section is not viewable and the device is online, shows a
 * subscription dialog that opens a purchase page. The static IconceptModel selection must be
 * filled in before onCreate runs, since every header line dereferences it.
 */
package com.zallatia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.ContentSection;
import com.zallatia.database.dao.SyllabusAssessmentDAO;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import java.math.BigDecimal;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class ContentSectionActivity extends MenuActivity {

	/**
	 * Column holding one section's button and labels; reassigned on every loop pass, so after
	 * onCreate it refers to the last section's column.
	 */
	public LinearLayout rl;

	/**
	 * Shares the list object of the selected lesson's contentSections; assigned in onCreate.
	 */
	List<ContentSection> contentSections;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// Stores this activity in the static IconceptModel.context field, where any code reading
		// that field will find it.
		IconceptModel.context = this;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float scaledDensity = metrics.scaledDensity;
		setContentView(R.layout.contentsection);


		LinearLayout imageLayout = (LinearLayout) findViewById(R.id.csMain);
		// Looks up the background for the selected syllabus with the "_bottom" suffix; the
		// returned int is used directly as a resource id.
		int imgResourse = IconceptUtil.getImageDrawable(IconceptModel.selectedSyllabus,"_bottom");
		imageLayout.setBackgroundResource(imgResourse); 

		ImageView imageView = (ImageView) findViewById(R.id.ln_cobrand_img);
		LayoutParams imageparams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

		Button hmBtn =(Button)findViewById(R.id.home_btn);
		StateListDrawable drawable1 = new StateListDrawable();
		
		// StateListDrawable uses the first state set that matches, and the empty set matches
		// everything, so the pressed image must be added before the default one or it would never
		// show.
		drawable1.addState(new int[] {android.R.attr.state_pressed},getResources().getDrawable(R.drawable.home_over));
		drawable1.addState(new int[] {},getResources().getDrawable(R.drawable.home));
		hmBtn.setBackgroundDrawable(drawable1);
		
		hmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sets the static flag on StudyClassActivity before starting it; CLEAR_TOP removes
				// activities above an existing StudyClassActivity instead of stacking a new one,
				// and finish() closes this screen.
				StudyClassActivity.firsttime = true;
				Intent intentMenu = new Intent(arg0.getContext(), StudyClassActivity.class);
				intentMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentMenu);
				finish();  
			}
		});

		// Breadcrumb header: every label and arrow separator gets a 15 size converted by
		// pixelsToSp, and the name labels take their text from the current selections.
		TextView textsep = (TextView) findViewById(R.id.board_name);
		textsep.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,15.0f));
		textsep.setText( IconceptModel.selectedBoard.name );

		textsep = (TextView) findViewById(R.id.arrow1);
		textsep.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,15.0f));

		textsep = (TextView) findViewById(R.id.class_name);
		textsep.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,15.0f));
		textsep.setText( IconceptModel.studyClass.name );

		textsep = (TextView) findViewById(R.id.arrow2);
		textsep.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,15.0f));

		textsep = (TextView) findViewById(R.id.subject_name); 
		textsep.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,15.0f));
		textsep.setText( IconceptModel.selectedSyllabus.subject.name );

		textsep = (TextView) findViewById(R.id.arrow3);
		textsep.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,15.0f));

		textsep = (TextView) findViewById(R.id.chapter_name);
		textsep.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,15.0f));
		textsep.setText( IconceptModel.selectedChapter.name); 

		textsep = (TextView) findViewById(R.id.chapname);
		// The large title shows the lesson name at 35, the same text as the lesson_name breadcrumb
		// below.
		textsep.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,35.0f));
		textsep.setText( IconceptModel.selectedLesson.name );

		textsep = (TextView) findViewById(R.id.arrow4);
		textsep.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,15.0f));

		textsep = (TextView) findViewById(R.id.lesson_name);
		textsep.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,15.0f));
		textsep.setText( IconceptModel.selectedLesson.name ); 

		Button mybutton = (Button)findViewById(R.id.blue_button);
		mybutton.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,18.0f));  


		/**
		 * Layout setting programmatically
		 */

		int pixels =(int) IconceptUtil.pixelsToSp(ContentSectionActivity.this, (float)16);


		//Create a new linear layout and add all contentsection into that layout
		LayoutParams l1 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);   
		l1.topMargin = (int)IconceptUtil.pixelsToSp(ContentSectionActivity.this, (float)10);
		l1.leftMargin = (int)IconceptUtil.pixelsToSp(ContentSectionActivity.this, (float)10);
		int curCount = 0;
		contentSections = IconceptModel.selectedLesson.contentSections;
		// One more than the section count, because the tests column takes a slot. With 2 sections
		// it is 3, so the first branch keeps everything on row one; with 4 it is 5, so sections 1
		// to 3 fill row one and section 4 moves to row two.
		int totalCount = contentSections.size() + 1;
		LinearLayout cslayout1 = (LinearLayout) findViewById(R.id.csContainer1);
		LinearLayout cslayout2 = (LinearLayout) findViewById(R.id.csContainer2);
		// Holds the row used last; the tests column is later added to this same row, so with 3 or
		// fewer sections it joins row one and with 4 or more it follows the last section on row
		// two.
		LinearLayout cslayout = cslayout1;// this is used to add contentsection 
   

		for ( ContentSection contentSection: contentSections )
		{

			String sectionTypeName = contentSection.sectionType.name();
			ImageButton csBtn;  
			TextView csName;
			TextView duration;
			curCount++;

			// the first three sections go to the first row, the rest to the second
			if(totalCount <= 3) {
				cslayout = cslayout1;

			} else if(curCount <=3 ) {
				cslayout = cslayout1;		   

			} else{
				cslayout = cslayout2;			   

			}

			rl=new LinearLayout(cslayout.getContext());
			rl.setOrientation(LinearLayout.VERTICAL);
			rl.setGravity(Gravity.CENTER_HORIZONTAL);
			  
			csBtn = new ImageButton(cslayout.getContext()); 
			csBtn.setTop(40); 
			// The view id carries the section id so showContent can find the section again from
			// the clicked view; the int cast keeps only the low 32 bits if the id is a wider type.
			csBtn.setId((int)contentSection.id);
			csBtn.setBackgroundColor(Color.TRANSPARENT);
			csBtn.setScaleType(ScaleType.FIT_CENTER);
			// Pressed and normal images are chosen from the section type's name; see
			// setSectionImage.
			setSectionImage(csBtn, sectionTypeName);

			csName = new TextView(cslayout.getContext());
			csName.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,18.0f));
			csName.setTextColor(Color.BLACK);  
			// The typeface is loaded from the app's assets on each call, once per label.
			csName.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DINPro-Medium.otf"));
			duration = new TextView(cslayout.getContext());
			duration.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,13.0f));
			duration.setTextColor(Color.BLACK);
			duration.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DINPro-Medium.otf"));
				
			int length = IconceptModel.getLengthOfContentSection(contentSection);

			if("Explanation".equalsIgnoreCase(sectionTypeName) || "Solved_Problems".equalsIgnoreCase(sectionTypeName) ) {
				int totalSecs = length/24;
				int minutes = totalSecs/60;
				int seconds = totalSecs%60;
			}
				
			if ("Explanation".equalsIgnoreCase(sectionTypeName) || "Solved_Problems".equalsIgnoreCase(sectionTypeName) || "Flash_Card".equalsIgnoreCase(sectionTypeName) || "Simulation".equalsIgnoreCase(sectionTypeName)) {
          			} else if ("Exercise".equalsIgnoreCase(sectionTypeName)) {
          			}

			csBtn.setOnClickListener(new View.OnClickListener() {
					
          			@Override
          			public void onClick(View v) {
          				// Clears the shared test flag, which the tests button sets to true, before
          				// handing the clicked view to showContent.
          				IconceptModel.isTestSelected = false;
          				showContent(v);
          			}
          		});

				  
			// lp3 is shared by the button and the name label; weight 1 makes them split any spare
			// height of the vertical column equally.
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

			lp3.weight = 1.0f;
			lp3.rightMargin = (int)IconceptUtil.pixelsToSp(ContentSectionActivity.this, (float)10);
			rl.addView(csBtn,lp3);

			csName.setGravity(Gravity.CENTER_HORIZONTAL);
			rl.addView(csName,lp3);

			duration.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams lp3Dur = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

			lp3Dur.weight = 1.0f;
			lp3Dur.rightMargin = (int)IconceptUtil.pixelsToSp(ContentSectionActivity.this, (float)10);

			rl.addView(duration,lp3Dur);
				
			LinearLayout.LayoutParams cslaLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				
			cslaLayoutParams.setMargins(0, 0, 0, 0);
			cslaLayoutParams.weight = 1.0f ;
				  
			// Every column gets weight 1, so the columns in one row share its spare space equally.
			cslayout.addView(rl,cslaLayoutParams);
			
		}

		// This local rl shadows the field, so the field still holds the last section's column.
		LinearLayout rl=new LinearLayout(cslayout.getContext());
		rl.setOrientation(LinearLayout.VERTICAL);
		rl.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageButton testBtn ;
		testBtn = new ImageButton(cslayout.getContext()) ;
		// The tests button has a fixed id and its own listener, so it never goes through
		// showContent.
		testBtn.setId(6);
		testBtn.setBackgroundColor(Color.TRANSPARENT);
		testBtn.setScaleType(ScaleType.FIT_END);
		setSectionImage(testBtn, "tests");

		testBtn.setOnClickListener(new View.OnClickListener() {

           				@Override
           				public void onClick(View v) {
           					// Marks the test path in shared state, then opens
           					// LoadAssessmentActivity with TestType "Lesson"; this screen is not
           					// finished, so going back returns here.
           					IconceptModel.isTestSelected = true;
           					Intent intent = new Intent(v.getContext(),LoadAssessmentActivity.class);
           					intent.putExtra("TestType", "Lesson");

           					startActivity(intent);
           				}
           			});



		TextView csName = new TextView(cslayout.getContext());
		csName.setTextSize(IconceptUtil.pixelsToSp(ContentSectionActivity.this,18.0f));
		csName.setTextColor(Color.BLACK);  
		csName.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DINPro-Medium.otf"));

		TextView duration = new TextView(cslayout.getContext());
		duration.setTextColor(Color.BLACK);
		duration.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DINPro-Medium.otf"));
		List<Assessment> lsnAssessmentList = null;
		SyllabusAssessmentDAO mSyllabusAssessmentDAO = null;
		try {
			// The DAO is opened here and closed in finally, whether the query succeeds or throws.
			mSyllabusAssessmentDAO = new SyllabusAssessmentDAO(this);
			mSyllabusAssessmentDAO.open();

			// If the query throws, or returns null so that size() throws, the exception is logged,
			// the list stays null and the tests column is not added.
			lsnAssessmentList = mSyllabusAssessmentDAO.getNodeAssessments(IconceptModel.selectedSyllabus.id, IconceptModel.selectedLesson.id);
			Log.i("showModelTestReport", "stdAssessmentsList:size:"+lsnAssessmentList.size());
			



		}catch(Exception e){
			e.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, e);
		}finally{
			if(mSyllabusAssessmentDAO != null)
				mSyllabusAssessmentDAO.close();
		}

		// the tests button is only shown when the lesson has assessments
		if ((null != lsnAssessmentList) && (lsnAssessmentList.size() > 0 )) {
			// A single LayoutParams object with weight 1 and a right margin is reused for the
			// button, both labels and the column itself.
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp2.weight = 1.0f;
			lp2.rightMargin = (int)IconceptUtil.pixelsToSp(ContentSectionActivity.this, (float)10);
			rl.addView(testBtn,lp2);

			csName.setGravity(Gravity.CENTER_HORIZONTAL);
			rl.addView(csName,lp2);

			duration.setGravity(Gravity.CENTER_HORIZONTAL);
			rl.addView(duration,lp2);
	  		cslayout.addView(rl,lp2);
		}

			  
	}
	private void setSectionImage(ImageButton csBtn, String sectionTypeName ) {
		// Names are built from the lowercased type: for "Explanation" the normal image is
		// drawable/explanationa1 and the pressed one drawable/explanationa1_click. The type prefix
		// sits in the name, so getIdentifier gets a null type; it returns 0 for a missing name and
		// getDrawable(0) then throws, so both images must exist for each type.
		String preImagePath = "drawable/"+sectionTypeName.toLowerCase()+"a1";
		StateListDrawable drawable1 = null;
		drawable1 = new StateListDrawable();
		
		drawable1.addState(new int[] {android.R.attr.state_pressed},getResources().getDrawable(getResources().getIdentifier(preImagePath+"_click",null,getPackageName())));
		drawable1.addState(new int[] {},getResources().getDrawable(getResources().getIdentifier(preImagePath,null,getPackageName())));
		csBtn.setImageDrawable(drawable1);
		
		
	}
	protected void showContent(View v) {
		// The clicked button's id is the section id set in onCreate.
		int csID = v.getId();
		ContentSection cs = IconceptModel.getContentSectionOfId(csID);
		IconceptModel.selectedContentSection = cs;
		try {
			IconceptModel.isNcert = false;
			// When the section is not viewable and the device is offline, the tap does nothing;
			// any exception from the lookup or the check is logged and swallowed.
			boolean isViewable = IconceptModel.isViewableContentSection(IconceptModel.selectedSyllabus, IconceptModel.selectedContentSection);
			if( isViewable == false) {
				if( IconceptUtil.isOnline() )
					buyNowPopUp();
			} else {
				CustomLogger.i(this.getClass().toString(), "Entering ContentPlayerACtivity" );
				Intent intent = new Intent(v.getContext(), ContentPlayerActivity.class);
				startActivity(intent);
			}

		} catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, e);
		}
	}
	private void buyNowPopUp() {
		SharedPreferences mySharedPreferences = getSharedPreferences("LNData", 0);
		// Session id saved under LNData; when absent it is null and the URL carries the text
		// "null". It is final so the click listener below can capture it.
		final String ICONCEPTSESSIONID = mySharedPreferences.getString("LNUserIconceptSessionId", null);
		AlertDialog.Builder builder = new AlertDialog.Builder(ContentSectionActivity.this);

		builder.setTitle("LearnNext");
		builder.setMessage("Your Free Trial or Subscription for class "+IconceptModel.studyClass.name+" "+IconceptModel.selectedSyllabus.subject.name+" has ended.Do you want to subscribe?");

		builder.setPositiveButton("Subscribe Now",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Purchase URL from the server base URL, board id, class id and session id;
				// ACTION_VIEW hands it to an app that handles the link.
				String URL = IconceptModel.remoteServerBaseURL+"/user/buy.htm?"+"board="+IconceptModel.selectedBoard.id+"&studyClass="+IconceptModel.studyClass.id+"&ICONCEPTSESSIONID="+ICONCEPTSESSIONID;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
				// the session id is left out of the log
				CustomLogger.i("buyNowPopUp() ", URL.substring(0, URL.indexOf("&ICONCEPTSESSIONID=")));
			}
		});

		// A null listener means "No" only dismisses the dialog.
		builder.setNegativeButton("No", null);

		builder.setCancelable(true);
		builder.show();

	} 

	/**
	 * BigDecimal is built from the exact binary value of the double, so round(2.675, 2,
	 * BigDecimal.ROUND_HALF_UP) gives 2.67, because 2.675 is stored as slightly less than 2.675;
	 * roundingMode takes BigDecimal's int rounding constants.
	 */
	public static double round(double unrounded, int precision, int roundingMode)
	{
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.doubleValue();
	}


	@Override
	public void showAlert(String string) {
		// Plain dialog with the given message and no buttons; setCancelable(true) lets back close
		// it.
		AlertDialog.Builder builder = new AlertDialog.Builder(ContentSectionActivity.this);
		builder.setTitle("Alert");
		builder.setMessage(string);

		builder.setCancelable(true);
		builder.show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Logs memory figures labelled with this class and the lifecycle step.
		IconceptUtil.showMemoryStats(this, ContentSectionActivity.class, "onStart()");

		
	}	

	@Override
	protected void onStop() {
		super.onStop();
		IconceptUtil.showMemoryStats(this, ContentSectionActivity.class, "onStop()");
	}

	@Override
	protected void onRestart() {
		// On returning to this screen, writes a heap dump named with the current time in
		// milliseconds, so each restart makes a new file; this runs before super.onRestart().
		IconceptUtil.dumpHPROFFile( "/CPA_"+ System.currentTimeMillis()+ ".hprof" );
		super.onRestart();
	}

}
