/*
 * Wraps a native torrent library behind a singleton whose public methods forward to native calls
 * keyed by a torrent's hash id, while its static callbacks relay native events to
 * DroiDownloaderService. The constructor registers the instance, runs native class and library
 * setup, then pushes preferences read from SharedPreferences into the native side. A background
 * thread polls native progress every TORRENT_PROGRESS_INTERVAL ticks of 100 ms, or sooner when
 * pause, resume, priority or detail changes set mForceUpdateProgress. mShutdwonInProgress blocks
 * new adds and ends the poll loop, and shutdown waits for that thread before the native shutdown.
 */
package com.sybeNor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class libTorrent {
    /**
     * Count of 100 ms polling ticks between progress reports; 20 ticks gives one report every 2 s.
     */
    private static int TORRENT_PROGRESS_INTERVAL = 20;
    private static final String TAG = "libTorrent";
	/**
	 * Holds the most recently constructed instance, because the constructor assigns it;
	 * getInstance and the static helpers act on it.
	 */
	static libTorrent mThis = null;
	/**
	 * Set by AddTorrentDownload; the poll thread reads its hash id for each native progress
	 * update.
	 */
	VideoItem mCurrentItem = null;
	Context mContext = null;
	/**
	 * loadPreferences overwrites this and gives it a trailing slash, so DATA_FOLDER and log file
	 * names can be appended directly.
	 */
	private String mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
	private int mPrefDownloadLimit = 0;
	private int mPrefUploadLimit = 0;
	private int mPrefMaxActiveDownloading = 3;
	private int mPrefMaxSeeding = 1;
	private int mPrefSeedTimeLimit = 1800;
	private int mPrefEnableDht = 1;
	private int mPrefTorrentIncoming = 6890;
	private int mPrefMaxConnections = 200;
	private int mPrefEanbledIpFilter = 0;
	private int mPrefLogIpFilter = 0;
	private int mPrefEnableEncrytion = 0;
	private int mPrefEncryptLevel = 0;
	private int mPrefEncrytPrefRc4 = 1;
	private int mPrefEncryptIn = 0;
	private int mPrefEncryptOut = 0;
	private boolean mCancelled = false;
	/**
	 * Volatile because shutdown writes it on one thread while the poll thread and
	 * AddTorrentDownload read it on others.
	 */
	private volatile boolean mShutdwonInProgress = false;
    private final String DATA_FOLDER = "aDownloaderData/";
	
	static{
		// Loads the native library once, when the class is first used, before any native method
		// such as classInitNative can run.
		System.loadLibrary("torrent_adpater");
	}

     public boolean isShutdownInProgress(){
    	 return mShutdwonInProgress;
     }
	
    /**
     * Native class setup runs before initLib, and loadPreferences runs last, so
     * setTorrentPreferences is only called after initLib.
     */
    public libTorrent(Context ctx){
    	mContext = ctx;
    	mThis = this;
    	mShutdwonInProgress = false;
    	classInitNative();
    	initLib();
    	loadPreferences();
    }

    /**
     * Only a native result of 0 deletes the resume file; for path "/sdcard/dl/" and hash "abc" it
     * is "/sdcard/dl/aDownloaderData/abc_resume.resume".
     */
    public int removeTorrent(VideoItem item, int removeFiles){
    	int nRet = RemoveTorrent(item.getHashId(), removeFiles);
    	if(nRet == 0)
    	{
    		String save_resume_name = mPrefDefaultDownloadPath + DATA_FOLDER + item.getHashId() + "_resume.resume";
    		File file = new File(save_resume_name);
    		if(file.exists()){
    			file.delete();
    		}
    	}
    	return nRet;
    }

    private native int RemoveTorrent(String torrentId, int removeFiles);

    /**
     * Shared by shutdown, startProgressUpdate and the thread itself, which exits once this field
     * no longer refers to it.
     */
    volatile Thread mTorrentProgressUpdateThread = null;

    /**
     * A null item passes an empty id to the native call; the flag makes the next 100 ms poll tick
     * report at once.
     */
    public int pauseTorrent(VideoItem item){
    	int nRet;
    	if(item == null)
    	{
        	nRet = PauseTorrent("");
    	}
    	else
    	{
        	nRet = PauseTorrent(item.getHashId());
    	}
    	mForceUpdateProgress = true;
    	return nRet;
    }

    private native int PauseTorrent(String torrentId); 
    
    public void forceUpdateProgress(){
    	mForceUpdateProgress = true;
    }

    /**
     * Only a native result of exactly 1 counts as present; any other value gives false.
     */
    public boolean isTorrentInList(VideoItem item){
    	int nRet = IsTorrentInList(item.getHashId());
    	return nRet == 1 ? true : false;
    }

    private native int IsTorrentInList(String torrentId);

    /**
     * A forced progress report is requested only when the native side returns 1.
     */
    public boolean setDetailsTorrent(String torrentId){
    	int nRet = SetDetailsTorrent(torrentId);
    	if (nRet == 1){
    		mForceUpdateProgress = true;
    		return true;
    	}
    	return false;
    }

    private native int SetDetailsTorrent(String torrentId);

    public boolean updateFilePriority(String torrentId, int fileIndex, int priority){
    	int nRet = UpdateFilePriority(torrentId, fileIndex, priority);
    	if (nRet == 1){
    		mForceUpdateProgress = true;
    		return true;
    	}
    	return false;
    }

    private native int UpdateFilePriority(String torrentId, int fileIndex, int priority);

    public int resumeTorrent(VideoItem item){
    	int nRet;
    	if(item == null)
    	{
        	nRet = ResumeTorrent("");
    	}
    	else
    	{
        	nRet = ResumeTorrent(item.getHashId());
    	}
    	mForceUpdateProgress = true;
    	return nRet;    	
    }

    private native int ResumeTorrent(String torrentId); 

    public int importIpFilter(String startIP, String endIP){
    	return ImportIpFilterData(startIP, endIP);
    }

    private native int ImportIpFilterData(String startIP, String endIP);

    /**
     * Sets the flag first, so the poll loop exits and AddTorrentDownload refuses new work. It then
     * waits at most 50 × 100 ms = 5 s for the thread. The native shutdown gets an empty id, and
     * the flag is cleared afterwards so a later shutdown can run again.
     */
    public void shutdown(int cleanSess){
    	if(!mShutdwonInProgress){
        	mShutdwonInProgress = true;
    		int cnt = 0;
    		// wait for the progress update thread to finish
    		while(cnt<50 && mTorrentProgressUpdateThread != null && mTorrentProgressUpdateThread.isAlive()){
        		try {
					Thread.sleep(100);
					cnt++;
				} 
        		catch (Exception e) {
					e.printStackTrace();
				}    			
    		}
    		if(mTorrentProgressUpdateThread != null){
    			mTorrentProgressUpdateThread.isAlive();
    		}
       		libShutdown("", cleanSess);
       		mTorrentProgressUpdateThread = null;
        	mShutdwonInProgress = false;
   	}
    }

    private native int libShutdown(String torrentId, int cleanSess);
    
    /**
     * Replaces the singleton only when forced or none exists; the constructor stores the new
     * object in mThis itself.
     */
    public static void createInstance(Context ctx, boolean forced){
    	if(forced || mThis == null)
    	{
            new libTorrent(ctx);    		
    	}
    }

    public static libTorrent getInstance(){
    	return mThis;
    }

    /**
     * Does nothing without a context. Rate limits are stored as strings in KiB and multiplied by
     * 1024, so "50" becomes 51200. A stored string that is not numeric makes new Integer throw
     * NumberFormatException. Boolean settings become 1 or 0 for the native call.
     */
    public void loadPreferences(){
    	if(mContext != null)
    	{
    		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    		mPrefDefaultDownloadPath = myPrefs.getString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			mPrefDownloadLimit = new Integer(myPrefs.getString("pref_download_limit_key", "0")).intValue()*1024; 
			mPrefUploadLimit = new Integer(myPrefs.getString("pref_upload_limit_key", "0")).intValue()*1024;
			mPrefMaxActiveDownloading= new Integer(myPrefs.getString("pref_max_active_download_key", "3")); 
			mPrefMaxSeeding = new Integer(myPrefs.getString("pref_max_seeding_key", "1")); 
			mPrefTorrentIncoming = new Integer(myPrefs.getString("pref_torrent_port_key", "6890")); 
			mPrefSeedTimeLimit = new Integer(myPrefs.getString("pref_seed_time_limit_key", "3600"));
			mPrefEnableDht = myPrefs.getBoolean("pref_torrent_dht_key", true) ? 1 : 0; 
			mPrefMaxConnections = new Integer(myPrefs.getString("pref_torrent_max_connection_key", "200"));
			mPrefEanbledIpFilter = myPrefs.getBoolean("pref_enable_ip_filtering_key", true) ? 1 : 0;
			mPrefLogIpFilter = myPrefs.getBoolean("pref_log_ip_filtering_key", true) ? 1 : 0;
			mPrefEnableEncrytion = myPrefs.getBoolean("pref_enable_encrypt_key", true) ? 1 : 0;
			mPrefEncryptLevel = new Integer(myPrefs.getString("pref_encrypt_level_key", "0")); 
			mPrefEncrytPrefRc4 = myPrefs.getBoolean("pref_encrypt_pref_rc4_key", true) ? 1 : 0;
			mPrefEncryptIn = new Integer(myPrefs.getString("pref_encrypt_incoming_policy_key", "0")); 
			mPrefEncryptOut = new Integer(myPrefs.getString("pref_encrypt_outgoing_policy_key", "0"));

			// "/sdcard/dl" becomes "/sdcard/dl/", so the log path built next is
			// "/sdcard/dl/blocked_log.txt".
			if(!mPrefDefaultDownloadPath.endsWith("/")){
				mPrefDefaultDownloadPath = mPrefDefaultDownloadPath + "/";
			}
            
            String logPath = mPrefDefaultDownloadPath + "blocked_log.txt";
			
			setTorrentPreferences(mPrefDefaultDownloadPath, mPrefDownloadLimit, mPrefUploadLimit, mPrefMaxActiveDownloading, mPrefMaxSeeding, mPrefTorrentIncoming, 
					     mPrefSeedTimeLimit, mPrefEnableDht, mPrefMaxConnections, mPrefEanbledIpFilter, mPrefLogIpFilter,
					     logPath, mPrefEnableEncrytion, mPrefEncryptLevel, mPrefEncrytPrefRc4, mPrefEncryptIn, mPrefEncryptOut);
    	}
    }

    public static void reloadPreferences(){
    	if(mThis != null){
    		mThis.loadPreferences();
    	}
    }
    
    private native static void classInitNative();

    private native boolean initLib();

    /**
     * Forwards a synchronous parse result to the service and always returns 0.
     */
    private static int onSyncParseTorrentReady(String torrentPath, String itemTitle, String itemId, String itemDesc, String fileNames[], long fileSizes[]){
    	DroiDownloaderService.onSyncParseTorrentReady(torrentPath, itemTitle, itemId, itemDesc, fileNames, fileSizes);
    	return 0;
    }

    public int SyncParseTorrent(String inputFile){
    	return ParseTorrentSync(inputFile);
    }
    
    private native int ParseTorrentSync(String input_file);

    public int AsyncParseTorrent(String torrentFilePath){
    	return ParseTorrent(torrentFilePath);
    }

    private native int ParseTorrent(String torrentFilePath);

    public int getTotalDownloads(){
    	return GetTotalTorrentDownloads();
    }

    private native int GetTotalTorrentDownloads();
	 
    /**
     * Returns -1 while shutdown runs. Any non-negative native result asks the service to start the
     * update thread and is reported as 0.
     */
    public int AddTorrentDownload(VideoItem videoItem, String torrentFilePath)
    {
    	if(mShutdwonInProgress){
    		return -1;
    	}
    	mCurrentItem = videoItem;
    	// state 12: add the torrent paused
    	int paused = videoItem.videoState == 12 ? 1 : 0;
    	int nRet = AddTorrentWithFilesSelected(videoItem.getHashId(), torrentFilePath, videoItem.getTorrentFilePriorities(), paused); 
    	if(nRet >= 0){
    		DroiDownloaderService.postStartUpdateThread();
    		return 0;
    	}
    	return -1;
    }

	/**
	 * Passes each progress report straight to the service and always returns 0.
	 */
	public static int onUpdateTorrentProgress(String torrentId, String torrentName, int state, long totalSize, long uploaded, float progress, int downRate, int upRate, int totalPeers, int connectedPeers){
		 DroiDownloaderService.reportDownloadProgress(torrentId, torrentName, state, totalSize, uploaded, progress, downRate, upRate, totalPeers, connectedPeers);
    	 return 0;
	}

	/**
	 * Passes per-file progress, including the file's priority, to the service and always returns
	 * 0.
	 */
	public static int onUpdateTorrentFileProgress(String torrentId, String fileName, int fileIndex, long totalSize, long downloaded, int priority){
		DroiDownloaderService.reportTorrentFilesProgress(torrentId, fileName, fileIndex, totalSize, downloaded, priority);
		return 0;
	}	
	
	/**
	 * Tells the service that metadata is ready, with the file count, and always returns 0.
	 */
	public static int onTorrentMedtaDataReady(String torrentId, int filesNum){
		DroiDownloaderService.postTorrentMetaDataReady(torrentId, filesNum);
		return 0;
	}	

	public static int onParseTorrentReady(String torrentPath, String itemTitle, String itemId, String itemDesc, String fileNames[], long fileSizes[]){
	    DroiDownloaderService.onParseTorrentReady(torrentPath, itemTitle, itemId, itemDesc, fileNames, fileSizes);
		return 0;
	}
	
	/**
	 * True only when a progress thread exists and is still alive.
	 */
	public boolean updateProgressRunning(){
		return mTorrentProgressUpdateThread != null && mTorrentProgressUpdateThread.isAlive() ? true : false;
	}

	/**
	 * Set by the control methods and cleared by the poll thread after it sends a report.
	 */
	private boolean mForceUpdateProgress = false;
	
	public static void startUpdateThread(){
		if(mThis != null){
			mThis.startProgressUpdate();
		}
	}
	
    /**
     * A new thread is created only when none is alive. Any older thread stops after its current
     * tick, because its equality check against this field then fails.
     */
    private void startProgressUpdate(){
    	if(mTorrentProgressUpdateThread == null || !mTorrentProgressUpdateThread.isAlive())
    	{
        	mTorrentProgressUpdateThread = new Thread(){
        		public void run()
        		{
        			int cnt = 0;
        			// Runs until shutdown sets the flag or lets go of this thread; each tick is
        			// 100 ms, so with TORRENT_PROGRESS_INTERVAL at 20 a report goes out every 2 s
        			// unless forced sooner.
        			while(!mShutdwonInProgress && mTorrentProgressUpdateThread == this){
        				try {
							Thread.sleep(100);
							cnt++;
							// With cnt at 3 and the flag set, a report goes out at once and cnt
							// restarts from 0.
							if(cnt >= TORRENT_PROGRESS_INTERVAL || mForceUpdateProgress){
						        updateTorrentProgress(mCurrentItem.getHashId());
						        cnt = 0;
						        // The service is told the round is finished only after the native
						        // update call returns; the force flag is cleared after that.
						        DroiDownloaderService.onUpdateTorrentProgressFinished();
						        mForceUpdateProgress = false;
							}							
						} catch (Exception e) {
							e.printStackTrace();
						}    					
        			}
        		}
        	};
        	mTorrentProgressUpdateThread.start();
    	}
    }

    private native int updateTorrentProgress(String torrentId);

    public native String[] GetTorrentFiles(String torrentId);

    public native int IsTorrentFile(String filePath);

    public native int ForceRecheck(String torrentId);

    private native int AddTorrentWithFilesSelected(String torrentId, String torrentFilePath, int filePriorities[], int paused); 

    private native int setTorrentPreferences(String defDownloadPath, int downLimit, int uploadLimit, int maxActiveTorrent, int maxSeeding, int incomingPort,
    		 int seedTimeLimit, int enableDHT, int maxConnections, int enableIpFilter, int logIpFilter, String logPath, int enableEncryption, 
    		 int encryptLevel, int encryptPreferRC4, int encrytIn, int encryptOut);    
}
