/*
 * Lists the current user's study plans as table rows, each with a checkbox whose view id is the
 * plan detail id. Checked ids collect in studyPlanItemIds. Delete joins those ids into a
 * comma-separated string, removes the matching details and plan items through two DAOs, then
 * restarts this screen to rebuild the list. Create opens CreateStudyPlan only while some non-NCERT
 * syllabus still lacks a plan. Cancel returns to the calendar tab.
 */
package com.zallatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zallatia.bo.StudyPlanDetail;
import com.zallatia.bo.Syllabus;
import com.zallatia.database.dao.StudyPlanDAO;
import com.zallatia.database.dao.StudyPlanDetailDAO;
import com.zallatia.model.IconceptModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ManageStudyPlan extends Activity {

	Button createStudyPlan;
	Button delStudyPlan;
	Button cancelStudyPlan;
	/**
	 * Keys are the detail ids of currently checked rows. The value is always true, so only
	 * membership matters.
	 */
	HashMap<Integer, Boolean> studyPlanItemIds = new HashMap<Integer, Boolean>();
	
	public void showAlert(String message) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
		localBuilder.setTitle("LearnNext");
		localBuilder.setMessage(message);
		localBuilder.setPositiveButton("Ok", null);
		localBuilder.setCancelable(true);
		localBuilder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_study_plan);
		
		TableLayout listView = (TableLayout)this.findViewById(R.id.study_plan_list);
		createStudyPlan = (Button) findViewById(R.id.create_study_plan_btn);
		delStudyPlan = (Button) findViewById(R.id.delete_studyplan_btn);
		cancelStudyPlan = (Button) findViewById(R.id.cancel_studyplan_btn);
		
		// Each of the three buttons gets its own copy of this StateListDrawable.
		StateListDrawable states = new StateListDrawable();
		
		Bitmap bitmap= BitmapFactory.decodeResource(getResources(), R.drawable.grey_button);
		byte[] chunk=bitmap.getNinePatchChunk();
		NinePatchDrawable regular = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
		
		Bitmap bitmap2= BitmapFactory.decodeResource(getResources(), R.drawable.grey_button);
		byte[] chunk2=bitmap.getNinePatchChunk();
		NinePatchDrawable clicked = new NinePatchDrawable(bitmap2, chunk2, new Rect(), null);
		
		// StateListDrawable uses the first entry whose states match. The empty state set matches
		// everything, so the pressed entry must be added before it.
		states.addState(new int[] { android.R.attr.state_pressed } ,clicked);
		states.addState(new int[] {}, regular);
		createStudyPlan.setBackgroundDrawable(states.getConstantState().newDrawable(getResources()));
		delStudyPlan.setBackgroundDrawable(states.getConstantState().newDrawable(getResources()));
		cancelStudyPlan.setBackgroundDrawable(states.getConstantState().newDrawable(getResources()));
		
		StudyPlanDetailDAO studyPlanDetailDAO = new StudyPlanDetailDAO(getApplicationContext());
		studyPlanDetailDAO.open();
		// The profile keeps userId as a String. A non-numeric value makes parseInt throw
		// NumberFormatException.
		int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
		ArrayList<StudyPlanDetail> studyPlanDetails = studyPlanDetailDAO.getStudyPlanDeatils(userId);
		studyPlanDetailDAO.close();
	
		for (StudyPlanDetail studyPlanDetail : studyPlanDetails) {
			Syllabus syllabus = IconceptModel.getSyllabusOfId(studyPlanDetail.getSyllabusId());
			
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.study_plan_item, null);

			TextView courseName = (TextView) layout.findViewById(R.id.course_title);
			courseName.setText(syllabus.name);
			TextView startDate = (TextView) layout.findViewById(R.id.startdate_item);
			startDate.setText(studyPlanDetail.getStartDate());
			TextView endDate = (TextView) layout.findViewById(R.id.enddate_item);
			endDate.setText(studyPlanDetail.getEndDate());
			TextView colorView = (TextView) layout.findViewById(R.id.color_item);
			
			// The stored color is converted for Color.parseColor, for example "0xFF0000" becomes
			// "#FF0000".
			colorView.setBackgroundColor(Color.parseColor(studyPlanDetail.getColor().replace("0x", "#")));
			
			CheckBox courseCheckBox = (CheckBox) layout.findViewById(R.id.study_plan_checkbox);
			courseCheckBox.setText(syllabus.name+"StudyPlan");
			// Giving the checkbox the detail id lets the shared click handler recover which plan
			// was toggled through v.getId().
			courseCheckBox.setId(studyPlanDetail.getId());
			courseCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					// Checking adds the id. Unchecking removes it, so the map mirrors the checked
					// boxes.
					if(cb.isChecked()){
						studyPlanItemIds.put(v.getId(), true);
						
					}
					else  if(studyPlanItemIds.containsKey(v.getId())){
						int key = v.getId();
						studyPlanItemIds.remove(key);
					}
				}
			});

			LinearLayout.LayoutParams rowparm=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			listView.addView(layout, rowparm);
		}
		
		createStudyPlan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 List<Syllabus> syllabi = IconceptModel.getUserProfile().syllabi;
				 ArrayList<String> syllabusNames = new ArrayList<String>();
				StudyPlanDetailDAO dao=new StudyPlanDetailDAO(ManageStudyPlan.this);
				dao.open();
				int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
				// These are the ids of syllabi that already have a plan for this user.
				ArrayList<Integer> syllIds = dao.createdStudyPlanSyllabusIds(userId);
				dao.close();
				System.out.println(syllIds+"syllIds>>>>");
				CustomLogger.i(this.getClass().toString(), syllIds+"syllIds>>>>");
				for (Syllabus syllabus : syllabi) {
					
					// The int cast makes contains box the value to Integer, matching the list's
					// element type. A boxed value of another numeric type would never be equal.
					if(!syllabus.isNCERT && !syllIds.contains((int)syllabus.id))
					{
						syllabusNames.add(syllabus.name);
					}
				}
				// The names themselves are unused; only whether any syllabus remains unplanned
				// decides between opening CreateStudyPlan and showing the alert.
				if(!syllabusNames.isEmpty()){
				Intent intent = new Intent(getApplicationContext(), CreateStudyPlan.class);
				startActivity(intent);
				}else
				{
				showAlert("You Have Scheduled All StudyPlans .");
				}
			}
		});
		
		delStudyPlan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With nothing checked the click does nothing.
				if(studyPlanItemIds.size()!=0){
				
				StudyPlanDetailDAO dao = new StudyPlanDetailDAO(getApplicationContext());
				dao.open();
				Integer[] ids = new Integer[studyPlanItemIds.size()];
				
				// Each entry is removed as it is read, so the map is empty afterwards.
				Iterator<Map.Entry<Integer, Boolean>> it = studyPlanItemIds.entrySet().iterator();
				int i = 0;
				StringBuffer str = new StringBuffer();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					System.out.println(pairs.getKey() + " = " + pairs.getValue());
					ids[i] = (Integer) pairs.getKey();
					// For example, ids 5 and 9 build "5,9," with a trailing comma, in HashMap
					// iteration order. The same string goes to both DAOs.
					str.append(ids[i]+",");
					i++;
					it.remove();
				}
				int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
				dao.deleteStudyPlanDetails(str,userId);
				dao.close();
				
				StudyPlanDAO dao2=new StudyPlanDAO(getApplicationContext());
				dao2.open();
				dao2.deleteStudyPlanItems(str,Integer.parseInt(IconceptModel.getUserProfile().userId));
				dao2.close();
				
				
				// The activity restarts itself so the rows are re-read from the database instead
				// of being removed in place.
				Intent intent = new Intent(getApplicationContext(), ManageStudyPlan.class);
				startActivity(intent);
				ManageStudyPlan.this.finish();
				}
				
			}
		});
		
		cancelStudyPlan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), CalenderTabActivity.class);
				// CLEAR_TOP closes any activities above an existing CalenderTabActivity in the
				// task and brings that instance forward.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ManageStudyPlan.this.finish();
			}
		});
		
		
	}
}
