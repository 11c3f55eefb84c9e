/*
 * Shows the chapter list of the selected syllabus and opens or downloads a chapter when the user
 * taps it. onCreate finds the views and starts SyllabusLoading, which loads the syllabus
 * definitions on a worker thread, copies the root's chapters into tempArr with serial numbers, and
 * merges chapter versions stored in the database; its onPostExecute builds the list adapter. A tap
 * goes through downloadAndShowChapter: allFilesExists checks the chapter's local content files and
 * may change the stored version, and then either ChapterDownloadTask runs or LessonTabActivity
 * starts, sometimes after a version prompt. State is shared with other screens through static
 * IconceptModel fields such as context, selectedSyllabus, selectedChapter and syllabus.
 */
package com.zallatia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.database.dao.DownloadChapterDAO;
import com.zallatia.bo.Content;
import com.zallatia.bo.ContentSection;
import com.zallatia.bo.DownloadChapter;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.listener.DownloadListener;
import com.zallatia.listener.ProgressListener;
import com.zallatia.manager.ContentDownloadManager;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.ListViewGenAdapter;
import com.zallatia.util.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChapterActivity extends MenuActivity implements ProgressListener {
	/**
	 * Set by ChapterDownloadTask.onPreExecute to the progress dialog of the latest chapter
	 * download; being static, it is shared by every instance of this activity.
	 */
	public static ProgressDialog downloadingDialog = null;
	/**
	 * When true, ChapterDownloadTask.onPreExecute shows an alert and cancels itself before any
	 * download starts; it is not set anywhere in this class.
	 */
	public static boolean sdcardFull = false;
	public ListViewGenAdapter adapter;
	RelativeLayout bottomImageLayout;
	/**
	 * Set to true by both downloadCompleted and downloadFailed, whatever the outcome.
	 */
	boolean done = false;
	private ProgressDialog chapDownloadDialog = null;
	int chapternum;
	/**
	 * Children of the syllabus root node, assigned on SyllabusLoading's worker thread; list click
	 * positions index straight into it.
	 */
	List<SyllabusNode> chapters;
	List<SyllabusNode> chapters1;
	/**
	 * The "Loading Chapters" spinner shown before SyllabusLoading runs and dismissed when it
	 * finishes.
	 */
	private ProgressDialog dialog;
	public ListView list;
	private Syllabus syllabus;

	/**
	 * In-order copy of chapters that backs the adapter, so list position i is chapters.get(i).
	 */
	List<SyllabusNode> tempArr = new ArrayList<SyllabusNode>();
	List<SyllabusNode> tempArr1 = new ArrayList<SyllabusNode>();
	/**
	 * One-based serial numbers, one per chapter: three chapters give [1, 2, 3].
	 */
	ArrayList<Integer> serialnum = new ArrayList<Integer>();

	/**
	 * Lets any thread post a String in msg.obj to be shown as an alert; the isFinishing check
	 * keeps a dialog from being attached to a window that is closing.
	 */
	public Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String value = (String) msg.obj;
			if (!isFinishing()) {
				showAlert(value);
			}
		}
	};

	@Override
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("LearnNext");
		builder.setPositiveButton("Ok", null);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.show();

	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops DownloadService if it is running, so leaving this screen ends any background
		// download that service is doing.
		if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
			Intent downloadService = new Intent(this, DownloadService.class);
			stopService(downloadService);
		}
		CustomLogger.i("MemoryStats:ChapterActivity", "onPause Called !");
	}

	@Override
	protected void onResume() {
		// adapter is still null until SyllabusLoading finishes; refreshing here picks up changes
		// such as the file status set in showChapter when the user returns.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void refreshListView() {
		// Posted to the UI thread because download callbacks may call this from elsewhere, and
		// adapter notifications must run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(IconceptModel.context!=null)
			IconceptModel.context=null;
		// Later calls such as setViewResources read IconceptModel.context, so it has to be set
		// before them.
		IconceptModel.context = this;
		setContentView(R.layout.chapter);
		System.out.println("COUNTER " + SyllabusNode.COUNTER);
		// Must run before setViewResources and SyllabusLoading, because it assigns
		// bottomImageLayout and the syllabus field they read.
		getViewsFromLayout();
		setViewResources();
		setViewsBasedOnDeviceDensity();


		SyllabusLoading syLoading = new SyllabusLoading(this);
		syLoading.execute();
		

		// No adapter is attached until loading succeeds, so clicks only arrive for rows built from
		// tempArr.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				downloadAndShowChapter(position);

			}
		});

	}

	private void setViewsBasedOnDeviceDensity() {
		
	}

	private void setViewResources() {
		// Picks the selected syllabus's drawable with the "_bottom" suffix as the footer
		// background.
		int imgResourse = IconceptUtil.getImageDrawable(IconceptModel.selectedSyllabus, "_bottom");
		bottomImageLayout.setBackgroundResource(imgResourse);
		String subName = IconceptUtil.getSubjectImageName(IconceptModel.selectedSyllabus);
		System.out.println("setViewResources " + subName);
		// result is not used
		IconceptModel.context.getResources().getIdentifier(
				"drawable/" + subName + "_normal", "drawable",
				IconceptModel.context.getPackageName());
	}

	/*
	 * Locate the Views from the layout file.
	 */
	private void getViewsFromLayout() {

		bottomImageLayout = (RelativeLayout) findViewById(R.id.bottomlayoutbg);
		syllabus = IconceptModel.selectedSyllabus;
		list = (ListView) findViewById(R.id.list);
	}

	/**
	 * The outcome is handled in ChapterDownloadTask.onPostExecute, which opens the chapter on
	 * success.
	 */
	private void downloadChapter(SyllabusNode chapter) {
		ChapterDownloadTask cdt = new ChapterDownloadTask(chapter,	chapDownloadDialog);
		cdt.execute();
	}

	/**
	 * The chosen chapter is passed to LessonTabActivity through the static model, not through the
	 * intent.
	 */
	private void showChapter(SyllabusNode chapter) {
		chapter.setFileStatus(true);
		IconceptModel.selectedChapter = chapter;
		Intent intent = new Intent(ChapterActivity.this, LessonTabActivity.class);
		startActivity(intent);
	}

	/**
	 * Files missing while online with an initialized queue triggers a download, files missing
	 * otherwise shows an alert, files present online with a differing version asks the user, and
	 * every other case opens the chapter. allFilesExists has side effects: it may reset the
	 * version, delete the completed-download record or store the latest version.
	 */
	public void downloadAndShowChapter(int position) {
		SyllabusNode sn = chapters.get(position);
		long syllbusNodeid = sn.id;
		// Looks up the model's node by id, and the file and version checks run on that node.
		SyllabusNode chapter = IconceptModel.getChapterOfId(syllbusNodeid);
		if (!allFilesExists(chapter)) {
			if (isOnline() && ContentQueueManager.isInitialized) {
				downloadChapter(chapter);
			} else {
				showAlert("Device does not seem to have connectivty. Please connect to internet, launch application once again and start the download");
			}
		} else {
			if (isOnline()) {
				if (checkChapterVersion(chapter)) {
					showAlertVersionMismatch(chapter);
				} else {
					showChapter(chapter);
				}
			} else {
				showChapter(chapter);
			}
		}
	}

	/**
	 * Returns true only when a known version differs from latestVersion: "3" against "4" gives
	 * true, while null or "-1" (unknown or not downloaded) always gives false.
	 */
	public boolean checkChapterVersion(SyllabusNode chapter) {
		if (chapter.version == null || chapter.version.equals("-1")) {
			return false;
		}
		System.out.println("chapter name " + chapter.name
				+ " checkChapterVersion : " + chapter.version
				+ " , IconceptModel.latestVersion "
				+ IconceptModel.latestVersion);
		if (!chapter.version.equals(IconceptModel.latestVersion)) {
			System.out
					.println("chapter name " + chapter.name + " version mismatched");
			return true;
		}
		return false;
	}

	/**
	 * Ok opens the chapter's existing files; Cancel downloads the chapter again.
	 */
	public void showAlertVersionMismatch(final SyllabusNode chapter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alert");
		builder.setMessage("Do you want to proceed with the old version?");
		builder.setCancelable(true);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				showChapter(chapter);
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						downloadChapter(chapter);
					}
				});
		builder.show();
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm
				.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Walks every content item of every lesson in the chapter. It returns false at the first
	 * missing file, after setting the version to "-1" and, when the queue manager is initialized,
	 * deleting the completed-download record. Otherwise it returns true. For version "0" it also
	 * compares each file's MD5 with content.signature, which promotes the chapter to latestVersion
	 * if all of them match or sets it to "-1" if any does not.
	 */
	public boolean allFilesExists(SyllabusNode chapter) {
		boolean signMisMatch=false;

		List<SyllabusNode> lessList = chapter.children;
		
		for (SyllabusNode syllabusNode : lessList) {
		
			System.out.println("OBJECT CREATED "+chapter.objId);
			List<ContentSection> contentSections = syllabusNode.contentSections;
			for (ContentSection contentSection : contentSections) {
				List<Content> contents = contentSection.contents;
				for (Content content : contents) {
					String filePath;
					// An isCopyOf_id other than -1 means the content reuses another item's file,
					// so that item's path is checked.
					if (content.isCopyOf_id != -1) {
						filePath = IconceptUtil.getFilePath(content.isCopyOf_id,
								"/content/");
					} else {
						filePath = IconceptUtil.getFilePath(content.id,
								"/content/");
					}
					File file = new File(filePath);
					// Stops at the first missing file, so later files are not examined.
					if (file.exists() == false) {
						CustomLogger.i(getClass().toString(),"file doesnot exists for chapter "+chapter.name+" ,so version set to -1 >>"+file);
						chapter.version="-1";
						if (!ContentQueueManager.isInitialized) {
							return false;
						}else{
							DownloadChapterDAO chapterDAO = DownloadChapterDAO.getInstance(this);
							chapterDAO.deleteDownloadCompletedChapter(chapter.id);
							return false;
						}
					}else{

						// Files are hashed only in the "0" state; chapters with any other version
						// skip signature checks.
						if(chapter.version.equals("0"))
						{
							String contentFileSign=MD5Util.getMD5SignatureOfFile(filePath);
							if(contentFileSign.equals(content.signature))
							{
								CustomLogger.i(getClass().toString(),"file exists and sign  matched ,so version set to latest >>"+file);	
							}
							else
							{
								CustomLogger.i(getClass().toString(),"file exists and sign not matched ,so version set to -1 >>"+file);
								signMisMatch=true;
							}
						}

					}

				}
			}
		}

		
		if(chapter.version.equals("0") && signMisMatch==false)
		{
			// Stores the promoted version in the database so later loads read it through
			// getVersionsForChapters.
			chapter.version= IconceptModel.latestVersion;
			System.out.println("chapter version is 0 and sign matched  "+chapter.version+" "+chapter.name);
			try {
				DownloadChapterDAO chapterDAO = DownloadChapterDAO.getInstance(this);
				DownloadChapter dc = new DownloadChapter();
				dc.chapterId=""+chapter.id;
				dc.index=-1;
				dc.version=chapter.version;
				// Integer.parseInt may throw; the catch below only prints the trace, so the
				// in-memory version stays at latest even if nothing is stored.
				int userId=Integer.parseInt(IconceptModel.getUserProfile().userId);
				dc.syllabusId=chapter.parent.id;
				dc.userId=userId;
				chapterDAO.insertDownloadChapter(dc);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if(chapter.version.equals("0") && signMisMatch==true)
		{
			//mismatch
			System.out.println("chapter version is 0 and  Mismatched  -1  "+chapter.name);
			// "-1" makes checkChapterVersion report no mismatch, and the method still returns
			// true, so the chapter opens without a prompt.
			chapter.version="-1";
		}
		// true means every file exists; a signature mismatch does not change it.
		return true;
	}

	/**
	 * Uses the same path resolution as allFilesExists but changes nothing; it returns false at the
	 * first missing file and true when the lessons list is empty.
	 */
	public boolean containCurrentChapterFiles(SyllabusNode chapter,
			List<SyllabusNode> lessons) {
		for (SyllabusNode syllabusNode : lessons) {
			List<ContentSection> contentSections = syllabusNode.contentSections;
			for (ContentSection contentSection : contentSections) {
				List<Content> contents = contentSection.contents;
				for (Content content : contents) {
					String filePath;
					if (content.isCopyOf_id != -1) {
						filePath = IconceptUtil.getFilePath(content.isCopyOf_id,
								"/content/");
					} else {
						filePath = IconceptUtil.getFilePath(content.id,
								"/content/");
					}
					CustomLogger.i(getClass().toString(), "checking for filepath >> "
							+ filePath);
					File file = new File(filePath);
					if (file.exists() == false) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		IconceptUtil.showMemoryStats(this, ChapterActivity.class, "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same cleanup as onPause, in case the service was started after the pause.
		if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
			Intent downloadService = new Intent(this, DownloadService.class);
			stopService(downloadService);
		}
		CustomLogger.i("MemoryStats:SubjectActivity", "OnDestroy Called !");
	}

	/**
	 * Registers itself as chapter.downloadListener so that the queue manager's callbacks set
	 * success or isKilled. onPostExecute reads those flags after doInBackground returns, so a
	 * callback arriving later is not seen.
	 */
	class ChapterDownloadTask extends AsyncTask implements
			DownloadListener {
		private ProgressDialog dialog = null;
		private boolean success = false;
		private boolean isKilled = false;
		int progress = 0;
		private SyllabusNode chapter;
		private int downloadSize;

		public ChapterDownloadTask(SyllabusNode c,
				ProgressDialog chapDownloadDialog) {
			this.chapter = c;
			if (chapter != null) {
				chapter.downloadListener = this;
				ProgressDialog dialog = this.dialog;
			}
			ContentDownloadManager downloadManager = ContentDownloadManager
					.getInstance();
			// Number of items to download, used as the progress bar maximum; it stays 0 when the
			// list is null.
			if (downloadManager.getDownloadList(chapter) != null)
				downloadSize = downloadManager.getDownloadList(chapter).size();
		}

		@Override
		protected void onPreExecute() {
			final ContentQueueManager queueManager = ContentQueueManager
					.getInstance(ChapterActivity.this);
			// A full card ends the task here, before any dialog is created.
			if (sdcardFull) {
				showAlert("Can't proceed since sdcard is full !!");
				cancel(true);
				return;
			} else {
				// A new dialog is created only if none exists or the current one is hidden.
				if (dialog == null || !dialog.isShowing())
					dialog = new ProgressDialog(ChapterActivity.this);
			}

			ChapterActivity.downloadingDialog = dialog;
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setMax(downloadSize);
			dialog.setTitle("Downloading " + chapter.name + " please wait..");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCanceledOnTouchOutside(false);
			// Cancelling the dialog does not stop the download at once: Ok cancels the current
			// queue download and refreshes the list, while Cancel restarts the queue download.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Shown again because cancelling dismisses it, and it must stay visible while
					// the user confirms.
					dialog.show();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ChapterActivity.this);
					builder.setTitle("Alert");
					builder.setMessage("Current download will be cancelled");
					builder.setCancelable(false);
					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									queueManager.cancelCurrentDownload();
									dialog.dismiss();
									refreshListView();
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									queueManager.startQueueDownload();
								}
							});
					builder.show();
				}
			});
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			ContentQueueManager cqm = ContentQueueManager
					.getInstance(ChapterActivity.this);
			// Runs on a worker thread; the result comes back only through this task's
			// DownloadListener callbacks.
			cqm.onDemandDownload(chapter, dialog);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			// Success opens the chapter, a killed download stays silent, and any other outcome
			// shows an alert.
			if (success) {
				if (chapter.chapterListListener != null)
					chapter.chapterListListener.refreshListView();
				showChapter(chapter);
			} else if (!isKilled) {
				showAlert("Not able to Download files");
			}
		}

		@Override
		public void downloadFailed(int errorCode) {
			done = true;
			success = false;
		}

		@Override
		public void downloadCompleted() {
			done = true;
			success = true;
		}

		@Override
		public int setProgress(int progress) {
			this.progress = progress;
			return 0;
		}

		@Override
		public void downloadKilled() {
			isKilled = true;
		}

	}

	public void dismissLoadingDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void showLoadingDialog() {
		dialog = ProgressDialog.show(this, "", "Loading Chapters ...", true);
	}

	
	/**
	 * doInBackground returns 0 on success, 1 on an exception while checking the directory, or 3
	 * when the syllabus directory is missing; onPostExecute maps each code to a message.
	 */
	class SyllabusLoading extends AsyncTask {
		ChapterActivity chapterActivity;

		public SyllabusLoading(ChapterActivity activity) {

			this.chapterActivity = activity;

		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		public void isValidSyllabus() {

		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// A missing syllabus directory returns 3, which tells the user to go online and
				// download it.
				File commonDir = new File(IconceptUtil.getFilePath(
						syllabus.id, "/syllabus/"));
				if (!commonDir.exists()) {
					return new Integer(3);
				}
			} catch (Exception exception) {
				CustomLogger.e(this.getClass().toString(), null, exception);
				return new Integer(1);
			}
			// Loads the definitions into the static IconceptModel.syllabus, which every other
			// screen reads.
			IconceptModel.syllabus = IconceptModel
					.getSyllabusDefinitionsOfId(syllabus.id);
			if (syllabus != null) {
				SyllabusNode rootNode = IconceptModel.syllabus.rootNode;
				IconceptModel.selectedRootNode = rootNode;
				chapters = rootNode.children;
				for (SyllabusNode syllabusNode : chapters) {
					tempArr.add(syllabusNode);
				}
				// One entry per chapter, counting from 1: four chapters give 1, 2, 3, 4.
				for (int i = 1; i <= tempArr.size(); i++)
					serialnum.add(i);
				// Stored versions are merged only when the queue manager has been initialized.
				if (ContentQueueManager.isInitialized) {
					try {
						DownloadChapterDAO chapterDAO = DownloadChapterDAO
								.getInstance(chapterActivity);
						// Ids are joined with a trailing comma, so ids 7 and 9 give "7,9,".
						StringBuffer ids = new StringBuffer();
						for (SyllabusNode syllabusNode : chapters) {
							ids.append(syllabusNode.id + ",");
						}
						HashMap<String, String> chapVersion = chapterDAO
								.getVersionsForChapters(ids);
						if (chapVersion != null) {
							// tempArr holds the same node objects as chapters, so a version set
							// here is seen through both lists; chapters with no stored version
							// keep their current one.
							for (SyllabusNode syllabusNode : tempArr) {
								if (chapVersion.get(String
										.valueOf(syllabusNode.id)) != null) {
									syllabusNode.version = chapVersion
											.get(String.valueOf(syllabusNode.id));
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Returns 0 even if the version lookup threw, because that exception is only
				// printed.
				return new Integer(0);
			} else {
				return new Integer(1);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissLoadingDialog();
			// The adapter is built for every result but attached to the list only on 0; onResume
			// and refreshListView use it either way.
			adapter = new ListViewGenAdapter(chapterActivity, tempArr,
					serialnum);
			Integer intResult = (Integer) result;
			if (intResult.intValue() == 0) {
				list.setAdapter(adapter);
			} else if (intResult.intValue() == 1) {
				showAlert("Unexpected error while trying to read syllabus.");
			} else if (intResult.intValue() == 2) {
				showAlert("Reading syllabus avoided as the file is tampered.");
			} else if (intResult.intValue() == 3) {
				showAlert("Please connect to online to download the board Syllabus.");
			}
			super.onPostExecute(result);
		}
	}
}
