/*
 * Drives a two-level expandable list of groups and their child items, and fills the report panels
 * of the hosting Activity with test-performance figures read from two DAOs. The constructor wires
 * expand, collapse and child-click listeners on the given ExpandableListView, then draws the first
 * group's report. The context must therefore be an Activity whose layout holds every view id
 * looked up here, and the group list must not be empty. Expanding a group collapses the previous
 * one and shows its summary through setChapterReport. Clicking a child shows its summary and test
 * list through setLessonReport, and clicking a test there fills the attempt list through
 * setAssessmentAttemptList, which reads the query results setLessonReport keeps in fields.
 */
package com.zallatia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallatia.CustomLogger;
import com.zallatia.R;
import com.zallatia.TestReportsViewDetails;
import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.database.dao.AssessmentAttemptDAO;
import com.zallatia.database.dao.SyllabusAssessmentDAO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Rows are read from GroupEntity objects: each group's Name and id, and for each entry of its
 * GroupItemCollection a Name and id. Row views are recycled through the ChildHolder and
 * GroupHolder objects kept in their tags.
 */
public class ExpandableListViewGenAdapter extends BaseExpandableListAdapter

{

    /**
     * Cast to Activity wherever report views are looked up, so a non-Activity context fails with a
     * ClassCastException at the first report drawn from the constructor.
     */
    private Context mContext;

    private List<GroupEntity> mGroupCollection;

    private ExpandableListView mExpandableListView;

    /**
     * Starts at 0, so the first expand of any other group calls collapseGroup(0).
     */
    private int lastExpandedGroupPosition = 0;

    private Activity curActivity;

    private ListView list;

    /**
     * Assessments of the last clicked child, in the same order as the rows of the test-name list;
     * setAssessmentAttemptList indexes it with the clicked row position, so both must come from
     * the same setLessonReport call.
     */
    private List<Assessment> lessonAssessList = null;



    /**
     * Attempts of the last clicked child, read later by setAssessmentAttemptList to pick the
     * attempts of one assessment.
     */
    private List<AssessmentAttempt> lessonAssessAttemptList = null;

    /**
     * Row index of the highlighted test name: -5 before any click, and reset to -1 whenever a
     * group or child row is drawn, so neither start value matches a real row and the next click
     * always counts as a new selection.
     */
    protected int selectedPosition = -5;

    /**
     * Row layout currently painted with the focused background; it gets the normal selector back
     * when a different row is clicked.
     */
    protected LinearLayout selectedTestLayoutHolder;

    /**
     * Id of the highlighted child as returned by getChild; set to 0 after any group collapses.
     */
    protected long selectedChild = 0;

    /**
     * Holder of the highlighted child row, whose title background is repainted when another child
     * is clicked or a group collapses.
     */
    protected ChildHolder selectedChildHolder;

    private ListViewGenAdapter adapter;

    /**
     * One flag per group, 1 while expanded and 0 while collapsed, sized once from the group list
     * here; getGroupView picks the expander icon and background from it.
     */
    private int[] groupStatus;

    private Syllabus syllabus;

    /**
     * Ends by drawing group 0's summary, so an empty group list throws IndexOutOfBoundsException
     * during construction.
     */
    public ExpandableListViewGenAdapter(Context pContext, ExpandableListView pExpandableListView, List<GroupEntity> pGroupCollection, Syllabus mSyllabus) {

        mContext = pContext;

        mGroupCollection = pGroupCollection;

        mExpandableListView = pExpandableListView;

        groupStatus = new int[mGroupCollection.size()];

        syllabus = mSyllabus;

        setListEvent();

        setChapterReport(0);

    }

    /**
     * Builds a cancelable dialog titled "Alert" on mContext with the given message and shows it at
     * once.
     */
    public void showAlert(String message) {

        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.mContext);

        localBuilder.setTitle("Alert");

        localBuilder.setMessage(message);

        localBuilder.setCancelable(true);

