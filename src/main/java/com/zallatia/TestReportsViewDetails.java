/*
 * Shows the test report for one syllabus in one of two modes, chosen by the "TestType" extra. In
 * Lesson mode it re-reads the syllabus file and turns its chapters and lessons into groups and
 * items for an expandable list. In Model mode it loads the syllabus's standard assessments and all
 * their attempts from the database, lists the assessment names and fills a summary of averaged
 * scores and four progress bars. Tapping a name lists that assessment's own attempts. The
 * `syllabus`, `stdAssessmentsList` and `stdAssessAttemptList` fields carry state between these
 * steps, so `setAssessmentAttemptList` works only after `showModelTestReport` has filled both
 * lists.
 */
package com.zallatia;

import air.extensions.ContentDataFunction;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.database.dao.AssessmentAttemptDAO;
import com.zallatia.database.dao.SyllabusAssessmentDAO;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.ExpandableListViewGenAdapter;
import com.zallatia.util.GroupEntity;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.ListViewGenAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This Class shows view details of TestReports screen
 */

public class TestReportsViewDetails extends MenuActivity {

	/**
	 * Set in onCreate from the selected id; in Lesson mode `fillExpListView` replaces it with the
	 * syllabus parsed from its file.
	 */
	Syllabus syllabus = null; 
	private ExpandableListView expandableListView;
	/**
	 * One GroupEntity per chapter, each holding one item per lesson; built by `fillExpListView`
	 * and handed to the adapter by `initConfig`.
	 */
	private List<GroupEntity> groupCollection;
	/**
	 * These five keys name the entries of each per-attempt Hashtable row that
	 * `setAssessmentAttemptList` passes to ListViewGenAdapter.
	 */
	public static final String PERCENTAGE = "percentage";
	public static final String PERCENTILE = "percentile"; 
	public static final String ATTEMPT_DATE = "attemptDate";
	public static final String ATTEMPT_XML = "attemptXML";
	public static final String ASSESSMENT_XML = "assessmentXML"; 
	
