/*
 * Runs one video item's download on a background thread: HTTP URLs go through an Http helper into
 * the preferred save directory, while magnet links and torrent items are handed to the libTorrent
 * singleton. startDownload starts the worker, and pauseDownload and cancelDownload set mUserPaused
 * or mCancelRemoveFiles and cancel the Http transfer. After the transfer returns, the worker reads
 * those flags to decide whether to report completion, a pause or an error, or to delete the file
 * without reporting. The status queries combine the worker's liveness, the item's torrent state
 * and its numeric state codes.
 */
package com.sybeNor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

public class DownloadItemHttp extends DownloadItem {
	private final String TAG = "DownloadItemHttp";
	/**
	 * Created lazily by the worker and then reused on later starts; pauseDownload and
	 * cancelDownload call cancel on it to end a running transfer.
	 */
	Http mHttp = null;
	Context mContext = null;
	
	public DownloadItemHttp(Context context, VideoItem vid) {
		// Seeds the path from MyUtils so that loadPreferences has a fallback when no preference is
		// stored or there is no context.
		mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
		mContext = context;
		videoItem = vid;
	}
	
	/**
	 * Holds the most recent worker; isDownloading tests whether it is still alive.
	 */
	Thread mThread = null;
	/**
	 * Set by pauseDownload and cleared on each start; the worker reads it after the transfer to
	 * choose between reporting a pause and reporting an error.
	 */
	boolean mUserPaused = false;
	// -1 until cancelDownload, then the removeFiles it was given
	int mCancelRemoveFiles = -1;
	private String mPrefDefaultDownloadPath;

	
	/**
	 * Runs on every start so the current setting is used, and appends a slash so that path plus
	 * file name joins correctly, e.g. "/sdcard/Videos" becomes "/sdcard/Videos/".
	 */
	void loadPreferences() {
		if (mContext != null) {
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			mPrefDefaultDownloadPath = myPrefs.getString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			if (!mPrefDefaultDownloadPath.endsWith("/")) mPrefDefaultDownloadPath += "/";
		}
	}
		
	void updateConfiguration() {
	}

	@Override
	public boolean isDownloading() {
		// The torrent half keeps a torrent counted as downloading after the worker exits, because
		// the worker only hands the torrent to libTorrent and then ends.
		return (mThread != null && mThread.isAlive()) || (libTorrent.getInstance() != null && videoItem.isTorrent() && videoItem.isDownloading());
	}

	@Override
	public boolean isWaiting4Download() {
		// 4 = completed, 10 = error, 12 = paused
		return !isDownloading() && !(videoItem.getVideoState() == 4 || videoItem.getVideoState() == 10 || videoItem.getVideoState() == 12);
	}

	@Override
	public boolean isPaused() {
		return videoItem.getVideoState() == 12;
	}

	@Override
	public int getDownloadSpeed() {
		return 0;
	}

	@Override
	public int getTimeRemaining() {
		return 0;
	}

	@Override
	public int getFileSize() {
		return 0;
	}

