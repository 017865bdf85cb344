/*
 * Passes file paths to Android's media scanner one at a time through a single
 * MediaScannerConnection. The queue methods append paths and connect only when no scan is running.
 * onMediaScannerConnected starts the first scan, and each onScanCompleted starts the next one or
 * disconnects and clears mIsScanning once the queue is empty. Every entry point is synchronized,
 * so the callbacks and the queue calls share the queue and the flag consistently.
 */
package com.sybeNor;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {     
    private MediaScannerConnection   mConnection;    
    /**
     * Null lets the scanner infer each file's type from its extension.
     */
    private String                   mMimeType = null;
    boolean								mIsScanning = false;
	List<String>			 			mScanQueue = new ArrayList<String>();
    private Context mContext;      
      
    public  MediaScannerNotifier(Context context) {         
        mContext = context;     
    }      

    public synchronized void queueScanPath(String spath) {
    	mScanQueue.add(spath);
		if (!mIsScanning) {
			mIsScanning = true;
			// Created once and connected again for each new batch.
			if (mConnection == null) mConnection = new MediaScannerConnection(mContext,this);
			mConnection.connect();
		}
    }
    
    public synchronized void queueScanPathArray(String spaths[]) {
    	for (int i = 0; i < spaths.length; i++) mScanQueue.add(spaths[i]);
		if (!mIsScanning) {
			mIsScanning = true;
			if (mConnection == null) mConnection = new MediaScannerConnection(mContext,this);
			mConnection.connect();
		}
    }

    private boolean scanNext() {
		boolean bScanning = false;
    	if (mConnection != null && mScanQueue.size() != 0) {
    		// Paths are taken in the order they were queued.
    		String sNextPath = mScanQueue.remove(0);
    		mConnection.scanFile(sNextPath, mMimeType);
    		bScanning = true;
    	}
    	return bScanning;
    }

    @Override     
    public synchronized void onMediaScannerConnected() {
    	scanNext();
    }      

    @Override     
    public synchronized void onScanCompleted(String path, Uri uri) {
    	if (!scanNext()) {
    		mConnection.disconnect();
    		mIsScanning = false;
    	}
    }
}
