/*
 * Backs a list of queued chapter downloads, drawing each row with its syllabus and chapter names,
 * a remove button and, for the chapter now downloading, a progress bar. getView records the row
 * whose chapter matches the one tagged on the parent view into selectedPosition, which moveUp and
 * moveDown then read. Both moves end in onDrop, which reorders the shared Vector and asks the
 * queue manager to renumber the queue. A move or removal that touches the chapter being downloaded
 * pauses the queue, asks for confirmation in a dialog, then starts the queue again.
 */
package com.zallatia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallatia.CustomLogger;
import com.zallatia.DownloadManagerActivity;
import com.zallatia.R;
import com.zallatia.bo.DownloadChapter;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.listener.DropListener;
import com.zallatia.listener.ProgressListener;
import com.zallatia.listener.RemoveListener;
import com.zallatia.manager.ContentDownloadManager;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;

import java.util.Vector;

public class DownloadManagerAdapter extends ArrayAdapter<DownloadChapter> implements DropListener, RemoveListener {
	private Activity activity;
	private LayoutInflater inflater = null;
	private Vector<DownloadChapter> data;
	private SyllabusNode chapter;
	private DownloadChapter selectedChapter;
	/**
	 * Row index of the highlighted chapter, set by getView; -1 means no row has matched yet, so
	 * both moves do nothing.
	 */
	private int selectedPosition = -1;
	private ContentQueueManager queueManager;

	public ProgressListener progressListener;
	public int position;

	
	/**
	 * The context must be an Activity, since it is cast to one here and later to
	 * DownloadManagerActivity for its button and handler.
	 */
	public DownloadManagerAdapter(Context context, int resource, Vector<DownloadChapter> itemsList) {
		super(context, resource, itemsList);

		data = itemsList;
		activity = (Activity) context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		queueManager = ContentQueueManager.getInstance(activity);
	}
	
	/**
	 * Shows a dismissable dialog with a single Ok button that has no action.
	 */
	public void showAlert(String message) {

		AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
		localBuilder.setTitle("LearnNext");
		localBuilder.setMessage(message);
		localBuilder.setPositiveButton("Ok", null);
		localBuilder.setCancelable(true);
		localBuilder.show();

	}