	@Override
	public int startDownload() {
		// A second start while the worker or torrent is active returns 23 instead of 0 and changes
		// nothing.
		if (isDownloading()) return 23;

		loadPreferences();
		
		// Clears a pause left from an earlier run, so a restarted transfer is not skipped or
		// reported as paused.
		mUserPaused = false;
		videoItem.setState(3);

		mThread = new Thread() {
			@Override
			public void run() {
				if (MyUtils.isHttpURL(videoItem.getURL())) {
					if (mHttp == null ) {
						mHttp = new Http(mContext, false);
					}
					URL url = null;
					try {
						String urlStr = videoItem.getURL();
						url = new URL(urlStr);
					    HttpGet req = null;
					    try {
					    	// HttpGet rejects strings that are not valid URIs, such as ones
					    	// containing spaces, with IllegalArgumentException.
					    	req = new HttpGet(url.toString());
						} catch(IllegalArgumentException e) {
							e.printStackTrace();
						}
					    // the URL was rejected: retry with the last path segment encoded
					    if( req == null) {
							String urlName = null;
							String urlNameEncoded = null;
							if(urlStr.lastIndexOf("/") < urlStr.length() -1) {
								urlName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
							}
							if(urlName != null) {
								urlNameEncoded = URLEncoder.encode(urlName, "UTF-8");
							}
							if(urlNameEncoded != null) {
								url = new URL(urlStr.substring(0, urlStr.lastIndexOf("/") + 1) + urlNameEncoded);
							}
					    }
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
		            // If rebuilding fails, url keeps its first parsed value, so it is null only
		            // when the original string could not be parsed at all.
		            if (url == null) {
		            	videoItem.setState(10);
		            	DroiDownloaderService.reportDownloadError(videoItem.getHashId());
		            } else {
		        		String saveName = MyUtils.cleanFileName(videoItem.getDisplayTitle(), "");
		        		String extention = "";

		            	// Recorded before the transfer so that a cancel with removeFiles 1 can
		            	// delete this path afterwards.
		            	videoItem.setVideoFileSavedTo(mPrefDefaultDownloadPath + saveName + extention);
		            	
		                // 22 remains the result when the transfer is skipped, and any nonzero
		                // result is treated as not finished.
		                int nDownloadResult = 22;
		                // Checks the flags again, since a pause or cancel may have arrived while
		                // the URL was being parsed.
		                if (MyUtils.isHttpURL(videoItem.getURL()) && !mUserPaused && mCancelRemoveFiles < 0) {
		                	mHttp.setConvertFormat(false, videoItem.getHashId(), extention, true);
		                	nDownloadResult = mHttp.download(url, mPrefDefaultDownloadPath, saveName, false, videoItem.canResumable());
		                }
		                // A cancelled download reports nothing and removes its file if asked to.
		                if (mCancelRemoveFiles >= 0) {
		                	// Only removeFiles 1 deletes the file; any other nonnegative value
		                	// keeps it.
		                	if (mCancelRemoveFiles == 1) new File(videoItem.getVideoFileSavedTo()).delete();
		                } else if (nDownloadResult == 0) {
		                	videoItem.setState(4);
		                	DroiDownloaderService.reportDownloadFinished(videoItem.getHashId(), videoItem.getDisplayTitle(), videoItem.getDownloadedSize(), null, null, true);
		                } else {
		                	// A failed or skipped transfer after pauseDownload set the flag is
		                	// reported as paused rather than as an error.
		                	if (mUserPaused) {
		                		videoItem.setState(12);
		                		DroiDownloaderService.reportHttpDownloadProgress(videoItem.getHashId(), videoItem.getDisplayTitle(), videoItem.getVideoSize(), videoItem.getDownloadedSize(), 0, videoItem.getVideoState());
		                	} else {
		                		videoItem.setState(10);
		                		DroiDownloaderService.reportHttpDownloadError(videoItem.getHashId(), "");
		                	}
		                }
		            }
				} else {
                    String torrentUrl = videoItem.getURL();
                    // Any other non-HTTP URL falls through, and the thread ends without changing
                    // the state set to 3 at start.
                    if (videoItem.getURL().startsWith("magnet:") || videoItem.isTorrent()) {
                    	if (libTorrent.getInstance() != null) {
                    		int nWaitTry = 0;
                    		// Waits for a pending libTorrent shutdown for at most 50 tries of 200
                    		// ms, about 10 seconds, before reporting an error.
                    		while (libTorrent.getInstance().isShutdownInProgress() && nWaitTry < 50) {
                    			try {
    								Thread.sleep(200);
    							} catch (InterruptedException e) {
    								e.printStackTrace();
    							}
                    			nWaitTry++;
                    		}
                    		if (!libTorrent.getInstance().isShutdownInProgress()) {
                    			videoItem.setState(3);
	                			libTorrent.getInstance().AddTorrentDownload(videoItem, torrentUrl);		
                    		} else {
                    			videoItem.setState(10);
		                		DroiDownloaderService.reportDownloadError(videoItem.getHashId());
                    		}
	                	} else {
	                		videoItem.setState(10);
	                		DroiDownloaderService.reportDownloadError(videoItem.getHashId());
	                	}

                    }
				}
			}
		};
		mThread.start();
		return 0;
	}
	
	@Override
	public void pauseDownload() {
		// Set first so that a worker that has not yet begun the transfer skips it, and a cancelled
		// transfer is reported as paused rather than as an error.
		mUserPaused = true;
		if (isDownloading()) {
			// If the worker has not created mHttp yet, nothing is cancelled here; the worker sees
			// the flag and sets the paused state itself.
			if (mThread != null && mThread.isAlive() && mHttp != null) { // single download 
				mHttp.cancel();
				videoItem.setState(12);
			} else if (libTorrent.getInstance() != null && videoItem.isTorrent() && videoItem.isDownloading()) {
				libTorrent.getInstance().pauseTorrent(videoItem);
				videoItem.setState(12);
			}
		} else if (isWaiting4Download()) {
			// A queued item that has not started is paused by changing its state alone.
			videoItem.setState(12);
		}
	}

	@Override
	public void resumeDownload() {
		// Does not start a thread; state 0 only makes the item count as waiting in
		// isWaiting4Download.
		videoItem.setState(0);
	}
	
	@Override
	public void cancelDownload(int removeFiles) {
		if (isDownloading() || isPaused()) {
			if(videoItem.isTorrent() == false) {
				// Stored before cancelling so the worker sees it when download returns; if the
				// worker has already exited, as after a pause, setting the flag is all this does.
				mCancelRemoveFiles = removeFiles;
				if (mThread != null && mThread.isAlive() && mHttp != null) {
					mHttp.cancel();
				}
			} else { // torrent
                if (libTorrent.getInstance() != null && videoItem.isTorrent() && (videoItem.isDownloading() || videoItem.isPaused())) {
					final int deleteRemoveFiles = removeFiles;
                	// Removal runs on its own thread so the caller does not block, and removeFiles
                	// is copied into a final local so the anonymous class can use it.
                	Thread deleteTrhead = new Thread() {
						public void run() {
	                		libTorrent.getInstance().removeTorrent(videoItem, deleteRemoveFiles);
                		}
	                };
					deleteTrhead.start();
                }
			}
		}
	}
	
}
