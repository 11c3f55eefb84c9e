/*
 * Shows the instruction screen that comes before an assessment, using the assessment held in the
 * shared IconceptModel field. onCreate first asks setAssessmentInstructions for the instruction
 * strings and closes the screen if there is no assessment. It then fills the name, duration and
 * marks views and adds one TextView per instruction to the bluebottom layout, each placed below
 * the one before. The go button opens StartAssessmentActivity and closes this screen; the cancel
 * button only closes it.
 */
package com.zallatia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallatia.bo.Assessment;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import java.util.ArrayList;
import java.util.List;

public class ShowAssessmentIns extends MenuActivity {

	/**
	 * Filled in onCreate from setAssessmentInstructions. It is null only when there is no
	 * assessment, and in that case onCreate finishes before the list is read.
	 */
	List<String> instructions=null;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		float sp = getResources().getDisplayMetrics().scaledDensity;
		setContentView(R.layout.assessins);
		ImageView iv = (ImageView) findViewById(R.id.ln_cobrand_img);
		LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		Assessment assessment = IconceptModel.assessment;
		// The instructions are built before the null check because setAssessmentInstructions
		// handles a null assessment itself by returning null. The early return then keeps every
		// later line from using a null assessment or a null list.
		instructions = setAssessmentInstructions(assessment);
		if(assessment == null){
			finish();
			return;
		}
		RelativeLayout bluebottom = (RelativeLayout)findViewById(R.id.bluebottom);
		
