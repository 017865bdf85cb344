/*
 * Holds the values of one list row. The constructor fills it, updateValues refreshes the live
 * numbers on each poll, and updateValuesOnFinished switches in the saved location and the finish
 * date. Getters give the raw numbers plus a few derived ones, ETA and ratio, for the row and for
 * sorting. canPause, canResume and canStop decide from status and progress which actions apply.
 */
package com.sybeNor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the torrent lists, torrent or http item. An http item is marked by -1 peers
 * (the third peer count).
 */
public class Torrent {
	private String mUniqueId;
	private String mName;
	private TorrentStatus mStatus;
	private String mLocationDir;
	private int mRateDownload;
	private int mRateUpload;
	private int mPeersConnected;
	private int mPeersSendingToUs;
	private int mPeersTotal;
	private int mEta;
	private long mDownloadedEver;
	private long mUploadedEver;
	private long mTotalSize;
	private float mPartDone;
	private String mLabel;
	/**
	 * Falls back to now when no date is given.
	 */
	private Date mDateAdded;
	/**
	 * Starts as the added date, so DateDone sorting has a value before the item finishes.
	 */
	private Date mDateDone;
	private Date mDownloadedDate = null;
	/**
	 * Counts failed attempts; the row shows it next to the status once it is above 0.
	 */
	private int mErrorRetry = 0;

	/** id, available and peersGettingFromUs are not used; eta -1 is unknown. */
	public Torrent(long id, String uniqueId, String name, TorrentStatus status, String locationDir,
			int rateDownload, int rateUpload, int peersGettingFromUs, int peersConnected,
			int peersSendingToUs, int peersTotal, int eta, long downloadedEver, long uploadedEver,
			long totalSize, float partDone, float available, String label, Date dateAdded) {
		mUniqueId = uniqueId;
		mName = name;
		mStatus = status;
		mLocationDir = locationDir;
		mEta = eta;
		mLabel = label;
		mDateAdded = dateAdded != null ? dateAdded : new Date();
		mDateDone = mDateAdded;
		// Rates, peers, sizes and progress take the same path as a later refresh, so both set them
		// the same way.
		updateValues(status, rateDownload, rateUpload, peersGettingFromUs, peersConnected,
				peersSendingToUs, peersTotal, downloadedEver, uploadedEver, totalSize, partDone);
	}

	/**
	 * Replaces all live values at once; name, label, location and dates stay as they are.
	 */
	public void updateValues(TorrentStatus status, int rateDownload, int rateUpload,
			int peersGettingFromUs, int peersConnected, int peersSendingToUs, int peersTotal,
			long downloadedEver, long uploadedEver, long totalSize, float partDone) {
		mStatus = status;
		mRateDownload = rateDownload;
		mRateUpload = rateUpload;
		mPeersConnected = peersConnected;
		mPeersSendingToUs = peersSendingToUs;
		mPeersTotal = peersTotal;
		mDownloadedEver = downloadedEver;
		mUploadedEver = uploadedEver;
		mTotalSize = totalSize;
		mPartDone = partDone;
	}

	/** Sets the saved location and the downloaded date from the "MM-dd HH:mm:ss" save date. */
	public void updateValuesOnFinished(String savePath, String saveDate) {
		mLocationDir = savePath;
		// Cleared first, so a save date that fails to parse leaves no stale value.
		mDownloadedDate = null;
		if (saveDate != null) {
			try {
				mDownloadedDate = new SimpleDateFormat("MM-dd HH:mm:ss").parse(saveDate);
			} catch (ParseException e) {
			}
		}
		// A missing or unparsable save date makes the done date now.
		mDateDone = mDownloadedDate != null ? mDownloadedDate : new Date();
	}

	public String getUniqueID() {
		return mUniqueId;
	}

	public String getName() {
		return mName;
	}

	public void updateTitle(String name) {
		mName = name;
	}

	public String getLabelName() {
		return mLabel;
	}

	public String getLocationDir() {
		return mLocationDir;
	}

	public TorrentStatus getStatusCode() {
		return mStatus;
	}

	public void setStatusCode(TorrentStatus status) {
		mStatus = status;
	}

	public boolean isHttp() {
		// Http rows are built with -1 in this count.
		return mPeersSendingToUs == -1;
	}

	public float getPartDone() {
		return mPartDone;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	public long getDownloadedEver() {
		return mDownloadedEver;
	}

	public int getRateDownload() {
		return mRateDownload;
	}

	public int getRateUpload() {
		return mRateUpload;
	}

	public int getPeersConnected() {
		return mPeersConnected;
	}

	public int getPeersTotal() {
		return mPeersTotal;
	}

	/** Seconds left, estimated from the download rate when not given; -1 when unknown. */
	public int getEta() {
		// A known ETA is returned as given. With no rate, or nothing left to download, the given
		// value is also returned, which may be -1.
		if (mEta >= 0 || mRateDownload <= 0 || mTotalSize <= mDownloadedEver) {
			return mEta;
		}
		// e.g. 10,000,000 total and 4,000,000 done at 200,000 B/s gives 30 seconds. The cap keeps
		// a huge remainder from overflowing int.
		return (int) Math.min(Integer.MAX_VALUE, (mTotalSize - mDownloadedEver) / mRateDownload);
	}

	/** Uploaded / downloaded; 0 before anything was downloaded. */
	public double getRatio() {
		// e.g. 3 GB uploaded over 1.5 GB downloaded gives 2.0.
		return mDownloadedEver > 0 ? (double) mUploadedEver / mDownloadedEver : 0;
	}

	public Date getDateAdded() {
		return mDateAdded;
	}

	public Date getDateDone() {
		return mDateDone;
	}

	/** The save date of a finished item; null before that. */
	public Date getDownloadedDate() {
		return mDownloadedDate;
	}

	public boolean canPause() {
		// Every other status, Unknown included, allows pausing.
		return mStatus != TorrentStatus.Paused && mStatus != TorrentStatus.Finished;
	}

	public boolean canResume() {
		return mStatus == TorrentStatus.Paused;
	}

	/** A seeding or complete item can be stopped (moved to the downloaded list). */
	public boolean canStop() {
		// Progress is truncated to a whole percent, so 0.999 counts as 99 and only a full download
		// qualifies.
		return mStatus == TorrentStatus.Seeding || (int) (mPartDone * 100) == 100;
	}

	public void incErrorRetry() {
		mErrorRetry++;
	}

	public int getErrorRetry() {
		return mErrorRetry;
	}
}
