/*
 * Serves as the object a WebView's JavaScript calls to run an assessment. The page pulls the
 * assessment XML, session ID and name from static fields on IconceptModel. It then pushes the
 * attempt's scores through setAllData and the finished attempt XML through
 * setAssessmentAttemptXML. The second call works on a worker thread: it publishes the attempt to
 * IconceptModel, updates the cached test-list row, saves the attempt locally, posts it to the
 * server and records it in the sync table if posting fails, then opens the report screen and
 * finishes the activity. setAllData must come first, because its id, assessment id, time and
 * percentage feed the row, the URL and the database record.
 */
package com.zallatia.jsinterface;

import android.app.Activity;
import android.content.Intent;

import com.zallatia.CustomLogger;
import com.zallatia.ShowAssessmentReport;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.database.dao.AssessmentAttemptDAO;
import com.zallatia.database.dao.SyncToServerDAO;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * JavaScript Interface class for assessments.
 */
public class AssessmentInterface
{
    Activity currentActivity;
    /**
     * Created once per interface. setAllData and setAssessmentAttemptXML fill it, and it is later
     * handed to IconceptModel.assessAttempt by reference.
     */
    public AssessmentAttempt currentAssessmentAttempt;

    /**
     * Written by storeAssessmentAttemptToServer and read afterwards when the attempt is added to
     * the sync table. The server attempt must therefore run before that insert.
     */
    String storeAttemptURL;

    public AssessmentInterface(Activity activity)
    {
        currentActivity = activity;
        currentAssessmentAttempt = new AssessmentAttempt();
    }

    /**
     * Callback method to pass Assessment XML to Webview
     * 
     * @return XML content in the form of a String
     */
    @android.webkit.JavascriptInterface
    public String fetchAssessmentXML()
    {
        CustomLogger.i(getClass().toString(), "Entering fetchAssessmentXML! AssessmentID::" + IconceptModel.assessmentID);
        // Reloads the XML into IconceptModel.assessmentXML on every call before returning it.
        IconceptModel.loadAssessmentXML();
        CustomLogger.i("fetchAssessmentXML:", IconceptModel.assessmentXML);
        return IconceptModel.assessmentXML;
    }

    /**
     * Callback method to pass Session ID to Webview
     * 
     * @return Session ID as String
     */
    @android.webkit.JavascriptInterface
    public String fetchSessionID()
    {
        return IconceptModel.ICONCEPTSESSIONID;
    }

    /**
     * Returns the name of the Assessment as a String
     * 
     * @return Assessment name as String
     */
    @android.webkit.JavascriptInterface
    public String fetchAssessmentName()
    {
        return IconceptModel.assessment.getName();
    }

    /**
     * Callback method, called when the Assessment is completed
     * 
     * @param attemptXML
     *            XML as String
     */
    @android.webkit.JavascriptInterface
    public void setAssessmentAttemptXML(String attemptXML)
    {
        CustomLogger.i("AssessmentInterface::AttemptXML:", attemptXML);

        // Shown from the calling bridge thread and dismissed from the UI thread once the worker
        // finishes saving.
        IconceptUtil.showLoadingDialog(currentActivity, "Preparing report...");

        final String attemptXML2 = attemptXML;

        // Runs on a worker thread because it performs database writes and a network request.
        Thread t = new Thread()
        {
            public void run()
            {
                currentAssessmentAttempt.setAttemptXML(attemptXML2);

                // Must be set before storeAssessmentAttempt runs, because the server post sends
                // this static value rather than the attempt object's XML.
                IconceptModel.attemptXML = attemptXML2;

                if (currentAssessmentAttempt != null)
                {
                    IconceptModel.assessAttempt = currentAssessmentAttempt;
                    CustomLogger.i("AssessmentInterface", currentAssessmentAttempt.toString());

                    // Both stay -1 in the stored record when no assessment is loaded in the model.
                    long chapID = -1;
                    long syllabusId = -1;

                    if (IconceptModel.assessment != null)
                    {
                        chapID = IconceptModel.assessment.getNodeId();
                        syllabusId = IconceptModel.assessment.getSyllabusID();
                        // For updating the Assessment Attempt status in array list: only when the
                        // test was opened from the tests list (the calendar opens it with position -1).
                        if (IconceptModel.assessAttemptPosition >= 0)
                        {
                            // Updates the row at the stored position with time taken and
                            // percentage, leaving testName as it was. Removing and re-adding at
                            // the same index keeps order and size. For example, row 2 of 5 is
                            // replaced in place and the list still has 5 rows.
                            List<Hashtable<String,String>> tempArr=IconceptModel.assessmentListRows;  
                            int position = IconceptModel.assessAttemptPosition;
                            Hashtable<String,String> values=new Hashtable<String,String>();
                            values=tempArr.get(position);
                            values.put("lastAttemptedOn", IconceptModel.assessAttempt.getTimeTaken());
                            values.put("testName",values.get("testName"));
                            values.put("percentage",IconceptModel.assessAttempt.getTotalPercent());
                            tempArr.remove(position);
                            tempArr.add(position, values);
                            IconceptModel.assessmentListRows=tempArr;
                        }
                    }
                    storeAssessmentAttempt(currentAssessmentAttempt, chapID, syllabusId);
                }
                
                // Only the dismissal is posted to the UI thread. The report activity starts from
                // the worker right away, without waiting for the dismissal to run.
                currentActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        IconceptUtil.dismissLoadingDialog(currentActivity);    
                    }
                });
                