        localBuilder.show();

    }

    /**
     * Registers the three listeners that tie list interaction to the report panels; all of them
     * read and write the shared selection fields above.
     */
    private void setListEvent() {

        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override

            public void onGroupExpand(int groupPosition) {

                // Keeps a single group open: the one expanded before is collapsed, which runs the
                // collapse listener below for it and clears its flag.
                if (groupPosition != lastExpandedGroupPosition) {

                    mExpandableListView.collapseGroup(lastExpandedGroupPosition);

                }

                lastExpandedGroupPosition = groupPosition;

                // Marks the group expanded so getGroupView draws it with the expanded icon and
                // background.
                groupStatus[groupPosition] = 1;

                // Runs after the collapse above, so the newly expanded group's summary is the one
                // left on screen.
                setChapterReport(groupPosition);

            }

        });

        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override

            public void onGroupCollapse(int groupPosition) {

                // setChapterReport hides the child-level panels again and redraws the summary for
                // the group that just closed.
                groupStatus[groupPosition] = 0;

                setChapterReport(groupPosition);

                if (selectedChildHolder != null) {

                    // The highlighted child loses its highlight with a plain black background; a
                    // later click on another child repaints it with the selector drawable.
                    selectedChildHolder.title.setBackgroundDrawable(mContext.getResources().getDrawable(android.R.color.black));

                }

                selectedChild = 0;

            }

        });

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {



            @Override

            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Reset the previously selected child and highlight the clicked one

                if (selectedChild != getChild(groupPosition, childPosition)) {

                    if (selectedChildHolder != null) {

                        selectedChildHolder.title.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ex_child_selector));

                    }

                    // getChild returns the item id, so the selection is tracked by id, not by
                    // position; the Long is unboxed for the comparison above.
                    selectedChild = getChild(groupPosition, childPosition);

                    // The tag holds the ChildHolder set in getChildView, which is how the handler
                    // reaches the title view.
                    selectedChildHolder = (ChildHolder) v.getTag();

                    ChildHolder childHolder  = (ChildHolder) v.getTag();

                    childHolder.title.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.child_item_selected_gradient));

                }

                // Runs even when the same child is clicked again, so the child's report is always
                // queried afresh.
                setLessonReport(groupPosition, childPosition);

                // Returning true reports the click as handled.
                return true;

            }

        });

    }

    public int[] getGroupStatus() {

        return groupStatus;

    }

    /**
     * Returns the child's id, not the child object; the click handler compares this value with
     * selectedChild.
     */
    @Override

    public Long getChild(int groupPosition, int childPosition) {

        return mGroupCollection.get(groupPosition).GroupItemCollection.get(childPosition).id;

    }

    @Override

    public long getChildId(int groupPosition, int childPosition) {

        // The position doubles as the id, as in getGroupId.
        return childPosition;

    }

    @Override

    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {



        selectedPosition = -1; // We need to blank current test section so clear it
        // here

        final ChildHolder childHolder;

        View v = convertView;

        // Only a fresh inflate creates a holder; a recycled view already carries one in its tag.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(mContext);

            v = inflater.inflate(R.layout.ex_child_item, null);

            childHolder = new ChildHolder();

            childHolder.title = (TextView) v.findViewById(R.id.item_title);

            childHolder.image = (ImageView) v.findViewById(R.id.begin_item_layout);

            v.setTag(childHolder);

        } else {

            childHolder = (ChildHolder) v.getTag();

        }



        childHolder.title.setText(mGroupCollection.get(groupPosition).GroupItemCollection.get(childPosition).Name);



        // Sizes are recomputed through IconceptUtil.pixelsToSp on every bind, so new and recycled
        // rows get the same values.
        childHolder.title.setTextSize((int) IconceptUtil.pixelsToSp(mContext, 16f));

        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams((int) IconceptUtil.pixelsToSp(mContext, 24f), (int) IconceptUtil.pixelsToSp(mContext, 40f));

        childHolder.image.setLayoutParams(imageParam);

        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) IconceptUtil.pixelsToSp(mContext, 40f));

        // The left padding is a raw value, not passed through IconceptUtil like the sizes around
        // it.
        childHolder.title.setPadding(25, 0, 0, 0);

        childHolder.title.setLayoutParams(titleParam);



        return v;

    }



    @Override

    public int getChildrenCount(int groupPosition) {

        // Counts come straight from each group's GroupItemCollection.
        return mGroupCollection.get(groupPosition).GroupItemCollection.size();

    }



    @Override

    public Object getGroup(int groupPosition) {

        return mGroupCollection.get(groupPosition);

    }



    @Override

    public int getGroupCount() {

        return mGroupCollection.size();

    }



    @Override

    public long getGroupId(int groupPosition) {

        return groupPosition;

    }



    @Override

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View v = convertView;

        selectedPosition = -1; // We need to blank current test section so clear
        // it here

        final GroupHolder groupHolder;

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(mContext);

            v = inflater.inflate(R.layout.ex_group_item, null);

            groupHolder = new GroupHolder();

            groupHolder.img = (ImageView) v.findViewById(R.id.tag_img);

            groupHolder.title = (TextView) v.findViewById(R.id.group_title);

            groupHolder.groupLayout = (LinearLayout) v.findViewById(R.id.group_item_layout);

            v.setTag(groupHolder);

        } else {

            groupHolder = (GroupHolder) v.getTag();

        }

        // groupStatus, not the isExpanded argument, picks the look, so it follows the flags set by
        // the listeners.
        if (groupStatus[groupPosition] == 0) {

            groupHolder.img.setImageResource(R.drawable.expander_min);

            groupHolder.groupLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.test_report_list_selector));

        } else {

            groupHolder.img.setImageResource(R.drawable.expander_max);

            groupHolder.groupLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.child_item_selected_gradient));

        }

        groupHolder.title.setText(mGroupCollection.get(groupPosition).Name);

        groupHolder.title.setTextSize((int) IconceptUtil.pixelsToSp(mContext, 16f));

        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams((int) IconceptUtil.pixelsToSp(mContext, 40f), (int) IconceptUtil.pixelsToSp(mContext, 31f));

        // Top padding uses pixelsToSp1, a separate IconceptUtil method from the one used for the
        // sizes.
        groupHolder.img.setPadding(0, (int) IconceptUtil.pixelsToSp1(mContext, 10f), 0, 0);

        groupHolder.img.setLayoutParams(imageParam);

        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) IconceptUtil.pixelsToSp(mContext, 47f));

        groupHolder.title.setLayoutParams(titleParam);

        // Toggle the selected state of the group view

        if (v.isSelected()) {

            v.setSelected(false);

        } else {

            v.setSelected(true);

        }

        return v;

    }



    @Override

    public boolean hasStableIds() {

        return true;

    }



    @Override

    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;

    }

    /**
     * Shows the report for one child: it reveals the test-name, detail and header panels but hides
     * the per-test headers and detail list until a test is picked. It then queries the child's
     * assessments and attempts by its single id, fills the test-name list and draws the averaged
     * figures. The results stay in lessonAssessList and lessonAssessAttemptList for
     * setAssessmentAttemptList.
     */
    public void setLessonReport(int grpPosition, int chilPosition) {

        // Kept in the field so the test-name click listener below can reach the Activity.
        curActivity = ((Activity) mContext);

        final LinearLayout testNames = (LinearLayout) curActivity.findViewById(R.id.lesson_test_names_layout);

        testNames.setVisibility(View.VISIBLE);

        final LinearLayout testdetails = (LinearLayout) curActivity.findViewById(R.id.lesson_test_detail_layout);

        testdetails.setVisibility(View.VISIBLE);

        final LinearLayout titleHeadersLayout = (LinearLayout) curActivity.findViewById(R.id.title_headers_layout);

        titleHeadersLayout.setVisibility(View.VISIBLE);

        final TextView testHeader = (TextView) curActivity.findViewById(R.id.review_header);

        testHeader.setVisibility(View.INVISIBLE);

        final TextView attemptHeader = (TextView) curActivity.findViewById(R.id.attempt_header);

        attemptHeader.setVisibility(View.INVISIBLE);

        final TextView percentileHeader = (TextView) curActivity.findViewById(R.id.percentile_header);

        percentileHeader.setVisibility(View.INVISIBLE);

        final ListView listView = (ListView) curActivity.findViewById(R.id.lesson_test_detail_list);

        listView.setVisibility(View.INVISIBLE);

        GroupEntity grpEntity = mGroupCollection.get(grpPosition);

        List<GroupEntity.GroupItemEntity> grpItemCol = grpEntity.GroupItemCollection;

        GroupEntity.GroupItemEntity grpItem = grpItemCol.get(chilPosition);

        long id = grpItem.id;

        View lessonLayout = curActivity.findViewById(R.id.chapter_detail_layout);

        TextView lessonTestName = (TextView) lessonLayout.findViewById(R.id.title_text);

        // The summary title names the clicked child item.
        lessonTestName.setText("Test Performance Summary of " + grpItem.Name);

        final TextView testHeader1 = (TextView) curActivity.findViewById(R.id.test_header);

        testHeader1.setTextSize((int) IconceptUtil.pixelsToSp(mContext, 16f));

        SyllabusAssessmentDAO dataSource = null;

        try {

            dataSource = new SyllabusAssessmentDAO(curActivity.getApplicationContext());

            dataSource.open();

            // Queried with this child's id alone, unlike the comma-joined id list in
            // setChapterReport.
            lessonAssessList = dataSource.getChapterAssessments(String.valueOf(id));

        } catch (Exception e) {

            CustomLogger.e(this.getClass().toString(), null, e);

        } finally {

            if (dataSource != null) {

                dataSource.close();

            }

        }

        // If this query throws, the error is logged and lessonAssessAttemptList is emptied.
        AssessmentAttemptDAO assessAttemptDS = null;

        try {

            assessAttemptDS = new AssessmentAttemptDAO(mContext);

            assessAttemptDS.open();

            lessonAssessAttemptList = assessAttemptDS.getChapterAssesmentAttemptList(String.valueOf(id));

        } catch (Exception e) {

            lessonAssessAttemptList = new ArrayList<AssessmentAttempt>();

            CustomLogger.e(this.getClass().toString(), null, e);

        } finally {

            if (assessAttemptDS != null) {

                assessAttemptDS.close();

            }

        }

        // Names are added in lessonAssessList order, so row i of the test-name list stands for
        // lessonAssessList.get(i).
        List<String> tempArr = new ArrayList<String>();

        for (Assessment tempAssess : lessonAssessList) {

            tempArr.add(tempAssess.getName());

        }

        // Set list to ListView

        list = (ListView) curActivity.findViewById(R.id.lesson_test_name_list);

        // A new adapter and click listener replace the previous ones each time a child is clicked.
        adapter = new ListViewGenAdapter(curActivity, tempArr);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                // A repeat click on the highlighted row skips the repaint but still shows the
                // headers and rebuilds the attempt list.
                if (selectedPosition != i) {

                    if (selectedTestLayoutHolder != null) {

                        selectedTestLayoutHolder.setBackgroundDrawable(curActivity.getResources().getDrawable(R.drawable.list_detailname_selector));

                    }

                    selectedPosition = i;

                    // Reads the row layout stored in the tag keyed by the row's own view id.
                    selectedTestLayoutHolder = (LinearLayout) v.getTag(v.getId());

                    LinearLayout layout = (LinearLayout) v.getTag(v.getId());

                    layout.setBackgroundDrawable(curActivity.getResources().getDrawable(R.drawable.test_detailname_list_bg_focused));

                }

                TextView testHeader = (TextView) curActivity.findViewById(R.id.test_header);

                ((TextView) curActivity.findViewById(R.id.review_header)).setVisibility(View.VISIBLE);

                TextView attemptHeader = (TextView) curActivity.findViewById(R.id.attempt_header);

                attemptHeader.setVisibility(View.VISIBLE);

                TextView percentileHeader = (TextView) curActivity.findViewById(R.id.percentile_header);

                percentileHeader.setVisibility(View.VISIBLE);

                // Change header font style

                ((ListView) curActivity.findViewById(R.id.lesson_test_detail_list)).setVisibility(View.VISIBLE);

                testHeader.setTextSize((int) IconceptUtil.pixelsToSp(mContext, 16f));

                attemptHeader.setTextSize((int) IconceptUtil.pixelsToSp(mContext, 16f));

                percentileHeader.setTextSize((int) IconceptUtil.pixelsToSp(mContext, 16f));

                // The row position indexes lessonAssessList, which matches the list order built
                // above.
                setAssessmentAttemptList(i);

            }

        });

        // Only attempts of type Lesson are counted. lessonTestsTaken counts distinct assessment
        // ids, while totLessonTestsTaken counts every attempt and divides each average; for
        // attempts A 60, A 80 and B 70 the panel shows 2 taken and (60+80+70)/3 = 70 %.
        int lessonTestsTaken = 0;

        int totLessonTestsTaken = 0;

        double lessonTotalPercent = 0;

        double lessonKnowledgePer = 0;

        double lessonComprehensionPer = 0;

        double lessonApplPer = 0;

        double lessonSynPer = 0;

        // add returns false for an id already seen, so a retake raises only totLessonTestsTaken.
        Set<String> countedAssessmentIds = new HashSet<String>();

        try {

            // Zeros are shown up front. With an empty list the loop below adds nothing and
            // lessonTestsTaken stays 0, so the zeros remain.
            if (lessonAssessAttemptList == null || lessonAssessAttemptList.size() == 0) {

                TextView lesson_tot_value = (TextView) curActivity.findViewById(R.id.test_total_num);

                lesson_tot_value.setText("0");

                TextView lesson_tt_value = (TextView) curActivity.findViewById(R.id.test_taken_num);

                lesson_tt_value.setText("0");

                TextView lesson_perf_text = (TextView) curActivity.findViewById(R.id.lesson_perf_text);

                lesson_perf_text.setText("0 %");

                lesson_perf_text.setTextSize(IconceptUtil.pixelsToSp(mContext, 49f));

                ProgressBar lesson_pbar1 = (ProgressBar) curActivity.findViewById(R.id.knowledge_progress);

                lesson_pbar1.setProgress(0);

                ProgressBar lesson_pbar2 = (ProgressBar) curActivity.findViewById(R.id.comprehension_progress);

                lesson_pbar2.setProgress(0);

                ProgressBar lesson_pbar3 = (ProgressBar) curActivity.findViewById(R.id.application_progress);

                lesson_pbar3.setProgress(0);

                ProgressBar lesson_pbar4 = (ProgressBar) curActivity.findViewById(R.id.synthesis_progress);

                lesson_pbar4.setProgress(0);

            }

            TextView lesson_tot_value = (TextView) curActivity.findViewById(R.id.test_total_num);

            // The total is the number of assessments found, whether or not they have attempts.
            lesson_tot_value.setText("" + lessonAssessList.size());

            for (AssessmentAttempt assessmentAttempt : lessonAssessAttemptList) {

                // The inner try lets a rate string that Double.parseDouble rejects be logged
                // without stopping the loop.
                try {

                    if (assessmentAttempt.getAssessmentType() == Assessment.AssessmentType.Lesson) {

                        if (countedAssessmentIds.add(assessmentAttempt.getAssessmentID())) {

                            lessonTestsTaken++;

                        }

                        totLessonTestsTaken++;

                        lessonTotalPercent = lessonTotalPercent + Double.parseDouble(assessmentAttempt.getTotalPercent());

                        lessonKnowledgePer = lessonKnowledgePer + Double.parseDouble(assessmentAttempt.getKnowledgeRate());

                        lessonComprehensionPer = lessonComprehensionPer + Double.parseDouble(assessmentAttempt.getComprehensionRate());

                        lessonApplPer = lessonApplPer + Double.parseDouble(assessmentAttempt.getApplicationRate());

                        lessonSynPer = lessonSynPer + Double.parseDouble(assessmentAttempt.getSynthesisRate());

                    }

                } catch (Exception e) {

                    CustomLogger.e(this.getClass().toString(), null, e);

                }

            }

            // totLessonTestsTaken is at least lessonTestsTaken, so inside this branch the divisor
            // below is never zero.
            if (lessonTestsTaken > 0) {

                CustomLogger.i("setChapterReport::", "lessonTestsTaken is greater than 0");

                TextView lesson_tt_value = (TextView) curActivity.findViewById(R.id.test_taken_num);

                lesson_tt_value.setText(new StringBuilder().append(lessonTestsTaken).toString());

                TextView lesson_perf_text = (TextView) curActivity.findViewById(R.id.lesson_perf_text);

                // The int cast truncates the average: 85.9 shows as "85 %".
                lesson_perf_text.setText((int) (lessonTotalPercent / totLessonTestsTaken) + " %");

                // Averages of 10 or more get the smaller size 36; for 9.7 the cast gives 9 and
                // size 49 is used.
                if ((int) (lessonTotalPercent / totLessonTestsTaken) >= 10) {

                    lesson_perf_text.setTextSize(IconceptUtil.pixelsToSp(mContext, 36f));

                } else {

                    lesson_perf_text.setTextSize(IconceptUtil.pixelsToSp(mContext, 49f));

                }

                ProgressBar lesson_pbar1 = (ProgressBar) curActivity.findViewById(R.id.knowledge_progress);

                // Each bar gets the mean rate over all counted attempts, truncated to int;
                // knowledge rates 50 and 75 give 62.
                lesson_pbar1.setProgress((int) (lessonKnowledgePer / (double) totLessonTestsTaken));

                ProgressBar lesson_pbar2 = (ProgressBar) curActivity.findViewById(R.id.comprehension_progress);

                lesson_pbar2.setProgress((int) (lessonComprehensionPer / (double) totLessonTestsTaken));

                ProgressBar lesson_pbar3 = (ProgressBar) curActivity.findViewById(R.id.application_progress);

                lesson_pbar3.setProgress((int) (lessonApplPer / (double) totLessonTestsTaken));

                ProgressBar lesson_pbar4 = (ProgressBar) curActivity.findViewById(R.id.synthesis_progress);

                lesson_pbar4.setProgress((int) (lessonSynPer / (double) totLessonTestsTaken));

            }

        } catch (Exception e) {

            CustomLogger.i("setChapterReport", "Exception during chapter assessment attempt fetch");

            CustomLogger.e(this.getClass().toString(), null, e);

        }

    }



    /**
     * Builds the attempt rows for the test at arrayIndex, using the lists loaded by the last
     * setLessonReport call, so it must follow that call. Each matching attempt becomes a Hashtable
     * with the keys attemptDate, percentage, percentile, attemptXML and assessmentXML, and the
     * rows go to a new ListViewGenAdapter on the detail list.
     */
    protected void setAssessmentAttemptList(int arrayIndex) {

        int count = 1;



        Activity curActivity = ((Activity) mContext);

        Assessment assessment = lessonAssessList.get(arrayIndex);

        List<Hashtable<String, String>> tempArr = new ArrayList<Hashtable<String, String>>();

        for (AssessmentAttempt assessAttempt : lessonAssessAttemptList) {

            // The attempt's string id is compared, ignoring case, with the assessment's id turned
            // into text.
            if (assessAttempt.getAssessmentID().equalsIgnoreCase("" + assessment.getId())) {

                Hashtable<String, String> tempHash = new Hashtable<String, String>();

                // Only the part before the first space of the time taken is kept; for a time taken
                // of "X Y", the first match is labelled "1. X".
                String[] dateTime = assessAttempt.getTimeTaken().split(" ");

                // count++ numbers the matching rows from 1 in list order.
                tempHash.put("attemptDate", count++ + "." + " " + dateTime[0]);

                tempHash.put("percentage", assessAttempt.getTotalPercent());

                tempHash.put("percentile", assessAttempt.getPercentile());

                tempHash.put("attemptXML", assessAttempt.getAttemptXML());

                // The assessment XML is fetched through TestReportsViewDetails.loadAssessmentXML
                // once for each matching attempt.
                tempHash.put("assessmentXML", TestReportsViewDetails.loadAssessmentXML(assessment.getId()));

                tempArr.add(tempHash);

            }

        }



        ListView list = (ListView) curActivity.findViewById(R.id.lesson_test_detail_list);

        ListViewGenAdapter adapter = new ListViewGenAdapter(curActivity, tempArr);

        list.setAdapter(adapter);

    }



    /**
     * Shows the summary for a whole group: it hides the child-level panels, queries assessments
     * and attempts for all the group's child ids at once and draws the same averages as
     * setLessonReport. Unlike that method, every view is looked up inside chapter_detail_layout,
     * and the query results stay local.
     */
    public void setChapterReport(int groupPosition) {

        Activity curActivity = ((Activity) mContext);

        final LinearLayout testNames = (LinearLayout) curActivity.findViewById(R.id.lesson_test_names_layout);

        testNames.setVisibility(View.INVISIBLE);

        final LinearLayout testDeatils = (LinearLayout) curActivity.findViewById(R.id.lesson_test_detail_layout);

        testDeatils.setVisibility(View.INVISIBLE);

        final LinearLayout titleHeadersLayout = (LinearLayout) curActivity.findViewById(R.id.title_headers_layout);

        titleHeadersLayout.setVisibility(View.INVISIBLE);

        GroupEntity grpEntity = mGroupCollection.get(groupPosition);

        List<GroupEntity.GroupItemEntity> grpItemCol = grpEntity.GroupItemCollection;

        long id = grpEntity.id;

        // The id list starts with "0" and appends each child id, so children 12 and 15 give
        // "0,12,15" and a group with no children gives "0"; the group's own id is only logged.
        StringBuilder listOfIds = new StringBuilder("0");

        for (GroupEntity.GroupItemEntity grpItemEntity : grpItemCol) {

            listOfIds.append("," + grpItemEntity.id);

        }

        Log.i("setChapterReport:grpEntity.id", new StringBuilder().append(id).toString());

        // These are locals, unlike in setLessonReport, so a failed query never reuses an earlier
        // chapter's data.
        List<Assessment> assessList = null;

        List<AssessmentAttempt> assessAttemptList = null;

        SyllabusAssessmentDAO dataSource = null;

        try {

            dataSource = new SyllabusAssessmentDAO(curActivity.getApplicationContext());

            dataSource.open();

            assessList = dataSource.getChapterAssessments(listOfIds.toString());

        } catch (Exception e) {

            CustomLogger.e(this.getClass().toString(), null, e);

        } finally {

            if (dataSource != null) {

                dataSource.close();

            }

        }

        AssessmentAttemptDAO assessAttemptDS = null;

        try {

            assessAttemptDS = new AssessmentAttemptDAO(mContext);

            assessAttemptDS.open();

            assessAttemptList = assessAttemptDS.getChapterAssesmentAttemptList(listOfIds.toString());

        } catch (Exception e) {

            assessAttemptList = new ArrayList<AssessmentAttempt>();

            CustomLogger.e(this.getClass().toString(), null, e);

        } finally {

            if (assessAttemptDS != null) {

                assessAttemptDS.close();

            }

        }

        CustomLogger.i("setChapterReport:chapID", new StringBuilder().append(id).toString());

        View chapterLayout = curActivity.findViewById(R.id.chapter_detail_layout);

        TextView lessonTestName = (TextView) chapterLayout.findViewById(R.id.title_text);

        lessonTestName.setText("Test Performance Summary of " + grpEntity.Name);

        TextView titleText = (TextView) chapterLayout.findViewById(R.id.title_text);

        // The title, four rate labels and two count labels get fixed sizes on every call, before
        // the figures are filled in.
        titleText.setTextSize(IconceptUtil.pixelsToSp(mContext, 17f));

        TextView titleText1 = (TextView) chapterLayout.findViewById(R.id.title_text);

        titleText1.setTextSize(IconceptUtil.pixelsToSp(mContext, 17f));

        TextView knowText = (TextView) chapterLayout.findViewById(R.id.knowledge_text);

        knowText.setTextSize(IconceptUtil.pixelsToSp(mContext, 17f));

        TextView compText = (TextView) chapterLayout.findViewById(R.id.comprehension_text);

        compText.setTextSize(IconceptUtil.pixelsToSp(mContext, 17f));

        TextView appText = (TextView) chapterLayout.findViewById(R.id.application_text);

        appText.setTextSize(IconceptUtil.pixelsToSp(mContext, 17f));

        TextView syntText = (TextView) chapterLayout.findViewById(R.id.synthesis_text);

        syntText.setTextSize(IconceptUtil.pixelsToSp(mContext, 17f));

        TextView testTakenText = (TextView) chapterLayout.findViewById(R.id.test_taken_view);

        testTakenText.setTextSize(IconceptUtil.pixelsToSp(mContext, 16f));

        TextView testTotalText = (TextView) chapterLayout.findViewById(R.id.test_total_view);

        testTotalText.setTextSize(IconceptUtil.pixelsToSp(mContext, 16f));

        int lessonTestsTaken = 0;

        int totLessonTestsTaken = 0;

        double lessonTotalPercent = 0;

        double lessonKnowledgePer = 0;

        double lessonComprehensionPer = 0;

        double lessonApplPer = 0;

        double lessonSynPer = 0;

        Set<String> countedAssessmentIds = new HashSet<String>();

        try {

            if (assessAttemptList == null || assessAttemptList.size() == 0) {

                TextView lesson_tot_value = (TextView) chapterLayout.findViewById(R.id.test_total_num);

                lesson_tot_value.setText("0");

                TextView lesson_tt_value = (TextView) chapterLayout.findViewById(R.id.test_taken_num);

                lesson_tt_value.setText("0");

                TextView lesson_perf_text = (TextView) chapterLayout.findViewById(R.id.lesson_perf_text);

                lesson_perf_text.setText("0 %");

                lesson_perf_text.setTextSize(IconceptUtil.pixelsToSp(mContext, 49f));

                ProgressBar lesson_pbar1 = (ProgressBar) chapterLayout.findViewById(R.id.knowledge_progress);

                lesson_pbar1.setProgress(0);

                ProgressBar lesson_pbar2 = (ProgressBar) chapterLayout.findViewById(R.id.comprehension_progress);

                lesson_pbar2.setProgress(0);

                ProgressBar lesson_pbar3 = (ProgressBar) chapterLayout.findViewById(R.id.application_progress);

                lesson_pbar3.setProgress(0);

                ProgressBar lesson_pbar4 = (ProgressBar) chapterLayout.findViewById(R.id.synthesis_progress);

                lesson_pbar4.setProgress(0);

            }

            TextView lesson_tot_value = (TextView) chapterLayout.findViewById(R.id.test_total_num);

            // The total is the number of assessments found for the whole id list.
            lesson_tot_value.setText("" + assessList.size());

            for (AssessmentAttempt assessmentAttempt : assessAttemptList) {

                try {

                    if (assessmentAttempt.getAssessmentType() == Assessment.AssessmentType.Lesson) {

                        // As in setLessonReport, a repeated assessment id counts once as taken but
                        // every attempt adds to the divisor.
                        if (countedAssessmentIds.add(assessmentAttempt.getAssessmentID())) {

                            lessonTestsTaken++;

                        }

                        totLessonTestsTaken++;

                        lessonTotalPercent = lessonTotalPercent + Double.parseDouble(assessmentAttempt.getTotalPercent());

                        lessonKnowledgePer = lessonKnowledgePer + Double.parseDouble(assessmentAttempt.getKnowledgeRate());

                        lessonComprehensionPer = lessonComprehensionPer + Double.parseDouble(assessmentAttempt.getComprehensionRate());

                        lessonApplPer = lessonApplPer + Double.parseDouble(assessmentAttempt.getApplicationRate());

                        lessonSynPer = lessonSynPer + Double.parseDouble(assessmentAttempt.getSynthesisRate());

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                    CustomLogger.e(this.getClass().toString(), null, e);

                }

            }

            if (lessonTestsTaken > 0) {

                CustomLogger.i("setChapterReport::", "lessonTestsTaken is greater than 0");

                TextView lesson_tt_value = (TextView) chapterLayout.findViewById(R.id.test_taken_num);

                lesson_tt_value.setText(new StringBuilder().append(lessonTestsTaken).toString());

                TextView lesson_perf_text = (TextView) chapterLayout.findViewById(R.id.lesson_perf_text);

                // Truncated like the child report: attempts totalling 170 over 2 give "85 %".
                lesson_perf_text.setText((int) (lessonTotalPercent / totLessonTestsTaken) + " %");

                if ((int) (lessonTotalPercent / totLessonTestsTaken) >= 10) {

                    lesson_perf_text.setTextSize(IconceptUtil.pixelsToSp(mContext, 36f));

                } else {

                    // Averages below 10 use size 41 here, unlike 49 in setLessonReport and in the
                    // empty case above.
                    lesson_perf_text.setTextSize(IconceptUtil.pixelsToSp(mContext, 41f));

                }

                ProgressBar lesson_pbar1 = (ProgressBar) chapterLayout.findViewById(R.id.knowledge_progress);

                // Each bar shows the mean rate over all counted attempts in the group, truncated
                // to int.
                lesson_pbar1.setProgress((int) (lessonKnowledgePer / (double) totLessonTestsTaken));

                ProgressBar lesson_pbar2 = (ProgressBar) chapterLayout.findViewById(R.id.comprehension_progress);

                lesson_pbar2.setProgress((int) (lessonComprehensionPer / (double) totLessonTestsTaken));

                ProgressBar lesson_pbar3 = (ProgressBar) chapterLayout.findViewById(R.id.application_progress);

                lesson_pbar3.setProgress((int) (lessonApplPer / (double) totLessonTestsTaken));

                ProgressBar lesson_pbar4 = (ProgressBar) chapterLayout.findViewById(R.id.synthesis_progress);

                lesson_pbar4.setProgress((int) (lessonSynPer / (double) totLessonTestsTaken));

            }

        } catch (Exception e) {

            CustomLogger.i("setChapterReport", "Exception during chapter assessment attempt fetch");

            CustomLogger.e(this.getClass().toString(), null, e);

        }

    }

    /**
     * Looks for a direct child of the syllabus root whose id equals chapterID and returns that
     * node's children. It returns null when syllabus is null or no child matches. Only the first
     * level under the root is searched.
     */
    public List<SyllabusNode> getLessonForChapID(long chapterID) {

        List<SyllabusNode> lessonList = null;

        if (syllabus != null) {

            SyllabusNode rootNode = syllabus.rootNode;

            SyllabusNode chapNode = null;

            List<SyllabusNode> chapters = rootNode.children;

            for (SyllabusNode syllabusNode : chapters) {

                if (syllabusNode.id == chapterID) {

                    chapNode = syllabusNode;

                    break;

                }

            }

            if (chapNode != null) {

                lessonList = chapNode.children;

            }

        }

        return lessonList;

    }

    /**
     * Views of a child row, stored in the row's tag; the selection logic repaints title.
     */
    class ChildHolder

    {

        ImageView image;

        TextView title;

    }

    /**
     * Views of a group row; groupLayout takes the expanded or collapsed background chosen from
     * groupStatus.
     */
    class GroupHolder

    {

        LinearLayout groupLayout;

        ImageView img;

        TextView title;

    }

}
