/*
 * Builds a tabbed screen with one tab per syllabus in the user profile, skipping any whose name
 * contains "ncert" in any letter case. Each tab runs TestReportsActivity and passes it the
 * syllabus ID as a string extra. Tab titles come from an inflated indicator layout, and a
 * tab-change listener resets every title to white before making the selected one black.
 */
package com.zallatia;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zallatia.bo.Syllabus;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import java.util.Iterator;
import java.util.List;

public class TestReportTabActivity extends TabActivity{
	ImageView tabptr1;
	 TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.testreportsample);
		setTabs();	
	}
	
	/* 
	 * This method sets up tabs for the display. 
	 */
	private void setTabs(){
		tabHost = getTabHost();
		List<Syllabus> syllabi = IconceptModel.getUserProfile().syllabi;
		Iterator<Syllabus> iterator = syllabi.iterator();
		while( iterator.hasNext() )
		{
			Syllabus syllabus = iterator.next();
			// The match ignores case and position, so "NCERT Science" and "ncert maths 9" are both
			// left out.
			if( syllabus.name.toLowerCase().contains("ncert") == false )
			{
				addTab(syllabus);
			}
		}
		
		tabHost.setCurrentTab(0);
		//Setting first tab as desired when it loads
		if (tabHost.getTabWidget().getChildCount() > 0) {
			TextView firstSyllabusTabTitle = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);
			firstSyllabusTabTitle.setTextColor(Color.WHITE);//Setting first tab text color as white
		}
		
		//Setting a OnTabChangeListener for Tab which highlights the title of the Selected Tab. 
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Resetting every title first means only the newly selected tab ends up black.
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)	
				// unselected
				{	
					TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title);				
					tv.setTextColor(Color.parseColor("#ffffff")); //unselected				
				}		
				TextView tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(R.id.title);	
				tv.setTextColor(Color.BLACK);//selected
				CustomLogger.i("OnTabChanged:SelectedTab:", tabHost.getCurrentTabTag());
			}
		});
	}
	
	/** 
	 * Adds tab to the <tt>tabHost</tt>
	 */
	private void addTab( Syllabus p_syllabus) {
			
		Intent intent = new Intent(this, TestReportsActivity.class);
		// The ID travels as a string; TestReportsActivity reads this same key and parses it back
		// with Long.parseLong.
		intent.putExtra("SelectedTabSyllabusID", "" + p_syllabus.id);
		// The tag is "tab" plus the ID, such as "tab12"; the listener logs it as the current tab
		// tag.
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + p_syllabus.id);
        // Inflating with the tab widget as parent but attachToRoot false gives the indicator that
        // parent's layout params and leaves the attaching to tabHost.addTab.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.testreporttabindicator, getTabWidget(), false);
        TextView title = (TextView) tabIndicator.findViewById(R.id.title);		
        // Only the label is shortened, so "Mathematics Grade 8" shows as "Maths Grade 8".
        String name = p_syllabus.name.replaceAll("Mathematics", "Maths");
        title.setText(name);		
        title.setTextSize(IconceptUtil.pixelsToSp(this, (float) 15));
        spec.setIndicator(tabIndicator);
        spec.setContent(intent);//Intent for a launching activity in the tab content.
        tabHost.addTab(spec);
	}
}
