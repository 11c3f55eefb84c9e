/*
 * Lets page script fetch exercise and assessment XML and hand back an attempt, all through static
 * fields of IconceptModel. fetchExerciseXML loads the exercise file from disk, while each getter
 * only returns whatever was last stored in its field. setAssessmentAttemptXML stores the attempt,
 * starts ShowAssessmentReport and finishes the current activity.
 */
package com.zallatia.jsinterface;

import air.extensions.ContentDataFunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.zallatia.ContentPlayerActivity;
import com.zallatia.CustomLogger;
import com.zallatia.ShowAssessmentReport;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

public class GetExerciseInterface 
{
	Activity currentActivity;
	public GetExerciseInterface(Activity c) {
		this.currentActivity = c;
	}
	
	@JavascriptInterface
	public static void showAlert(String message)
	{
		// Uses the shared IconceptModel.context rather than currentActivity as the dialog's
		// context.
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(IconceptModel.context);
		localBuilder.setTitle("LearnNext");
		localBuilder.setPositiveButton("Ok", null); 
		localBuilder.setMessage(message);
		localBuilder.setCancelable(true);
		localBuilder.show();
	}
	
	@JavascriptInterface
	public String fetchExerciseXML()
	{
		CustomLogger.i(this.getClass().toString(), "Entering fetchExerciseXML! ExerciseID::" + IconceptModel.exerciseID);
		String exerciseXMLStr = null;
		// Returns null when there is no exerciseID. The id is trimmed and parsed as a long to
		// build the path under /content/, so a non-numeric id throws NumberFormatException.
		if(IconceptModel.exerciseID !=null)
		{
			ContentDataFunction cdf = new ContentDataFunction();
			String path  = IconceptUtil.getFilePath(Long.valueOf(IconceptModel.exerciseID.trim()), "/content/");
			byte[] byteArray = cdf.loadFile(path);
			// Decoded with the platform default charset; only a ContentPlayerActivity caches the
			// result in IconceptModel.exerciseXML.
			exerciseXMLStr = new String(byteArray);
			if(this.currentActivity instanceof ContentPlayerActivity) {
				IconceptModel.exerciseXML=exerciseXMLStr;
			}
		}
		

		return exerciseXMLStr;
		
	}
	



	@JavascriptInterface
	public void stopActivity()
	{
		currentActivity.finish();
	}
	
	@JavascriptInterface
	public void setAssessmentAttemptXML(String attemptXML)
	{
		CustomLogger.i("GetExerciseInterfaceInfo::"+"AttemptXML:",attemptXML);
		// The attempt is stored before the report screen starts, and then this activity finishes.
		IconceptModel.attemptXML = attemptXML;
		currentActivity.startActivity(new Intent(currentActivity.getApplicationContext(),ShowAssessmentReport.class));
		currentActivity.finish();
	}
	
	@JavascriptInterface
	public String getAssessmentXML()
	{
		return IconceptModel.assessmentXML;
	}
	
	@JavascriptInterface
	public String getExerciseXML()
	{
		return IconceptModel.exerciseXML;
	}
	
	@JavascriptInterface
	public String getAssessmentAttemptXML(){
		return IconceptModel.attemptXML;
	}
	
}