		TextView board_name = (TextView)findViewById(R.id.report_name);
		// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so each size set this way is read in dp after
		// conversion by IconceptUtil.pixelsToSp.
		board_name.setTextSize(1, IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
		
		TextView assessName = (TextView)findViewById(R.id.assessName);
		assessName.setText(assessment.getName());
		assessName.setTextSize(1, IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
		
		TextView totalTime = (TextView) findViewById(R.id.totalTime);
		totalTime.setTextColor(Color.WHITE);
		totalTime.setTextSize(1, IconceptUtil.pixelsToSp(this, Float.valueOf(14)));
		
		TextView totalmins = (TextView) findViewById(R.id.time);
		totalmins.setText(assessment.getDuration()+" mins");
		totalmins.setTextSize(1, IconceptUtil.pixelsToSp(this, Float.valueOf(14)));
		totalmins.setTextColor(Color.WHITE);
		
		TextView marks = (TextView) findViewById(R.id.marks);
		marks.setTextColor(Color.WHITE);
		marks.setTextSize(1, IconceptUtil.pixelsToSp(this, Float.valueOf(14)));
		
		TextView marksInt = (TextView) findViewById(R.id.marksInt);
		// The int cast drops any fractional part of the marks, so a value of 24.5 would show as
		// 24.
		String marks1 = String.valueOf((int)(assessment.getMarks()));
		marksInt.setText(marks1);
		marksInt.setTextColor(Color.WHITE);
		marksInt.setTextSize(1, IconceptUtil.pixelsToSp(this, Float.valueOf(14)));
		
		
		TextView insH = (TextView) findViewById(R.id.insHeader);
		insH.setTextColor(Color.WHITE);
		
		// The header's layout is set in code so it sits below totalTime, aligned to its left edge,
		// with fixed top and left margins; the instruction rows below align to this header.
		RelativeLayout.LayoutParams insHrl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		insHrl.topMargin = (int) IconceptUtil.pixelsToSp(this, 25f);
		insHrl.leftMargin = (int) IconceptUtil.pixelsToSp(this, 34f);
		insHrl.addRule(RelativeLayout.ALIGN_LEFT, totalTime.getId());
		insHrl.addRule(RelativeLayout.BELOW, totalTime.getId());
		insH.setLayoutParams(insHrl);
		
		insH.setTextSize(1, IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
		// Shorter lists get more spacing: four or fewer instructions use a margin of 20, more use
		// 10. A system-evaluated Standard assessment gives 4 rows and 20, while a non-evaluated
		// Standard one gives 6 rows and 10.
		float insTopMargin = 0f;
		if(instructions!=null){
			if(instructions.size() <=4)
				insTopMargin = 20f;
			else
				insTopMargin = 10f;
		}
		TextView ins1,lastAdded=null;
		// The list cannot be null here, because the null case returned earlier.
		for(int i=0;i<instructions.size();i++){
			ins1 = new TextView(bluebottom.getContext());
			// Ids 1 to n are assigned so that the next row's BELOW rule can refer to this row by
			// id.
			ins1.setId(i+1);
			ins1.setText(instructions.get(i));
			ins1.setTextSize(1, IconceptUtil.pixelsToSp(this, Float.valueOf(15)));
			ins1.setTextColor(Color.WHITE);
			
			RelativeLayout.LayoutParams ins1rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ins1rl.topMargin = (int) IconceptUtil.pixelsToSp(this, insTopMargin);
			ins1rl.addRule(RelativeLayout.ALIGN_LEFT, insH.getId());
			// The first row hangs below the header and each later row below lastAdded, which
			// stacks the rows vertically in list order.
			if(i==0){
				ins1rl.addRule(RelativeLayout.BELOW, insH.getId());
				ins1.setLayoutParams(ins1rl);
			}else{
				ins1rl.addRule(RelativeLayout.BELOW, lastAdded.getId());
				ins1.setLayoutParams(ins1rl);
			}
			bluebottom.addView(ins1);
			lastAdded = ins1;
		}
		
		TextView continue1 = (TextView) findViewById(R.id.continue1);
		continue1.setTextSize(1, IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
		TextView cancelText = (TextView) findViewById(R.id.canceltext);
		cancelText.setTextSize(1, IconceptUtil.pixelsToSp(this, Float.valueOf(16)));
		ImageButton ib1 = (ImageButton) findViewById(R.id.go);
		ib1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Finishing after starting the assessment removes this screen from the back stack,
				// so pressing back from the assessment does not return here.
				Intent intent = new Intent(v.getContext(),StartAssessmentActivity.class);
				startActivity(intent);
				finish();
			}
			
		});
		ImageButton ib2 = (ImageButton) findViewById(R.id.cancel);
		ib2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
	
	/**
	 * Builds numbered instruction lines from the assessment's type and whether the system
	 * evaluates it. It returns null for a null assessment and a new list otherwise. Standard
	 * assessments get six lines when not system-evaluated and four when they are; other types get
	 * five and three.
	 */
	public List<String> setAssessmentInstructions(Assessment assessment){
		List<String> instructions = new ArrayList<String>();
		if(assessment == null ) {
			CustomLogger.i("ShowAssessmentIns", "Assessment XML is NULL");
			instructions = null;
		} else {
			
			String bluePrintQuesCnt = null;
			// The blueprint question count is set only for Standard assessments whose lower-cased
			// syllabus name contains science (27) or maths (30). It is used in the second line of
			// the system-evaluated Standard instructions.
			if(assessment.getType().equals(Assessment.AssessmentType.Standard)){
				
				if(assessment.getSyllabusName().toLowerCase().contains("science")){
					
					   bluePrintQuesCnt =String.valueOf("27");
					
				} else if(assessment.getSyllabusName().toLowerCase().contains("maths")|| assessment.getSyllabusName().toLowerCase().contains("mathematics")){
					
					   bluePrintQuesCnt =String.valueOf("30");
					 
				}
			}
			
			if(assessment.getType() == Assessment.AssessmentType.Standard) {
				
				if(assessment.isSystemEvaluated()==false){
				
				instructions.add("1) All questions are compulsory.");
				instructions.add("2) You may write the answers in a paper of your own.");
				instructions.add("3) The system will not evaluate your responses.");
				instructions.add("4) Once you have completed the test, you can review your answers with the solution provided for each question.");
				instructions.add("5) The questions are made according to the CBSE blue print.");
				instructions.add("6) You are advised not to use calculators or any other help while answering.");
				
				} else {
					instructions.add("1) All questions are compulsory.");
					instructions.add("2) Actual "+bluePrintQuesCnt+" questions of CBSE exam are split into "+assessment.getTotalQuestions()+" objective type questions.");
					instructions.add("3) The questions are made according to the CBSE blue print."); 
					instructions.add("4) You are advised not to use calculators or any other help while answering the model paper.");
				}
				
			} else{
				
				if(assessment.isSystemEvaluated()==false){
					
					instructions.add("1) All questions are compulsory");
					instructions.add("2) You may write the answers in a paper of your own.");
					instructions.add("3) The system will not evaluate your responses.");
					instructions.add("4) Once you have completed the test, you can review your answers with the solution provided for each question.");
					instructions.add("5) You are advised not to use calculators or any other help while answering.");
					
				} else {
					instructions.add("1) All questions are compulsory.");
					// The count comes from the assessment's total questions, so an assessment with
					// 25 questions gives "consist of 25 questions."
					instructions.add("2) The question paper consist of " + assessment.getTotalQuestions()+" questions.");
					instructions.add("3) Use of calculator is not permitted. However, you may refer to mathematical tables.");
				}
			}	
		}		
		
		
		return instructions;
	}
	
	@Override	
	protected void onStart() {
		super.onStart();
		// Logs memory use under this class's name each time the screen starts, and again when it
		// stops.
		IconceptUtil.showMemoryStats(this,ShowAssessmentIns.class,"onStart()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		IconceptUtil.showMemoryStats(this,ShowAssessmentIns.class,"onStop()");
	}
	
}
