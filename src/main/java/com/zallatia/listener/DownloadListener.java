/*
 * Receives chapter download outcomes: progress, completion, kill, or failure with an error status.
 */
package com.zallatia.listener;

public interface DownloadListener {
	public int setProgress(int progress);

	public void downloadFailed(int errorStatus);

	public void downloadCompleted();
	
	public void downloadKilled();
}
