/*
 * Runs the screen for creating a study plan: the user picks an offered syllabus from a spinner,
 * then a start date, an end date and up to three break ranges, each chosen through one shared
 * popup calendar. Pressing create validates the form on the UI thread, builds the plan and its
 * scheduled items on a worker thread, and then swaps in a preview layout that groups the items
 * under date-range headings. Saving writes the plan row and one calendar row per item on another
 * worker thread, then opens the calendar tabs. The steps share state in fields: the eight date
 * text views, where a single space means unset, plus studyPlan, syllabus, list and errorMessage,
 * so validation, scheduling, preview and save must run in that order.
 */
package com.zallatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.bo.StudyPlan;
import com.zallatia.bo.StudyPlanDetail;
import com.zallatia.bo.StudyPlanHoliday;
import com.zallatia.bo.StudyPlanManager;
import com.zallatia.bo.StudyScheme;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.database.dao.StudyPlanDAO;
import com.zallatia.database.dao.StudyPlanDetailDAO;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DU;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.ListViewGenAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CreateStudyPlan extends Activity {

	/**
	 * Inflates the form, the popup calendar and the preview layout.
	 */
	private LayoutInflater inflater1;
	/**
	 * A single calendar serves all eight date fields; selectedPopup decides which field receives
	 * the picked date.
	 */
	private CalendarView calendarView;
	/**
	 * Dates are written here as day/month/year without zero padding, and the text must be exactly
	 * one space for a field to count as unset.
	 */
	private TextView startValue, startBreakValue1, startBreakValue2,
			startBreakValue3, endValue, endBreakValue1, endBreakValue2,
			endBreakValue3;
	/**
	 * Set by getScheduledItems from the syllabus id of the new plan; saveStudyPlan reads its name
	 * as the course name.
	 */
	private Syllabus syllabus;
	/**
	 * Kept after the preview replaces the content view so that back or return restores the form
	 * with its entered values.
	 */
	private View createStudyPlanLayout;
	/**
	 * Preview rows, each a one-entry map from label to flag: true marks a range heading, false
	 * marks a lesson or test row.
	 */
	private ArrayList<HashMap<String, Boolean>> itemList;
	private ListView listView;
	private ListViewGenAdapter itemsAdapter;
	private ArrayList<String> syllabusNames;
	private boolean isPopUpShowing;
	/**
	 * True only while the preview layout is the content view; onKeyDown and the return button read
	 * and clear it.
	 */
	private boolean isPreviewShown;
	private PopupWindow popupWindow;
	private View layout;
	/**
	 * Holds one of the eight keys the calendar listener compares against; each date button sets it
	 * before the popup can show.
	 */
	protected String selectedPopup;
	/**
	 * Scheduled items; each map holds a "date" in dd/MM/yyyy form and may hold "data" (a
	 * SyllabusNode or an Assessment) and "revision". Null means scheduling failed, and
	 * getScheduledItems resets it to null on every run.
	 */
	private ArrayList<HashMap<Object, Object>> list;
	/**
	 * Set by the spinner listener; stays null while nothing has been selected.
	 */
	protected Syllabus selectedSyllabus;
	/**
	 * Maps each offered syllabus name to its syllabus; a later syllabus with the same name
	 * replaces the earlier entry.
	 */
	private HashMap<String, Syllabus> syllMaps = new HashMap<String, Syllabus>();
	/**
	 * Rebuilt by each getScheduledItems run and read by the preview and by saveStudyPlan.
	 */
	private StudyPlan studyPlan;
	/**
	 * Shown when list is null after scheduling; getScheduledItems overwrites it with the reason
	 * for the failure.
	 */
	private String errorMessage="We are not allowed to schedule studyplan for selected dates .Please increase the study dates.";
	/**
	 * Colors are hex strings with a 0x prefix; the preview swaps the prefix for # before
	 * Color.parseColor.
	 */
	public List<String> colorCollection = new ArrayList<String>(Arrays.asList(
	"0xddd9c3", "0xc6d9f0", "0xdbe5f1", "0xf2dcdb", "0xebf1dd", "0xe5e0ec",
			"0xdbeef3", "0xfdeada", "0xb7d984", "0xfff8a7"));
	/**
	 * These five are tried before colorCollection when a new plan picks its color.
	 */
	public List<String> defaultColorCollection = new ArrayList<String>(
			Arrays.asList("0xb8cce4", "0xc4bd97", "0xd8ebe5", "0xe7f1d4",
					"0xd4ead5"));
	public String monthName[] = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
			"JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

	/**
	 * i must be 0 to 11; callers pass the parsed MM value minus 1.
	 */
	public String getMonthAsString(int i) {
		return monthName[i];
	}

	/**
	 * Created during activity construction on the main thread, so its messages run there;
	 * validateStudyPlan posts some alerts through it and shows others directly, and either way the
	 * alert appears only after validation has returned false.
	 */
	public Handler alertHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String value = (String) msg.obj;
			showAlert(value);

		}

	};

	/**
	 * Must run on the UI thread; the Ok button has no listener, so it only closes the dialog.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("LearnNext");
		builder.setMessage(message);
		builder.setPositiveButton("Ok", null);
		builder.setCancelable(true);
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater1 = LayoutInflater.from(this);
		createStudyPlanLayout = inflater1.inflate(R.layout.create_study_plan1,
				null);
		setContentView(createStudyPlanLayout);

		LinearLayout linear2 = (LinearLayout) createStudyPlanLayout
				.findViewById(R.id.dates_layout);
		linear2.getTop();

		// A 200 by 200 popup holding the calendar; with a background drawable set and outside
		// touches allowed, a touch outside the popup dismisses it.
		layout = inflater1.inflate(R.layout.popup_calendar_test, null);
		popupWindow = new PopupWindow(layout, 200, 200);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		calendarView = (CalendarView) layout.findViewById(R.id.calendarView1);
		calendarView
				.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

					@Override
					public void onSelectedDayChange(CalendarView view,
							int year, int month, int dayOfMonth) {

						// CalendarView months are 0-based, hence month + 1; day 7 with month 0
						// gives "7/1/" followed by the year, with no zero padding, which the
						// dd/MM/yyyy parsing later reads back.
						if (selectedPopup.equals("start")) {
							startValue.setText((String.valueOf(dayOfMonth)
									+ "/" + String.valueOf(month + 1) + "/" + String
									.valueOf(year)));
						} else if (selectedPopup.equals("end")) {
							endValue.setText((String.valueOf(dayOfMonth) + "/"
									+ String.valueOf(month + 1) + "/" + String
									.valueOf(year)));
						} else if (selectedPopup.equals("startBreakOne")) {
							startBreakValue1.setText((String
									.valueOf(dayOfMonth) + "/"
									+ String.valueOf(month + 1) + "/" + String
									.valueOf(year)));

						} else if (selectedPopup.equals("startBreakTwo")) {
							startBreakValue2.setText((String
									.valueOf(dayOfMonth) + "/"
									+ String.valueOf(month + 1) + "/" + String
									.valueOf(year)));

						} else if (selectedPopup.equals("startBreakThree")) {
							startBreakValue3.setText((String
									.valueOf(dayOfMonth) + "/"
									+ String.valueOf(month + 1) + "/" + String
									.valueOf(year)));

						} else if (selectedPopup.equals("endBreakOne")) {
							endBreakValue1.setText((String.valueOf(dayOfMonth)
									+ "/" + String.valueOf(month + 1) + "/" + String
									.valueOf(year)));
						} else if (selectedPopup.equals("endBreakTwo")) {
							endBreakValue2.setText((String.valueOf(dayOfMonth)
									+ "/" + String.valueOf(month + 1) + "/" + String
									.valueOf(year)));
						} else if (selectedPopup.equals("endBreakThree")) {
							endBreakValue3.setText((String.valueOf(dayOfMonth)
									+ "/" + String.valueOf(month + 1) + "/" + String
									.valueOf(year)));
						}
					}
				});

		// These lookups run after the listener is registered, which works because the listener
		// only fires on a later user pick.
		startValue = (TextView) createStudyPlanLayout
				.findViewById(R.id.start_date_value);
		startBreakValue1 = (TextView) createStudyPlanLayout
				.findViewById(R.id.start_break_value1);
		startBreakValue2 = (TextView) createStudyPlanLayout
				.findViewById(R.id.start_break_value2);
		startBreakValue3 = (TextView) createStudyPlanLayout
				.findViewById(R.id.start_break_value3);
		endValue = (TextView) createStudyPlanLayout
				.findViewById(R.id.end_date_value);
		endBreakValue1 = (TextView) createStudyPlanLayout
				.findViewById(R.id.end_break_value1);
		endBreakValue2 = (TextView) createStudyPlanLayout
				.findViewById(R.id.end_break_value2);
		endBreakValue3 = (TextView) createStudyPlanLayout
				.findViewById(R.id.end_break_value3);

		// Each start-side button opens the popup 20 px right of itself and 15 px below the top of
		// its date row; end-side buttons skip the 20 px shift.
		Button startbutton = (Button) createStudyPlanLayout
				.findViewById(R.id.start_popup);
		startbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPopup = "start";
				isPopUpShowing = true;
				LinearLayout linear2 = (LinearLayout) createStudyPlanLayout
						.findViewById(R.id.dates_layout);
				showPopUp(v, (int) v.getX() + 20, (int) linear2.getY() + 15);
			}

		});

		Button startBreakbutton1 = (Button) createStudyPlanLayout
				.findViewById(R.id.start_break_popup1);
		startBreakbutton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPopup = "startBreakOne";
				isPopUpShowing = true;
				int x = (int) v.getX();
				int y = v.getTop();
				LinearLayout linear2 = (LinearLayout) createStudyPlanLayout
						.findViewById(R.id.dates_layout1);
				showPopUp(v, v.getX() + 20, linear2.getY() + 15);
			}

		});

		Button startBreakbutton2 = (Button) createStudyPlanLayout
				.findViewById(R.id.start_break_popup2);
		startBreakbutton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPopup = "startBreakTwo";
				isPopUpShowing = true;
				LinearLayout linear2 = (LinearLayout) createStudyPlanLayout
						.findViewById(R.id.dates_layout2);
				int y = (int) linear2.getY();
				showPopUp(v, v.getX() + 20, linear2.getY() + 15);
			}

		});

		Button startBreakbutton3 = (Button) createStudyPlanLayout
				.findViewById(R.id.start_break_popup3);
		startBreakbutton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPopup = "startBreakThree";
				isPopUpShowing = true;
				LinearLayout linear2 = (LinearLayout) createStudyPlanLayout
						.findViewById(R.id.dates_layout3);
				showPopUp(v, v.getX() + 20, linear2.getY() + 15);
			}
		});

		Button endbutton = (Button) createStudyPlanLayout
				.findViewById(R.id.end_popup);
		endbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPopup = "end";
				isPopUpShowing = true;
				LinearLayout linear2 = (LinearLayout) createStudyPlanLayout
						.findViewById(R.id.dates_layout);
				showPopUp(v, v.getX(), linear2.getY() + 15);
			}

		});

		// This button fills endBreakValue1 through the endBreakOne key, whatever its variable name
		// says.
		Button endBreakbutton3 = (Button) createStudyPlanLayout
				.findViewById(R.id.end_break_popup1);
		endBreakbutton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPopup = "endBreakOne";
				isPopUpShowing = true;
				LinearLayout linear2 = (LinearLayout) createStudyPlanLayout
						.findViewById(R.id.dates_layout1);
				showPopUp(v, v.getX(), linear2.getY() + 15);
			}

		});

		Button endBreakbutton1 = (Button) createStudyPlanLayout
				.findViewById(R.id.end_break_popup2);
		endBreakbutton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPopup = "endBreakTwo";
				isPopUpShowing = true;
				LinearLayout linear2 = (LinearLayout) createStudyPlanLayout
						.findViewById(R.id.dates_layout2);
				showPopUp(v, v.getX(), linear2.getY() + 15);
			}

		});

		Button endBreakbutton2 = (Button) createStudyPlanLayout
				.findViewById(R.id.end_break_popup3);
		endBreakbutton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPopup = "endBreakThree";
				isPopUpShowing = true;
				LinearLayout linear2 = (LinearLayout) createStudyPlanLayout
						.findViewById(R.id.dates_layout3);
				showPopUp(v, v.getX(), linear2.getY() + 15);
			}

		});

		Button cancelBtn = (Button) createStudyPlanLayout
				.findViewById(R.id.cancel_studyplan_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to ManageStudyPlan, clearing activities above it, and finishes this one
				// so back does not reopen the form.
				Intent i = new Intent(getApplicationContext(),
						ManageStudyPlan.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}

		});

		Button createdtudyPlanBtn = (Button) createStudyPlanLayout
				.findViewById(R.id.create_studyplan_btn);

		createdtudyPlanBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An exception from validateStudyPlan is logged and stops creation, as does a
				// false return.
				try {
					boolean isStudyPlanValid = validateStudyPlan();
					if (!isStudyPlanValid) {
						return;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					CustomLogger.e(getClass().toString(), null, e2);
					return;
				}

				// The indeterminate dialog stays up until the worker's UI runnable dismisses it.
				final ProgressDialog createStudyPlanDialog = ProgressDialog
						.show(CreateStudyPlan.this, "",
								"Creating LearnNext Study Plan ...", true);

				// Scheduling reads the form fields and fills studyPlan, syllabus, list and
				// errorMessage; any exception is logged, and because list was reset to null first,
				// the alert path below then runs.
				Thread t = new Thread() {
					public void run() {

						try {
							getScheduledItems();
						} catch (Exception e1) {
							e1.printStackTrace();
							CustomLogger.e(getClass().toString(), null, e1);
						}

						// View changes must happen on the UI thread, so the rest of the flow is
						// posted back there.
						runOnUiThread(new Runnable() {
							public void run() {

								if (createStudyPlanDialog.isShowing()) {
									createStudyPlanDialog.dismiss();
								}
								if (list == null) {
									showAlert(errorMessage);
									return;
								}						

								View previewLayout = inflater1
										.inflate(
												R.layout.preview_calendar_layout,
												null);
								setContentView(previewLayout);
								try {
									// If building the rows throws, itemList keeps its earlier
									// value, which is null before the first preview.
									itemList = prepareItemsPreviewList();
								} catch (Exception e) {
									e.printStackTrace();
									CustomLogger.e(getClass().toString(), null,
											e);
								}

								TextView textView = (TextView) previewLayout
										.findViewById(R.id.manageplan_title2);
								textView.setText("Preview - "
										+ studyPlan.getName() + "Study Plan");
								
								TextView courseName = (TextView) previewLayout
										.findViewById(R.id.course_name);
								courseName.setText(studyPlan.getName());
								
								TextView startvalue = (TextView) previewLayout
										.findViewById(R.id.start_date_value);
								startvalue.setText(DU.format(
										studyPlan.getStartDate(), "dd/MM/yyyy"));
								
								TextView endvalue = (TextView) previewLayout
										.findViewById(R.id.end_date_value);
								endvalue.setText(DU.format(
										studyPlan.getEndDate(), "dd/MM/yyyy"));
								
								TextView colorView = (TextView) previewLayout
										.findViewById(R.id.color_source);
								// The stored color uses a 0x prefix, so "0xb8cce4" becomes
								// "#b8cce4" for parsing.
								colorView.setBackgroundColor(Color
										.parseColor(studyPlan.getColor()
												.replace("0x", "#")));
								
								itemsAdapter = new ListViewGenAdapter(
										CreateStudyPlan.this, itemList);
								isPreviewShown = true;
								listView = (ListView) previewLayout
										.findViewById(R.id.preview_calendar_list);
								listView.setAdapter(itemsAdapter);

								Button saveButton = (Button) previewLayout
										.findViewById(R.id.save_studyplan_btn);
								saveButton
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												saveItems();
											}
										});
								Button cancelBtn = (Button) previewLayout
										.findViewById(R.id.cancel_studyplan_btn);
								cancelBtn
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												Intent i = new Intent(
														getApplicationContext(),
														ManageStudyPlan.class);
												i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(i);
												finish();
											}

										});

								Button returnBackBtn = (Button) previewLayout
										.findViewById(R.id.return_back_btn);
								returnBackBtn
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// This restores the form with its entered values.
												// isPreviewShown is cleared here.
												isPreviewShown = false;
												setContentView(createStudyPlanLayout);
											}
										});

							}
						});

					}
				};
				t.start();

			}

		});

		final Spinner spinner = (Spinner) createStudyPlanLayout
				.findViewById(R.id.course_spinner);
		// Syllabi come from the current user profile; ids of syllabi that already have a plan are
		// read from the database so they can be left out.
		List<Syllabus> syllabi = IconceptModel.getUserProfile().syllabi;
		syllabusNames = new ArrayList<String>();

		StudyPlanDetailDAO studyPlanDetailDAO = new StudyPlanDetailDAO(
				CreateStudyPlan.this);
		studyPlanDetailDAO.open();
		// userId is kept as a string in the profile, so a non-numeric value throws
		// NumberFormatException here.
		int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
		ArrayList<Integer> syllIds = studyPlanDetailDAO
				.createdStudyPlanSyllabusIds(userId);
		studyPlanDetailDAO.close();
		System.out.println(syllIds + "syllIds>>>>");
		CustomLogger.i(getClass().toString(), syllIds + "syllIds>>>>");
		ArrayList<Syllabus> editedSyllabi = new ArrayList<Syllabus>();
		// Offer only non-NCERT syllabi that do not have a study plan yet
		for (Syllabus syllabus : syllabi) {
			// The id is cast to int so that contains boxes it to an Integer; a boxed long would
			// never equal the Integer entries in syllIds.
			if (syllabus.isNCERT
					|| (syllIds.contains((int) syllabus.id))) {
				continue;
			}
			syllabusNames.add(syllabus.name);
			syllMaps.put(syllabus.name, syllabus);
		}

		ArrayAdapter aa = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, syllabusNames);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long l) {
				// position indexes syllabusNames, the same list backing the adapter. With no
				// offered syllabi, selectedSyllabus stays null and scheduling throws at
				// selectedSyllabus.name, so list stays null and the error alert appears.
				selectedSyllabus = syllMaps.get(syllabusNames.get(position));

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(aa);
	}

	/**
	 * Saving runs off the UI thread; the dialog is dismissed on the UI thread, and navigation to
	 * the calendar tabs happens only after saveStudyPlan returns.
	 */
	protected void saveItems() {
		final ProgressDialog dialog = ProgressDialog.show(CreateStudyPlan.this,
				"", "Saving Study Plan..", true);
		;

		Thread t = new Thread() {
			@Override
			public void run() {
				saveStudyPlan();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
				Intent i = new Intent(getApplicationContext(),
						CalenderTabActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		};

		t.start();

	}

	/**
	 * While the preview shows, back returns to the form and consumes the key; otherwise the
	 * default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && isPreviewShown) {
			isPreviewShown = false;
			setContentView(createStudyPlanLayout);
			return true;
		}

		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the preview rows, grouping items under headings whose granularity follows the span
	 * from the first to the last item date: a span below 15 uses days, below 90 uses weeks, and
	 * anything larger uses months, so a span of 40 gives weekly headings. list must be non-null
	 * and non-empty, since get(0) throws on an empty list.
	 */
	protected ArrayList<HashMap<String, Boolean>> prepareItemsPreviewList()
			throws Exception {
		HashMap<Object,Object> firstObject=list.get(0);
		HashMap<Object,Object> lastObject=list.get(list.size()-1);
		Date firstItemDate=null;
		Date lastItemDate=null;
		try{
			firstItemDate=DU.parse(String.valueOf(firstObject.get("date")), "dd/MM/yyyy");
			lastItemDate=DU.parse(String.valueOf(lastObject.get("date")), "dd/MM/yyyy");
		}catch (Exception e) {
		}	
		
		
	String mode="month";
		double dateDiff=IconceptModel.dateDiff(lastItemDate,firstItemDate);
		if (dateDiff < 15){
			mode="day";
		}else if (dateDiff < 90){
			mode="week";
		}
		

		ArrayList<HashMap<String, Boolean>> itemList = new ArrayList<HashMap<String, Boolean>>();
		// Starts as a single space, which no generated heading equals, so the first item always
		// adds a heading row.
		String rangeHeading = " ";


		for (int i = 0; i < list.size(); i++) {

			HashMap<Object,Object> item = list.get(i);
			String lessName = "";
			Date date = DU.parse(String.valueOf(item.get("date")), "dd/MM/yyyy");
			// A heading is added only when it differs from the previous one, so a heading repeats
			// if items sharing it are not adjacent in list.
			if (!(rangeHeading.equals(generateRangeHeading(date, mode)))) {

				rangeHeading = generateRangeHeading(date, mode);
				HashMap<String, Boolean> dateMap = new HashMap<String, Boolean>();
				dateMap.put(rangeHeading, true);
				itemList.add(dateMap);

			}
			// Items without "data" add no row of their own, though their date can still add a
			// heading.
			if (item.containsKey("data")) {
			
				HashMap<String, Boolean> lessMap = new HashMap<String, Boolean>();
            	Object itemData=item.get("data");			
				if (itemData instanceof SyllabusNode) {
					
					lessName = ((SyllabusNode)itemData).name;
					// Only the string "true" matches here; any other stored value leaves the name
					// unmarked.
					if (item.containsKey("revision")
							&& item.get("revision").equals("true")) {
						lessName = lessName + " (Revision)";
					}
					lessMap.put(lessName, false);
					itemList.add(lessMap);
				} else if (itemData instanceof Assessment) {

					lessName = ((Assessment)itemData).getName() + " - Test";

					if (item.containsKey("revision")
							&& item.get("revision").equals("true")) {
						lessName = lessName + " (Revision)";
					}
					lessMap.put(lessName, false);
					itemList.add(lessMap);
				}

		}
		}
		return itemList;

	}

	/**
	 * mode is one of the literals "month", "day" or "week" passed from prepareItemsPreviewList.
	 * Parsing through Integer drops zero padding, so day "07" in March gives "7 MAR" in day mode,
	 * and month mode gives the month name plus the four-digit year.
	 */
	private String generateRangeHeading(Date date, String mode) {
		String rangeHeading = "";

		if (mode == "month") {
			rangeHeading = getMonthAsString(Integer.parseInt(DU.format(date,
					"MM")) - 1)
					+ " "
					+ Integer.parseInt(DU.format(date,
							"yyyy"));

		} else if (mode == "day") {
			rangeHeading = Integer.parseInt(DU.format(date, "dd")) + " "
					+ getMonthAsString(Integer.parseInt(DU.format(date, "MM")) - 1);

		} else if (mode == "week") {
			// Date.getDay is 0 for Sunday, so stepping back by it reaches the Sunday on or before
			// the date; adding 7 gives the next Sunday. A Wednesday on day 10 (getDay 3) gives the
			// heading "7 ... - 14 ..." with month names.
			Calendar weekCalendar = Calendar.getInstance();
			weekCalendar.setTime(date);
			weekCalendar.add(Calendar.DATE, -date.getDay());
			Date firstDtOfWeek = weekCalendar.getTime();
			weekCalendar.add(Calendar.DATE, 7);
			Date lastDtOfWeek = weekCalendar.getTime();
			rangeHeading = Integer.parseInt(DU.format(
					firstDtOfWeek, "dd"))
					+ " "
					+ getMonthAsString(Integer.parseInt(DU.format(firstDtOfWeek,
							"MM")) - 1) + " - "+ Integer.parseInt(DU.format(lastDtOfWeek, "dd"))+" "
							+ getMonthAsString(Integer.parseInt(DU.format(lastDtOfWeek,
									"MM")) - 1);
		


		
		}

		return rangeHeading;
	}

	/**
	 * A field counts as unset only when its text is exactly one space. Each break is checked only
	 * after the break before it is unset or lies inside the plan. Only the innermost branch returns true.
	 * Every other path shows an alert and returns false.
	 */
	public boolean validateStudyPlan() throws Exception {

		// Checks run in this order: both plan dates set, end not before start, then for each break
		// in turn both dates or neither, break end not before break start, and break inside the
		// plan.
		if (startValue.getText().equals(" ") || endValue.getText().equals(" ")) {
			showAlert("Choose StartDate and EndDate for StudyPlan.");
		} else if (!startValue.getText().equals(" ")
				&& !endValue.getText().equals(" ")
				&& IconceptModel.dateDiff(
						DU.parse(endValue.getText().toString(), "dd/MM/yyyy"),
						DU.parse(startValue.getText().toString(),
								"dd/MM/yyyy")) < 0) {
			// dateDiff(end, start) < 0 means end falls before start; a message is posted, and the
			// method still falls through to return false.
			Message m = new Message();
			m.obj = "EndDate cannot lessthan StartDate.";
			alertHandler.sendMessage(m);
		} else if ((!startBreakValue1.getText().equals(" ") && endBreakValue1
				.getText().equals(" "))
				|| (startBreakValue1.getText().equals(" ") && !endBreakValue1
						.getText().equals(" "))) {
			Message m = new Message();
			m.obj = "Choose both EndDate and StartDate for StudyBreak";
			alertHandler.sendMessage(m);
		} else if (!startBreakValue1.getText().equals(" ")
				&& !endBreakValue1.getText().equals(" ")
				&& IconceptModel.dateDiff(
						DU.parse(endBreakValue1.getText().toString(),
								"dd/MM/yyyy"),
						DU.parse(startBreakValue1.getText().toString(),
								"dd/MM/yyyy")) < 0) {
			Message m = new Message();
			m.obj = "EndDate cannot lessthan StartDate for StudyBreak.";
			alertHandler.sendMessage(m);
		} else if (startBreakValue1.getText().equals(" ")
				|| IconceptModel.dateDiff(
				DU.parse(startValue.getText().toString(), "dd/MM/yyyy"),
				DU.parse(startBreakValue1.getText().toString(), "dd/MM/yyyy")) < 0
				&& IconceptModel.dateDiff(
						DU.parse(startValue.getText().toString(), "dd/MM/yyyy"),
						DU.parse(endBreakValue1.getText().toString(),
								"dd/MM/yyyy")) < 0
				&& IconceptModel.dateDiff(
						DU.parse(endValue.getText().toString(), "dd/MM/yyyy"),
						DU.parse(startBreakValue1.getText().toString(),
								"dd/MM/yyyy")) > 0
				&& IconceptModel.dateDiff(
						DU.parse(endValue.getText().toString(), "dd/MM/yyyy"),
						DU.parse(endBreakValue1.getText().toString(),
								"dd/MM/yyyy")) > 0) {

			// Break two is only examined once break one is unset or valid, and break two may be
			// set while break one is unset.
			if ((!startBreakValue2.getText().equals(" ") && endBreakValue2
					.getText().equals(" "))
					|| (startBreakValue2.getText().equals(" ") && !endBreakValue2
							.getText().equals(" "))) {
				Message m = new Message();
				m.obj = "Choose both endDate and startDate for StudyBreak";
				alertHandler.sendMessage(m);
			} else if (!startBreakValue2.getText().equals(" ")
					&& !endBreakValue2.getText().equals(" ")
					&& IconceptModel.dateDiff(
							DU.parse(endBreakValue2.getText().toString(),
									"dd/MM/yyyy"),
							DU.parse(startBreakValue2.getText().toString(),
									"dd/MM/yyyy")) < 0) {
				Message m = new Message();
				m.obj = "EndDate cannot lessthan StartDate for StudyBreak";
				alertHandler.sendMessage(m);
			} else if (startBreakValue2.getText().equals(" ")
					|| IconceptModel.dateDiff(
					DU.parse(startValue.getText().toString(), "dd/MM/yyyy"),
					DU.parse(startBreakValue2.getText().toString(),
							"dd/MM/yyyy")) < 0
					&& IconceptModel.dateDiff(
							DU.parse(startValue.getText().toString(),
									"dd/MM/yyyy"),
							DU.parse(endBreakValue2.getText().toString(),
									"dd/MM/yyyy")) < 0
					&& IconceptModel.dateDiff(
							DU.parse(endValue.getText().toString(),
									"dd/MM/yyyy"),
							DU.parse(startBreakValue2.getText().toString(),
									"dd/MM/yyyy")) > 0
					&& IconceptModel.dateDiff(
							DU.parse(endValue.getText().toString(),
									"dd/MM/yyyy"),
							DU.parse(endBreakValue2.getText().toString(),
									"dd/MM/yyyy")) > 0) {

				// Break three follows the same rules; only when it passes too does the method
				// return true.
				if ((!startBreakValue3.getText().equals(" ") && endBreakValue3
						.getText().equals(" "))
						|| (startBreakValue3.getText().equals(" ") && !endBreakValue3
								.getText().equals(" "))) {
					Message m = new Message();
					m.obj = "Choose both endDate and startDate for StudyBreak";
					alertHandler.sendMessage(m);
				} else if (!startBreakValue3.getText().equals(" ")
						&& !endBreakValue3.getText().equals(" ")
						&& IconceptModel.dateDiff(
								DU.parse(endBreakValue3.getText().toString(),
										"dd/MM/yyyy"),
								DU.parse(startBreakValue3.getText().toString(),
										"dd/MM/yyyy")) < 0) {
					Message m = new Message();
					m.obj = "EndDate cannot lessthan StartDate for StudyBreak";
					alertHandler.sendMessage(m);
				} else if (startBreakValue3.getText().equals(" ")
						|| IconceptModel.dateDiff(
						DU.parse(startValue.getText().toString(), "dd/MM/yyyy"),
						DU.parse(startBreakValue3.getText().toString(),
								"dd/MM/yyyy")) < 0
						&& IconceptModel.dateDiff(
								DU.parse(startValue.getText().toString(),
										"dd/MM/yyyy"),
								DU.parse(endBreakValue3.getText().toString(),
										"dd/MM/yyyy")) < 0
						&& IconceptModel.dateDiff(
								DU.parse(endValue.getText().toString(),
										"dd/MM/yyyy"),
								DU.parse(startBreakValue3.getText().toString(),
										"dd/MM/yyyy")) > 0
						&& IconceptModel.dateDiff(
								DU.parse(endValue.getText().toString(),
										"dd/MM/yyyy"),
								DU.parse(endBreakValue3.getText().toString(),
										"dd/MM/yyyy")) > 0) {

					return true;

				} else {
					showAlert("Stydu Break Start and End dates should be in between Studyplan Start and End dates");
				}

			} else {
				showAlert("StudyBreak Start and End dates should be in between Studyplan Start and End dates");
			}

		} else {
			showAlert("StudyBreak Start and End dates should be in between Studyplan Start and End dates");
		}

		return false;

	}

	/**
	 * Runs on the worker thread. It turns each break pair that has both dates set into a holiday,
	 * ensures the selected syllabus XML is loaded, picks a color, parses assessments and schedules
	 * items. Each early return leaves list null with errorMessage set to the reason.
	 */
	protected void getScheduledItems() throws Exception {
		list = null;
		ArrayList<StudyPlanHoliday> holidays = new ArrayList<StudyPlanHoliday>();
		if (!startBreakValue1.getText().equals(" ")
				&& !endBreakValue1.getText().equals(" ")) {
			StudyPlanHoliday h = new StudyPlanHoliday();
			try{
			h.setStartDate(DU.parse(startBreakValue1.getText().toString(),
					"dd/MM/yyyy").getTime());
			h.setEndDate(DU.parse(endBreakValue1.getText().toString(),
					"dd/MM/yyyy").getTime());
			h.setBreakName("break1");
			}catch (Exception e) {
				e.printStackTrace();
			}
			// A parse failure is only printed, and the holiday is still added with whatever fields
			// were set before the failure.
			holidays.add(h);
		}

		if (!startBreakValue2.getText().equals(" ")
				&& !endBreakValue2.getText().equals(" ")) {
			StudyPlanHoliday h = new StudyPlanHoliday();
			try {
				h.setStartDate(DU
						.parse(startBreakValue2.getText().toString(),
								"dd/MM/yyyy").getTime());
				h.setEndDate(DU.parse(endBreakValue2.getText().toString(),
						"dd/MM/yyyy").getTime());
				h.setBreakName("break2");
			} catch (Exception e) {
				e.printStackTrace();
				CustomLogger.e(getClass().toString(), null, e);
			}
			holidays.add(h);
		}

		if (!startBreakValue3.getText().equals(" ")
				&& !endBreakValue3.getText().equals(" ")) {
			StudyPlanHoliday h = new StudyPlanHoliday();
			try {
				h.setStartDate(DU
						.parse(startBreakValue3.getText().toString(),
								"dd/MM/yyyy").getTime());
				h.setEndDate(DU.parse(endBreakValue3.getText().toString(),
						"dd/MM/yyyy").getTime());
				h.setBreakName("break3");
			} catch (Exception e) {
				e.printStackTrace();
				CustomLogger.e(getClass().toString(), null, e);
			}
			holidays.add(h);
		}

		studyPlan = new StudyPlan();
		// Throws if no syllabus has been selected; the caller's catch then leaves list null.
		studyPlan.setName(selectedSyllabus.name);
		studyPlan.setSyllabusId((int) selectedSyllabus.id);
		studyPlan.setHolidayList(holidays);

		try {
			// The syllabus XML is fetched only when no syllabus is loaded or the loaded one has a
			// different id. A failed fetch stops scheduling with an error message.
			if (IconceptModel.syllabus == null
					|| IconceptModel.syllabus.id != selectedSyllabus.id) {
				String syllabusXML = IconceptModel.fetchData(IconceptUtil
						.getFilePath(selectedSyllabus.id, "/syllabus/"));
				IconceptModel.selectedSyllabus = IconceptModel.setSyllabus(
						syllabusXML, false, false);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			errorMessage="Syllabus not available.Check WIFI connection !";
			return;
		}

		studyPlan.setType(StudyPlan.StudyPlanType.Default);

		List<StudyPlanHoliday> holidayList = new ArrayList<StudyPlanHoliday>();
		List<Calendar> lastDateList = new ArrayList<Calendar>();
		// The syllabus is looked up by the plan's id after the fetch above may have loaded it;
		// saveStudyPlan later reads its name.
		syllabus = IconceptModel.getSyllabusOfId(studyPlan
				.getSyllabusId());
		Date startDate = null;
		Date endDate = null;

		// A parse failure is logged and leaves the date null on the plan.
		try {
			startDate = DU.parse(startValue.getText().toString(),
					"dd/MM/yyyy");
			endDate = DU.parse(endValue.getText().toString(), "dd/MM/yyyy");
		} catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e(getClass().toString(), null, e);
		}

		studyPlan.setStartDate(startDate);
		studyPlan.setEndDate(endDate);
		// Existing plans for this user are read only to find the colors already in use.
		StudyPlanDetailDAO studyPlanDetailDAO = new StudyPlanDetailDAO(
				getApplicationContext());
		studyPlanDetailDAO.open();
		int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
		List<StudyPlanDetail> listStudyPlanDetails = studyPlanDetailDAO
				.getStudyPlanDeatils(userId);
		studyPlanDetailDAO.close();
		// Pick the first color not already used by an existing study plan
		List<String> colorOptions = new ArrayList<String>();
		for (String c : defaultColorCollection) {
			colorOptions.add(c);
		}
		for (String c : colorCollection) {
			colorOptions.add(c);
		}
		// Each option appears once, so a single remove is enough even if several existing plans
		// share a color.
		for (StudyPlanDetail stDetail : listStudyPlanDetails) {
			if (colorOptions.contains(stDetail.getColor())) {
				colorOptions.remove(stDetail.getColor());
			}
		}
		// Default colors come first, so a new plan takes the first default not yet used by an
		// existing plan. All 15 entries are tried before any repeats. Once all 15 are taken,
		// the first default color repeats.
		studyPlan.setColor(colorOptions.isEmpty() ? defaultColorCollection.get(0) : colorOptions.get(0));
		StudyScheme studyScheme = new StudyScheme();
		StudyPlanManager studyPlanManager = new StudyPlanManager();
		// Reset before scheduling so values from an earlier run do not carry over.
		IconceptModel.excludedDays=null;
		try {
			// Assessments must parse before scheduling; a failure stops here with the code 0
			// message.
			IconceptUtil.parseAssessmentXMLFile(syllabus.id, this);
		} catch (Exception e) {
			CustomLogger.i("ChapterActivity",
					"Exception during SyllabusAssessment XML parse:"
							+ syllabus.id);
			e.printStackTrace();
			errorMessage="Error occured while creating studyplan (code = 0)";
			return;
		}
		try{
		// The third argument is passed as false; the returned items become both the plan's items
		// and list.
		studyPlan.scheduledItems = studyPlanManager
				.scheduleDefaultStudyPlan(studyPlan, studyScheme,false);

		list = studyPlan.scheduledItems;
		}catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e(getClass().toString(), null, e);
			errorMessage="Syllabus not available.Check WIFI connection !";
			return;
			
		}
		// A null schedule means the items do not fit the chosen dates; the message is reset to the
		// default text, replacing any reason left by an earlier attempt.
		if (list == null) {
			errorMessage="We are not allowed to schedule studyplan for selected dates .Please increase the study dates.";
			return;
		}


	}

	/**
	 * Each date button sets isPopUpShowing to true before calling, so the show branch runs.
	 * startValue only anchors the window; x and y are window coordinates, and if the popup is
	 * already showing, showAtLocation does nothing, so update moves it to the new spot at 200 by
	 * 200.
	 */
	protected void showPopUp(View v, float x, float y) {

		if (isPopUpShowing) {
			isPopUpShowing = true;
			popupWindow.showAtLocation(startValue, Gravity.NO_GRAVITY, (int) x,
					(int) y);
			popupWindow.update((int) x, (int) y, 200, 200);
		} else {
			isPopUpShowing = false;
			popupWindow.dismiss();
		}
	}

	/**
	 * Runs on the save worker thread after a preview, so studyPlan, syllabus and a non-null list
	 * are already set. It inserts the plan row, reads it back to get its generated id and color,
	 * then inserts one calendar row per scheduled item.
	 */
	public void saveStudyPlan() {
		StudyPlanDetailDAO studyPlanDetailDAO = new StudyPlanDetailDAO(
				getApplicationContext());
		studyPlanDetailDAO.open();
		int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
		List<StudyPlanDetail> listStudyPlanDetails = studyPlanDetailDAO
				.getStudyPlanDeatils(userId);
		studyPlanDetailDAO.close();
		StudyPlanDetail studyPlanDetail = new StudyPlanDetail();
		studyPlanDetail.setSyllabusId(studyPlan.getSyllabusId());
		studyPlanDetail.setCourseName(syllabus.name);
		studyPlanDetail.setStartDate(DU.format(studyPlan.getStartDate(),
				"dd/MM/yyyy"));
		studyPlanDetail.setEndDate(DU.format(studyPlan.getEndDate(),
				"dd/MM/yyyy"));
		// The color is picked again from the plans stored now, by the same rule as in
		// getScheduledItems, so it matches the preview unless stored plans changed in between.
		List<String> colorOptions = new ArrayList<String>();
		for (String c : defaultColorCollection) {
			colorOptions.add(c);
		}
		for (String c : colorCollection) {
			colorOptions.add(c);
		}
		for (StudyPlanDetail stDetail : listStudyPlanDetails) {
			if (colorOptions.contains(stDetail.getColor())) {
				colorOptions.remove(stDetail.getColor());
			}
		}
		studyPlanDetail.setColor(colorOptions.isEmpty() ? defaultColorCollection.get(0) : colorOptions.get(0));
		studyPlanDetail.setUserId(userId);

		StudyPlanDetailDAO studyPlanDetailDAO1 = new StudyPlanDetailDAO(this);
		studyPlanDetailDAO1.open();
		studyPlanDetailDAO1.insertStudyPlanDetail(studyPlanDetail);
		// The id and color of the row just inserted are read back through getGeneratedStudyPlan,
		// and every item row below takes them from it.
		StudyPlanDetail sp = studyPlanDetailDAO1.getGeneratedStudyPlan(userId);
		int studyPlanId = sp.getId();
		studyPlanDetailDAO1.close();

		StudyPlanDAO studyPlanDAO = new StudyPlanDAO(this);
		studyPlanDAO.open();
		for (HashMap<Object,Object> item : list) {
			CalenderItemDetail ciDetail = new CalenderItemDetail();
			ciDetail.setSyllabusId(sp.getSyllabusId());
			ciDetail.setStudyPlanId(studyPlanId);
			ciDetail.setColor(sp.getColor());
			ciDetail.setUserId(userId);
			// The revision value is stored in its string form, and "false" is stored when the key
			// is absent.
			if (item.containsKey("revision")) {
				ciDetail.setHasRevision(String.valueOf(item.get("revision")));
			} else {
				ciDetail.setHasRevision("false");
			}

			// Items without "data" are still inserted, with no file id, type or name set.
			if (item.containsKey("data")) {
				Object itemData=item.get("data");
				if (itemData instanceof SyllabusNode) {
					ciDetail.setFileId((int)((SyllabusNode)itemData).id);
					ciDetail.setType(CalenderItemDetail.DataType.Lesson);
					ciDetail.setItemName(((SyllabusNode)itemData).name);

				} else if (itemData instanceof Assessment) {
					ciDetail.setFileId((int)((Assessment)itemData).getId());
					ciDetail.setType(CalenderItemDetail.DataType.Assessment);
					ciDetail.setItemName(((Assessment)itemData).getName());
				}

			}
			if (item.containsKey("date")) {
				String dateVal = String.valueOf(item.get("date"));
				// "7/3/" plus a year splits into day 7 and month 3, which becomes month index 2 in
				// the Date constructor, giving local midnight of that day.
				String[] date = dateVal.split("/");
				int don = Integer.parseInt(date[0]);
				int month = Integer.parseInt(date[1]);
				int year = Integer.parseInt(date[2]);

				// Scheduled date is stored in seconds
				ciDetail.setScheduledDate(new Date(year - 1900, month - 1, don)
						.getTime() / 1000);
			}
			ciDetail.setIsCompleted("false");
			studyPlanDAO.insertItem(ciDetail);
		}
		studyPlanDAO.close();
	}
}
