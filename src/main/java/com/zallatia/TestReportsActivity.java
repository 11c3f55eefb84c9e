/*
 * Shows lesson-test and model-test performance for one syllabus, chosen by the
 * "SelectedTabSyllabusID" string extra. onCreate resolves the syllabus through IconceptModel,
 * sizes and styles the text views, and reads the syllabus's lesson and standard assessment lists
 * with SyllabusAssessmentDAO. setTestReport then fills in the totals and reads every attempt for
 * the syllabus through AssessmentAttemptDAO. It averages scores per test type and overall, and it
 * enables each section's view-details button only when that type has attempts. viewDetails opens
 * TestReportsViewDetails for the syllabus with a Lesson or Model test type.
 */
package com.zallatia;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.bo.Syllabus;
import com.zallatia.database.dao.AssessmentAttemptDAO;
import com.zallatia.database.dao.SyllabusAssessmentDAO;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TestReportsActivity extends MenuActivity {

	/**
	 * Set in onCreate; setTestReport and viewDetails read its id and name directly.
	 */
	Syllabus syllabus = null;

	/** * Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);					
		setContentView(R.layout.test_report_frame1);

		// getExtras returns null when the launching intent carried no extras, so this activity
		// must be started with the syllabus ID extra, as the tab screen does.
		Bundle extras = getIntent().getExtras();
		CustomLogger.i("TestReportsActivity:SelSyllID:",extras.getString("SelectedTabSyllabusID")+"");
		String syllIDStr = extras.getString("SelectedTabSyllabusID");
		//Assign Syllabus
		syllabus = IconceptModel.getSyllabusOfId(Long.parseLong(syllIDStr));
		SyllabusAssessmentDAO syllabusAssessmentDao = null;
		//This holds all Assessment of the syllabus;
		List<Assessment> lsnAssessments = null, stdAssessments = null;

		View lesson_part = findViewById(R.id.lesson_layout);
		View model_part = findViewById(R.id.model_layout);
		TextView perf_text =  (TextView) findViewById(R.id.perf_text1);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Regular.otf");
		perf_text.setTypeface(myTypeface);
		TextView performance_value = (TextView) findViewById(R.id.performance_value);
		TextView lessontestTitleText = (TextView) lesson_part.findViewById(R.id.title_text);
		TextView modeltestTitleText = (TextView) model_part.findViewById(R.id.title_text);
		TextView knowText1 = (TextView)lesson_part.findViewById( R.id.knowledge_text  ); 
		TextView compText1 = (TextView)lesson_part.findViewById( R.id.comprehension_text  ); 
		TextView applText1 = (TextView)lesson_part.findViewById( R.id.application_text  ); 
		TextView synText1 = (TextView)lesson_part.findViewById( R.id.synthesis_text  ); 

		TextView lessontest_taken_text = (TextView) lesson_part.findViewById(R.id.test_taken_view);
		TextView lessontest_total_text = (TextView) lesson_part.findViewById(R.id.test_total_view);
		TextView lessonperf_percent = (TextView) lesson_part.findViewById(R.id.lesson_perf_text);
		Button lesson_vd = (Button) lesson_part.findViewById(R.id.view_button_layout);

		TextView modeltest_taken_text = (TextView) model_part.findViewById(R.id.test_taken_view);
		TextView modeltest_total_text = (TextView) model_part.findViewById(R.id.test_total_view);
		TextView modelperf_percent = (TextView) model_part.findViewById(R.id.lesson_perf_text);
		Button model_vd = (Button) model_part.findViewById(R.id.view_button_layout);

		TextView knowText2 = (TextView)model_part.findViewById( R.id.knowledge_text  ); 
		TextView compText2 = (TextView)model_part.findViewById( R.id.comprehension_text  ); 
		TextView applText2 = (TextView)model_part.findViewById( R.id.application_text  ); 
		TextView synText2 = (TextView)model_part.findViewById( R.id.synthesis_text  ); 

		// setMargins takes pixels, so these left/top/right/bottom margins of 50/30/60/30 are not
		// scaled by screen density.
		LinearLayout testLayoutTop = (LinearLayout)findViewById(R.id.tests_layout_right);
		//Instantiate LayoutParams
		LinearLayout.LayoutParams testLayoutTopParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		//setting margins
		testLayoutTopParms.setMargins(50, 30, 60, 30);
		//Setting the LayoutParams to the layout
		testLayoutTop.setLayoutParams(testLayoutTopParms);
		LinearLayout layout = (LinearLayout) findViewById(R.id.perfo_middle_layout);
		// Each size is passed through IconceptUtil.pixelsToSp before setTextSize, which takes sp;
		// the lesson and model panels get the same sizes so the two match.
		performance_value.setTextSize(IconceptUtil.pixelsToSp(TestReportsActivity.this, (float)50)); //50
		perf_text.setTextSize(IconceptUtil.pixelsToSp(this, (float) 35));
		lessontestTitleText.setTextSize(IconceptUtil.pixelsToSp(this, (float) 17));
		modeltestTitleText.setTextSize(IconceptUtil.pixelsToSp(this, (float) 17)); 
		knowText1.setTextSize(IconceptUtil.pixelsToSp(this, (float) 17)); //17
		compText1.setTextSize(IconceptUtil.pixelsToSp(this,(float) 17)); //17
		applText1.setTextSize(IconceptUtil.pixelsToSp(this,(float) 17)); //17
		synText1.setTextSize(IconceptUtil.pixelsToSp(this, (float) 17)); //17
		lessontest_taken_text.setTextSize(IconceptUtil.pixelsToSp(this, (float) 16 )); //16
		lessontest_total_text.setTextSize(IconceptUtil.pixelsToSp(this, (float) 16 )); //16
		lessonperf_percent.setTextSize(IconceptUtil.pixelsToSp(this, (float) 31 )); //31
		lesson_vd.setTextSize(IconceptUtil.pixelsToSp(this, (float) 15 )); //15
		modeltest_taken_text.setTextSize(IconceptUtil.pixelsToSp(this, (float) 16 )); //16
		modeltest_total_text.setTextSize(IconceptUtil.pixelsToSp(this, (float) 16 )); //16
		modelperf_percent.setTextSize(IconceptUtil.pixelsToSp(this, (float) 31 )); //31
		model_vd.setTextSize(IconceptUtil.pixelsToSp(this, (float) 15 )); //15
		knowText2.setTextSize(IconceptUtil.pixelsToSp(this, (float) 17 )); //17
		compText2.setTextSize(IconceptUtil.pixelsToSp(this, (float) 17 )); //17
		applText2.setTextSize(IconceptUtil.pixelsToSp(this, (float) 17 )); //17
		synText2.setTextSize(IconceptUtil.pixelsToSp(this, (float) 17 )); //17

		float density = getResources().getDisplayMetrics().scaledDensity;
		//Retrieve all assessment from db. 
		try{
			syllabusAssessmentDao = new SyllabusAssessmentDAO(this);
			syllabusAssessmentDao.open();
			// If syllabus is null, syllabus.id throws here inside the try, the exception is
			// logged, and both lists stay null so the report is skipped.
			lsnAssessments = syllabusAssessmentDao.getLessonAssessments(syllabus.id);
			stdAssessments = syllabusAssessmentDao.getStandardAssessments(syllabus.id);
		}
		catch(Exception ex)
		{
			CustomLogger.i( "TestReportsActivity", "Exception during SyllabusAssessment fetch!");
		}
		finally{
			// Closing in finally releases the DAO whether or not the fetch threw; if only the
			// second query failed, lsnAssessments keeps its value and stdAssessments stays null.
			if(syllabusAssessmentDao != null)
				syllabusAssessmentDao.close();
		}	

		CustomLogger.i("TestReportsActivity",String.valueOf(lsnAssessments));

		// && binds tighter than ||, so the report is skipped when both lists are null or when the
		// syllabus is null; with just one list null it still runs, and setTestReport null-checks
		// each list.
		if(lsnAssessments == null && stdAssessments == null || syllabus == null)
		{

		}	
		else
		{		
			setTestReport(lsnAssessments, stdAssessments);
		}

	}  

	//This function sets the test report display based on the selected syllabus. 
	private void setTestReport(List<Assessment> lsnAssessments,List<Assessment> stdAssessments )
	{		
		View lesson_part = findViewById(R.id.lesson_layout);
		View model_part = findViewById(R.id.model_layout);

		TextView lessontestNameTitle = (TextView) lesson_part.findViewById(R.id.title_text);
		// replaceAll treats "Mathematics" as a regex, which here matches only that literal word;
		// the big header set below keeps the unshortened name.
		String nameInString = syllabus.name.replaceAll("Mathematics", "Maths");
		lessontestNameTitle.setText("Lesson Test Performance Summary of " + nameInString);
		TextView modeltestNameTitle = (TextView) model_part.findViewById(R.id.title_text);
		String nameInString1 = syllabus.name.replaceAll("Mathematics", "Maths");
		modeltestNameTitle.setText("Model Test Performance Summary of " + nameInString1);

		TextView tempheader = (TextView)  findViewById(R.id.performance_text);//Syllabus name header
		tempheader.setTextSize(IconceptUtil.pixelsToSp(this, (float) 45 ));// 45
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Medium.otf");		
		tempheader.setTypeface(myTypeface);
		tempheader.setText(syllabus.name);

		TextView lesson_tot_value = (TextView) lesson_part.findViewById(R.id.test_total_num);
		// A null list leaves the total field with whatever text the layout gives it.
		if(lsnAssessments != null)
			lesson_tot_value.setText(lsnAssessments.size()+ "");
		TextView model_tot_value = (TextView) model_part.findViewById(R.id.test_total_num);
		if(stdAssessments != null)
			model_tot_value.setText(stdAssessments.size()+"");
		int overalLPercentage = 0;

		AssessmentAttemptDAO assessmentAttemptDAO = null;
		try{
			int lessonTestsTaken = 0, modelTestsTaken = 0,
					totLessonTestsTaken = 0, totModelTestsTaken = 0;
			double lessonTotalPercent = 0, modelTotalPercent = 0, 
					lessonKnowledgeSum = 0, modelKnowledgeSum = 0, lessonComprehensionSum = 0, 
					modelComprehensionSum = 0, lessonApplicationSum = 0, modelApplicationSum = 0,
					lessonSynthesisSum = 0, modelSynthesisSum=0;

			assessmentAttemptDAO = new AssessmentAttemptDAO(this);
			assessmentAttemptDAO.open();
			List<AssessmentAttempt> assessmentAttemptList = assessmentAttemptDAO.getSyllabusAssessmentAttemptList(String.valueOf(syllabus.id));
			// One set serves both test types, so an assessment ID is counted as taken under
			// whichever type adds it first.
			Set<String> countedAssessmentIds = new  HashSet <String>();
			//iterating over all assessment attempts
			for(AssessmentAttempt assessmentAttempt: assessmentAttemptList)
			{
				CustomLogger.i("setTestReport::",assessmentAttempt.getAssessmentType().toString());

				// The inner try keeps a bad attempt to its own iteration: the error is logged and
				// the loop moves on to the next attempt.
				try {
					// The unique count feeds the "tests taken" field, while the count of all
					// attempts is the divisor for the averages. For example, attempts on A scoring
					// 80 and 60 and on B scoring 70 give lessonTestsTaken 2, totLessonTestsTaken
					// 3, and a lesson average of 210 / 3 = 70.
					if(assessmentAttempt.getAssessmentType() == Assessment.AssessmentType.Lesson)
					{

						//Check to make sure unique tests are taken. Makes sure to count the same test only once irrespective of no of attemps
						if(countedAssessmentIds.add(assessmentAttempt.getAssessmentID()) == true){
							lessonTestsTaken += 1;
						}

						//Count for average is number of total tests taken not unique tests
						totLessonTestsTaken += 1;
						// Double.parseDouble throws on a null or non-numeric string; the counters
						// above are already incremented, so a failure here still counts the
						// attempt while skipping its remaining rates.
						lessonTotalPercent +=  Double.parseDouble(assessmentAttempt.getTotalPercent());
						lessonKnowledgeSum +=  Double.parseDouble(assessmentAttempt.getKnowledgeRate());
						lessonComprehensionSum +=  Double.parseDouble(assessmentAttempt.getComprehensionRate());
						lessonApplicationSum +=  Double.parseDouble(assessmentAttempt.getApplicationRate());
						lessonSynthesisSum +=  Double.parseDouble(assessmentAttempt.getSynthesisRate());
					}
					else if(assessmentAttempt.getAssessmentType() == Assessment.AssessmentType.Standard)
					{
						//Check to make sure unique tests are taken. Makes sure to count the same test only once irrespective of no of attemps
						if(countedAssessmentIds.add(assessmentAttempt.getAssessmentID()) == true){
							modelTestsTaken += 1;
						}

						//Count for average is number of total tests taken not unique tests
						totModelTestsTaken +=1;
						modelTotalPercent += Double.parseDouble(assessmentAttempt.getTotalPercent());
						modelKnowledgeSum += Double.parseDouble(assessmentAttempt.getKnowledgeRate());
						modelComprehensionSum += Double.parseDouble(assessmentAttempt.getComprehensionRate());
						modelApplicationSum += Double.parseDouble(assessmentAttempt.getApplicationRate());
						modelSynthesisSum += Double.parseDouble(assessmentAttempt.getSynthesisRate());
					}							
				}

				catch (Exception e) {
					e.printStackTrace();
					CustomLogger.e(this.getClass().toString(), null, e);
				}				
			}

			// Entering only when at least one lesson attempt exists keeps totLessonTestsTaken
			// above zero for the divisions below; with no attempts the section keeps its layout
			// defaults and the button gets no listener.
			if(lessonTestsTaken > 0)
			{
				CustomLogger.i("setTestReport::", "lessonTestsTaken is greater than 0");
				TextView lesson_tt_value = (TextView) lesson_part.findViewById(R.id.test_taken_num);
				lesson_tt_value.setText(lessonTestsTaken+"");
				TextView lesson_perf_text = (TextView) lesson_part.findViewById(R.id.lesson_perf_text);
				// The cast truncates, so an average of 70.9 shows as "70 %"; each rate sum is
				// averaged and truncated the same way for its progress bar.
				lesson_perf_text.setText((int)(lessonTotalPercent/totLessonTestsTaken) +" %");
				ProgressBar lesson_pbar1 = (ProgressBar) lesson_part.findViewById(R.id.knowledge_progress);
				lesson_pbar1.setProgress((int)(lessonKnowledgeSum/totLessonTestsTaken));
				ProgressBar lesson_pbar2 = (ProgressBar) lesson_part.findViewById(R.id.comprehension_progress);
				lesson_pbar2.setProgress((int)(lessonComprehensionSum/totLessonTestsTaken));
				ProgressBar lesson_pbar3 = (ProgressBar) lesson_part.findViewById(R.id.application_progress);
				lesson_pbar3.setProgress((int)(lessonApplicationSum/totLessonTestsTaken));
				ProgressBar lesson_pbar4 = (ProgressBar) lesson_part.findViewById(R.id.synthesis_progress);
				lesson_pbar4.setProgress((int)(lessonSynthesisSum/totLessonTestsTaken));	
				Button lesson_vd = (Button) lesson_part.findViewById(R.id.view_button_layout);
				lesson_vd.setClickable(true);
				//Attach Click Listener To View Details Button. 
				lesson_vd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewDetails(v,"lesson");

					}
				});
			}			
			// Mirrors the lesson block for standard assessments, which the screen labels as model
			// tests.
			if(modelTestsTaken > 0)
			{
				CustomLogger.i("setTestReport::", "modelTestsTaken is greater than 0");
				//Fill in model test values and attach the click listener. 
				TextView model_tt_value = (TextView) model_part.findViewById(R.id.test_taken_num);
				model_tt_value.setText(modelTestsTaken+"");
				TextView model_perf_text = (TextView) model_part.findViewById(R.id.lesson_perf_text);
				model_perf_text.setText((int)(modelTotalPercent/totModelTestsTaken) +" %");
				ProgressBar model_pbar1 = (ProgressBar) model_part.findViewById(R.id.knowledge_progress);
				model_pbar1.setProgress((int)(modelKnowledgeSum/totModelTestsTaken));
				ProgressBar model_pbar2 = (ProgressBar) model_part.findViewById(R.id.comprehension_progress);
				model_pbar2.setProgress((int)(modelComprehensionSum/totModelTestsTaken));
				ProgressBar model_pbar3 = (ProgressBar) model_part.findViewById(R.id.application_progress);
				model_pbar3.setProgress((int)(modelApplicationSum/totModelTestsTaken));
				ProgressBar model_pbar4 = (ProgressBar) model_part.findViewById(R.id.synthesis_progress);
				model_pbar4.setProgress((int)(modelSynthesisSum/totModelTestsTaken));	
				Button model_vd = (Button) model_part.findViewById(R.id.view_button_layout);				
				model_vd.setClickable(true);
				model_vd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewDetails(v,"model");
					}
				});
			}
			if( (lessonTestsTaken > 0) || (modelTestsTaken > 0) )
			{
				CustomLogger.i("setTestReport::", "lessonTestsTaken or modelTestsTaken is greater than 0");
				//Average is determined By:
				//IF Lesson Test and Model Test Performed >> Both are considered for Overall Average
				//IF Only Lesson Test are Performed >> Only Lesson Test is taken for Overall Average
				//IF Only Model Test the Overall Average will be the average of performed Model Test
				if(lessonTestsTaken == 0) //Only Model Test Performed
					overalLPercentage = (int) modelTotalPercent / totModelTestsTaken;
				else if(modelTestsTaken == 0) //ONly Lesson Test Performed
				{
					overalLPercentage = (int) lessonTotalPercent / totLessonTestsTaken;
				}
				else	//BOTH LESSON AND MODEL TEST PERFORMED
				{
					// Weights the two per-type averages equally, whatever the attempt counts are:
					// lesson 70.0 and model 85.0 give (int) 155.0 / 2 = 77.
					overalLPercentage = (int) ((modelTotalPercent/totModelTestsTaken)+(lessonTotalPercent/totLessonTestsTaken)) / 2;				
				}
				TextView performance_value = (TextView) findViewById(R.id.performance_value);
				performance_value.setText(overalLPercentage+ " %");
			}
		}

		catch(Exception ex)
		{
			// Any failure outside a single attempt, such as the DAO open or query throwing, ends
			// up here and leaves the screen partly filled; finally still closes the DAO.
			CustomLogger.i( "setTestReport", "Exception during Assessments Count calc");
		}
		finally{
			if(assessmentAttemptDAO != null)
				assessmentAttemptDAO.close();
		}

	}

	//This Method launches the TestReportsViewDetails activity for the given test type.
	protected void viewDetails(View v, String type) 	{
		Intent intent = new Intent( v.getContext() , TestReportsViewDetails.class );
		// The ID is passed as a string, under a different key from the one this activity reads.
		intent.putExtra("SelectedSyllabusID",""+syllabus.id);

		// Any type other than "lesson", ignoring case, is sent as "Model".
		if("lesson".equalsIgnoreCase(type))
		{
			intent.putExtra("TestType","Lesson");
		}				
		else
		{
			intent.putExtra("TestType","Model");
		}
		startActivity( intent );		
	}

}