	/**
	 * Reads the count from data, so after setData the count follows the new vector.
	 */
	public int getCount() {
		return data.size();
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		DownloadChapter obj = null;
		if (position < data.size()) {
			try {
				obj = data.get(position);
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(), null, e);
				return vi;
			}
			if (convertView == null)
				vi = inflater.inflate(R.layout.download_custom_item, null);
			// A DownloadChapter tagged on the parent marks the selection; it is kept between calls
			// even when a later parent carries no tag.
			if (parent != null && parent.getTag() != null)
				selectedChapter = (DownloadChapter) parent.getTag();
			// chapterId is held as a string and must parse as a number, both here and in the id
			// checks below.
			SyllabusNode chapter = IconceptModel.getChapterIdForSyllabus(Long.parseLong(obj.chapterId), obj.syllabusId);
			// Without a selection, the row keeps whatever background the recycled view already
			// had.
			if (selectedChapter != null) {
				if (chapter.id == Integer.parseInt(selectedChapter.chapterId)) {
					vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_hover_gradient));
					selectedPosition = position;
				} else {
					vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_selector));
				}
			}
			TextView syllName = (TextView) vi.findViewById(R.id.syllabus_name);
			syllName.setText(chapter.parent.name);
			TextView chapName = (TextView) vi.findViewById(R.id.chapter_name);
			ProgressBar progressBar = (ProgressBar) vi.findViewById(R.id.download_progress);
			final Button removeBtn = (Button) vi.findViewById(R.id.remove_item_btn);
			// The node is tagged on the button so the click handler can read it back from the
			// clicked view.
			removeBtn.setTag(chapter);
			removeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final SyllabusNode node = (SyllabusNode) v.getTag();
					final SyllabusNode currDownloadChap = ContentQueueManager.downloadingChapter;
					// Removing the chapter being downloaded pauses the queue first. Ok removes it,
					// posts a message with obj true to the activity handler and restarts the
					// queue; Cancel only restarts it.
					if (node.id == currDownloadChap.id) {
						queueManager.pauseQueueDownload();
						((DownloadManagerActivity) activity).pauseDownload.setText("Start Download");
						AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
						localBuilder.setTitle("Alert");
						localBuilder.setMessage("Current download will be cancelled");
						localBuilder.setCancelable(false);
						localBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								queueManager.removeFromQueue(node);
								Message msg = new Message();
								msg.obj = true;
								((DownloadManagerActivity) activity).handler.sendMessage(msg);
								((DownloadManagerActivity) activity).pauseDownload.setText("Pause Download");
								queueManager.startQueueDownload();
							}
						});
						localBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								((DownloadManagerActivity) activity).pauseDownload.setText("Pause Download");
								queueManager.startQueueDownload();
							}
						});
						localBuilder.show();
					} else {
						// Any other chapter is removed at once, and the lists attached to the
						// downloading chapter are asked to refresh.
						queueManager.removeFromQueue(node);
						
						if(currDownloadChap.downloadListListener != null) {
							currDownloadChap.downloadListListener.refreshListView();
						}
						
						if(currDownloadChap.chapterListListener != null) {
							currDownloadChap.chapterListListener.refreshListView();
						}
					}
				}
			});
			// Registers the activity on the node so refreshes for this chapter reach the download
			// screen.
			chapter.downloadListListener = (DownloadManagerActivity)activity;

			chapName.setText(chapter.name);

			ContentDownloadManager downloadManager = ContentDownloadManager.getInstance();
			// Only the row of the chapter being downloaded shows progress. With 12 files in its
			// download list and chapter.progress 5, the bar reads 5 of 12. An empty list leaves
			// the bar untouched.
			if (Integer.parseInt(obj.chapterId) == ContentQueueManager.downloadingChapter.id && chapter != null) {
				int downloadSize = 0;
				downloadSize = downloadManager.getDownloadList(chapter).size();
				if (downloadSize > 0) {
					progressBar.setMax(downloadSize);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setIndeterminate(false);
					progressBar.setProgress(chapter.progress);
				}
			} 
		}
		return vi;
	}

	@Override
	public void onRemove(int which) {
		// Out-of-range indices and index 0, the head of the queue, are ignored.
		if (which >= 0 && which < data.size()) {
			if (which != 0) {
				queueManager.removeFromQueue(IconceptModel.getChapterIdForSyllabus(Long.parseLong(data.get(which).chapterId), data.get(which).syllabusId));
			}
		}
	}

	public void moveUp() {
		if (data.size() != 0) {
			// The top row or no selection does nothing. With selectedPosition 3, the row goes to
			// index 2 with no dialog.
			if (selectedPosition != 0 && selectedPosition != -1) {
				// Moving row 1 up displaces the chapter in slot 0, so the download is interrupted
				// and confirmation is asked.
				if (selectedPosition == 1) {
					// A null downloader thread means nothing is running, so the queue is started;
					// otherwise the running download is paused.
					if (ContentQueueManager.threadDownloader == null) {
						queueManager.startQueueDownload();
					} else {
						queueManager.pauseQueueDownload();
					}
					((DownloadManagerActivity) activity).pauseDownload.setText("Start Download");
					AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
					localBuilder.setTitle("Alert");
					localBuilder.setMessage("Current download will be cancelled");
					localBuilder.setCancelable(false);
					localBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onDrop(selectedPosition, selectedPosition - 1);
							Message msg = new Message();
							msg.obj = true;
							((DownloadManagerActivity) activity).handler.sendMessage(msg);
							((DownloadManagerActivity) activity).pauseDownload.setText("Pause Download");
							queueManager.startQueueDownload();
						}
					});
					localBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DownloadManagerActivity) activity).pauseDownload.setText("Pause Download");
							queueManager.startQueueDownload();
						}
					});
					localBuilder.show();
				} else {
					onDrop(selectedPosition, selectedPosition - 1);
				}
			}
		}
	}

	public void moveDown() {
		if (data.size() != 0) {
			// The last row cannot move down; row 0 moving down displaces the current download and
			// takes the dialog path.
			if (selectedPosition != data.size() - 1 && selectedPosition != -1) {
				if (selectedPosition == 0) {
					if (ContentQueueManager.threadDownloader == null) {
						queueManager.startQueueDownload();
					} else {
						queueManager.pauseQueueDownload();
					}
					((DownloadManagerActivity) activity).pauseDownload.setText("Start Download");
					AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
					localBuilder.setTitle("Alert");
					localBuilder.setMessage("Current download will be cancelled");
					// Unlike the other dialogs, this one can be dismissed without pressing either
					// button, which runs neither handler.
					localBuilder.setCancelable(true);

					localBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onDrop(selectedPosition, selectedPosition + 1);
							Message msg = new Message();
							msg.obj = true;
							((DownloadManagerActivity) activity).handler.sendMessage(msg);
							((DownloadManagerActivity) activity).pauseDownload.setText("Pause Download");
							queueManager.startQueueDownload();
						}
					});
					localBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DownloadManagerActivity) activity).pauseDownload.setText("Pause Download");
							queueManager.startQueueDownload();
						}
					});
					localBuilder.show();
				} else {
					onDrop(selectedPosition, selectedPosition + 1);
				}
			}
		}
	}

	/**
	 * Removes the item, then inserts it at to, counted in the list after removal. Moving 2 to 1 in
	 * [A,B,C] gives [A,B] and then [A,C,B]. It does not refresh the list view itself.
	 */
	@Override
	public void onDrop(int from, int to) {
		try {
			DownloadChapter temp = data.get(from);
			data.remove(from);
			data.add(to, temp);
			queueManager.updateQueueIndex();
		} catch (Exception e) {
			// A bad index is logged rather than thrown.
			CustomLogger.e(getClass().toString(), null, e);
		}

	}

	public Vector<DownloadChapter> getData() {
		return data;
	}

	/**
	 * Only this field is replaced; getCount and getView read the new vector from then on.
	 */
	public void setData(Vector<DownloadChapter> data) {
		this.data = data;
	}

	public class testDetailHolder {
		LinearLayout testLayout;
	}

}
