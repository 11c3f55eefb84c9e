/*
 * Hosts a two-tab calendar screen, Month and Week, each running as an embedded activity, under a
 * header showing today's day of the month. The previous and next buttons and horizontal flings on
 * the tab content all reach showPrevView or showNextView. Those methods check which embedded
 * activity is current and move it by one month or one week. Switching tabs makes the newly shown
 * calendar relaunch its view, and restartActivity does the same for the current one.
 */
package com.zallatia;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.zallatia.model.IconceptModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalenderTabActivity extends TabActivity {
	private TabHost tabHost;
	TextView current_date;

	public GestureDetector gestureDetector;
	private static final int SWIPE_MIN_DISTANCE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calender_main_layout);

		current_date = (TextView) findViewById(R.id.today1);

		/** It will set the current date  */
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		// The "dd" pattern gives a two-digit day, so on the 7th the header reads 07.
		Date d = new Date();
		System.out.println(sdf.format(d));
		current_date.setGravity(Gravity.CENTER);
		current_date.setText(sdf.format(d));

		Button manage_btn = (Button) findViewById(R.id.calender_manage_btn);
		
		StateListDrawable states = new StateListDrawable();
		// Each grey button image is decoded as a bitmap and rebuilt as a NinePatchDrawable from
		// its nine-patch chunk, so it stretches according to its patch marks.
		Bitmap originalImage = BitmapFactory.decodeResource(getResources(), R.drawable.grey_button);
	    byte[] chunk = originalImage.getNinePatchChunk();
	    NinePatchDrawable normalDrawable = new NinePatchDrawable(originalImage, chunk, new Rect(), null);
	    
	    Bitmap originalImage1 = BitmapFactory.decodeResource(getResources(), R.drawable.grey_button_reverse);
	    byte[] chunk1 = originalImage1.getNinePatchChunk();
	    NinePatchDrawable invertedDrawable = new NinePatchDrawable(originalImage1, chunk1, new Rect(), null);
		
	    // StateListDrawable uses the first matching entry, so the pressed state must come before
	    // the empty set, which matches every state.
	    states.addState(new int[] {android.R.attr.state_pressed}, invertedDrawable);
	    states.addState(new int[] {}, normalDrawable);
	    manage_btn.setBackgroundDrawable(states);
		
		manage_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				manageStudyPlan();
			}
		});


		Button hmBtn = (Button)findViewById(R.id.home_btn);
		StateListDrawable homeStateListDrawable = new StateListDrawable();
		homeStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.home_over));
		homeStateListDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.home));
		hmBtn.setBackgroundDrawable(homeStateListDrawable);
		hmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StudyClassActivity.firsttime = true;
				Intent intent = new Intent(v.getContext(), StudyClassActivity.class);
				startActivity(intent);
			}
		});

		gestureDetector = new GestureDetector(new MyGestureDetector());
		IconceptModel.gestureDetector = gestureDetector;
		View mainview = findViewById(android.R.id.tabcontent);

		mainview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touches on the tab content go to the gesture detector, whose listener turns
				// horizontal flings into month or week steps.
				return gestureDetector.onTouchEvent(event);
			}
		});

		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		tabHost.setOnTabChangedListener(new OnTabChangeListener(){

			@Override
			public void onTabChanged(String arg0) {
				// The tag names the tab, and getLocalActivityManager returns the activity embedded
				// under that tag. Its launch method is then called, so the view is rebuilt on each
				// switch.
				if (arg0.equals("Month")) {
					MonthCalenderView nca = (MonthCalenderView)getLocalActivityManager().getActivity("Month");
					Intent it = new Intent(nca,MonthCalenderView.class);
					nca.launchMonthActivity();
				}else if (arg0.equals("Week")) {
					WeekCalenderView nca = (WeekCalenderView)getLocalActivityManager().getActivity("Week");
					Intent it = new Intent(nca,WeekCalenderView.class);
					nca.launchWeekActivity();
				}
			}

		});

		Button prev = (Button) findViewById(R.id.prev_month_btn);
		prev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					showPrevView();
				} catch (Exception e) {
					e.printStackTrace();
					CustomLogger.e(getClass().toString(), null, e);
				}
			}
		});

		Button next = (Button) findViewById(R.id.next_month_btn);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					showNextView();
				} catch (Exception e) {
					e.printStackTrace();
					CustomLogger.e(getClass().toString(), null, e);
				}
			}
		});

		// Each tab gets an inflated indicator titled with its tag, and an intent as its content,
		// so the tab runs MonthCalenderView or WeekCalenderView as an embedded activity.
		TabHost.TabSpec spec1=tabHost.newTabSpec("Month");
		View v = LayoutInflater.from(this).inflate(R.layout.month_tab_indicator, getTabWidget(), false);
		LinearLayout tabview=(LinearLayout)v.findViewById(R.id.tabView);
		TextView tv = (TextView)v.findViewById(R.id.title);
		tv.setText("Month");
		spec1.setIndicator(v);
		Intent it2 = new Intent(this, MonthCalenderView.class);
		spec1.setContent(it2);

		TabHost.TabSpec spec2=tabHost.newTabSpec("Week");
		v = LayoutInflater.from(this).inflate(R.layout.week_tab_indicator, getTabWidget(), false);
		tabview=(LinearLayout)v.findViewById(R.id.tabView);
		tv = (TextView)v.findViewById(R.id.title);
		tv.setText("Week");
		spec2.setIndicator(v);
		final Intent it3 = new Intent(this, WeekCalenderView.class);
		spec2.setContent(it3);

		tabHost.addTab(spec1);
		tabHost.addTab(spec2);

		// Any extras on the starting intent, whatever they hold, open the Week tab at index 1;
		// otherwise the Month tab at index 0 is shown.
		if (getIntent().getExtras() != null) {
			tabHost.setCurrentTab(1);
		}else{
			tabHost.setCurrentTab(0);
		}

	}

	protected void manageStudyPlan() {
		Intent intent = new Intent(this,ManageStudyPlan.class);
		startActivity(intent);
	}

	/**
	 * Acts on whichever embedded activity is current: a month view moves one month ahead and a
	 * week view one week ahead, while any other activity is left alone.
	 */
	protected void showNextView() throws Exception{
		if (getCurrentActivity() instanceof MonthCalenderView) {

			MonthCalenderView mcv = (MonthCalenderView) getCurrentActivity();
			mcv.launchNextMonth();

		} else if (getCurrentActivity() instanceof WeekCalenderView) {
			WeekCalenderView wcv = (WeekCalenderView) getCurrentActivity();
			wcv.moveToNextWeek();
		}
	}

	/**
	 * Mirrors showNextView, moving the current month or week view one step back.
	 */
	protected void showPrevView() throws Exception {
		if (getCurrentActivity() instanceof MonthCalenderView) {

			MonthCalenderView mcv = (MonthCalenderView) getCurrentActivity();
			mcv.launchPrevMonth();

		} else if (getCurrentActivity() instanceof WeekCalenderView) {
			WeekCalenderView wcv = (WeekCalenderView) getCurrentActivity();
			wcv.moveToPrevWeek();
		}
	}

	public class MyGestureDetector extends SimpleOnGestureListener implements OnClickListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Horizontal travel beyond SWIPE_MIN_DISTANCE sets the direction. Starting at x 200
			// and ending at 150 gives 50 > 5, a leftward fling, so the next period is shown. Going
			// from 150 to 200 shows the previous period, and moves of 5 pixels or less do nothing.
			if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE) {
				try {
					showNextView();
				} catch (Exception e) {
					CustomLogger.e(getClass().toString(), null, e);
				}
			} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE) {
				try {
					showPrevView();
				} catch (Exception e) {
					CustomLogger.e(getClass().toString(), null, e);
				}
			}
			return false;
		}

		public void onClick(View v) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
	}

	@Override
	protected void onDestroy() {
		// Calendar.MONTH counts from zero, so adding one stores March as 3. Together with the
		// current year, this resets the shared month and year to today when the calendar closes.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		IconceptModel.month=cal.get(Calendar.MONTH)+1;
		IconceptModel.year=cal.get(Calendar.YEAR);
		super.onDestroy();
	}

	/**
	 * Relaunches the current week or month view so it redraws; other activities are ignored.
	 */
	public void restartActivity() throws Exception {

		if (getCurrentActivity() instanceof WeekCalenderView) {

			WeekCalenderView wcv = (WeekCalenderView) getCurrentActivity();
			wcv.launchWeekActivity();

		} else if (getCurrentActivity() instanceof MonthCalenderView) {
			MonthCalenderView mcv = (MonthCalenderView) getCurrentActivity();
			mcv.launchMonthActivity();
		}
	}
}
