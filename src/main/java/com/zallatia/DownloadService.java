/*
 * Prepares syllabus and assessment data for the user's syllabi and then starts the chapter
 * download queue. onStartCommand picks one of three paths. If both files exist for every syllabus,
 * it loads them from storage on a thread, and when online with a known version it runs rThread,
 * which computes chapter differences, starts the queue and stops the service. If files are missing
 * and the device is online, it fetches them from the server once. If offline, a timer retries each
 * minute until all files exist. onDestroy interrupts the threads and cancels the timer.
 */
package com.zallatia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.database.dao.DownloadChapterDAO;
import com.zallatia.bo.Syllabus;
import com.zallatia.manager.ContentDownloadManager;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service that loads the user's syllabi and assessments, fetching
 * them from the server when missing, and starts the queued chapter downloads.
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";

	public Timer timer;
	public Thread downloadThread;
	public Thread t;
	/**
	 * Static copy of t, set when the diff thread starts and never cleared by this class.
	 */
	public static Thread computeChapDiffThread = null;

	public Syllabus currentSyllabus = new Syllabus();
	/**
	 * Reads the message text and then discards it.
	 */
	Handler toastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String msz = (String) msg.obj;
		}
	};
	/**
	 * Returns without calling stopSelf when there is no profile. Otherwise it turns the syllabus
	 * ids into strings, asks the DAO for their versions, and computes chapter diffs with both
	 * flags false. The queue starts only after the diffs exist, and then the service stops itself.
	 */
	public Runnable rThread = new Runnable() {
		@Override
		public void run() {
			ContentQueueManager contentQueueManager = ContentQueueManager
					.getInstance(DownloadService.this);
			DownloadChapterDAO downloadDao = DownloadChapterDAO
					.getInstance(DownloadService.this);
			ContentDownloadManager contentDownloadManager = ContentDownloadManager
					.getInstance();
			if (IconceptModel.getUserProfile() == null) {
				return;
			}
			List<Syllabus> syllabiList = IconceptModel.getUserProfile().syllabi;
			List<String> syllabi = new ArrayList<String>();
			for (Syllabus syllabus : syllabiList) {
				syllabi.add(syllabus.id + "");
			}
			HashMap<Long, List<String>> syllabiVersions = downloadDao
					.getSyllabiVersions(syllabi);
			contentDownloadManager.computeChapterDiffs(syllabiVersions, false,
					false);

			contentQueueManager.startQueueDownload();
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CustomLogger.i(TAG, "Service onStartCommand " + startId);
		// Checks the files first, so the online check below is reached only when some file is
		// missing.
		if (allSyllabusExists()) {
			downloadThread = new Thread() {

				@Override
				public void run() {
					CustomLogger.i(TAG,
							"All Files exists, start loading All");
					loadAllSyllabusAndAssessments();
					// Diffs run only when online, when the latest version is not "-1", and when
					// the lower-cased brand string does not contain the given substring.
					if (IconceptUtil.isOnline()
							&& !IconceptModel.latestVersion.equals("-1")
							&& IconceptUtil.getBrand().toLowerCase()
									.indexOf("edutor") == -1) {
						CustomLogger.i(TAG,
								"starting rthread" + IconceptModel.latestVersion);
						t = new Thread(rThread);
						computeChapDiffThread = t;
						t.start();
					}
				}
			};
			downloadThread.start();
		} else if (IconceptUtil.isOnline()) {
			downloadThread = new Thread() {

				@Override
				public void run() {

					CustomLogger.i(TAG, "Start download process");
					doDownload();
				}
			};
			downloadThread.start();
		} else {
			CustomLogger.i(TAG, "TIMER START");
			// Cancels any earlier timer so repeated start commands don't leave several retry
			// timers running.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();

			// The first attempt runs after one second, and later attempts run every 60 seconds.
			timer.schedule(new SyllabusDownloadTask(), 1000, 60000);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Exceptions are logged and not rethrown, so the caller still goes on to its online and
	 * version check.
	 */
	public void loadAllSyllabusAndAssessments() {
		if (IconceptModel.getUserProfile() == null) {
			return;
		}
		List<Syllabus> syllabiList = IconceptModel.getUserProfile().syllabi;
		List<String> syllabus = new ArrayList<String>();
		for (Object synObj : syllabiList.toArray()) {
			Syllabus syllabiObj = (Syllabus) synObj;
			syllabus.add(syllabiObj.id + "");
		}
		try {
			IconceptModel.loadChapterSyllabi(syllabus);
			IconceptModel.loadChapterSyllabusAssesments(syllabus);
		} catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e(TAG, "exception while loading",
					e);
		}
	}

	/**
	 * Does nothing without a connection or a profile. For each syllabus it fetches the syllabus
	 * and then its assessment, and only when the latest version is not "-1".
	 */
	public void doDownload() {
		if (IconceptUtil.isOnline() && IconceptModel.getUserProfile() != null) {
			List<Syllabus> syllabiList = IconceptModel.getUserProfile().syllabi;
			List<String> syllabus = new ArrayList<String>();
			for (Syllabus synObj : syllabiList) {
				syllabus.add(synObj.id + "");
			}
			if (!IconceptModel.latestVersion.equals("-1")
					&& IconceptUtil.isOnline()) {
				for (String syl : syllabus) {
					IconceptModel.loadSyllabusFromServer(syl);
					IconceptModel.loadSyllabusAssessmentFromServer(syl);
				}
			}
		}
	}

	/**
	 * Returns false when there is no profile. For syllabus id 7 it needs
	 * "<primary>/syllabus/7.app" and "<primary>/syllabusassessment/7.app", and the same two files
	 * under the secondary directory when that is set. An empty syllabus list gives true.
	 */
	public boolean allSyllabusExists() {
		if (IconceptModel.getUserProfile() != null) {
			List<Syllabus> syllabiList = IconceptModel.getUserProfile().syllabi;

			for (Syllabus syllabus : syllabiList) {
				File syFilePrimaryPath = new File(
						IconceptModel.externalStorageDirPrimary
								+ "/syllabus/" + syllabus.id + ".app");
				File assementFilePrimaryPath = new File(
						IconceptModel.externalStorageDirPrimary
								+ "/syllabusassessment/" + syllabus.id
								+ ".app");
				if (!syFilePrimaryPath.exists()
						|| !assementFilePrimaryPath.exists()) {
					return false;
				} else {
					if (IconceptModel.externalStorageDirSecondary != null) {
						File syFileSecondaryPath = new File(
								IconceptModel.externalStorageDirSecondary
										+ "/syllabus/"
										+ syllabus.id + ".app");
						File assementFileSecondaryPath = new File(
								IconceptModel.externalStorageDirSecondary
										+ "/syllabusassessment/"
										+ syllabus.id + ".app");
						if (!syFileSecondaryPath.exists()
								|| !assementFileSecondaryPath.exists()) {
							return false;
						}
					}

				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Perform any final cleanup before the service is destroyed
	 */
	@Override
	public void onDestroy() {

		// interrupt only sets the thread's interrupt flag; the work stops only if the running code
		// checks it.
		if (downloadThread != null && downloadThread.isAlive()) {
			downloadThread.interrupt();
			downloadThread = null;

		}

		if (t != null && t.isAlive()) {
			t.interrupt();
			t = null;

		}
		if (timer != null) {
			timer.cancel();
		}
		rThread = null;
		super.onDestroy();
	}

	/**
	 * Timer task used by the offline path. Each run either fetches the missing files or cancels
	 * the shared timer once every file exists.
	 */
	class SyllabusDownloadTask extends TimerTask {

		public SyllabusDownloadTask() {
		}

		public void run() {

			// When offline with files missing, neither branch runs and the next tick tries again.
			if (IconceptUtil.isOnline() && !allSyllabusExists()) {
				doDownload();
			} else if (allSyllabusExists()) {
				CustomLogger.i(TAG, "TIMER STOP");

				// Cancelling from inside the task stops future runs, and the current run ends
				// normally.
				timer.cancel();
			}

		}
	}
}
