/*
 * Shows one week of a study-plan calendar inside an activity group, with shared state kept in
 * static fields of IconceptModel. onCreate reads the week's start date from
 * IconceptModel.monthViewStartDate and draws seven day boxes, each coloured as past, today or
 * future. Each box is filled with that day's items from StudyPlanDAO. Tapping an item runs
 * openItemMenu, which reloads the entries for that item's id, splits them into lesson and
 * assessment lists, and wires the mark-complete and delete buttons in the lower panel. List taps
 * reach showFile, which launches the content player or an assessment screen; the week navigation
 * methods shift the start date by seven days and rebuild this activity.
 */
package com.zallatia;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.database.dao.AssessmentAttemptDAO;
import com.zallatia.database.dao.StudyPlanDAO;
import com.zallatia.database.dao.SyllabusAssessmentDAO;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.CustomWeekListView;
import com.zallatia.util.DU;
import com.zallatia.util.IconceptUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeekCalenderView extends ActivityGroup{
	/**
	 * Index 0 is Sunday, matching both Calendar.DAY_OF_WEEK minus 1 and Date.getDay().
	 */
	public String[] weekdays = { "Sunday", "Monday", "Tuesday","Wednesday", "Thursday", "Friday", "Saturday" };
	/**
	 * Index 0 is January, so callers subtract 1 from a 1-based month number.
	 */
	public String[] monthName = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
	/**
	 * Keyed by assessment id as a string; showFile reads the first attempt stored under the chosen
	 * assessment's id.
	 */
	private Hashtable<String, List<AssessmentAttempt>> attemptMap;
	private AssessmentAttemptDAO dataSource;
	protected Toast viewToast;
	private int width;
	private int height;
	private View layout;
	private CustomWeekListView lsnAdapter;
	private CustomWeekListView testsAdapter;
	/**
	 * showFile indexes these two split lists by list position, so they must stay in the same order
	 * as the adapters built from them in openItemMenu.
	 */
	private ArrayList<CalenderItemDetail> calenderLesssonItems;
	private ArrayList<CalenderItemDetail> calenderTestsItems;
	private ArrayList<CalenderItemDetail> calenderItems;

	/**
	 * Runs showAlert on the thread that created this activity; msg.obj must be a String or the
	 * cast throws ClassCastException.
	 */
	public Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message = (String) msg.obj;
			showAlert(message);
		}
	};

	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(WeekCalenderView.this);
		builder.setTitle("LearnNext");
		builder.setMessage(message);
		builder.setPositiveButton("Ok", null);
		builder.setCancelable(true);
		builder.show();
	}

	public String getWeekDayAsString(int i) {
		return weekdays[i];
	}
	public String getMonthAsString(int i) {
		return monthName[i];
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.month_calender_layout);
		int month = IconceptModel.month;
		int year = IconceptModel.year;
		GregorianCalendar calendar = new GregorianCalendar(year,
				month - 1, 1);
		int firstDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		Date date = null;
		try {
			// Uses the same "dd-MM-yyyy" pattern that moveToNextWeek and moveToPrevWeek write
			// back, so the round trip parses cleanly.
			date = DU.parse(IconceptModel.monthViewStartDate, "dd-MM-yyyy");
		} catch (ParseException e) {
			e.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, e);
		}
		LinearLayout weekLayout = (LinearLayout) findViewById(R.id.calender_month_item_layout);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.week_day_titles);
		// Seven weight-1 title cells, Sunday first, so every column gets the same width as the day
		// boxes below.
		for (int k = 0; k < 7; k++) {
			TextView textView = new TextView(this);
			LinearLayout.LayoutParams textparam = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f);
			textView.setText(getWeekDayAsString(k));
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(20);
			titleLayout.addView(textView,textparam);
		}
		// Screen width sizes each day cell at width/7 - 6 by width/7 - 4; on a 720-pixel screen
		// that gives 96 by 98 pixels.
		width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		height = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		LinearLayout itemLayout = new LinearLayout(this);
		itemLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rowparams1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 4f);
		Date t = null;
		// j runs from 1 to 7, and day j is the start date plus j-1 days; t keeps the seventh day
		// after the loop for setMonthYearForLastDayInWeekView.
		for (int j = 1; j < 8; j++) {
			t = new Date();
			LinearLayout boxLayout = new LinearLayout(this);
			boxLayout.setBackgroundColor(android.graphics.Color.WHITE);
			boxLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout verSpacer1 =new LinearLayout(this);
			LinearLayout verSpacer2 =new LinearLayout(this);
			LinearLayout colRow =new LinearLayout(this);
			// The 2-pixel spacers on both sides of the cell take the day's colour and so frame the
			// box.
			LinearLayout.LayoutParams vertParam2 = new LinearLayout.LayoutParams(2,LayoutParams.FILL_PARENT);
			LinearLayout.LayoutParams colrowParam = new LinearLayout.LayoutParams(width / 7 - 6, width / 7 - 4);
			boxLayout.addView(verSpacer1, vertParam2);
			boxLayout.addView(colRow, colrowParam);
			boxLayout.addView(verSpacer2, vertParam2);
			colRow.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams rowparams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f);
			TextView textView = new TextView(this);
			Calendar dayCalendar = Calendar.getInstance();
			dayCalendar.setTime(date);
			dayCalendar.add(Calendar.DATE, j-1);
			t.setTime(dayCalendar.getTimeInMillis());
			textView.setText(DU.format(t, "dd-MM-yyyy"));
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.WHITE);
			Date currDate = null;
			try {
				// Formatting today and parsing it back drops the time of day, so today becomes
				// midnight and compares exactly with t, which keeps the start date's parsed time.
				currDate = DU.parse(DU.format(new Date(), "dd-MM-yyyy"), "dd-MM-yyyy");
			} catch (ParseException e1) {
				CustomLogger.e(this.getClass().toString(), null, e1);
			}
			// Less than today marks a past day, greater marks a future day, and equal marks today;
			// each case gets its own colour on the label and both spacers.
			if ( t.getTime() < currDate.getTime() ) {
				textView.setBackgroundColor(0xFFDD7762);
				verSpacer1.setBackgroundColor(0xFFDD7762);
				verSpacer2.setBackgroundColor(0xFFDD7762);
			} else if( t.getTime() > currDate.getTime() ) {
				textView.setBackgroundColor(0xFF69B35E);
				verSpacer1.setBackgroundColor(0xFF69B35E);
				verSpacer2.setBackgroundColor(0xFF69B35E);
			}
			else {
				textView.setBackgroundColor(0xFFFFD527);
				verSpacer1.setBackgroundColor(0xFFFFD527);
				verSpacer2.setBackgroundColor(0xFFFFD527);
			}
			colRow.addView(textView);
			// A new DAO is opened and closed for each of the seven days.
			StudyPlanDAO studyPlanDAO = new StudyPlanDAO(getApplicationContext());
			studyPlanDAO.open();
			try {
				int userId =Integer.parseInt(IconceptModel.getUserProfile().userId);
				// This call passes a "dd-MM-yyyy" day string and false; openItemMenu calls the
				// same method with a view id and true.
				ArrayList<CalenderItemDetail> itemDetails = studyPlanDAO.getCurrentEventDetails(DU.format(t, "dd-MM-yyyy"), false, userId);
				Iterator<CalenderItemDetail> iterator =itemDetails.iterator();
				while (iterator.hasNext()) {
					CalenderItemDetail calenderItemDetail =iterator.next();
					LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					tvParam.setMargins(1, 1, 1, 1);
					TextView tv1 = new TextView(this);
					tv1.setSingleLine(true);
					tv1.setPadding(5, 0, 5, 0);
					// The item id doubles as the view id, which openItemMenu reads back to query
					// the item's entries.
					tv1.setId(calenderItemDetail.getId());
					tv1.setText(calenderItemDetail.getItemName());
					// Stored colours use a "0x" prefix; swapping it for "#" turns "0xFF00AA00"
					// into "#FF00AA00", which Color.parseColor accepts.
					tv1.setBackgroundColor(Color.parseColor(calenderItemDetail.getColor().replace("0x", "#")));
					tv1.setTextColor(getResources().getColor(android.R.color.black));
					// Completion is stored as the string "true", and completed items are drawn
					// with strike-through text.
					if(calenderItemDetail.getIsCompleted().equals("true")) {
						tv1.setPaintFlags(tv1.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
					}
					// The tag carries the whole detail so openItemMenu can read its scheduled date
					// for the panel header.
					tv1.setTag(calenderItemDetail);
					tv1.setOnClickListener(new OnClickListener() {

					 public void onClick(View v)  {
						  try {
							  openItemMenu(v);
						  } catch (Exception e) {
							CustomLogger.e(this.getClass().toString(), null, e);
						  }
					 }
					});
					colRow.addView(tv1,tvParam);
				}
			} catch (ParseException e) {
				CustomLogger.e(this.getClass().toString(), null, e);
			}
			studyPlanDAO.close();
			itemLayout.addView(boxLayout,rowparams);
			LinearLayout vertLayout1 =new LinearLayout(this);
			LinearLayout.LayoutParams vertParam1 = new LinearLayout.LayoutParams(3,LayoutParams.FILL_PARENT);
			vertLayout1.setBackgroundColor(android.graphics.Color.BLACK);
			// A 3-pixel black divider follows each day box.
			itemLayout.addView(vertLayout1,vertParam1);
	    }
		// Month and year come from the last shown day, so a week that crosses a month end reports
		// the later month.
		setMonthYearForLastDayInWeekView(t);
		weekLayout.addView(itemLayout, rowparams1);
		LinearLayout itemLayout1 = new LinearLayout(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The lower panel is inflated once and kept in the layout field; openItemMenu finds its
		// lists and buttons there, so it can only run after onCreate.
		layout = inflater.inflate(R.layout.week_listview_layout, null);
		LinearLayout.LayoutParams weekListParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		itemLayout1.addView(layout, weekListParams);
		LinearLayout.LayoutParams rowparams2 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f);
		weekLayout.addView(itemLayout1, rowparams2);
	}

	/**
	 * Stores a 1-based month (Calendar.MONTH plus 1) and a four-digit year into the shared model.
	 */
	private void setMonthYearForLastDayInWeekView(Date t) {
		Calendar _calendar = Calendar.getInstance(Locale.getDefault());
		_calendar.setTime(t);
		IconceptModel.month = _calendar.get(Calendar.MONTH)+1;
		SimpleDateFormat simpleDateformat	= new SimpleDateFormat("yyyy");
		IconceptModel.year = Integer.parseInt(simpleDateformat.format(t));
	}

	public void launchWeekActivity() {
		//create new intent to launch an activity
		Intent pickIntent = new Intent(this,WeekCalenderView.class);
		replaceContentView("activity3", pickIntent);
	}
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes the local activity manager tear down and recreate the child
	 * under this id, so its onCreate runs again against the current model state and its window
	 * replaces this content.
	 */
	public void replaceContentView(String id, Intent newIntent) {
		final View view = getLocalActivityManager().startActivity(id,newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		this.setContentView(view);
	}

	/**
	 * Calendar.add rolls over month and year, so day 28 of a 31-day month plus 7 becomes day 4 of
	 * the next month; the new start date is saved before the rebuild reads it.
	 */
	public void moveToNextWeek() throws Exception {
		Date date = DU.parse(IconceptModel.monthViewStartDate,"dd-MM-yyyy");
		Calendar nextWeek = Calendar.getInstance();
		nextWeek.setTime(date);
		nextWeek.add(Calendar.DATE, 7);
		date.setTime(nextWeek.getTimeInMillis());
		IconceptModel.monthViewStartDate = DU
				.format(date,
						"dd-MM-yyyy");
		Intent pickIntent = new Intent(this,WeekCalenderView.class);
		replaceContentView("activity3", pickIntent);
	
	}

	/**
	 * Mirror of moveToNextWeek, stepping back seven days with the same rollover handling.
	 */
	public void moveToPrevWeek() throws Exception {
		Date date = DU.parse(IconceptModel.monthViewStartDate,"dd-MM-yyyy");
		Calendar prevWeek = Calendar.getInstance();
		prevWeek.setTime(date);
		prevWeek.add(Calendar.DATE, -7);
		date.setTime(prevWeek.getTimeInMillis());
		IconceptModel.monthViewStartDate = DU
				.format(date,
						"dd-MM-yyyy");
		Intent pickIntent = new Intent(this,WeekCalenderView.class);
		replaceContentView("activity3", pickIntent);
	}

	private void openItemMenu(View v) throws Exception {
		// Clears the selection map that deleteCalenderItems and updateCalenderItems act on, so
		// each opened item starts with nothing selected.
		IconceptModel.selectedWeekItems = new HashMap<Integer,CalenderItemDetail>();
		StudyPlanDAO studyPlanDAO =new StudyPlanDAO(getApplicationContext());
		studyPlanDAO.open();
		try {
			int userId =Integer.parseInt(IconceptModel.getUserProfile().userId);
			// The query key is the tapped view's id, which onCreate set to the item id.
			calenderItems = studyPlanDAO.getCurrentEventDetails(String.valueOf(v.getId()),true,userId);
		} catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, e);
		} finally {
			studyPlanDAO.close();
		}
		calenderLesssonItems = new ArrayList<CalenderItemDetail>();
		calenderTestsItems = new ArrayList<CalenderItemDetail>();
		Iterator<CalenderItemDetail> iterator =calenderItems.iterator();
		while (iterator.hasNext()) {
			CalenderItemDetail calenderItemDetail =iterator.next();
			// Items of any type other than Lesson or Assessment go into neither list.
			if (calenderItemDetail.getType()==  CalenderItemDetail.DataType.Lesson) {
				calenderLesssonItems.add(calenderItemDetail);
			}
			else if (calenderItemDetail.getType()==  CalenderItemDetail.DataType.Assessment) {
				calenderTestsItems.add(calenderItemDetail);
			}
		}
		lsnAdapter = new CustomWeekListView(getApplicationContext(), R.layout.week_custom_list, calenderLesssonItems);
		testsAdapter = new CustomWeekListView(getApplicationContext(), R.layout.week_custom_list, calenderTestsItems);
		
		ListView lessonList = (ListView) layout.findViewById(R.id.week_lesson_list);
		TextView dateText = (TextView) layout.findViewById(R.id.week_date_title);
		CalenderItemDetail itemDetail = (CalenderItemDetail) v.getTag(); 
		Date date =DU.parse(itemDetail.getScheduledDate());
		Calendar _calendar = Calendar.getInstance(Locale.getDefault());
		_calendar.setTime(date);
		IconceptModel.month = _calendar.get(Calendar.MONTH)+1;
		// Header text reads like "Tuesday- 05 MAR 2024": weekday from Date.getDay, day and year
		// formatted, and month name from the 1-based "MM" value minus 1.
		dateText.setText(getWeekDayAsString(date.getDay())+"- "+DU.format(date,"dd")+" "+getMonthAsString(Integer.parseInt(DU.format(date, "MM")) - 1)+" "+DU.format(date,"yyyy") );
		lessonList.setAdapter(lsnAdapter);
		lessonList.setFocusable(true);
		ListView testsList = (ListView) layout.findViewById(R.id.week_tests_list);
		testsList.setAdapter(testsAdapter);
		testsList.setFocusable(true);
		Button markAsCompleted = (Button) layout.findViewById(R.id.mark_complete_btn);
		Button deleteCalenderItem = (Button) layout.findViewById(R.id.delete_item);
		// The buttons belong to the single lower panel, so each call replaces the listeners set by
		// the previous call.
		deleteCalenderItem.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				try {
					deleteCalenderItems(v);
				} catch (Exception e) {
					e.printStackTrace();
					CustomLogger.e(this.getClass().toString(), null, e);
				}
			}
		});
		markAsCompleted.setOnClickListener(new OnClickListener() {
			
			public void onClick	(View v) {
				
				try {
					updateCalenderItems(v);
				} catch (Exception e) {
					CustomLogger.e(this.getClass().toString(), null, e);
				}
			}
		});
		lessonList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				showFile(i,true);
			}
		});
		testsList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				showFile(i,false);
			}
		});
	}

	/**
	 * Does nothing when no items are selected; otherwise deletes each one, closes the DAO in
	 * finally even if a delete throws, clears the selection, and asks the CalenderTabActivity two
	 * parents up to restart.
	 */
	protected void deleteCalenderItems(View v) throws Exception {
		HashMap<Integer,CalenderItemDetail> calenderItemDetails = IconceptModel.selectedWeekItems;
		if(calenderItemDetails.size() != 0) {
			StudyPlanDAO dao = new StudyPlanDAO(getApplicationContext());
			dao.open();
			try {
			for (Map.Entry<Integer, CalenderItemDetail> entry : calenderItemDetails.entrySet()) {
			    // Logs each selected entry to standard output before deleting it.
			    System.out.println("Key = " + entry.getKey() +
			                             ", Value = " + entry.getValue());
				dao.deleteCalenderItem(entry.getValue());
			}
			} finally {
			dao.close();
			}
			IconceptModel.selectedWeekItems = new HashMap<Integer,CalenderItemDetail>();
			((CalenderTabActivity)getParent().getParent()).restartActivity();
		}
	}

	/**
	 * Same flow as deleteCalenderItems, but skips items whose completion string is already "true"
	 * so only open items are marked complete.
	 */
	protected void updateCalenderItems(View v) throws Exception {
		HashMap<Integer,CalenderItemDetail> calenderItemDetails = IconceptModel.selectedWeekItems;
		if(calenderItemDetails.size() != 0) {
			StudyPlanDAO dao = new StudyPlanDAO(getApplicationContext());
			dao.open();
			try {
			for (Map.Entry<Integer, CalenderItemDetail> entry : calenderItemDetails.entrySet()) {
			    CustomLogger.i(this.getClass().toString(),"Key = "+ entry.getKey()+", Value = "+ entry.getValue());
				CalenderItemDetail itemDetail = entry.getValue();
				if(!itemDetail.getIsCompleted().equals("true"))
					dao.markCompleteCalenderItem(entry.getValue());
			}
			} finally {
			dao.close();
			}
			IconceptModel.selectedWeekItems = new HashMap<Integer,CalenderItemDetail>();
			((CalenderTabActivity)getParent().getParent()).restartActivity();
		}
	}

	/**
	 * position is the row index in the tapped list, and isLesson chooses which split list it
	 * indexes.
	 */
	protected void showFile(int position, boolean isLesson) {

		try {
			// The syllabus is loaded from its "/syllabus/" file only when none is loaded or the
			// loaded one has a different id than the item's syllabus.
			if(IconceptModel.syllabus == null ||  IconceptModel.syllabus.id != (isLesson ? calenderLesssonItems
                    .get(position).getSyllabusId() : calenderTestsItems
                    .get(position).getSyllabusId())) {
				IconceptModel.selectedSyllabus = IconceptModel
						.setSyllabus(
								IconceptModel.fetchData(IconceptUtil.getFilePath(isLesson ? calenderLesssonItems
										.get(position).getSyllabusId() : calenderTestsItems
										.get(position).getSyllabusId(),"/syllabus/")),false,false);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, e);
			// On any load failure nothing is launched.
			return;
		}
		IconceptModel.selectedSyllabus = IconceptModel.syllabus;
		if(isLesson) {
			IconceptModel.selectedLesson = IconceptModel.getLessonForGivenId(calenderLesssonItems.get(position).getFileId());
			// Lessons always open at their first content section.
			IconceptModel.selectedContentSection = IconceptModel.selectedLesson.contentSections
					.get(0);
			final Intent intent = new Intent(getApplicationContext(),
					ContentPlayerActivity.class);
            startActivity(intent);
		}
		else {
			SyllabusAssessmentDAO assessmentDAO = new SyllabusAssessmentDAO(this);
			assessmentDAO.open();
			// The assessment is looked up by the item's file id within the current syllabus; a
			// null result launches nothing.
			Assessment assessment= assessmentDAO.getAssessmentForGivenId(calenderTestsItems.get(position).getFileId(),(int) IconceptModel.syllabus.id);
			assessmentDAO.close();
			// Both Lesson and Chapter assessments resolve their node through getLessonForGivenId;
			// other types set neither field.
			if(assessment != null && assessment.getType().name().equals("Lesson")) {
				IconceptModel.selectedLesson = IconceptModel.getLessonForGivenId(calenderTestsItems.get(position).getFileId());
			}
			else if(assessment != null && assessment.getType().name().equals("Chapter")) {
				IconceptModel.selectedChapter = IconceptModel.getLessonForGivenId(calenderTestsItems.get(position).getFileId());
			}
            // The instructions screen is the default, replaced by the report screen when a
            // previous attempt exists.
            Intent intent = new Intent(this, ShowAssessmentIns.class);
            if (assessment != null) {
                IconceptModel.assessmentID = assessment.getId();
                IconceptModel.assessment = assessment;
                IconceptModel.assessAttemptPosition = -1;
                Log.i("AssessmentActivity", "SelectedAssessmentID: " + IconceptModel.assessmentID);

                dataSource = new AssessmentAttemptDAO(this);
                dataSource.open();
                // Chapter and Lesson attempts are looked up by the assessment's node id, and Model
                // attempts by the selected syllabus id.
                if("Chapter".equalsIgnoreCase(assessment.getType().name())){
                    attemptMap = dataSource.getChapterAssesAttemptMap(assessment.getNodeId());
                }
                else if("Model".equalsIgnoreCase(assessment.getType().name())){
                    attemptMap = dataSource.getSyllabusAssessmentAttemptMap(IconceptModel.selectedSyllabus.id);
                }
                else if("Lesson".equalsIgnoreCase(assessment.getType().name())) {
                	attemptMap = dataSource.getChapterAssesAttemptMap(assessment.getNodeId());
                }

                dataSource.close();
                if (attemptMap != null) {
                    List<AssessmentAttempt> attemptList = attemptMap.get(String.valueOf(assessment.getId()));
                    AssessmentAttempt attempt = null;
                    // Only the first attempt in the list is used to load the report.
                    if (attemptList != null && attemptList.size() > 0) {
                        attempt = attemptList.get(0);
                    }
                    if (attempt != null) {
                        IconceptModel.assessAttempt = attempt;
                        IconceptModel.attemptXML = attempt.getAttemptXML();
                        IconceptModel.loadAssessmentXML();
                        intent = new Intent(this, ShowAssessmentReport.class);
                    }
                }

                // When a syllabus is selected but the assessment is not viewable, the expiry alert
                // goes through alertHandler and no screen starts.
                if(IconceptModel.selectedSyllabus != null
                		&& !IconceptModel.isViewableAssessment(assessment.getSyllabusID(),assessment)) {
                	Message m = new Message();
                	m.obj = "Your subscription to this syllabus assessment is expired";
                	alertHandler.sendMessage(m);
                }
                else {
                	startActivity(intent);
                }
            }
		}
	}
}