	private List<Assessment> stdAssessmentsList = null; // holds the list of all standard assessments
	/**
	 * Holds the attempts for every standard assessment of the syllabus together;
	 * `setAssessmentAttemptList` picks out the ones for a single assessment.
	 */
	private List<AssessmentAttempt> stdAssessAttemptList = null;
	
	
	/**
	 * The extras must carry "SelectedSyllabusID" as text that parses to a long, otherwise
	 * `Long.parseLong` throws. If "TestType" matches neither "Lesson" nor "Model" (case ignored),
	 * no content view is set.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {		 
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
		CustomLogger.i("TestReportsViewDetailsActivity:SelSyllID:",extras.getString("SelectedSyllabusID"));
		String syllIDStr = extras.getString("SelectedSyllabusID");
		syllabus = IconceptModel.getSyllabusOfId(Long.parseLong(syllIDStr));
		if("Lesson".equalsIgnoreCase(extras.getString("TestType")))
		{
			setContentView(R.layout.tests_reports_lesson_viewdetails);
			//adjusting the text size for specific screen resolutions
			TextView tv1 = (TextView) this.findViewById(R.id.title_report_header);
			// The converted size is cast to int here, so any fraction is dropped; Model mode
			// passes the float unchanged.
			tv1.setTextSize((int) IconceptUtil.pixelsToSp(this, 16f));
			TextView tv = (TextView) findViewById(R.id.syllabusName);
			tv.setText(syllabus.name);
			tv.setTextSize((int) IconceptUtil.pixelsToSp(this, 16f));
			
			// codes for ExpandableListView chapter/lesson list view.			
			fillExpListView();
			// This must run after `fillExpListView`. If loading failed there, `groupCollection` is
			// still the empty list created before the try, so the adapter gets no groups.
			initConfig();
		}
		else if("Model".equalsIgnoreCase(extras.getString("TestType")))
		{
			//lets process the request for model tests
			setContentView(R.layout.test_reports_model_detail1);
			showModelTestReport();
		}		
	}
	
	/**
	 * Walks two levels of the syllabus tree: children of the root become groups (chapters), and
	 * their children become items (lessons). Deeper nodes are not read.
	 */
	private void fillExpListView(){

		groupCollection = new ArrayList<GroupEntity>();
		
		//loading the syllabus file and then we will populate the data.		
		try
		{
			// Re-parses the syllabus from its file under "/syllabus/", keyed by the current id. On
			// any exception the method logs it and returns, leaving `groupCollection` empty and
			// `syllabus` unchanged.
			syllabus = IconceptModel.setSyllabus(IconceptModel.fetchData(IconceptUtil.getFilePath(syllabus.id, "/syllabus/")), false, true);
		}
		catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, e);
			return;
		}
		// If parsing returns null, no groups are added and the null syllabus is what `initConfig`
		// passes on.
		if(syllabus!=null)
		{
			SyllabusNode rootNode = syllabus.rootNode;
			List<SyllabusNode> chapters = rootNode.children;
			GroupEntity ge;
			GroupEntity.GroupItemEntity gi;

			SyllabusNode syllabusNode;
			SyllabusNode syllabusNode2;

			for(Iterator<SyllabusNode> iterator = chapters.iterator(); iterator.hasNext(); )
			{
				syllabusNode =iterator.next();
				ge = new GroupEntity();
				ge.Name = syllabusNode.name;
				ge.id=syllabusNode.id;

				List<SyllabusNode> lessons = syllabusNode.children;

				for (Iterator<SyllabusNode> iterator2 =lessons.iterator(); iterator2.hasNext(); )
				{
					syllabusNode2 =iterator2.next();
					// GroupItemEntity is an inner class, so each item is created bound to its own
					// group `ge`.
					gi = ge.new GroupItemEntity();
					gi.Name = syllabusNode2.name;
					gi.id=syllabusNode2.id;
					ge.GroupItemCollection.add(gi);
				}
				groupCollection.add(ge);
			}
		}
	}

	private void initConfig(){
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		ExpandableListAdapter adapter = new ExpandableListViewGenAdapter(this, expandableListView, groupCollection, syllabus);
		expandableListView.setAdapter(adapter);
	}
	
	/**
	 * Sets text sizes, loads assessments and attempts through two DAOs, fills the name list and
	 * its click handler, then works out the summary figures from every attempt.
	 */
	private void showModelTestReport()
	{
		TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setTextSize(IconceptUtil.pixelsToSp(this, 17f));
		
		TextView titleText1 = (TextView) findViewById(R.id.title_text);
		titleText1.setTextSize(IconceptUtil.pixelsToSp(this, 17f));
		
		TextView knowText = (TextView) findViewById(R.id.knowledge_text);
		knowText.setTextSize(IconceptUtil.pixelsToSp(this, 17f));
		
		TextView compText = (TextView) findViewById(R.id.comprehension_text);
		compText.setTextSize(IconceptUtil.pixelsToSp(this, 17f));
		
		TextView appText = (TextView) findViewById(R.id.application_text);
		appText.setTextSize(IconceptUtil.pixelsToSp(this, 17f));
		
		TextView syntText = (TextView) findViewById(R.id.synthesis_text);
		syntText.setTextSize(IconceptUtil.pixelsToSp(this, 17f));
		
		TextView testTakenText = (TextView) findViewById(R.id.test_taken_view);
		testTakenText.setTextSize(IconceptUtil.pixelsToSp(this, 16f));
		
		TextView testTotalText = (TextView) findViewById(R.id.test_total_view);
		testTotalText.setTextSize(IconceptUtil.pixelsToSp(this, 16f));
		
		// Each DAO is opened and, in finally, closed if it was created. On failure the list is set
		// to an empty one, so the loops below still run without a null list.
		SyllabusAssessmentDAO dataSource = null;
		try
		{
			dataSource = new SyllabusAssessmentDAO(this);
			dataSource.open();
			stdAssessmentsList = dataSource.getStandardAssessments(syllabus.id);
			CustomLogger.i("showModelTestReport", "stdAssessmentsList:size:" + stdAssessmentsList.size());
		}
		catch(Exception ex)
		{
			stdAssessmentsList = new ArrayList<Assessment>();
			ex.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		finally
		{
			if (dataSource != null)
            {
				dataSource.close();
            }	
		}	      		
		
		//call the assess attempt to get the number of assess attempt taken by the user
		AssessmentAttemptDAO assessAttemptDS = null;
		// Same open/close pattern as above. A read failure leaves an empty attempt list, which
		// leads to the zero summary.
		try
		{
			assessAttemptDS = new AssessmentAttemptDAO(this);
			assessAttemptDS.open();
			stdAssessAttemptList = assessAttemptDS.getStandardAssessmentAttemptList(syllabus.id);
			CustomLogger.i("showModelTestReport", "stdAssessAttemptList:" + stdAssessAttemptList.size());
		}
		catch(Exception ex)
		{
			stdAssessAttemptList = new ArrayList<AssessmentAttempt>();
			ex.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		finally
		{
			if (assessAttemptDS != null)
            {
				assessAttemptDS.close();
            }	
		}
		
				
		// Names are added in the same order as `stdAssessmentsList`, so a clicked position in this
		// list indexes that list directly.
		List<String> tempArr = new ArrayList<String>();
		for(Iterator<Assessment> iterator = stdAssessmentsList.iterator(); iterator.hasNext(); )
		{
			Assessment assessment = iterator.next();			
			tempArr.add(assessment.getName());
		}
		ListView list = (ListView) findViewById(R.id.lesson_test_name_list);		
		ListViewGenAdapter adapter = new ListViewGenAdapter(this, tempArr);
		list.setAdapter(adapter);
		// A click first reveals the detail headers and the detail list, which start hidden, then
		// fills that list for the chosen assessment.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView testNameHeader = (TextView)findViewById(R.id.test_header);
				
				TextView reviewHeader = (TextView)findViewById(R.id.review_header);
				reviewHeader.setVisibility(View.VISIBLE);
				
				TextView attemptHeader = (TextView)findViewById(R.id.attempt_header);
				attemptHeader.setVisibility(View.VISIBLE);
				
				TextView percentileHeader = (TextView)findViewById(R.id.percentile_header);
				percentileHeader.setVisibility(View.VISIBLE);
				
				ListView listView = (ListView)findViewById(R.id.lesson_test_detail_list);
				listView.setVisibility(View.VISIBLE);				
								
				setAssessmentAttemptList(position);
			}
		 });
				
		//lets populate the center circular box
		int lessonTestsTaken = 0;//number of unique assessments taken
		int totLessonTestsTaken = 0; // total number of assessments taken
		double lessonTotalPercent = 0; // to maintain the summation of total percentage
		double lessonKnowledgePer = 0;
		try{
			
			double lessonComprehensionPer = 0;
			double lessonApplPer = 0;
			double lessonSynPer = 0;
			
			// `Set.add` returns true only for an id not seen before, which makes
			// `lessonTestsTaken` count distinct assessments.
			Set<String> countedAssessmentIds = new HashSet<String>();			
			
			// With no attempts, every figure is set to zero. Execution then carries on: the loop
			// runs zero times and `lessonTestsTaken` stays 0, so the averaging block is skipped
			// and the zeros stay.
			if((stdAssessAttemptList == null) || (stdAssessAttemptList.size() == 0))
			{
				//means the assessment is not attempted at all, lets set all the values of existing field to zero
				TextView lesson_tot_value = (TextView)findViewById(R.id.test_total_num);
				lesson_tot_value.setText("0");
				TextView lesson_tt_value = (TextView)findViewById(R.id.test_taken_num);
				lesson_tt_value.setText("0");
				TextView lesson_perf_text = (TextView)findViewById(R.id.lesson_perf_text);
				lesson_perf_text.setText("0 %");
				lesson_perf_text.setTextSize(IconceptUtil.pixelsToSp(this, 49f));
				ProgressBar lesson_pbar1 = (ProgressBar)findViewById(R.id.knowledge_progress);
				lesson_pbar1.setProgress(0);

				ProgressBar lesson_pbar2 = (ProgressBar)findViewById(R.id.comprehension_progress);
				lesson_pbar2.setProgress(0);
				ProgressBar lesson_pbar3 = (ProgressBar)findViewById(R.id.application_progress);
				lesson_pbar3.setProgress(0);
				ProgressBar lesson_pbar4 = (ProgressBar)findViewById(R.id.synthesis_progress);
				lesson_pbar4.setProgress(0);
			}
			TextView lesson_tot_value = (TextView)findViewById(R.id.test_total_num);
			// Shows the number of standard assessments, not the number of attempts.
			lesson_tot_value.setText("" + stdAssessmentsList.size());
			
			
			for(Iterator<AssessmentAttempt> iterator = stdAssessAttemptList.iterator(); iterator.hasNext(); )
			{
				AssessmentAttempt assessmentAttempt = iterator.next();
				try
				{
					// Example: attempts for assessments A, A and B give `lessonTestsTaken` 2 and
					// `totLessonTestsTaken` 3.
					if(countedAssessmentIds.add(assessmentAttempt.getAssessmentID())){
						lessonTestsTaken++;
					}
					// Both counters go up before any parsing. If a field fails to parse, the error
					// is logged and the loop moves on; that attempt still counts in the divisor,
					// but only the sums added before the failing field include it.
					totLessonTestsTaken++;
					lessonTotalPercent = lessonTotalPercent + Double.parseDouble(assessmentAttempt.getTotalPercent());
					lessonKnowledgePer = lessonKnowledgePer + Double.parseDouble(assessmentAttempt.getKnowledgeRate());					
					lessonComprehensionPer = lessonComprehensionPer + Double.parseDouble(assessmentAttempt.getComprehensionRate());
					lessonApplPer = lessonApplPer + Double.parseDouble(assessmentAttempt.getApplicationRate());
					lessonSynPer = lessonSynPer + Double.parseDouble(assessmentAttempt.getSynthesisRate());
				}			 
				catch(Exception ex)
				{
					ex.printStackTrace();
					CustomLogger.e(this.getClass().toString(), null, ex);
				}
				
			}
			
			// Averages are taken over all attempts, not over distinct assessments. Example: totals
			// 80, 90 and 55 give 225 / 3 = 75, shown as "75 %" at the smaller size; an average of
			// 9.9 is cut to 9 and keeps size 49.
			if(lessonTestsTaken > 0)
			{
				CustomLogger.i("setChapterReport::", "lessonTestsTaken is greater than 0");
				TextView lesson_tt_value = (TextView)findViewById(R.id.test_taken_num);
				lesson_tt_value.setText("" + lessonTestsTaken);
				TextView lesson_perf_text = (TextView)findViewById(R.id.lesson_perf_text);
				lesson_perf_text.setText(((int) (lessonTotalPercent / totLessonTestsTaken)) + " %");
				// smaller text size for two or more digit percentages
				if(((int) (lessonTotalPercent / totLessonTestsTaken)) >= 10)
					lesson_perf_text.setTextSize(IconceptUtil.pixelsToSp(this, 36f));
				else
					lesson_perf_text.setTextSize(IconceptUtil.pixelsToSp(this, 49f));
				
				// Each bar gets the mean of its rate over all attempts, with the fraction dropped
				// by the int cast.
				ProgressBar lesson_pbar1 = (ProgressBar)findViewById(R.id.knowledge_progress);
				lesson_pbar1.setProgress((int) (lessonKnowledgePer / totLessonTestsTaken));				
				
				ProgressBar lesson_pbar2 = (ProgressBar)findViewById(R.id.comprehension_progress);
				lesson_pbar2.setProgress((int) (lessonComprehensionPer / totLessonTestsTaken));
				
				ProgressBar lesson_pbar3 = (ProgressBar)findViewById(R.id.application_progress);
				lesson_pbar3.setProgress((int) (lessonApplPer / totLessonTestsTaken));
				
				ProgressBar lesson_pbar4 = (ProgressBar)findViewById(R.id.synthesis_progress);
				lesson_pbar4.setProgress((int) (lessonSynPer / totLessonTestsTaken));
				
			}
		}
	  catch(Exception ex)
       {
				// This outer catch covers failures outside the per-attempt parsing, such as a view
				// lookup returning null; the summary is left partly filled.
				CustomLogger.i("setChapterReport", "Exception during chapter assessment attempt fetch");
				ex.printStackTrace();
				CustomLogger.e(this.getClass().toString(), null, ex);
		}
	   
	}
	
	/**
	 * `position` indexes `stdAssessmentsList`, which matches the order of the name list. Attempts
	 * are kept when their assessment id string equals the assessment's numeric id written as text,
	 * with case ignored. Rows are numbered from 1 in list order.
	 */
	protected void setAssessmentAttemptList(int position)
	{
		Assessment assessment = stdAssessmentsList.get(position);
		int count = 1;
		List<Hashtable<String,String>> tempArr = new ArrayList<Hashtable<String,String>>();
		
		// processing for individual assessment started
		for(Iterator<AssessmentAttempt> iterator = stdAssessAttemptList.iterator(); iterator.hasNext(); )
		{
			AssessmentAttempt assessAttempt = iterator.next();
			//keeping only the attempts of the selected assessment
			if (assessAttempt.getAssessmentID().equalsIgnoreCase(""+assessment.getId())) 
			{
				
				Hashtable<String,String> tempHash = new Hashtable<String,String>();
				// Only the text before the first space of the time taken is shown. For example, "d
				// t" becomes "1. d" for the first matching attempt.
				String[] dateTime = assessAttempt.getTimeTaken().split(" ");
				
				tempHash.put(ATTEMPT_DATE, "" + count++ + ". " + dateTime[0]);
				tempHash.put(PERCENTAGE, assessAttempt.getTotalPercent());
				tempHash.put(PERCENTILE, assessAttempt.getPercentile());
				tempHash.put(ATTEMPT_XML, assessAttempt.getAttemptXML());
				
				// The assessment file is read again for each matching attempt, so every row
				// carries its own copy of the same XML.
				tempHash.put(ASSESSMENT_XML, loadAssessmentXML(assessment.getId()));
				tempArr.add(tempHash);
			}
		}
		// processing for individual assessment ended
		
			
		ListView list = (ListView) findViewById(R.id.lesson_test_detail_list);		
		ListViewGenAdapter adapter = new ListViewGenAdapter(this, tempArr);
		list.setAdapter(adapter);
	}
	
	/** 
	 * @param assessmentId
	 * @return the xml string for specific assessment id
	 */
	public static String loadAssessmentXML(long assessmentId)
	{
		ContentDataFunction cdf = new ContentDataFunction();
		String filePath = IconceptUtil.getFilePath(assessmentId, "/assessment/");
		byte[] fileContent = cdf.loadFile(filePath);
		return new String(fileContent);
	}
}
