/*
 * Abstract base for a download job tied to a VideoItem. Subclasses implement the start, pause,
 * resume and cancel controls and the progress queries. The base keeps a retry counter and offers
 * empty hook methods that a subclass may override to react to download events.
 */
package com.sybeNor;

import java.io.File;

public abstract class DownloadItem {
    VideoItem videoItem;

    protected int mRetryCount = 0;

    public void setDownloadErrorCount(int cnt) {
        mRetryCount = cnt;
    }
    public int getDownloadErrorCount() {
        return mRetryCount;
    }
    /**
     * Increments first and returns the new count, so the first error returns 1.
     */
    public int incDownloadError() {
        mRetryCount++;
        return mRetryCount;
    }

    abstract public int startDownload();
    abstract public void pauseDownload();
    abstract public void resumeDownload();
    abstract public void cancelDownload(int delfiles);

    abstract public boolean isWaiting4Download();
    abstract public boolean isDownloading();
    abstract public boolean isPaused();

    abstract public int getFileSize();

    abstract public int getDownloadSpeed();
    abstract public int getTimeRemaining();

    void workStarted() {
    }

    void workFinished() {
    }

    public VideoItem getVideoItem() {
        return videoItem;
    }

    void downloadStarted() {
    }

    void downloadPaused(File f) {
    }

    void downloadResumed() {
    }

    void downloadFinished(File fin) {
    }

    void downloadCanceled() {
    }

    void downloadError(int errno) {
    }

    void downloadEvent(int finCnt, int totCnt) {
    }
}
