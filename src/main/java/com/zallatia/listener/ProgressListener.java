/*
 * Requests a list redraw; the download queue calls it around each chapter.
 */
package com.zallatia.listener;

public interface ProgressListener {
    public void refreshListView();
}
