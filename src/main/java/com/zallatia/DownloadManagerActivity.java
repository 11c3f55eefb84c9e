/*
 * Shows the chapter download queue held by ContentQueueManager in a list and lets the user reorder
 * it and start or pause the download. onCreate inflates the layouts, looks up the views with every
 * button disabled, and then either shows a waiting note while DownloadService runs or wires the
 * buttons, list adapter and popup through setViewResources. Redraws always go through handler,
 * which invalidates the list on the UI thread. Download errors arrive through sendErrorMessage,
 * which pauses the queue and shows a dialog through alertHandler. The start/pause label follows
 * whether ContentQueueManager.threadDownloader is null.
 */
package com.zallatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallatia.listener.ProgressListener;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DownloadManagerAdapter;
import com.zallatia.util.DownloadManagerListview;
import com.zallatia.util.IconceptUtil;

/**
 * Displays the queue of chapters to be downloaded in a list and lets the user
 * reorder the queue and start or pause the download.
 */
public class DownloadManagerActivity extends Activity implements
		ProgressListener, View.OnClickListener {

	private DownloadManagerAdapter adapter;

	public View download_mgr_layout;
	ContentQueueManager queueManager = null;

	public TextView errorText;
	public Button upBtn;
	public TextView noteText;
	public Button downBtn;
	public View alertLayout;
	public Button pauseDownload;
	private DownloadManagerListview listView;
	/**
	 * Static flags that setViewResources reads once to pick the error text; nothing in this class
	 * assigns them.
	 */
	public static boolean sdcardFull = false;

	public static boolean sdcardRWcheck = false;

	/**
	 * Expects msg.obj to be a String, and skips the dialog when the activity is finishing so no
	 * dialog is opened on a window that is going away.
	 */
	public Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String receivedMsg = (String) msg.obj;
			if (!isFinishing()) {
				showAlert(receivedMsg);
			}
		}
	};

	/**
	 * The single Ok button has a null listener, so it only dismisses the dialog.
	 */
	public void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("LearnNext");
		builder.setPositiveButton("Ok", null);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Update handler which redraws the download list on the UI thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created with the activity on the main thread, so handleMessage
			// already runs there and runOnUiThread runs the block at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (listView) {
						// Rows are redrawn from the adapter's current data; the message payload is
						// never read.
						listView.invalidateViews();
					}
				}
			});
		}
	};

	private Button btn_dismiss;

	/**
	 * True while alertPopUp is showing; openMenu uses it to decide whether to show or dismiss.
	 */
	private boolean flag;

	private PopupWindow alertPopUp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores this activity as the static model context before the queue manager and adapter
		// are created.
		IconceptModel.context = DownloadManagerActivity.this;
		LayoutInflater inflater = LayoutInflater
				.from(DownloadManagerActivity.this);

		download_mgr_layout = inflater.inflate(
				R.layout.download_manager_layout, null);

		alertLayout = inflater.inflate(R.layout.alert_dialog_layout, null);

		queueManager = ContentQueueManager
				.getInstance(DownloadManagerActivity.this);
		getViewsFromLayout();
		// While the service is running, only the note shows and the three buttons are hidden;
		// setViewResources is skipped, so no adapter is attached and alertPopUp is not created.
		if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
			noteText = (TextView) download_mgr_layout
					.findViewById(R.id.note_text);
			noteText.setText("Initializing the Download Manager. Please try again later ...");
			upBtn.setVisibility(View.INVISIBLE);
			downBtn.setVisibility(View.INVISIBLE);
			pauseDownload.setVisibility(View.INVISIBLE);
		} else {
			setViewResources();
		}
		CustomLogger.i(
				this.getClass().toString(),
				"toDownloadChapterList"
						+ queueManager.toDownloadChapterList.size());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Stores the tapped chapter in the list view's tag and then asks for a redraw.
				parent.setTag(queueManager.toDownloadChapterList.get(position));
				Message msg = new Message();
				msg.obj = true;
				handler.sendMessage(msg);
			}

		});

		setContentView(download_mgr_layout);
	}

	private void setViewResources() {

		// The read-only check can overwrite this text. For example, full=true and read-only=false
		// keeps the full message, and full=true with read-only=true ends with the read-only
		// message; the else-if below keeps the full message from being cleared.
		if (sdcardFull) {
			showAlert("Can't proceed since sdcard is full !!");
			errorText.setText("Unable to download content as sdcard is full !!");
		} else {

			errorText.setText("");
		}

		if (sdcardRWcheck) {
			errorText
					.setText("Unable to download content as sdcard is READ ONLY !!");
		} else if (!sdcardFull) {
			errorText.setText("");
		}
		// The pressed state is added first because the first matching state wins, and the empty
		// state set matches anything, so it acts as the fallback.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.up_arrow_hover));
		states.addState(new int[] {},
				getResources().getDrawable(R.drawable.up_arrow));
		upBtn.setBackgroundDrawable(states);
		upBtn.setOnClickListener(this);

		StateListDrawable downStates = new StateListDrawable();
		downStates.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.down_arrow_hover));
		downStates.addState(new int[] {},
				getResources().getDrawable(R.drawable.down_arrow));
		downBtn.setBackgroundDrawable(downStates);
		downBtn.setOnClickListener(this);

		// A null downloader thread means nothing is running, so the button offers to start.
		if (ContentQueueManager.threadDownloader == null) {
			pauseDownload.setText("Start Download");
		} else {
			pauseDownload.setText("Pause Download");
		}
		pauseDownload.setOnClickListener(this);

		// Buttons are enabled only for a non-empty queue; otherwise they stay disabled from
		// getViewsFromLayout.
		if (queueManager.toDownloadChapterList != null
				&& queueManager.toDownloadChapterList.size() > 0) {
			upBtn.setEnabled(true);
			downBtn.setEnabled(true);
			pauseDownload.setEnabled(true);
		}

		listView.setAdapter(adapter);

		// Popup window holding the alert layout.
		alertPopUp = new PopupWindow(alertLayout, 550, 270);
	}

	private void getViewsFromLayout() {
		listView = (DownloadManagerListview) download_mgr_layout
				.findViewById(R.id.download_list);
		errorText = (TextView) download_mgr_layout
				.findViewById(R.id.error_message);
		upBtn = (Button) download_mgr_layout.findViewById(R.id.up_btn);
		downBtn = (Button) download_mgr_layout.findViewById(R.id.down_btn);

		adapter = new DownloadManagerAdapter(DownloadManagerActivity.this,
				R.layout.download_custom_item, queueManager.toDownloadChapterList);

		pauseDownload = (Button) download_mgr_layout
				.findViewById(R.id.pause_download_btn);
		// Disabled until setViewResources finds queued chapters.
		upBtn.setEnabled(false);
		downBtn.setEnabled(false);
		pauseDownload.setEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Shows/hides the alert popup window.
	 */
	protected void openMenu() {
		// Each call toggles the popup, and flag records which state it is in.
		if (!flag) {
			alertPopUp.setAnimationStyle(R.style.downloadManager);
			alertPopUp.showAtLocation(download_mgr_layout, Gravity.CENTER, 0, 0);
			// PopupWindow applies a focusable change only on the next show or update, so update()
			// is called after it.
			alertPopUp.setFocusable(true);
			alertPopUp.update();
			flag = true;
		} else {
			alertPopUp.dismiss();
			alertPopUp.setFocusable(false);
			flag = false;
		}
	}

	/**
	 * ProgressListener callback that can arrive from download threads; it sends a message so the
	 * redraw happens through handler.
	 */
	@Override
	public synchronized void refreshListView() {
		Message msg = new Message();
		msg.obj = true;
		handler.sendMessage(msg);
	}

	/**
	 * Pauses the queue before alerting, so a failing download stops instead of continuing.
	 */
	public void sendErrorMessage(String err) {

		queueManager.pauseQueueDownload();
		Message msg = new Message();
		msg.obj = err;
		alertHandler.sendMessage(msg);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// After the adapter moves the selected chapter, the queue is paused and started again so
		// the download restarts from the new order. The label is set to Pause because the queue is
		// now running, and then the index and list are refreshed.
		case R.id.up_btn:

			adapter.moveUp();
			queueManager.pauseQueueDownload();
			queueManager.startQueueDownload();
			pauseDownload.setText("Pause Download");
			queueManager.updateQueueIndex();
			Message msg = new Message();
			msg.obj = true;
			handler.sendMessage(msg);
			break;

		case R.id.down_btn:
			adapter.moveDown();
			queueManager.pauseQueueDownload();
			queueManager.startQueueDownload();
			pauseDownload.setText("Pause Download");
			queueManager.updateQueueIndex();
			Message msg1 = new Message();
			msg1.obj = true;
			handler.sendMessage(msg1);
			break;

		case R.id.pause_download_btn:
			// Toggles on whether a downloader thread exists, and sets the label to the next action
			// before calling the queue manager.
			if (ContentQueueManager.threadDownloader == null) {
				pauseDownload.setText("Pause Download");
				queueManager.startQueueDownload();
			} else {
				pauseDownload.setText("Start Download");
				queueManager.pauseQueueDownload();
			}
			break;

		default:
			break;
		}

	}

}
