/*
 * Provides two clean-up actions. deletePrivateDir synchronously removes two named databases and
 * clears the databases, shared_prefs and files folders under the app's private data root.
 * deleteContentDir runs DeleteFiles off the UI thread: it reads storage roots from the "LNData"
 * preferences and clears the content and assessment folders under each one. A toast reports
 * completion. returnIfDataFolderExists is a static helper that scans mounted storages for data
 * folders.
 */
package com.zallatia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zallatia.util.IconceptUtil;
import com.zallatia.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ManageSpaceActivity extends Activity {
	Button clearContentButton;
	private boolean showLoadingDialog;
	Button clearAppDataButton;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String package_name = getPackageName();
		// The layout is looked up by name in the app's own package at runtime rather than through
		// a generated R constant.
		int layoutId = getResources().getIdentifier("manage_space_layout", "layout",
				package_name);
		setContentView(layoutId);

	}

	/**
	 * Runs entirely on the UI thread; the view argument is not used.
	 */
	public void deletePrivateDir(View view) {

			// The databases are removed through Context by name before their folder is cleared as
			// a whole.
			getApplicationContext().deleteDatabase("iconcept.db");
			getApplicationContext().deleteDatabase("sdstore.db");
			
			// The parent of the files folder is the app's private data root, so databases and
			// shared_prefs are siblings of files there.
			final String parent = getFilesDir().getParent();
			IconceptUtil.clearFiles(parent + "/" +"databases");
			IconceptUtil.clearFiles(parent + "/" + "shared_prefs");

			
		
			String appPrivateDir = getFilesDir().getAbsolutePath();
			IconceptUtil.clearFiles(appPrivateDir);
			showToast("Private data deleted.");
	}

	/**
	 * For each mounted storage, adds at most one data folder: one that holds schoolInfo.app but no
	 * login.app.enc. <root>/data is checked before <root>/Android/data/com.zallatia/files/data. On
	 * an exception, returns whatever was collected so far.
	 */
	public static ArrayList<String> returnIfDataFolderExists(Context c) {

		ArrayList<String> dataFolderPath = new ArrayList<String>();
		try {
			List<StorageUtils.StorageInfo> mountedPathsList = StorageUtils
					.getStorageList(c);

			for (int k = 0; k < mountedPathsList.size(); k++) {
				String currentPath = mountedPathsList.get(k).path;
				File mountedPath = new File(currentPath + "/data"
						+ "/schoolInfo.app");
				File mountedPath_schInfo = new File(currentPath
						+ "/Android/data/com.zallatia" + "/files" + "/data"
						+ "/schoolInfo.app");
				File nb_path = new File(currentPath + "/data"
						+ "/login.app.enc");

				// nb_path is only ever checked under <root>/data, even for the Android/data
				// candidate. A root holding data/login.app.enc therefore adds nothing, whichever
				// schoolInfo.app exists.
				if (mountedPath.exists() && !nb_path.exists()) {
					dataFolderPath.add(currentPath + "/data");
				} else if (mountedPath_schInfo.exists()
						&& !nb_path.exists()) {
					dataFolderPath.add(currentPath + "/Android/data/com.zallatia"
							+ "/files" + "/data");
				}

			}
			return dataFolderPath;
		}

		catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e("returnIfDataFolderExists()", "exception", e);

		}
		return dataFolderPath;
	}


	

	public void deleteContentDir(View view) {
		new DeleteFiles().execute();
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

       class DeleteFiles extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			ArrayList<String> location = new ArrayList<String>();

	
			
			// These preferences hold the storage roots whose content and assessment folders get
			// cleared.
			SharedPreferences sharedPreferences=getSharedPreferences("LNData", Context.MODE_PRIVATE);
			String lnPathPrimary = null;
			String lnPathSecondary = null;

			
			lnPathPrimary = sharedPreferences.getString("LNPathPrimary", null);

			// Falls back to the older "LNPath" key when "LNPathPrimary" is absent. Either branch
			// adds one entry, so location is never empty at the size check.
			if(lnPathPrimary==null)
			{
				lnPathPrimary = sharedPreferences.getString("LNPath", null);
				location.add(lnPathPrimary);
			}
			else 
			{
				location.add(lnPathPrimary);
			}
			
			lnPathSecondary = sharedPreferences.getString("LNPathSecondary", null);
			
			if(lnPathSecondary!=null){
				location.add(lnPathSecondary);
			}
			
				
			// An exception from clearFiles on any root skips the remaining roots and is only
			// logged.
			try {
				
				if(location.size()>0){
				for (String loc: location)
				{
				String contentPath = loc
						+ "/content/";
				
				IconceptUtil.clearFiles(contentPath);
				
					String assessmentPath = loc
		               + "/assessment/";
				IconceptUtil.clearFiles(assessmentPath);
					}
			
		}
	} catch (Exception e) {
		CustomLogger.e("DeleteFiles","No content files to delete", e);
	}

		return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

			// The toast appears even when deletion failed, because doInBackground catches its
			// exceptions.
			showToast("Data deleted.");
		}

	}
}
