/*
 * Loads the saved user profile into the shared static IconceptModel, records it in the local
 * database, and then fills a board spinner from a background load. onCreate reads the
 * IF_REGISTERED_OFFLINE extra, saves the profile and starts PackageLoader. PackageLoader's
 * onPostExecute calls setLoginStatus and showBoards only after the profile and subscriptions have
 * been reloaded off the UI thread. The chosen board is kept in two places: the "board" key of the
 * LNPref preferences and IconceptModel.selectedBoard. Switching user or logging out clears the
 * model, the preferences and the profile file, then opens DemoActivity.
 */
package com.zallatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallatia.bo.Board;
import com.zallatia.bo.UserProfile;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.BoardAdapter;
import com.zallatia.util.IconceptUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PengalaSettings extends Activity {

	private Spinner boardDropDown;
	Bundle extras;
	/**
	 * Set only when the launching intent flags an offline registration; it decides the second
	 * argument passed to saveUserInfo.
	 */
	private boolean toupdateProfile;
	private Button loginBtn;
	private TextView registerBtn;
	private TextView welcume_text;
	private AlertDialog dialog_chooseBoard;
	/**
	 * Set to true only by logout after the server returns a response; LogoutAsyncTask reads it to
	 * decide whether to leave this screen.
	 */
	public boolean loggedOut = false;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.pengala_settings);
		IconceptModel.context = PengalaSettings.this;
		IconceptModel.activity = PengalaSettings.this;
		extras = getIntent().getExtras();

		// Extras can be null when the activity is started without any, so the flag then stays
		// false.
		if (extras != null) {
			boolean isRegisteredOffline = extras
					.getBoolean("IF_REGISTERED_OFFLINE");
			if (isRegisteredOffline) {
				toupdateProfile = true;
			}
		}

		try {
			// the stored profile, read into the model before it is saved (as PackageLoader reads it)
			IconceptModel.setUserProfile(IconceptUtil.getUserProfileXML(this));
		} catch (Exception e) {
			CustomLogger.e("PengalSettings.Class", "setUserProfile()", e);
		}
		UserProfile up = IconceptModel.getUserProfile();

		DBHelper dbService = new DBHelper(IconceptModel.context);

		// An offline registration is saved with 1 and every other launch with 0.
		if (toupdateProfile) {
			dbService.saveUserInfo(up, 1);
		} else
			dbService.saveUserInfo(up, 0);

		boardDropDown = (Spinner) findViewById(R.id.boardSpinner);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		registerBtn = (TextView) findViewById(R.id.registerBtn);
		welcume_text = (TextView) findViewById(R.id.welcum_text);
		// Runs on every creation, so the dialog, welcome text and spinner are always rebuilt from
		// freshly loaded data.
		PackageLoader packageLoader = new PackageLoader(this);
		packageLoader.execute();

		View.OnClickListener btnListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchUser();
			}
		};
		View.OnClickListener registerBtnListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands off to whatever handles this action and URI, then closes this screen so
				// that back does not return here.
				Intent intent2 = new Intent("com.pengala.LAUNCH",
						Uri.parse("pengala://"));
				startActivity(intent2);
				PengalaSettings.this.finish();
			}
		};

		loginBtn.setOnClickListener(btnListener);
		registerBtn.setOnClickListener(registerBtnListener);
	}

	/**
	 * Wraps the profile and subscription load in a progress dialog; both steps catch their own
	 * exceptions, so a failed profile read does not stop the subscription load.
	 */
	class PackageLoader extends AsyncTask {
		ProgressDialog dialog;
		PengalaSettings pengalaSettings;

		public PackageLoader(PengalaSettings activity) {
			this.pengalaSettings = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(pengalaSettings, "", "Loading..", true);
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {
				String userProfileXML = IconceptUtil
						.getUserProfileXML(pengalaSettings);
				// A null XML leaves the profile that onCreate already put into the model.
				if (userProfileXML != null) {
					IconceptModel.setUserProfile(userProfileXML);
				}
			} catch (Exception e) {
				e.printStackTrace();
				CustomLogger.e("PengalSettings.Class", "setUserProfile()", e);
			}
			try {
				IconceptModel.loadAllSubscriptions();
			} catch (Exception e) {
				e.printStackTrace();
				CustomLogger.e("PengalSettings.Class",
						"loadAllSubscriptions()", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Runs on the UI thread after loadAllSubscriptions, which is what fills
			// IconceptModel.allowedBoards before showBoards reads it.
			pengalaSettings.setLoginStatus(IconceptModel.getUserProfile());
			showBoards();
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}

	/**
	 * A null profile leaves the welcome text unchanged, and a profile without an email hides the
	 * text instead.
	 */
	public void setLoginStatus(UserProfile userProfile) {
		if (userProfile != null) {
			if (userProfile.emailId != null) {

				welcume_text.setText("Welcome  " + userProfile.emailId + " !");
			} else {
				welcume_text.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Works entirely offline: no server call is made, unlike logout. It clears the model, the
	 * profile file and the preferences, then sends the user to DemoActivity.
	 */
	public void switchUser() {

		CustomLogger
				.i(getClass().toString(), "Pengala Switch User in onffline mode");

		IconceptModel.clearUserProfile();
		setDefaults();
		File loginFile = IconceptUtil.getUserProfileFile(PengalaSettings.this);
		loginFile.delete();
		getSharedPreferences("LNPref", 0)
				.edit().clear().commit();

			Intent i = new Intent(this, DemoActivity.class);
			startActivity(i);
			finish();
	}

	/**
	 * Must run off the UI thread because it waits for a network response, as it does in
	 * LogoutAsyncTask. It also needs a non-null profile in the model for the userId.
	 */
	public void logout() {
		String deviceId = Settings.Secure.getString(
				getBaseContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String logoutURL = IconceptModel.remoteServerBaseURL
				+ "/mobile/logout.htm?userId="
				+ IconceptModel.getUserProfile().userId + "&deviceId="
				+ deviceId + "&brand=" + IconceptUtil.getBrand();

		try {
			InputStream logoutReponse = IconceptUtil.getURLResponse(logoutURL, null,
					null, null);
			// A null response or an exception returns before anything is cleared, so loggedOut
			// stays false and the user remains signed in.
			if (logoutReponse == null)
				return;
			try {
				logoutReponse.close();
			} catch (IOException e) {
				CustomLogger.e(getClass().toString(), "logout()", e);
			}
		} catch (Exception e) {
			CustomLogger.e(getClass().toString(), "logout()", e);
			return;
		}

		IconceptModel.clearUserProfile();
		getSharedPreferences("LNPref", 0)
				.edit().clear().commit();
		setDefaults();
		loggedOut = true;

	}

	/**
	 * Collections are cleared in place rather than replaced, so any code holding a reference to
	 * them sees them empty too.
	 */
	public static void setDefaults() {
		if (IconceptModel.allowedBoards != null) {
			IconceptModel.allowedBoards.clear();
		}
		if (IconceptModel.subscriptions != null) {
			IconceptModel.subscriptions.clear();
		}
		if (IconceptModel.availableSyllabiMap != null) {
			IconceptModel.availableSyllabiMap.clear();
		}

		if (IconceptModel.syllabiSubscriptionsMap != null) {
			IconceptModel.syllabiSubscriptionsMap.clear();
		}

		if (IconceptModel.externalProfiles != null) {
			IconceptModel.externalProfiles.clear();
		}

		if (IconceptModel.availableSubscribableUnits != null) {
			IconceptModel.availableSubscribableUnits.clear();
		}

		if (IconceptModel.selectedBoard != null) {
			IconceptModel.selectedBoard = null;
		}

		// The guest email is reset to an empty string rather than null, and only when it was set.
		if (IconceptModel.guestEmailId != null) {
			IconceptModel.guestEmailId = "";
		}

	}

	/**
	 * Keeps boards with ids 1, 2 and 15 and adds a placeholder; reversing the list puts the
	 * placeholder first. For example, model ids [1, 5, 2, 15] filter to [1, 2, 15], become [1, 2,
	 * 15, -10] with the placeholder added, and [-10, 15, 2, 1] after the reverse.
	 */
	public void showBoards() {

		List<Board> allowedBoards = new ArrayList<Board>();

		// Depends on PackageLoader having filled allowedBoards first.
		for (Board board : IconceptModel.allowedBoards) {
			if (board.id == 1 || board.id == 2 || board.id == 15) {
				allowedBoards.add(board);
			}
		}

		// placeholder entry; ends up first once the list is reversed
		Board dummyBrd = new Board();
		dummyBrd.id = -10L;
		dummyBrd.name = "Choose Board";
		allowedBoards.add(dummyBrd);

		Collections.reverse(allowedBoards);

		ArrayAdapter<Board> boardAdapter = new BoardAdapter(this,
				android.R.layout.simple_spinner_item, allowedBoards);
		boardAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		boardDropDown.setAdapter(boardAdapter);
		boardDropDown
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						long boardId = parent.getItemIdAtPosition(position);
						CustomLogger.i(getClass().toString(), "selected board:"
								+ boardId);
						// A spinner reports its first position as soon as the adapter is set. This
						// check keeps the placeholder from being stored, but it works only if the
						// adapter reports each board's id as its item id.
						if (boardId != -10L)
							setSelectedBoard(boardId);

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

	}

	/**
	 * The commit is synchronous, so getSelectedBoard sees the new id straight away even after the
	 * model is cleared.
	 */
	public void setSelectedBoard(long boardId) {
		CustomLogger.i(getClass().toString(), "setting board");
		SharedPreferences lnPreference = getSharedPreferences(
				"LNPref", MODE_PRIVATE);
		SharedPreferences.Editor editor = lnPreference.edit();
		editor.putLong("board", boardId);
		editor.commit();
		IconceptModel.selectedBoard = IconceptModel.getBoardOfId(boardId);
	}

	/**
	 * The cached board is returned first. The stored id is the fallback, where -1 means nothing
	 * has been saved and produces null.
	 */
	public Board getSelectedBoard() {
		if (IconceptModel.selectedBoard != null)
			return IconceptModel.selectedBoard;
		SharedPreferences lnPreference = getSharedPreferences(
				"LNPref", MODE_PRIVATE);
		long boardId = lnPreference.getLong("board", -1);
		if (boardId == -1)
			return null;
		IconceptModel.selectedBoard = IconceptModel.getBoardOfId(boardId);
		CustomLogger.i(getClass().toString(),
				"getSelectedBoard() : " + IconceptModel.selectedBoard);
		return IconceptModel.selectedBoard;
	}

	/**
	 * Runs logout in the background, then on the UI thread deletes the profile file and opens
	 * DemoActivity, but only if loggedOut shows that the server call returned.
	 */
	class LogoutAsyncTask extends AsyncTask {
		private PengalaSettings pengalaSetting;

		public LogoutAsyncTask(PengalaSettings activity) {
			this.pengalaSetting = activity;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (pengalaSetting.loggedOut) {
				File loginFile = IconceptUtil
						.getUserProfileFile(pengalaSetting);
				loginFile.delete();
				Intent intent = new Intent(pengalaSetting, DemoActivity.class);
				startActivity(intent);
				pengalaSetting.finish();
			}

		}

		@Override
		protected Object doInBackground(Object... params) {
			pengalaSetting.logout();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

	}

	public void onBackPressed() {
		super.onBackPressed();

	}
}
