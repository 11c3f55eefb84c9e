/*
 * Renders one month of a study plan as a grid of day cells and lets the user open, complete or
 * delete each day's items. onCreate reads month and year from IconceptModel and builds a list of
 * date strings padded with neighbouring-month days. It then fills one cell per entry with items
 * queried from StudyPlanDAO. Clicking an item calls openItemMenu, which shows a popup whose
 * buttons act on IconceptModel.selectedItems and then restart the enclosing CalenderTabActivity.
 * The field flag records whether that popup is open, and month navigation writes month and year
 * back to IconceptModel before relaunching.
 */
package com.zallatia;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.database.dao.AssessmentAttemptDAO;
import com.zallatia.database.dao.StudyPlanDAO;
import com.zallatia.database.dao.SyllabusAssessmentDAO;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.CustomCalenderListview;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MonthCalenderView extends ActivityGroup {
	private static final int SWIPE_MIN_DISTANCE = 20;

	public static String dateTemplate = "MMMM yyyy";
	public Calendar _calendar;
	public HashMap eventsPerMonthMap;
	public SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");
	public DateFormat dateFormatter1 = new DateFormat();
	/**
	 * Used both as the first day of the month when building cal1 and to turn Calendar.DAY_OF_WEEK,
	 * which runs from 1 for Sunday to 7 for Saturday, into a 0-based index matching weekdays.
	 */
	public static final int DAY_OFFSET = 1;
	/**
	 * Attempts for the chosen assessment's scope, keyed by assessment id as a string; written and
	 * read only in showFile.
	 */
	private Hashtable<String, List<AssessmentAttempt>> attemptMap;

	/**
	 * Ordered Sunday first so that index k equals DAY_OF_WEEK minus one and also Date.getDay();
	 * the header row and the popup's day name both rely on this order.
	 */
	public String[] weekdays = new String[] { "Sunday", "Monday", "Tuesday",
			"Wednesday", "Thursday", "Friday", "Saturday" };
	public String[] monthName = new String[] { "JAN", "FEB", "MAR", "APR",
			"MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
	/**
	 * Two-digit month numbers indexed 0 to 11; they form the middle part of every date string in
	 * list, such as "28-04-2024".
	 */
	public String[] months = new String[] { "01", "02", "03", "04", "05",
			"06", "07", "08", "09", "10", "11", "12" };

	/**
	 * Days per month indexed 0 to 11 with February fixed at 28; the callers in onCreate add the
	 * leap day themselves.
	 */
	public int[] daysOfMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30,
			31, 30, 31 };

	public TextView num_events_per_day;
	public Button gridcell;

	protected Toast viewToast;
	/**
	 * One date string per grid cell in display order, in the form day-MM-yyyy with an unpadded
	 * day, for example "1-05-2024"; onCreate consumes it through the running index count.
	 */
	public List<String> list = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ArrayList<String> items;

	public int currentWeekDay;

	private LinearLayout titleLayout;

	public Context _context;

	public int currentDayOfMonth;
	public int prevMonthDays;
	String theday;
	int trailingSpaces = 0;
	int leadSpaces = 0;
	public int daysInMonth;
	int daysInPrevMonth = 0;
	int prevMonth1 = 0;
	int prevYear = 0;
	int nextMonth1 = 0;
	int nextYear = 0;
	/**
	 * Row counter for the grid loop in onCreate, which runs while i < 6: starting at 1 it draws
	 * five rows, 2 gives four rows and 0 gives six.
	 */
	int i = 1;
	private PopupWindow popupItemWindow;
	private View layout;
	/**
	 * Filled by openItemMenu and kept so that showFile can map a position in the popup's lists
	 * back to its item.
	 */
	private ArrayList<CalenderItemDetail> calenderLesssonItems;
	private ArrayList<CalenderItemDetail> calenderTestsItems;
	/**
	 * True while the popup opened by openItemMenu is showing; openItemMenu uses it to choose
	 * between opening and closing.
	 */
	private boolean flag;

	private List<Assessment> displayedAssesList;
	private AssessmentAttemptDAO dataSource;
	ArrayList<CalenderItemDetail> calenderItems = null;
	public int month;
	public int year;
	private ArrayAdapter<CalenderItemDetail> lsnAdapter;
	private ArrayAdapter<CalenderItemDetail> testsAdapter;

	int width1;

	private int width;

	private int height;

	/**
	 * Shows a cancelable dialog whose only button closes it; alertHandler routes its messages
	 * here.
	 */
	public void showAlert(String msg) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(
				MonthCalenderView.this);

		localBuilder.setTitle("LearnNext");

		localBuilder.setMessage(msg);

		localBuilder.setPositiveButton("Ok", null);

		localBuilder.setCancelable(true);
		localBuilder.show();

	}

	/**
	 * Takes a 0-based month index; an index of 12 or more throws ArrayIndexOutOfBoundsException.
	 */
	public int getNumberOfDaysOfMonth(int i) {
		return daysOfMonth[i];
	}

	public String getMonthAsString(int i) {
		return months[i];
	}

	public String getWeekDayAsString(int i) {
		return weekdays[i];
	}

	/**
	 * Returns the two-digit entry from months, the same value as getMonthAsString, so the popup
	 * header shows a month number.
	 */
	public String getMonthName(int i) {
		return months[i];
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntent().getExtras();
		setContentView(R.layout.month_calender_layout);
		DateFormat.format("yyyy-MM-dd", new Date());
		titleLayout = (LinearLayout) findViewById(R.id.week_day_titles);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		layout = layoutInflater.inflate(R.layout.popup_calendar_item, null);
		// Inflated once; every openItemMenu call reuses this view and window at a fixed 550 by 620
		// pixels.
		this.popupItemWindow = new PopupWindow(layout, 550, 620);
		this.popupItemWindow.setFocusable(true);
		// Any dismissal, including one not made through openItemMenu, clears the selection and
		// resets flag so the next item click opens the popup again.
		this.popupItemWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				IconceptModel.selectedItems = new HashMap<Integer, CalenderItemDetail>();
				flag = false;
			}
		});
		Button btn_dismiss = (Button) layout
				.findViewById(R.id.cansel_popup_item);
		// Because flag is true while the popup shows, openItemMenu takes its closing branch here.
		btn_dismiss.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try {
					openItemMenu(v);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		_calendar = Calendar.getInstance(Locale.getDefault());

		// IconceptModel.month is 1-based while the arrays are indexed from 0, hence currentMonth =
		// month - 1.
		month = IconceptModel.month;
		year = IconceptModel.year;
		int currentMonth = month - 1;
		daysInMonth = getNumberOfDaysOfMonth(currentMonth);
		GregorianCalendar cal1 = new GregorianCalendar(year, currentMonth, DAY_OFFSET);
		// December rolls the next month into January of year + 1, and January rolls the previous
		// month back to December of year - 1. Only the general branch adds a leap day to the
		// previous month, because only there can it be February.
		if (currentMonth == 11) {
			prevMonth1 = currentMonth - 1;
			daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth1);
			nextMonth1 = 0;
			prevYear = year;
			nextYear = year + 1;
		} else if (currentMonth == 0) {
			prevMonth1 = 11;
			prevYear = year - 1;
			nextYear = year;
			daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth1);
			nextMonth1 = 1;
		} else {
			prevMonth1 = currentMonth - 1;
			nextMonth1 = currentMonth + 1;
			nextYear = year;
			prevYear = year;
			daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth1);
			if (prevMonth1 == Calendar.FEBRUARY && cal1.isLeapYear(prevYear))
				++daysInPrevMonth;
		}

		// This local variable shadows the field of the same name. DAY_OF_WEEK of the 1st minus one
		// is how many previous-month days precede it; for May 2024 the 1st is a Wednesday, value
		// 4, giving 3.
		int currentWeekDay = cal1.get(GregorianCalendar.DAY_OF_WEEK) - DAY_OFFSET;
		trailingSpaces = currentWeekDay;

		// February of a leap year gets its 29th day.
		if (cal1.isLeapYear(cal1.get(GregorianCalendar.YEAR))
				&& currentMonth == Calendar.FEBRUARY)
			++daysInMonth;

		// a 28-day February starting on Sunday fits in four rows
		if (trailingSpaces == 0 && month == 2 && daysInMonth == 28) {
			i = 2;
		}

		// Loop variables named i shadow the row counter field, which these loops leave untouched.
		// Continuing May 2024, daysInPrevMonth is 30, so this adds days 30 - 3 + 1 + 0 = 28 up to
		// 30, as "28-04-2024" to "30-04-2024".
		for (int i = 0; i < trailingSpaces; i++)
			list.add(String.valueOf(daysInPrevMonth - trailingSpaces
					+ DAY_OFFSET + i)
					+ "-" + getMonthAsString(prevMonth1) + "-" + prevYear);

		for (int i = DAY_OFFSET; i <= daysInMonth; i++)
			list.add(String.valueOf(i) + "-" + getMonthAsString(currentMonth) + "-"
					+ year);

		// The bound is re-read after each add. For May 2024 the list holds 34 entries, one
		// "1-06-2024" is added, and the next check sees 35 % 7 = 0 and stops.
		for (int i = 0; i < list.size() % 7; i++)
			list.add(String.valueOf(i + 1) + "-" + getMonthAsString(nextMonth1)
					+ "-" + nextYear);

		// More than 35 entries need a sixth row, so row counting starts at 0.
		if (list.size() > 35) {
			i = 0;
		}
		// Header row of seven titles in Sunday-first order, matching the leading-day count
		// computed above.
		for (int k = 0; k <= 6; k++) {
			TextView dayOfWeek = new TextView(this);
			LinearLayout.LayoutParams textparam = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f);

			dayOfWeek.setText(getWeekDayAsString(k));
			dayOfWeek.setTextColor(Color.BLACK);
			dayOfWeek.setGravity(Gravity.CENTER);
			dayOfWeek.setTextSize(20);
			CustomLogger.i(getClass().toString(), " k : " + k
					+ " getWeekDayAsString(k) : " + getWeekDayAsString(k));
			titleLayout.addView(dayOfWeek, textparam);
		}

		// This local layout is the grid container; it shadows the field layout, which holds the
		// popup view.
		LinearLayout layout = (LinearLayout) findViewById(R.id.calender_month_item_layout);
		int count = 0;
		// Stores the date of the top-left cell, which can belong to the previous month.
		IconceptModel.monthViewStartDate = list.get(0);

		// Each pass builds one row of seven cells between black strips, taking dates from list at
		// index count.
		while (i < 6) {

			LinearLayout colum = new LinearLayout(this);
			colum.setOrientation(LinearLayout.HORIZONTAL); // linearlayout
															// column
			LinearLayout.LayoutParams colparam1 = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
			width = getApplicationContext().getResources()
					.getDisplayMetrics().widthPixels;
			height = getApplicationContext().getResources()
					.getDisplayMetrics().heightPixels;

			LinearLayout vertLayout = new LinearLayout(this);
			LinearLayout.LayoutParams vertParam = new LinearLayout.LayoutParams(
					2, LayoutParams.FILL_PARENT);
			vertLayout.setBackgroundColor(Color.BLACK);

			colum.addView(vertLayout, vertParam); // adding the black vertical
													// strip

			for (int j = 1; j < 8; j++) {

				LinearLayout boxLayout = new LinearLayout(this);

				boxLayout.setBackgroundColor(Color.WHITE);
				boxLayout.setOrientation(LinearLayout.HORIZONTAL); // linearlayout
																	// row

				LinearLayout verSpacer1 = new LinearLayout(this);
				LinearLayout verSpacer2 = new LinearLayout(this);
				LinearLayout colRow = new LinearLayout(this);

				LinearLayout horSpacer = new LinearLayout(this);

				// Cell sizes come from the screen width split seven ways. With a width of 1280
				// pixels, width / 7 is 182, so each box is 180 by 180, the inner area is 176 by
				// 182, and the item column is 176 by 179 above a 20-pixel strip pinned to the
				// bottom.
				RelativeLayout.LayoutParams rowparams2 = new RelativeLayout.LayoutParams(
						(width / 7) - 6, (width / 7) - 3);
				RelativeLayout.LayoutParams rowparams3 = new RelativeLayout.LayoutParams(
						(width / 7) - 6, (width / 7));
				LinearLayout.LayoutParams rowparams1 = new LinearLayout.LayoutParams(
						(width / 7) - 2, (width / 7) - 2);
				LinearLayout.LayoutParams vertParam2 = new LinearLayout.LayoutParams(
						2, LayoutParams.FILL_PARENT);
				RelativeLayout.LayoutParams horParam = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, 20);

				RelativeLayout vertBox = new RelativeLayout(this);
				rowparams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				horParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				vertBox.addView(colRow, rowparams2);

				vertBox.addView(horSpacer, horParam);

				boxLayout.addView(verSpacer1, vertParam2);

				boxLayout.addView(vertBox, rowparams3);

				boxLayout.addView(verSpacer2, vertParam2);

				colRow.setOrientation(LinearLayout.VERTICAL);

				horSpacer.setBackgroundColor(0xFFDD7762);

				int screenwidth = getApplicationContext().getResources()
						.getDisplayMetrics().widthPixels;

				TextView dayno = new TextView(this);

				dayno.setGravity(Gravity.CENTER);

				Date currdate = null;
				Date todayssdate = null;

				try {
					currdate = DU.parse(String.valueOf(list.get(count)),
							"dd-MM-yyyy");
				} catch (ParseException e1) {
					e1.printStackTrace();
					CustomLogger.e(getClass().toString(), null, e1);
				}
				// Formatting today and parsing it back with the same pattern drops the time of
				// day, so today's cell compares equal rather than earlier.
				try {
					todayssdate = DU.parse(
							DU.format(new Date(), "dd-MM-yyyy"), "dd-MM-yyyy");
				} catch (ParseException e1) {
					e1.printStackTrace();
					CustomLogger.e(getClass().toString(), null, e1);
				}

				// Cells before today, after today and equal to today each get their own
				// background, applied to the day label and both side spacers.
				if ((currdate.getTime()) < (todayssdate.getTime())) {
					dayno.setBackgroundColor(Color.rgb(221, 119, 98));
					verSpacer1.setBackgroundColor(Color.rgb(221, 119, 98));
					verSpacer2.setBackgroundColor(Color.rgb(221, 119, 98));
				} else if ((currdate.getTime()) > (todayssdate.getTime())) {
					dayno.setBackgroundColor(Color.rgb(105, 179, 94));
					verSpacer1.setBackgroundColor(Color.rgb(105, 179, 94));
					verSpacer2.setBackgroundColor(Color.rgb(105, 179, 94));
				} else {
					dayno.setBackgroundColor(Color.rgb(255, 213, 39));
					verSpacer1.setBackgroundColor(Color.rgb(255, 213, 39));
					verSpacer2.setBackgroundColor(Color.rgb(255, 213, 39));
				}

				dayno.setText(list.get(count));

				dayno.setTextColor(Color.WHITE);

				colRow.addView(dayno);

				// A StudyPlanDAO is opened and closed for every cell, 42 times in a six-row month.
				StudyPlanDAO dao1 = new StudyPlanDAO(getApplicationContext());
				dao1.open();

				int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
				
				try {
					// Here the first argument is the cell's date string, passed with false;
					// openItemMenu passes an item id with true instead.
					ArrayList<CalenderItemDetail> dayItems = dao1.getCurrentEventDetails(
							String.valueOf(list.get(count)), false, userId);
					ListView lv = new ListView(this);
					LinearLayout.LayoutParams listparam = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					LinearLayout.LayoutParams listItemparam = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

					listItemparam.setMargins(1, 1, 1, 1);// l,t,r,b

					items = new ArrayList<String>();
					for (CalenderItemDetail calenderItemDetail : dayItems) {

						TextView tv = new TextView(this);
						tv.setSingleLine(false);
						tv.setPadding(5, 0, 5, 0);

						// The view id carries the item id, which openItemMenu reads back through
						// v.getId().
						tv.setId(calenderItemDetail.getId());
						tv.setText(calenderItemDetail.getItemName());

						StateListDrawable statelistDrawable = new StateListDrawable();
						
						// The pressed state is added first because StateListDrawable picks the
						// first matching state set, and the empty set matches every state.
						statelistDrawable.addState(new int[] {
								android.R.attr.state_pressed }, new ColorDrawable(
								 Color.parseColor("#6464ff")));
						// Stored colours carry a 0x prefix that Color.parseColor does not accept,
						// so "0xFF8800" becomes "#FF8800".
						statelistDrawable.addState(new int[] {},
								new ColorDrawable(Color.parseColor(
										calenderItemDetail.getColor().replace("0x",
												"#"))));

						tv.setBackgroundDrawable(statelistDrawable);
						tv.setTextColor(getResources().getColor(
								android.R.color.black));

						// Completion is stored as the string "true"; completed items are struck
						// through.
						if (calenderItemDetail.getIsCompleted().equals("true")) {
							tv.setPaintFlags(tv.getPaintFlags()
									| Paint.STRIKE_THRU_TEXT_FLAG);
						}

						// The tag holds a prebuilt Toast with the item name, shown by the
						// long-click listener below.
						tv.setTag(Toast.makeText(this, tv.getText(),
								Toast.LENGTH_SHORT));

						items.add(tv.getText().toString());

						// Returning true consumes the long press, so the click listener does not
						// also fire.
						tv.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View v) {
								viewToast = (Toast) v.getTag();
								viewToast.show();
								return true;
							}
						});

						tv.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									openItemMenu(v);

								} catch (Exception e) {
									CustomLogger.e(getClass().toString(), null,
											e);
								}
							}
						});

						colRow.addView(tv, listItemparam);

					}

				} catch (java.text.ParseException e1) {
					e1.printStackTrace();
				}
				// Closing sits after the catch, so it also runs when getCurrentEventDetails throws
				// ParseException.
				dao1.close();
				// count advances once per cell, pairing each cell with the next entry in list.
				count++;

				colum.addView(boxLayout, rowparams1);

				LinearLayout divLayout = new LinearLayout(this);

				LinearLayout.LayoutParams verticalparam = new LinearLayout.LayoutParams(
						3, LayoutParams.FILL_PARENT);
				divLayout.setBackgroundColor(Color.BLACK);

				colum.addView(divLayout, verticalparam);
			}
			LinearLayout vertLayout1 = new LinearLayout(this);

			LinearLayout.LayoutParams verticalparam1 = new LinearLayout.LayoutParams(
					2, LayoutParams.FILL_PARENT);
			vertLayout1.setBackgroundColor(Color.BLACK);

			colum.addView(vertLayout1, vertParam); // end of column
			layout.addView(colum, colparam1);

			LinearLayout horzLayout = new LinearLayout(this); // Black
																// horizontal
																// strip
			LinearLayout.LayoutParams horzParam = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 3);// w,h
			horzLayout.setBackgroundColor(Color.BLACK);

			// A 3-pixel black strip separates consecutive rows.
			layout.addView(horzLayout, horzParam);
			i++;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * A month above 11 means December, which wraps to January of the next year. The new values go
	 * to IconceptModel because the relaunched instance reads them there in onCreate.
	 */
	public void launchNextMonth() {
		if (month > 11) {
			month = 1;
			year++;
		} else {
			month = month + 1;
		}

		IconceptModel.month = month;
		IconceptModel.year = year;
		Intent previousCalActivity = new Intent(MonthCalenderView.this,
				MonthCalenderView.class);
		replaceContentView("activity3", previousCalActivity);
	}

	public void launchMonthActivity() {
		Intent previousCalActivity = new Intent(MonthCalenderView.this,
				MonthCalenderView.class);
		replaceContentView("activity3", previousCalActivity);
	}

	/**
	 * Starts the intent inside this ActivityGroup under the id "activity3" with
	 * FLAG_ACTIVITY_CLEAR_TOP, then shows that activity's decor view as this activity's content.
	 * Navigation therefore swaps the embedded view in place.
	 */
	public void replaceContentView(String id, Intent newIntent) {
		View view = getLocalActivityManager().startActivity(id,
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		this.setContentView(view);
	}

	public void launchPrevMonth() {
		// January wraps to December of the previous year.
		if (month <= 1) {
			month = 12;
			year--;
		} else {
			month = month - 1;
		}

		IconceptModel.month = month;
		IconceptModel.year = year;

		Intent previousCalActivity = new Intent(MonthCalenderView.this, MonthCalenderView.class);
		StringBuffer stringBuffer = new StringBuffer();
		replaceContentView("activity3", previousCalActivity);

	}

	/**
	 * Toggles the item popup. When it is closed, this loads the entries for the clicked view's id
	 * and splits them by type into the lesson and test lists. It then shows the popup centred and
	 * fills the header from that item's stored date. When it is open, the popup is dismissed and
	 * the selection cleared.
	 */
	private void openItemMenu(View v) throws Exception {
		if (flag == false) {

			StudyPlanDAO dao1 = new StudyPlanDAO(getApplicationContext());
			dao1.open();
			try {
				int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
				calenderItems = dao1.getCurrentEventDetails(
						String.valueOf(v.getId()), true, userId);

			} catch (Exception e) {
				e.printStackTrace();
				CustomLogger.e(getClass().toString(), null, e);
			} finally {
				dao1.close();
			}

			calenderLesssonItems = new ArrayList<CalenderItemDetail>();
			calenderTestsItems = new ArrayList<CalenderItemDetail>();

			// Entries of any other type go into neither list and are not shown.
			for (CalenderItemDetail planItem : calenderItems) {
				if (planItem.getType() == CalenderItemDetail.DataType.Lesson) {
					calenderLesssonItems.add(planItem);

				} else if (planItem.getType() == CalenderItemDetail.DataType.Assessment) {
					calenderTestsItems.add(planItem);

				}
			}

			lsnAdapter = new CustomCalenderListview(getApplicationContext(),
					R.layout.custom_calender_popup_listview, calenderLesssonItems);
			testsAdapter = new CustomCalenderListview(getApplicationContext(),
					R.layout.custom_calender_popup_listview, calenderTestsItems);
			// An empty BitmapDrawable gives the window a background, which PopupWindow needs
			// before outside touches and the back key can dismiss it.
			this.popupItemWindow.setBackgroundDrawable(new BitmapDrawable());
			this.popupItemWindow
					.setAnimationStyle(R.style.PopupAnimation);
			popupItemWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			ListView lessonListView = (ListView) layout
					.findViewById(R.id.popup_lesson_list);
			

			StudyPlanDAO dao = new StudyPlanDAO(getApplicationContext());
			dao.open();
			long timeInSecs;
			try {
			int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
			// The stored time goes through DU.parse and is formatted as dd/MM/yyyy, and the parts
			// split on / give day, month and year.
			timeInSecs = dao.getDateForCurrentItem(v.getId(), userId);
			} finally {
			dao.close();
			}
			Date date = null;
			date = DU.parse(timeInSecs);
			
			String getDate = DU.format(DU.parse(timeInSecs), "dd/MM/yyyy");
			
			String day_number1 = getDate.split("/")[0];
			
			int day_number = Integer.parseInt(getDate.split("/")[0]);
			int month_year = Integer.parseInt(getDate.split("/")[1]);
			int eventYear = Integer.parseInt(getDate.split("/")[2]);
			

			
			TextView daynumber = (TextView)layout.findViewById(R.id.day_number);
			
			daynumber.setText(day_number1);
			
			
			
			// Date.getMonth is 0-based, matching months. For 7 June 2024 the formatted date is
			// "07/06/2024", the day shows "07", this title reads "06,2024", and getDay returns 5,
			// which shows Friday.
			TextView monthandyear = (TextView)layout.findViewById(R.id.month_year_title);
			
			monthandyear.setText(getMonthName(date.getMonth()) + "," + eventYear);
			
			
			TextView dayname = (TextView)layout.findViewById(R.id.day_name);
			
			dayname.setText(getWeekDayAsString(date.getDay()));
			
			Button markAsCompleted = (Button) layout
					.findViewById(R.id.mark_complete_btn);

			Button deleteCalenderItem = (Button) layout
					.findViewById(R.id.delete_popup_item);

			// Listeners are set again on every opening; setOnClickListener replaces the previous
			// one, so they do not pile up.
			deleteCalenderItem.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					try {
						deleteCalenderItems(v);
					} catch (Exception e) {
						e.printStackTrace();
						CustomLogger.e(getClass().toString(), null, e);
					}

				}
			});

			markAsCompleted.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					try {
						updateCalenderItems(v);
					} catch (Exception e) {
						e.printStackTrace();
						CustomLogger.e(getClass().toString(), null, e);
					}

				}
			});

			// The position indexes calenderLesssonItems, which backs lsnAdapter, so showFile can
			// find the clicked item.
			lessonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					showFile(arg2, true);

				}
			});

			ListView testsListView = (ListView) layout.findViewById(R.id.popup_tests_list);
			testsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					showFile(arg2, false);

				}
			});
			lessonListView.setAdapter(lsnAdapter);
			testsListView.setAdapter(testsAdapter);

			this.popupItemWindow.setFocusable(true);
			this.popupItemWindow.update();

			// Set last, so the next call through an item or the dismiss button takes the closing
			// branch.
			flag = true;

		} else {

			this.popupItemWindow.dismiss();
			IconceptModel.selectedItems = new HashMap<Integer, CalenderItemDetail>();
			this.popupItemWindow.setFocusable(false);
			flag = false;
		}
	}

	/**
	 * Deletes every selected item, resets the popup state and asks the CalenderTabActivity two
	 * parents up to restart; the cast throws if that grandparent is of another type. An empty
	 * selection does nothing and leaves the popup open.
	 */
	protected void deleteCalenderItems(View v) throws Exception {
		HashMap<Integer, CalenderItemDetail> selectedmap = IconceptModel.selectedItems;
		if (selectedmap.size() != 0) {
			StudyPlanDAO dao = new StudyPlanDAO(getApplicationContext());
			dao.open();
			try {
			for (Map.Entry<Integer, CalenderItemDetail> entry : selectedmap
					.entrySet()) {
				System.out.println("Key = " + entry.getKey() + ", Value = "
						+ entry.getValue());
				CustomLogger.i(getClass().toString(), "Key = " + entry.getKey()
						+ ", Value = " + entry.getValue());
				dao.deleteCalenderItem(entry.getValue());
			}
			} finally {
			dao.close();
			}

			IconceptModel.selectedItems = new HashMap<Integer, CalenderItemDetail>();

			popupItemWindow.dismiss();
			IconceptModel.selectedItems = new HashMap<Integer, CalenderItemDetail>();
			popupItemWindow.setFocusable(false);
			flag = false;
			((CalenderTabActivity) MonthCalenderView.this.getParent()
					.getParent()).restartActivity();
		}
	}

	/**
	 * Marks each selected item complete unless its isCompleted is already "true", then closes the
	 * popup and restarts the grandparent as deleteCalenderItems does. An empty selection does
	 * nothing.
	 */
	protected void updateCalenderItems(View v) throws Exception {
		HashMap<Integer, CalenderItemDetail> selectedmap = IconceptModel.selectedItems;

		if (selectedmap.size() != 0) {
			StudyPlanDAO dao = new StudyPlanDAO(getApplicationContext());
			dao.open();

			try {
			for (Map.Entry<Integer, CalenderItemDetail> entry : selectedmap
					.entrySet()) {
				System.out.println("Key = " + entry.getKey() + ", Value = "
						+ entry.getValue());
				CalenderItemDetail item = entry.getValue();
				if (!item.getIsCompleted().equals("true")) {
					dao.markCompleteCalenderItem(entry.getValue());
				}
			}

			} finally {
			dao.close();
			}

			popupItemWindow.dismiss();
			IconceptModel.selectedItems = new HashMap<Integer, CalenderItemDetail>();
			popupItemWindow.setFocusable(false);
			flag = false;
			((CalenderTabActivity) MonthCalenderView.this.getParent()
					.getParent()).restartActivity();
		}

	}

	/**
	 * Opens the item at position arg2 of the lesson or test list. The syllabus file is loaded only
	 * when none is loaded or its id differs from the item's; if loading fails, the error is logged
	 * and nothing opens.
	 */
	protected void showFile(int arg2, boolean isLesson) {
		try {
			if (IconceptModel.syllabus == null
					|| IconceptModel.syllabus.id != (isLesson == true ? calenderLesssonItems
							.get(arg2).getSyllabusId() : calenderTestsItems.get(
							arg2).getSyllabusId())) {
				IconceptModel.setSyllabus(IconceptModel.fetchData(IconceptUtil
						.getFilePath(
								isLesson == true ? calenderLesssonItems.get(
										arg2).getSyllabusId()
										: calenderTestsItems.get(arg2)
												.getSyllabusId(), "/syllabus/")),
						false, false);
			}
		} catch (Exception e1) {
			CustomLogger.e(getClass().toString(), null, e1);
			return;
		}
		IconceptModel.selectedSyllabus = IconceptModel.syllabus;

		// Lessons open in ContentPlayerActivity at their first content section.
		if (isLesson) {
			IconceptModel.selectedLesson = IconceptModel
					.getLessonForGivenId(calenderLesssonItems.get(arg2)
							.getFileId());
			IconceptModel.selectedContentSection = IconceptModel.selectedLesson.contentSections
					.get(0);
			Intent ccIntent = new Intent(getApplicationContext(),
					ContentPlayerActivity.class);
			startActivity(ccIntent);

		} else {
			// The assessment is looked up by the item's file id within the loaded syllabus; if
			// none is found, nothing is launched.
			Assessment assessment = null;
			SyllabusAssessmentDAO assessmentDAO = new SyllabusAssessmentDAO(
					MonthCalenderView.this);
			assessmentDAO.open();
			assessment = assessmentDAO.getAssessmentForGivenId(
					calenderTestsItems.get(arg2).getFileId(),
					(int) IconceptModel.syllabus.id);
			assessmentDAO.close();
			// Lesson-type assessments set selectedLesson and chapter-type ones set
			// selectedChapter, both resolved through getLessonForGivenId.
			if (assessment != null && assessment.getType().name().equals("Lesson")) {
				IconceptModel.selectedLesson = IconceptModel
						.getLessonForGivenId(calenderTestsItems.get(arg2)
								.getFileId());
			} else if (assessment != null && assessment.getType().name().equals("Chapter")) {
				IconceptModel.selectedChapter = IconceptModel
						.getLessonForGivenId(calenderTestsItems.get(arg2)
								.getFileId());
			}
			Intent intent = new Intent(MonthCalenderView.this,
					ShowAssessmentIns.class);
			if (assessment != null) {
				IconceptModel.assessmentID = assessment.getId();
				IconceptModel.assessment = assessment;
				IconceptModel.assessAttemptPosition = -1;
				CustomLogger.i("AssessmentActivity",
						"SelectedAssessmentID: "
								+ IconceptModel.assessmentID);

				dataSource = new AssessmentAttemptDAO(MonthCalenderView.this);
				dataSource.open();

				// Chapter and Lesson assessments look up attempts by node id, and Model ones by
				// syllabus id.
				if ("Chapter".equalsIgnoreCase(assessment.getType().name())) {
					attemptMap = dataSource.getChapterAssesAttemptMap(assessment.getNodeId());
				} else if ("Model".equalsIgnoreCase(assessment.getType()
						.name())) {
					attemptMap = dataSource.getSyllabusAssessmentAttemptMap(IconceptModel.selectedSyllabus.id);
				} else if ("Lesson".equalsIgnoreCase(assessment.getType().
						name())) {
					attemptMap = dataSource
							.getChapterAssesAttemptMap(assessment.getNodeId());
				}

				dataSource.close();

				if (attemptMap != null) {
					List<AssessmentAttempt> lst = attemptMap
							.get(String.valueOf(assessment.getId()));
					AssessmentAttempt attempt = null;

					if (lst != null && lst.size() > 0) {
						attempt = lst.get(0);
					}

					// When an attempt exists, its XML is loaded and the report screen replaces the
					// instructions screen.
					if (attempt != null) {
						IconceptModel.assessAttempt = attempt;
						IconceptModel.attemptXML = attempt.getAttemptXML();
						IconceptModel.loadAssessmentXML();
						intent = new Intent(MonthCalenderView.this,
								ShowAssessmentReport.class);
					}
				}

				// An expired subscription shows an alert through alertHandler and returns without
				// starting either screen.
				if(IconceptModel.selectedSyllabus != null) {
					if(IconceptModel.isViewableAssessment(assessment.getSyllabusID(),assessment) == false){
						Message m = new Message();
						m.obj = "Your subscription to this syllabus assessment is expired";
						alertHandler.sendMessage(m);
						return;
					}
				}
				startActivity(intent);
			}
		}
	}

	

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the thread that constructs
	 * this activity, and handleMessage, and with it showAlert, runs there.
	 */
	public Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msgString = (String)msg.obj;
			showAlert(msgString);
		}
	};


	int height1;
	GestureDetector gestureDetector = null;

}
