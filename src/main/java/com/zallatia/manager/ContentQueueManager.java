/*
 * Keeps an ordered queue of DownloadChapter entries, mirrored as DownloadChapterDAO rows, and
 * downloads one chapter at a time on a background thread. The runnable takes the head entry,
 * resolves its SyllabusNode and calls startChapterDownload. That method gathers asset lists from
 * ContentDownloadManager, runs a ContentDownloader thread and blocks on join. A success goes
 * through downloadCompleted, which removes the entry; a queued failure re-adds the chapter at the
 * tail. onDemandDownload pauses the queue, downloads one chapter on the caller's thread, then
 * restarts the queue. The current chapter, downloader and queue thread are static, shared by the
 * queue thread and callers, and active stops the loop.
 */
package com.zallatia.manager;

import android.app.ProgressDialog;
import android.content.Context;

import com.database.dao.DownloadChapterDAO;
import com.zallatia.ChapterActivity;
import com.zallatia.CustomLogger;
import com.zallatia.DownloadManagerActivity;
import com.zallatia.bo.DownloadChapter;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.ContentDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ContentQueueManager {
    /**
     * Built by the first getInstance call; setInstanceNull drops it so the next call builds a new
     * one.
     */
    private static ContentQueueManager instance;
    /**
     * Written by the queue loop and by downloadCompleted; startChapterDownload's parameter of the
     * same name shadows it.
     */
    public static SyllabusNode downloadingChapter = null;
    /**
     * The ContentDownloader now running; each startChapterDownload replaces it, and
     * cancelCurrentDownload and pauseQueueDownload act on it.
     */
    public static ContentDownloader downloadThread = null;
    public static SyllabusNode selectedChapter = null;
    public static DownloadChapterDAO downloadChapterDAO = null;
    /**
     * Set true on the first construction; setInstanceNull does not reset it.
     */
    public static boolean isInitialized = false;
    /**
     * Null means no queue thread is running; the runnable clears it on exit, and
     * startQueueDownload only starts a thread when it is null.
     */
    public static Thread threadDownloader = null;
    /**
     * Volatile because callers write it while the queue thread reads it in the loop condition.
     */
    private volatile boolean active = true;
    private Context context = null;
    /**
     * Head (index 0) is the next chapter to download, and each entry's index field is kept equal
     * to its position by updateQueueIndex.
     */
    public Vector<DownloadChapter> toDownloadChapterList = new Vector<DownloadChapter>();

    Runnable runnable = new Runnable() {
        public void run() {
            // Each pass either removes the head (success) or moves it to the tail (failure); a
            // killed download leaves it at the head, so the loop depends on active being cleared
            // to stop.
            while ((toDownloadChapterList.size() != 0) && active) {
                DownloadChapter dc = toDownloadChapterList.get(0);
                downloadingChapter = IconceptModel.getChapterIdForSyllabus(Long.parseLong(dc.chapterId), dc.syllabusId);

                // Refreshes listeners before and after the download, so the UI shows the chapter
                // as in progress and then its result.
                if (downloadingChapter.downloadListListener != null)
                    downloadingChapter.downloadListListener.refreshListView();

                startChapterDownload(downloadingChapter, dc, null, false);


                if (downloadingChapter.downloadListListener != null)
                    downloadingChapter.downloadListListener.refreshListView();

                if (downloadingChapter.chapterListListener != null)
                    downloadingChapter.chapterListListener.refreshListView();

            }
            // Clearing the field lets a later startQueueDownload start a new thread.
            threadDownloader = null;
        }
    };

    private ContentQueueManager(Context appContext) {
        context = appContext;
        downloadChapterDAO = DownloadChapterDAO.getInstance(appContext);
        downloadChapterDAO.open();

        // fails early when the profile holds no numeric user id
        Integer.parseInt(IconceptModel.getUserProfile().userId);


    }

    /**
     * The context is used only on the first call; later calls return the existing instance,
     * whatever they pass.
     */
    public static ContentQueueManager getInstance(Context appContext) {
        if (instance == null) {
            instance = new ContentQueueManager(appContext);
            isInitialized = true;
        }
        System.out.println("isInitialized : " + isInitialized);
        return instance;
    }

    /**
     * Always returns null; the static fields, a running queue thread and the open DAO are left as
     * they are.
     */
    public static ContentQueueManager setInstanceNull(Context appContext) {
        instance = null;
        return instance;
    }

    /**
     * Does not clear active, so the queue loop starts the same head entry again;
     * pauseQueueDownload clears active first.
     */
    public void cancelCurrentDownload() {
        if (downloadThread != null) {
            downloadThread.kill();
        }
    }

    /**
     * Pauses the queue so only one downloader runs, then downloads on the caller's thread, which
     * stays blocked until the download ends, and restarts the queue. An existing queue entry is
     * reused; a new one gets index -1 and is not added to the queue list.
     */
    public void onDemandDownload(SyllabusNode chapter,
                                 ProgressDialog downloadingDialog) {
        pauseQueueDownload();
        DownloadChapter downloadChapter = findDownloadChapter(chapter);
        if (downloadChapter == null) {
            downloadChapter = new DownloadChapter();
            downloadChapter.chapterId = String.valueOf(chapter.id);
            downloadChapter.version = chapter.version;
            downloadChapter.syllabusId = chapter.parent.id;
            downloadChapter.index = -1;
            int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
            downloadChapter.userId = userId;
            // A DAO row is inserted only for chapters at version "0" or "-1".
            if (chapter.version.equals("0") || chapter.version.equals("-1"))

                downloadChapterDAO.insertDownloadChapter(downloadChapter);
        }
        startChapterDownload(chapter, downloadChapter, downloadingDialog, true);
        startQueueDownload();
    }

    /**
     * Matches on chapter id alone, parsing each entry's chapterId as a long; a null chapter
     * returns null.
     */
    public synchronized DownloadChapter findDownloadChapter(SyllabusNode chapter) {
        DownloadChapter dc;
        if (chapter != null) {
            System.out
                    .println("toDownloadChapterList list size "
                            + toDownloadChapterList.size());
            for (Iterator iterator = toDownloadChapterList.iterator(); iterator
                    .hasNext(); ) {
                dc = (DownloadChapter) iterator.next();
                if (chapter.id == Long.parseLong(dc.chapterId)) {
                    CustomLogger.i(this.getClass().toString(), "found");
                    return dc;
                }
            }

            CustomLogger.i(this.getClass().toString(), "not found");
        } else {
            System.out.println("while finding download chater , chapter itself is NULL");
        }
        return null;
    }

    /**
     * A chapter already queued is not added twice; only the indices are rewritten.
     */
    public synchronized void addToQueue(SyllabusNode chapter) {
        DownloadChapter dc;
        DownloadChapter downloadChapter = findDownloadChapter(chapter);
        if (downloadChapter == null) {
            dc = new DownloadChapter();
            dc.chapterId = String.valueOf(chapter.id);
            dc.version = chapter.version;
            // Uses the size before adding, so entries hold positions 0 to n-1.
            dc.index = toDownloadChapterList.size();
            int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
            dc.syllabusId = chapter.parent.id;
            dc.userId = userId;
            toDownloadChapterList.add(dc);

            downloadChapterDAO.insertDownloadChapter(dc);
        }
        updateQueueIndex();
    }

    /**
     * Sets index -1 and saves it before removing the entry, so the DAO row records it as out of
     * the queue; updateQueueIndex then shifts later entries down, e.g. removing B from [A, B, C]
     * saves C with index 1.
     */
    public synchronized void removeFromQueue(SyllabusNode chapter) {
        DownloadChapter downloadChapter = findDownloadChapter(chapter);
        if (downloadChapter != null) {
            downloadChapter.index = -1;
            updateDownloadChapter(downloadChapter, false);
            toDownloadChapterList.remove(downloadChapter);

        }
        updateQueueIndex();
    }

    /**
     * Renumbers entries by position and saves only those whose index changed; i advances in the
     * loop header, once per entry.
     */
    public synchronized void updateQueueIndex() {
        int i = 0;
        DownloadChapter dc;
        for (Iterator iterator = toDownloadChapterList.iterator(); iterator.hasNext(); i++) {
            dc = (DownloadChapter) iterator.next();
            if (dc.index != i) {
                dc.index = i;
                updateDownloadChapter(dc, false);
            }
        }

    }

    /**
     * Returns true whatever the DAO does; updateServer is passed through unchanged.
     */
    public boolean updateDownloadChapter(DownloadChapter downloadChapter, boolean updateServer) {
        downloadChapterDAO.updateDownloadChapter(downloadChapter, updateServer);
        return true;
    }

    /**
     * Marks the entry as out of the queue at latestVersion. This is the only path that sends the
     * update to the server. Locking this manager makes the removal and the status change one step
     * against the other queue operations.
     */
    public boolean downloadCompleted(DownloadChapter dc) {
        // Set before taking the lock, so the DAO write at the end saves them.
        dc.version = IconceptModel.latestVersion;
        dc.index = -1;
        synchronized (this) {
            toDownloadChapterList.remove(dc);
            // Points the static downloadingChapter at the node resolved from the entry's ids and
            // marks its file status.
            downloadingChapter = IconceptModel.getChapterIdForSyllabus(
                    Long.parseLong(dc.chapterId), dc.syllabusId);
            downloadingChapter.setFileStatus(true);
            if (downloadingChapter.downloadListListener != null)
                downloadingChapter.downloadListListener.refreshListView();

        }

        // Saved after the lock is released, so the server update does not hold up other queue
        // operations.
        return updateDownloadChapter(dc, true);
    }

    public void getDownloadChapters() {

    }

    /**
     * Sets active to true before starting, so a loop that a pause stopped can run again.
     */
    public void startQueueDownload() {
        if (threadDownloader == null) {
            threadDownloader = new Thread(runnable);
            active = true;
            threadDownloader.start();
        }
    }

    /**
     * Collects the chapter's content and assessment assets, downloads them with a new
     * ContentDownloader and waits for it. Afterwards it reports killed, completed or failed, in
     * that order of checks.
     */
    private void startChapterDownload(SyllabusNode downloadingChapter,
                                      DownloadChapter dc, ProgressDialog downloadingDialog,
                                      boolean onDemand) {

        ContentDownloadManager contentDownloadManager = ContentDownloadManager
                .getInstance();
        CustomLogger.i(this.getClass().toString(), new StringBuilder(
                String.valueOf(downloadingChapter.name)).append(" ")
                .append(downloadingChapter.version).toString());
        List<Object> downloadList = null;
        boolean computeContentDownloadListChapter = IconceptModel.computedContentDiffForChapters
                .contains(downloadingChapter.id + "");

        List<Object> contentAssets = null;

        // Chapters not marked by an earlier queued getAllContentList run take their lists from
        // onDemandChapterDiffs, which are computed here when absent.
        if (!computeContentDownloadListChapter) {

            HashMap<SyllabusNode, HashMap<String, List<Object>>> onDemandChapterDiffs = ContentDownloadManager.onDemandChapterDiffs;
            HashMap<String, List<Object>> chapterMap = onDemandChapterDiffs
                    .get(downloadingChapter);
            if (chapterMap == null) {
                // isContent true parses only the content XML for the older versions before the
                // undownloaded lists are built.
                contentDownloadManager.computeChapterDiff(downloadingChapter,
                        true);
                CustomLogger.i(this.getClass().toString(),
                        "computeChapterDiff version  "
                                + downloadingChapter.version);
            }
            System.out
                    .println("startChapterDownload downloading chapter id "
                            + downloadingChapter.id + " name : "
                            + downloadingChapter.name);
            if (ContentDownloadManager.onDemandChapterDiffs.get(
                    downloadingChapter).get("Content") != null) {
                contentAssets = ContentDownloadManager.onDemandChapterDiffs.get(
                        downloadingChapter).get("Content");
            }

        } else {
            HashMap<String, List<Object>> chapterMap = contentDownloadManager
                    .getChapterDiff(downloadingChapter);
            // Marked chapters are expected to have lists in chapterDiffs already.
            contentAssets = chapterMap.get("Content");
        }

        boolean computeAssessmentDownloadListChapter = IconceptModel.computedAssessmentDiffForChapters
                .contains(downloadingChapter.id + "");

        List<Object> testAssets;

        if (!computeAssessmentDownloadListChapter) {

            HashMap<SyllabusNode, HashMap<String, List<Object>>> onDemandChapterDiffs = ContentDownloadManager.onDemandChapterDiffs;
            HashMap<String, List<Object>> test = onDemandChapterDiffs
                    .get(downloadingChapter);
            if (test == null) {
                // isContent false parses the assessment XML instead.
                contentDownloadManager.computeChapterDiff(downloadingChapter,
                        false);
            }
            testAssets = ContentDownloadManager.onDemandChapterDiffs.get(
                    downloadingChapter).get("Assessment");
        } else {
            HashMap<String, List<Object>> test = contentDownloadManager
                    .getChapterDiff(downloadingChapter);
            testAssets = test.get("Assessment");
        }

        // Content assets come first, then assessments.
        downloadList = new ArrayList<Object>();
        if (contentAssets != null) {
            downloadList.addAll(contentAssets);
        }
        if (testAssets != null) {
            downloadList.addAll(testAssets);
        }
        if (ChapterActivity.downloadingDialog != null) {
            // Sizes ChapterActivity's static dialog to the asset count, not the dialog passed in.
            ChapterActivity.downloadingDialog.setMax(downloadList.size());
        }

        // Stored in the static field before starting, so cancelCurrentDownload and
        // pauseQueueDownload can reach it.
        downloadThread = new ContentDownloader(downloadingChapter, downloadList,
                downloadingDialog);
        downloadThread.start();

        try {
            // Blocks the calling thread: the queue thread for queued entries, the caller for
            // on-demand ones.
            downloadThread.join();
        } catch (Exception e) {
            CustomLogger.e(this.getClass().toString(), "startChapterDownload",
                    e);
            // On interruption, it returns without notifying any listener and leaves the entry
            // where it is.
            return;
        }
        if (downloadThread.isKilled()) {
            if (downloadingChapter.downloadListener != null)
                downloadingChapter.downloadListener.downloadKilled();
        } else if (downloadThread.downloaded) {
            // Updates the node's version before downloadCompleted saves the entry at
            // latestVersion.
            downloadingChapter.version = IconceptModel.latestVersion;
            downloadCompleted(dc);
            if (downloadingChapter.downloadListener != null)
                downloadingChapter.downloadListener.downloadCompleted();

        } else {
            // A queued failure reports the error when the current context is
            // DownloadManagerActivity, then removes and re-adds the chapter, so it gets a fresh
            // entry and DAO row at the tail; an on-demand failure only notifies the listener with
            // the error status.
            if (!onDemand) {
                System.out.println("error while downloading");
                CustomLogger.i(this.getClass().toString(), "error while downloading");
                if (IconceptModel.context instanceof DownloadManagerActivity)
                    ((DownloadManagerActivity) IconceptModel.context)
                            .sendErrorMessage(downloadingChapter.errorMessage);
                removeFromQueue(downloadingChapter);
                addToQueue(downloadingChapter);
            } else {
                if (downloadingChapter.downloadListener != null)
                    downloadingChapter.downloadListener
                            .downloadFailed(downloadThread.errorStatus);
            }
        }
    }

    /**
     * Clears active before killing, so the loop does not start the next entry. Then polls every 10
     * ms, blocking the caller until the current download thread ends, and waits for the queue
     * thread to end.
     */
    public void pauseQueueDownload() {
        active = false;
        cancelCurrentDownload();
        while (downloadThread != null && downloadThread.isAlive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                CustomLogger.e(this.getClass().toString(), null, e);
            }
        }
        Thread queueThread = threadDownloader;
        // Skips the join when called from the queue thread itself, since a thread joining itself
        // never returns.
        if (queueThread != null && queueThread != Thread.currentThread()) {
            try {
                queueThread.join();
            } catch (InterruptedException e) {
                CustomLogger.e(this.getClass().toString(), null, e);
            }
        }
        // Cleared so the next startQueueDownload creates a new thread.
        threadDownloader = null;
    }

}