                // Uses the application context to start the report, then closes the assessment
                // activity.
                currentActivity.startActivity(new Intent(currentActivity.getApplicationContext(), ShowAssessmentReport.class));
                currentActivity.finish();
            }
        };
        t.start();
    }

    /**
     * Stores the Assessment Attempt in database and also insert it into SyncToServer table
     * if it is not synced with the server.
     * 
     * @param currentAssessmentAttemptJs
     * @param chapID
     */
    @android.webkit.JavascriptInterface
    private void storeAssessmentAttempt(AssessmentAttempt currentAssessmentAttemptJs, long chapID, long syllID)
    {
        currentAssessmentAttempt.setAttemptXML(currentAssessmentAttemptJs.getAttemptXML());

        AssessmentAttemptDAO dataSource = null;
        SyncToServerDAO ds = null;
        
        try
        {
            // Storing the assessment attempt at the client side
            dataSource = new AssessmentAttemptDAO(currentActivity.getApplicationContext());
            dataSource.open();

            // The type is null when no assessment is loaded. A negative returned ID is logged as a
            // failure; nothing is retried.
            long insertAttemptID = dataSource.insertAttempt(currentAssessmentAttemptJs, chapID, syllID, IconceptModel.assessment != null ? IconceptModel.assessment.getType() : null);

            if (insertAttemptID >= 0)
            {
                CustomLogger.i("AssessmentInterface", "Attempt stored successfully. ID:" + insertAttemptID);
            }
            else
            {
                CustomLogger.i("AssessmentInterface", "Failed to store attempt!");
            }
        }
        catch (Exception ex)
        {
            CustomLogger.e(getClass().toString(), null, ex);
        }
        finally
        {
            // Runs after both success and exception. The null check covers the case where the
            // constructor threw before assignment.
            if (dataSource != null)
            {
                dataSource.close();
            }
        }

        try
        {
            // Kept in a separate try, so a failed local save does not stop the upload attempt.
            boolean success = storeAssessmentAttemptToServer(currentAssessmentAttemptJs);

            if (success)
            {
                // After a successful upload, fresh stats XML is fetched and parsed to update local
                // data.
                InputStream is = IconceptUtil.fetchAssessmentStatsXML(currentActivity.getApplicationContext());
                String statsXML = IconceptUtil.convertStreamToString(is);
                IconceptUtil.parseAndUpdateStatsXML(statsXML, currentActivity.getApplicationContext());
            }
            else
            {
                // When the upload fails, the URL, entity name, field, attempt id and "store"
                // action are inserted into the sync table instead.
                ds = new SyncToServerDAO(currentActivity.getApplicationContext());
                ds.open();

                long insertID = ds.insertToSyncServer(storeAttemptURL, "AssessmentAttempt", "attemptXML", currentAssessmentAttemptJs.getId(), "store");

                if (insertID >= 0)
                {
                    CustomLogger.i("AssessmentInterface", "Insert to SyncToServer success. ID:" + insertID);
                }
                else
                {
                    CustomLogger.i("AssessmentInterface", "Failed to store SyncToServer!");
                }
            }
        }
        catch (Exception ex)
        {
            CustomLogger.e(getClass().toString(), null, ex);
        }
        finally
        {
            if (ds != null)
            {
                ds.close();
            }
        }
    }

    /**
     * Saves the Assessment Attempt on the server.
     * 
     * @param currentAssessmentAttempt
     * @return true if successfully saved, false otherwise
     */
    @android.webkit.JavascriptInterface
    private boolean storeAssessmentAttemptToServer(AssessmentAttempt currentAssessmentAttempt)
    {
        CustomLogger.i("storeAssessmentAttemptToServer", "Entering..!");

        InputStream is = null;

        // Fills the base URL on first use, so the path below is not built on a null prefix.
        if (IconceptModel.remoteServerBaseURL == null)
        {
            IconceptUtil.setRemoteServerBaseURL();
        }

        // For example, user 7, assessment 12 and attempt 3 give base +
        // "/mobile/7/storeassessattempt/12/attempt/3.htm".
        storeAttemptURL = IconceptModel.remoteServerBaseURL + "/mobile/" + IconceptModel.getUserProfile().userId + "/storeassessattempt/"
                + currentAssessmentAttempt.getAssessmentID() + "/attempt/" + currentAssessmentAttempt.getId() + ".htm";

        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        // Sends the attempt XML as a single form field named "data", read from IconceptModel
        // rather than from the parameter.
        nameValuePairList.add(new BasicNameValuePair("data", IconceptModel.attemptXML));

        try
        {
            is = IconceptUtil.getURLResponse(storeAttemptURL, null, nameValuePairList, null);

            // Any non-null response counts as success, and its body is read and discarded. A null
            // stream or an exception returns false, which leads to the sync-table insert.
            if (is != null)
            {
                CustomLogger.i("storeAssessmentAttemptToServer", is.toString());
                IconceptUtil.convertStreamToString(is);
                return true;
            }
        }
        catch (Exception ex)
        {
            CustomLogger.i("storeAssessmentAttemptToServer", "Exception during pushing attempt to server..!");
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Sets all the data of the current assessment attempt.
     * 
     * @param attemptID
     * @param assessmentId
     * @param dateTime
     * @param assessmentTMarks
     * @param assessmentMarksScored
     * @param assessmentTQ
     * @param assessmentTC
     * @param assessmentTW
     * @param assessmentTU
     * @param assessmentPercentage
     * @param knowledgeRate
     * @param comprehensionRate
     * @param applicationRate
     * @param synthesisRate
     */
    @android.webkit.JavascriptInterface
    public void setAllData(String attemptID, String assessmentId, String dateTime, String assessmentTMarks, String assessmentMarksScored, String assessmentTQ, String assessmentTC, String assessmentTW, String assessmentTU, String assessmentPercentage,
            String knowledgeRate, String comprehensionRate, String applicationRate, String synthesisRate)
    {
        CustomLogger.i("In SetAllData",
                attemptID + "," + assessmentId + "," + dateTime + "," + assessmentTMarks + "," + assessmentMarksScored + "," + assessmentTQ + "," + assessmentTC + "," + assessmentTW + ","
                        + assessmentTU + "," + assessmentPercentage + "," + knowledgeRate + "," + comprehensionRate + "," + applicationRate + "," + synthesisRate);

        // Values are stored exactly as the strings received from the page; none of them are parsed
        // or checked here.
        currentAssessmentAttempt.setId(attemptID);
        currentAssessmentAttempt.setAssessmentID(assessmentId);
        currentAssessmentAttempt.setTimeTaken(dateTime);
        currentAssessmentAttempt.setTotalMarks(assessmentTMarks);
        currentAssessmentAttempt.setMarksScored(assessmentMarksScored);
        currentAssessmentAttempt.setTotalQuestions(assessmentTQ);
        currentAssessmentAttempt.setTotalCorrectAns(assessmentTC);
        currentAssessmentAttempt.setTotalWrongAns(assessmentTW);
        currentAssessmentAttempt.setTotalUnAttempted(assessmentTU);
        currentAssessmentAttempt.setTotalPercent(assessmentPercentage);
        currentAssessmentAttempt.setKnowledgeRate(knowledgeRate);
        currentAssessmentAttempt.setComprehensionRate(comprehensionRate);
        currentAssessmentAttempt.setApplicationRate(applicationRate);
        currentAssessmentAttempt.setSynthesisRate(synthesisRate);
    }

    /**
     * Returns the current assessment attempt to the webview
     * 
     * @return the current assessment attempt
     */
    @android.webkit.JavascriptInterface
    public AssessmentAttempt getAssessmentAttempt()
    {
        return currentAssessmentAttempt;
    }

    /**
     * Returns the current assessment XML to the webview
     * 
     * @return the current assessment XML
     */
    @android.webkit.JavascriptInterface
    public String getAssessmentXML()
    {
        return IconceptModel.assessmentXML;
    }

    /**
     * Returns the attempt XML to the webview
     * 
     * @return the attempt XML
     */
    @android.webkit.JavascriptInterface
    public String getAssessmentAttemptXML()
    {
        return IconceptModel.attemptXML;
    }

    /**
     * Returns the percentile of the current assessment attempt to the webview
     * 
     * @return the percentile
     */
    @android.webkit.JavascriptInterface
    public String fetchPercentile()
    {
        // Reads the attempt that the setAssessmentAttemptXML worker published to IconceptModel,
        // not the local field.
        return IconceptModel.assessAttempt.getPercentile();
    }
}
