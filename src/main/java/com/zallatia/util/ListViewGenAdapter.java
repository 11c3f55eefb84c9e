/*
 * Binds list rows for several screens from one adapter, choosing each row's layout and data
 * binding by the concrete type of the activity given to the constructor. Each branch of getView
 * casts the items of data to the type that screen supplies: storage info, hashtables of test
 * results, user profiles, syllabus nodes, plain strings or single-entry maps. For chapter screens,
 * the three-argument constructor starts a worker thread that stores each node's file status.
 * getView then combines that status with the download queue and network state to set a download
 * button's icon, status text and string tag. The button's click handler branches on that tag to
 * alert, queue a download or open the chapter, so the tag values written in getView and those
 * tested in the handler must stay in step.
 */
package com.zallatia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.database.dao.DownloadChapterDAO;
import com.zallatia.ChapterActivity;
import com.zallatia.ChapterTabActivity;
import com.zallatia.CreateStudyPlan;
import com.zallatia.CustomLogger;
import com.zallatia.DownloadManagerActivity;
import com.zallatia.LessonActivity;
import com.zallatia.LoadAssessmentActivity;
import com.zallatia.OfflineRegistrationActivity;
import com.zallatia.R;
import com.zallatia.ShowReviewAnswers;
import com.zallatia.ShowSolvedProblems;
import com.zallatia.StudyClassActivity;
import com.zallatia.TestReportsViewDetails;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.bo.UserProfile;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ListViewGenAdapter extends BaseAdapter {

    /**
     * Decides which branch of getView runs, and supplies the context for inflation, dialogs,
     * resources, system services and intents.
     */
    private Activity activity;

    /**
     * Element type depends on the screen, and getCount returns its size, so it must be non-null
     * before the list asks for rows.
     */
    private List data;

    int sernumber = 1;

    /**
     * Inflater of this adapter's own activity, set by each constructor.
     */
    private LayoutInflater inflater = null;

    /**
     * Serial labels parallel to data. Chapter rows read sno.get(position), so the list needs at
     * least as many entries as data. It is only set by the three-argument constructor.
     */
    private ArrayList sno;

    public int position;

    public class testDetailHolder {
	LinearLayout testLayout;
    }

    /**
     * Leaves sno null and starts no status thread, so this form suits screens whose rows do not
     * read serial numbers.
     */
    public ListViewGenAdapter(Activity a, List d) {
	activity = a;
	data = d;
	inflater = (LayoutInflater) activity
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Used by the chapter screen. Besides storing the inputs, it kicks off the per-chapter file
     * check when the activity is a ChapterActivity.
     */
    public ListViewGenAdapter(Activity a, List d, ArrayList sno) {
	activity = a;
	data = d;
	this.sno = sno;
	inflater = (LayoutInflater) activity
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	if (a instanceof ChapterActivity) {
	    // The worker visits nodes in list order, writes each allFilesExists result into the node,
	    // then posts a refresh to the UI thread, giving one notify per node. The loop reads the
	    // data field on every pass, so a setData call meanwhile changes which list it walks.
	    Thread checkChapterNameThread = new Thread() {
		@Override
		public void run() {
		    for (int i = 0; i < data.size(); i++) {
			// Every element of data must be a SyllabusNode here, or the cast throws on the worker
			// thread.
			final SyllabusNode tempsNode = (SyllabusNode) data.get(i);
			tempsNode.setFileStatus(((ChapterActivity) activity)
				.allFilesExists(tempsNode));
			((ChapterActivity) activity).runOnUiThread(new Runnable() {

			    @Override
			    public void run() {

				((ChapterActivity) activity).adapter
					.notifyDataSetChanged();
			    }
			});

		    }
		    ((ChapterActivity) activity).runOnUiThread(new Runnable() {

			// Posted once, after the loop over all nodes has finished.
			@Override
			public void run() {

			    ChapterTabActivity.stopAnimation();

			}
		    });
		}
	    };

	    checkChapterNameThread.start();
	}
    }

    /** show dialog related functionalities */
    public void showAlert(String message) {
	// Cancellable dialog whose single button has no listener, so pressing it only dismisses the
	// dialog.
	AlertDialog.Builder build = new AlertDialog.Builder(activity);
	build.setTitle("LearnNext");
	build.setMessage(message);
	build.setPositiveButton("Ok", null);
	build.setCancelable(true);
	build.show();
    }

    /**
     * set data
     * 
     * @param d
     */
    public void setData(List d) {
	// Replaces the list and redraws. It does not rerun the constructor's file-status thread, so
	// new chapter nodes keep whatever file status they already carry.
	data = d;
	notifyDataSetChanged();
    }

    @Override
    public int getCount() {
	return data.size();
    }

    @Override
    public Object getItem(int position) {
	// Returns the position itself, boxed as an Integer, rather than the element, so callers
	// wanting the item must index data directly.
	return position;
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    public boolean isOnline() {
	ConnectivityManager cm = (ConnectivityManager) activity
		.getSystemService(Context.CONNECTIVITY_SERVICE);
	// getActiveNetworkInfo returns null when no network is active. That case, and a network that
	// is not yet connected, both yield false.
	NetworkInfo netInfo = cm.getActiveNetworkInfo();
	if (netInfo != null && netInfo.isConnected()) {
	    return true;
	}
	return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

	// A recycled row is reused as is. Each branch inflates only when convertView is null, so
	// layout selection happens on first creation only.
	View vi = convertView;

	// Storage-picker rows: each item is a StorageUtils.StorageInfo.
	if (activity instanceof StudyClassActivity) {
	    Object obj = data.get(position);
	    if (convertView == null) {
		vi = inflater.inflate(R.layout.custom_mounted_list, null);
	    }
	    TextView mountPath = (TextView) vi.findViewById(R.id.mount_path);
	    String mountedpath = ((StorageUtils.StorageInfo) obj).path;
	    String spaceAvailable = ((StorageUtils.StorageInfo) obj).size;
	    String displayName = ((StorageUtils.StorageInfo) obj).getDisplayName();

	    Button saveSInfo = (Button) vi.findViewById(R.id.save_si_btn);
	    // The tag keeps the raw path before mountedpath is reused as display text, so the click
	    // saves the path rather than the label. For example, displayName "SD card" with size "2
	    // GB" shows "SD card   - 2 GB available".
	    saveSInfo.setTag(mountedpath);

	    mountedpath = displayName + "   - " + spaceAvailable
		    + " available";
	    mountPath.setText(mountedpath);
	    saveSInfo.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
		    // Saves the tagged path, then restarts StudyClassActivity and finishes the current
		    // instance so the new choice takes effect.
		    IconceptModel.saveSchoolInfo(activity, (String) v.getTag());
		    Intent i = new Intent(activity, StudyClassActivity.class);
		    activity.startActivity(i);
		    activity.finish();
		}
	    });
	} else if (activity instanceof LoadAssessmentActivity) {
	    Object obj = data.get(position);
	    // Items that are not Hashtable leave vi as convertView, unbound.
	    if (obj instanceof Hashtable) {
		if (convertView == null) {
		    // The layout variant depends on the device brand string from IconceptUtil.getBrand(),
		    // and is chosen only when a row is first inflated.
		    if (IconceptUtil.getBrand().equals("samsung")) {
			vi = inflater.inflate(R.layout.test_custom_list_samsung, null);
		    } else {
			vi = inflater.inflate(R.layout.test_custom_list_row, null);
		    }
		}
		Hashtable values = (Hashtable) obj;
		TextView title = (TextView) vi.findViewById(R.id.title);
		title.setTextSize(IconceptUtil.pixelsToSp(activity, 18f));
		title.setText((String) values.get("testName"));

		TextView attempt = (TextView) vi.findViewById(R.id.lastattempton);
		// A missing value leaves the previous text in place, which on a recycled row is the text
		// of an earlier item.
		if (values.get("lastAttemptedOn") != null)
		    attempt.setText((String) values.get("lastAttemptedOn"));
		attempt.setTextSize(IconceptUtil.pixelsToSp(activity, 18f));

		TextView per = (TextView) vi.findViewById(R.id.percentage);
		if (values.get("percentage") != null)
		    per.setText((String) values.get("percentage"));
		per.setTextSize(IconceptUtil.pixelsToSp(activity, 18f));

		// Title pinned left, percentage pinned right with a fixed width, and last-attempt placed
		// to the left of the percentage. Every size passes through pixelsToSp.
		RelativeLayout.LayoutParams rltitle = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		rltitle.leftMargin = ((int) IconceptUtil.pixelsToSp(activity, 10f));
		rltitle.topMargin = ((int) IconceptUtil.pixelsToSp(activity, 40f));
		rltitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rltitle.addRule(RelativeLayout.CENTER_VERTICAL);
		title.setLayoutParams(rltitle);

		RelativeLayout.LayoutParams rlper = new RelativeLayout.LayoutParams(
			(int) IconceptUtil.pixelsToSp(activity, 150f),
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlper.rightMargin = ((int) IconceptUtil.pixelsToSp(activity, 35f));
		rlper.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlper.addRule(RelativeLayout.CENTER_VERTICAL);
		per.setLayoutParams(rlper);
		per.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams rllastatt = new RelativeLayout.LayoutParams(
			(int) IconceptUtil.pixelsToSp(activity, 180f),
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllastatt.rightMargin = ((int) IconceptUtil.pixelsToSp(
			activity, 35f));
		rllastatt.addRule(RelativeLayout.CENTER_VERTICAL);
		// LEFT_OF uses per's id from the inflated layout, so the percentage view must have an id
		// for this placement to hold.
		rllastatt.addRule(RelativeLayout.LEFT_OF, per.getId());
		attempt.setLayoutParams(rllastatt);

		attempt.setGravity(Gravity.CENTER);

	    }
	} else if (activity instanceof OfflineRegistrationActivity) {
	    Object obj = data.get(position);
	    if (convertView == null) {
		vi = inflater.inflate(R.layout.users_list_adapter, null);
	    }
	    // Offline-login rows: each item is a UserProfile, and the row shows its emailId.
	    final UserProfile userProfile = (UserProfile) obj;
	    final String userName = userProfile.userName;
	    final String userId = userProfile.userId;
	    TextView username_textview = (TextView) vi
		    .findViewById(R.id.username);
	    username_textview
		    .setTextSize(IconceptUtil.pixelsToSp(activity, 22f));
	    username_textview.setText(userProfile.emailId);
	    username_textview.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		    // The current-user preference is saved only for a non-empty id, but the direct login
		    // is attempted either way.
		    if (!"".equals(userId)) {
			IconceptUtil.saveCurrentUserIdPref(
				IconceptModel.context, userId);
		    }
		    ((OfflineRegistrationActivity) activity)
			    .offlineDirectLogin(userProfile.userId);
		}
	    });

	} else if (activity instanceof ChapterActivity) {
	    System.out.println("after adapter3 ");
	    final Object obj = data.get(position);
	    if (convertView == null) {
		if (IconceptUtil.getBrand().equals("samsung")) {
		    vi = inflater
			    .inflate(R.layout.gen_custom_row_samsung, null);
		} else {
		    System.out.println("enter for custom_chapter_listrow");
		    vi = inflater.inflate(R.layout.custom_chapter_listrow, null);
		}
	    }

	    SyllabusNode chapter = (SyllabusNode) obj;
	    // Rebinds the node's listener to the activity on every getView call.
	    chapter.chapterListListener = (ChapterActivity) activity;
	    long idn = ((SyllabusNode) obj).id;
	    String chapName = ((SyllabusNode) obj).name;

	    String version = ((SyllabusNode) obj).version;

	    TextView title = (TextView) vi.findViewById(R.id.title);
	    title.setTextSize(IconceptUtil.pixelsToSp(activity, 22f));
	    title.setText(chapName);
	    TextView snum = (TextView) vi.findViewById(R.id.serialnum);
	    TextView chap_status = (TextView) vi.findViewById(R.id.status);

	    snum.setTextSize(IconceptUtil.pixelsToSp(activity, 22f));
	    snum.setText(chapName);
	    sno.get(position);

	    // Overwrites the chapter name set just above with the serial label, so sno entry 3 shows
	    // "3.".
	    snum.setText(sno.get(position) + ".");

	    System.out.println("NAME OF THE CHAPTER : " + chapName + " ID "
		    + idn + " " + sno.get(position));
	    final ImageView downLoadBtn = (ImageView) vi
		    .findViewById(R.id.download_btn);
	    System.out.println("latestVersion >>> " + IconceptModel.latestVersion
		    + "version : " + version + " ifContainsAllFiles : "
		    + chapter.getFileExist() + " ContentQueueManager.isInitialized "
		    + ContentQueueManager.isInitialized);
	    // Stays 0 unless the queue manager is initialized and the device is online. It is only
	    // read under that same condition, so the default never counts as a queue position.
	    int index = 0;
	    if (ContentQueueManager.isInitialized && isOnline()) {
		DownloadChapterDAO dao = DownloadChapterDAO
			.getInstance(activity);
		int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
		index = dao.getIndexForChapterId((int) chapter.id, userId);
	    }

	    System.out
		    .println("checking for chapter -> " + chapName
			    + " ifContainsAllFiles : "
			    + chapter.getFileExist() + " index : " + index
			    + "isOnline() : " + isOnline()
			    + " ContentQueueManager.isInitialized : "
			    + ContentQueueManager.isInitialized);

	    /*
	     * ContentQueueManager.isInitialized check is required so as to
	     * prevent access of class variable from unintialized content
	     * manager.
	     */

	    if (!chapter.getFileExist()) {
		/*
		 * Download Manager will return a not null index for all the
		 * chapter that are in the queue and not yet downloaded. it
		 * will return -1 when the item is not present
		 */
		if (ContentQueueManager.isInitialized && isOnline()) {
		    // Per the existing note, -1 means not queued. Any index of 0 or more shows the waiting
		    // animation with tag "1" and a non-clickable button.
		    if (index >= 0) {
			CustomLogger.i(
				this.getClass().toString(),
				"User is online and chapter is downloading "
					+ chapName);
			downLoadBtn
				.setBackgroundResource(R.anim.download_waiting);
			// The cast relies on R.anim.download_waiting inflating to an AnimationDrawable.
			AnimationDrawable frameAnimation = (AnimationDrawable) downLoadBtn
				.getBackground();
			frameAnimation.start();
			chap_status.setText("Waiting...");
			downLoadBtn.setTag("1");
			downLoadBtn.setClickable(false);
		    } else {
			// Tag "2": online, not queued and files incomplete. The click handler treats this as a
			// download request.
			CustomLogger
				.i(this.getClass().toString(),
					"User is online and not contain whole content "
						+ chapName);
			downLoadBtn.setClickable(true);
			downLoadBtn
				.setBackgroundResource(R.drawable.download_icon);
			chap_status.setText(" ");
			downLoadBtn.setTag("2");
		    }
		} else {
		    CustomLogger
			    .i(this.getClass().toString(),
				    "User is offline and not contain all content "
					    + chapName);
		    downLoadBtn.setClickable(true);
		    downLoadBtn.setBackgroundResource(R.drawable.download_icon);
		    chap_status.setText(" ");

		    // Tag "5": files incomplete and either offline or the queue manager is not
		    // initialized. A click then shows the connectivity alert.
		    downLoadBtn.setTag("5");
		}
	    } else {
		// When files exist, the guest account starts as "3" (downloaded) and any other account as
		// "4". The version check below may replace either.
		if (IconceptModel.guestEmailId.equalsIgnoreCase(IconceptModel.guestdefaultEmailId)) {
		    CustomLogger
			    .i(this.getClass().toString(),
				    "guest User is online and version mismatch but content is available");
		    downLoadBtn.setClickable(false);
		    downLoadBtn
			    .setBackgroundResource(R.drawable.download_complete_icon);
		    chap_status.setText("Downloaded");
		    downLoadBtn.setTag("3");
		} else {
		    CustomLogger
			    .i(this.getClass().toString(),
				    "User is online and version mismatch but content is available");
		    downLoadBtn.setBackgroundResource(R.drawable.download_icon);
		    downLoadBtn.setClickable(true);
		    chap_status.setText(" ");
		    downLoadBtn.setTag("4");
		}

		// Trace when files exist: a version mismatch while online keeps "3" or "4" and calls
		// showAlertVersionMismatch on every bind of this row. A mismatch while offline switches to
		// "1". A matching version forces "3". So "4" survives only for a mismatched version while
		// online.
		if (((ChapterActivity) activity)
			.checkChapterVersion((SyllabusNode) obj)) {
		    if (isOnline()) {
			CustomLogger
				.i(this.getClass().toString(),
					"User is online and chapter Version Mismatched "
						+ chapName);
			((ChapterActivity) activity)
				.showAlertVersionMismatch((SyllabusNode) obj);
		    } else {
			CustomLogger
				.i(this.getClass().toString(),
					"User is offline and chapter Version Mismatched "
						+ chapName);
			// Unlike the queued case, the animation is set as background but not started.
			downLoadBtn.setBackgroundResource(R.anim.download_waiting);
			chap_status.setText("Waiting...");
			downLoadBtn.setTag("1");
			downLoadBtn.setClickable(false);

		    }

		}

		else {
		    CustomLogger.i(this.getClass().toString(),
			    "chapter Version matched " + chapName);
		    downLoadBtn.setClickable(true);
		    downLoadBtn
			    .setBackgroundResource(R.drawable.download_complete_icon);
		    chap_status.setText("Downloaded");
		    downLoadBtn.setTag("3");
		}
	    }

	    // Does nothing until ContentQueueManager is initialized. It then acts on the tag set
	    // during binding: "5" alerts, "2" or "4" queue a download, "3" opens the chapter, and "1"
	    // has no branch.
	    downLoadBtn.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
		    if (ContentQueueManager.isInitialized) {
			if (downLoadBtn.getTag() == "5") {
			    showAlert("Device does not seem to have connectivty. Please connect to internet, launch application once again and start the download");
			} else if (downLoadBtn.getTag() == "2"
				|| downLoadBtn.getTag() == "4") {
			    // Storage counts as full only when both primary and secondary have at most 100 MB
			    // free. A missing secondary counts as 0, so with no secondary and 80 MB primary,
			    // downloads pause and sdcardFull is set. With 500 MB primary they proceed.
			    long megAvailablePrimary = IconceptUtil
				    .getStorageMegAvailable(IconceptModel.externalStorageDirPrimary);
			    long megAvailableSec = 0l;
			    if (IconceptModel.externalStorageDirSecondary != null) {
				megAvailableSec = IconceptUtil
					.getStorageMegAvailable(IconceptModel.externalStorageDirSecondary);
			    }

			    ContentQueueManager queueManager = ContentQueueManager
				    .getInstance(activity);
			    if (megAvailablePrimary <= 100
				    && megAvailableSec <= 100) {
				queueManager.pauseQueueDownload();
				((ChapterActivity) activity)
					.showAlert("Can't proceed since Memory is full."
						+ "Free some space and Proceed again.");
				DownloadManagerActivity.sdcardFull = true;

			    } else if (queueManager.toDownloadChapterList.size() >= 10) {
				((ChapterActivity) activity)
					.showAlert("You can download maximum of 10 downloads!!");
			    } else {
				downLoadBtn.setBackgroundColor(0xffacacac);
				downLoadBtn.setClickable(false);
				// The waiting look is set before addToQueue, so it stays even if queuing throws,
				// since the exception is only printed.
				downLoadBtn
					.setBackgroundResource(R.anim.download_waiting);
				AnimationDrawable frameAnimation = (AnimationDrawable) downLoadBtn
					.getBackground();
				frameAnimation.start();
				chap_status.setText("Waiting...");

				try {
				    queueManager.addToQueue(chapter);
				} catch (Exception e) {
				    e.printStackTrace();
				}

				/*
				 * Initiate the download if there is at least
				 * one item in queue
				 */
				if (queueManager.toDownloadChapterList.size() > 0) {
				    // Starting the queue also resumes work when this click added the first item.
				    queueManager.startQueueDownload();
				}
			    }
			}
			/* content is available: show the chapter */
			else if (downLoadBtn.getTag() == "3") {
			    ((ChapterActivity) activity)
				    .downloadAndShowChapter(position);
			}
		    }
		}
	    });

	   

	    // Height comes from the chapter_title_padding dimension run through pixelsToSp, while the
	    // margins below are raw pixel values.
	    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    (int) (IconceptUtil.pixelsToSp(
			    activity,
			    activity.getResources().getDimension(
				    R.dimen.chapter_title_padding))));

	    rl.setMargins(60, 5, 0, 5);
	    title.setLayoutParams(rl);

	    RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    (int) (IconceptUtil.pixelsToSp(
			    activity,
			    activity.getResources().getDimension(
				    R.dimen.chapter_title_padding))));

	    rl1.setMargins(10, 7, 0, 7);
	    snum.setLayoutParams(rl1);
	    ((ChapterActivity) activity).dismissLoadingDialog();

	}

	
	else if ((activity instanceof LessonActivity)
		|| (activity instanceof ShowSolvedProblems)) {

	    // Lesson and solved-problem rows: each item is a plain String used as the title.
	    Object obj = data.get(position);
	    if (convertView == null) {
		if (IconceptUtil.getBrand().equals("samsung")) {
		    vi = inflater
			    .inflate(R.layout.gen_custom_row_samsung, null);
		} else {
		    System.out.println("enter for gen_custom_list row");
		    vi = inflater.inflate(R.layout.gen_custom_list_row, null);
		}
	    }
	    String chapName = (String) obj;
	    TextView title = (TextView) vi.findViewById(R.id.title);
	    title.setTextSize(IconceptUtil.pixelsToSp(activity, 22f));
	    title.setText(chapName);

	    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    (int) (IconceptUtil.pixelsToSp(
			    activity,
			    activity.getResources().getDimension(
				    R.dimen.chapter_title_padding))));

	    rl.setMargins(60, 5, 0, 5);
	    title.setLayoutParams(rl);

	}

	else if (activity instanceof TestReportsViewDetails) {

	    // Report screens mix String header rows and Hashtable attempt rows in one list, with a
	    // different layout for each.
	    Object obj = data.get(position);
	    if (obj instanceof String) {
		if (convertView == null) {
		    vi = inflater.inflate(
			    R.layout.test_lesson_report_custom_list_row, null);
		}

		String lessonTestName = (String) obj;
		TextView title = (TextView) vi.findViewById(R.id.title);
		title.setText(lessonTestName);
		title.setTextSize((int) IconceptUtil.pixelsToSp(activity,
			16f));

		LinearLayout layout = (LinearLayout) vi
			.findViewById(R.id.test_title_linear_layout);
		// Stores the header layout as a keyed tag, using the row's own id as the key.
		vi.setTag(vi.getId(), layout);
	    } else if (obj instanceof Hashtable) {
		if (convertView == null) {
		    vi = inflater.inflate(
			    R.layout.test_attempt_report_custom_list1, null);
		}
		final Hashtable values = (Hashtable) obj;

		TextView title = (TextView) vi.findViewById(R.id.attempt_date);
		title.setText((String) values.get("attemptDate"));
		title.setTextSize(IconceptUtil.pixelsToSp(activity, 16f));

		TextView per = (TextView) vi.findViewById(R.id.percentile_value);

		per.setTextSize(IconceptUtil.pixelsToSp(activity, 16f));
		// A missing percentile shows "-" instead of leaving stale text.
		if (values.get("percentile") != null)
		    per.setText((String) values.get("percentile"));
		else
		    per.setText("-");

		Button ib = (Button) vi.findViewById(R.id.review_btn);
		ib.setTextSize(IconceptUtil.pixelsToSp(activity, 16f));
		ib.setOnClickListener(new OnClickListener() {

		    @Override
		    public void onClick(View arg0) {

			// The review screen receives its input through these IconceptModel fields, so they
			// must be assigned before startActivity.
			IconceptModel.assessmentXML = (String) values
				.get("assessmentXML");
			IconceptModel.attemptXML = (String) values
				.get("attemptXML");
			activity.startActivity(new Intent(activity,
				ShowReviewAnswers.class));
		    }
		});

	    }

	}

	else if (activity instanceof CreateStudyPlan) {
	    // Study-plan rows: each item is a map whose first entry gives the title (key) and the
	    // highlight flag (value).
	    @SuppressWarnings("unchecked")
	    final HashMap<String, Boolean> obj = (HashMap<String, Boolean>) data
		    .get(position);

	    if (convertView == null) {
		vi = inflater.inflate(R.layout.preview_details_list_row, null);
	    }
	    // Only the first entry is used. An empty map makes next() throw NoSuchElementException.
	    Map.Entry<String, Boolean> pairs = obj
		    .entrySet().iterator().next();
	    String chapName = pairs.getKey();
	    RelativeLayout layout = (RelativeLayout) vi
		    .findViewById(R.id.preview_titles_layout);
	    // The Boolean is unboxed, so a null value throws. true selects the range-header
	    // background, false the white gradient.
	    if (pairs.getValue()) {
		layout.setBackgroundDrawable(activity.getResources()
			.getDrawable(R.drawable.preview_range_header));
	    } else {
		layout.setBackgroundDrawable(activity.getResources()
			.getDrawable(R.drawable.white_gradient));
	    }

	    TextView title = (TextView) vi.findViewById(R.id.title);
	    title.setTextSize(IconceptUtil.pixelsToSp(activity, 18f));
	    title.setText(chapName);

	    // Fixed row height of 48 passed through pixelsToSp, unlike the dimension-based height of
	    // the other branches.
	    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    (int) (IconceptUtil.pixelsToSp(activity, 48f)));

	    title.setLayoutParams(rl);
	}
	// For an activity matching no branch, this is convertView unchanged.
	return vi;
    }

    /**
     * Returns false unconditionally, without inspecting any chapter.
     */
    private boolean containCurrentChapterFiles() {
	return false;
    }
}
