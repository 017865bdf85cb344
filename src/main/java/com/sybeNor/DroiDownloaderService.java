package com.sybeNor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.sybeNor.util.ApiFeatures;
import com.sybeNor.util.ApiPlatformAdapter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DroiDownloaderService extends Service {
	private static String TAG = "DroiDownloaderService";
	
	public final static int CUSTOM_STATUS_BAR_FTR	= 0;
	private static DroiDownloaderService mThis = null;
	private int mCurrentDownloadRate;
	/**
	 * Built once by initNotification and reused. notifyDownloadingInit and updateStatusBar rewrite
	 * its text and repost it under GETVIDEOSERVICE_NOTIFICATION_PGS_ID.
	 */
	private Notification mNotification = null;
	private PendingIntent mNotifyPendingItent = null;
	private NotificationManager mNotificationMgr = null;
	/**
	 * Rebuilt by notifyOpenVideoFile for each finished download. It is posted under a separate id,
	 * so it never replaces the ongoing notification, but each finished download replaces the
	 * previous finished notice.
	 */
	private Notification mNotificationFinished = null;
	private ApiPlatformAdapter apiPlatformAdapter = null;
	/**
	 * Holds every item the service tracks, in the order it was added. getFirstWaitingDownloadItem
	 * starts the earliest waiting item first. Ids are unique within it because _QueueDownloadEx
	 * rejects an id that is already present.
	 */
	private Vector<DownloadItem> mDownloadQueue = null;
	/**
	 * onCreate creates these three locks. acquireFullPower takes them when the first download
	 * starts, and releaseFullPower drops them when the queue becomes empty, at shutdown and in
	 * onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private PowerManager.WakeLock mWakeLockScreen = null;
	private WifiManager.WifiLock mWifiLock = null;
	libTorrent mLibTorrentInstance = null;
	DownloadDbAdapter   mdbAdapter = null;
	MediaScannerNotifier mMediaScanner = null;
	/**
	 * Clients registered through the stub. Every beginBroadcast must be matched by
	 * finishBroadcast, so each broadcast's RemoteException handler also calls finishBroadcast.
	 */
	final RemoteCallbackList<IaDownloaderCbk> mCallbacks = new RemoteCallbackList<IaDownloaderCbk>();
	private boolean mFullPowerHeld = false;
	//user preferences
	private final int USE_WIFI_ONLY = 1;
	private final int USE_ALL_NETWORKS = 2;
	/**
	 * loadPreferences replaces this with the parsed pref_use_network_policy value. Only the value
	 * 1 restricts checkNetwork to Wi-Fi; any other value accepts any connected network.
	 */
	private int mPrefConnectionType = USE_ALL_NETWORKS;
	ConnectivityManager mConnectMgr = null;
	/**
	 * Set when handleNeworkStatusChanged first sees a usable network and cleared when the network
	 * is lost. A repeated connectivity broadcast while connected therefore does not load the
	 * history again.
	 */
	private boolean mInDownloadNetowrk = false;
	/**
	 * Figures shown by updateStatusBar. The task count comes from tryStartQueuedWaitingDownload
	 * and the rates come from the progress handlers; both rates are zeroed when no task is active.
	 */
	private int mStatusTaskNum = 0;
	private int mStatusDownRate = 0;
	private int mStatusUpRate = 0;
	//the blew member is to support Synchronized Parse Torrent
	private String mSyncParseTorrent_torrentId = null;
	private String mSyncParseTorrent_torrentTitle = null;
	private String mSyncParseTorrent_torrentDesc = null;
	private String[] mSyncParseTorrent_fileNameList = null;
	private long[] mSyncParseTorrent_fileSizeList = null;
	/**
	 * services constants
	 **/
	//for user preferences
	private String mPrefDefaultDownloadPath = "";
	/**
	 * loadPreferences overwrites these values at creation. Its fallback defaults differ from the
	 * initial values here (3 active downloads and a 10 second retry interval), so the values here
	 * apply only until it has run.
	 */
	private int mPrefMaxActiveDownloading = 2;
	private int mPrefMaxErrorRetry = 10;
	private int mPrefErrorRetryInterval = 2; // unit seconds
	/**
	 * In seconds. The progress handler multiplies it by 1000 for postTorrentSeedingTimeout, and a
	 * value of 0 or less posts no timer at all.
	 */
	private int mPrefSeedTimeLimit = 3600;
	/**
	 * When the number of items in state 16 has reached this, another torrent that completes gets a
	 * zero timeout and is finished immediately instead of joining them.
	 */
	private int mPrefMaxSeeding = 1;
	private boolean mPrefEnableIpFiter = false;
	private String mPrefIpFilterDataFile = "";
	private boolean mPrefNotifyOpen = true;
	private boolean mPrefKeepScreenOn = false;
	/**
	 * Guards for loadIpFilterData. The loading flag stops a second reader thread from starting.
	 * The loaded flag stops any reload after a read that imported at least one range. The reader
	 * loop stops as soon as the cancel flag is true, and the flag is reset when the loop ends.
	 */
	private boolean mIpFilterDataLoaded = false;
	private boolean mIpFilterDataLoading = false;
	private boolean mCancelIpFilterDataLoading = false;
	/*
	 * interface functions exports to UI
	 */
	public static final int DOWNLOAD_INFO_TITLE		= 1;
	public static final int DOWNLOAD_INFO_VEDIO_ID		= 2;
	public static final int DOWNLOAD_INFO_PROGRESS = 3;
	public static final int DOWNLOAD_INFO_VIDEOSIZE = 4;
	
	/**
	 * Binder interface returned by onBind; its methods run on binder threads. parseTorrent,
	 * queueTorrentDownload, pauseTorrent and resumeTorrent only post a message or start a thread
	 * and then return 0, so their result carries no outcome. The other methods work on the service
	 * directly on the calling binder thread.
	 */
	private IaDownloaderService.Stub myRemoteServiceStub = new IaDownloaderService.Stub(){
		// A null callback is ignored. A new client either gets the shutdown-busy notice, when a
		// shutdown has begun, or has the finished history and the current queue replayed to it by
		// callbackShowHistory on a background thread.
		public void registerCallback(IaDownloaderCbk cb){
			if (cb != null){
				mUiBinded = true;
				mCallbacks.register(cb);// add this client to mailing list
				if (mShutdwonState != SHUTDOWN_NOT_STARTED){
					Toast.makeText(mThis, getString(R.string.shutdown_in_progress), Toast.LENGTH_SHORT).show();
					postThreadCallbackShutdownUI();
				}else{
					postThreadCallbackShowHistory();
				}
			}
		}
		// mUiBinded is cleared on any unregister, even when other clients remain registered.
		public void unregisterCallback(IaDownloaderCbk cb){
			if (cb != null){
				mUiBinded = false;
				mCallbacks.unregister(cb);// remove this client from mailing list
			}
		}
		
		// Runs synchronously on the binder thread, including the parse of a non-HTTP URL. Returns
		// 0 when queued, and -1 when the parse fails, the id is already queued or the URL is
		// neither HTTP nor a torrent.
		public int QueueDownload(String initUrl, String title) throws RemoteException{
			int ret = _QueueDownload( initUrl,  title);
			return ret;
		}

		// For an item in state 16, or one already finished, keeping its files does not cancel it.
		// Instead a zero-delay seeding timeout is posted, so ForceFinishedSeedingTorrent reports
		// it finished. Every other case is cancelled and removed from the queue and the database,
		// and its files are deleted when bRemoveFiles is 1. Example: a finished torrent with
		// bRemoveFiles 0 ends up reported as finished; with 1 it is removed.
		public int CancelDownload(String itemId, int bRemoveFiles) throws RemoteException {
			int ret = 0;
			VideoItem vItem = getVideoItemById(itemId);
			if (vItem != null &&
					(vItem.getVideoState() == 16 || vItem.downloadFinished()) &&
					bRemoveFiles == 0){
				postTorrentSeedingTimeout(itemId, 0);
			}else{
				ret = _CancelDownload( itemId,  bRemoveFiles);
			}
			return ret;
		}
		
		public void reloadPreferences() throws RemoteException {
			loadPreferences();
		}

		public void loadHistory() throws RemoteException {
			loadDbHistory();
		}
		
		// Returns at once. saveAndShutdown does the work on its own thread and finally ends the
		// process.
		public void shutdown() throws RemoteException 
		{
			saveAndShutdown();
		}
		
		// The parse result reaches clients later through onParseTorrentReady, so the 0 returned
		// here says nothing about the parse.
		public int parseTorrent(String torrentPath) throws RemoteException 
		{
			postParseTorrent(torrentPath);
			return 0;
		}
		
		// On a new thread, a torrent file is first copied into the data directory and the copy is
		// queued. A magnet link is queued as given.
		public int queueTorrentDownload(String torrentPath, String torrentId,
				String torrentTitle, int[] filePriorites) throws RemoteException 
		{
			postThreadBackupTorrent2QueueTorrentDownload(torrentPath, torrentId, torrentTitle, filePriorites);
			return 0;
		}

		public int pauseTorrent(String itemId) throws RemoteException 
		{
			postPauseTorrent(itemId);
			return 0;
		}

		public int resumeTorrent(String itemId) throws RemoteException 
		{
			postResumeTorrent(itemId);
			return 0;
		}

		// A null id is passed straight to the engine. A queued id is sent to the engine at once.
		// An id that is not queued is first requeued from its database row, and then a details
		// request is posted. Both go to the same handler in order, so the queue message is handled
		// before the details message. In that case this call returns 0.
		public int setDetailsTorrent(String itemId) throws RemoteException 
		{
			boolean ret = false;
			if (itemId == null){
				if (libTorrent.getInstance() != null){
					ret = libTorrent.getInstance().setDetailsTorrent(itemId);
				}
			}else{
				DownloadItem downloadItem = getDownloadItemById(itemId);
				if (downloadItem != null){
					if (libTorrent.getInstance() != null){
						ret = libTorrent.getInstance().setDetailsTorrent(itemId);
					}
				}else{
					requeueDbHistory(itemId);
					postSetDetailsTorrent(itemId);
				}
			}
			return ret ? 1 : 0;
		}

		// Unknown ids are ignored. For a queued item, the priority is changed both in the item's
		// own list and in the engine.
		public int updateFilePriority(String torrentId, int fileIndex, int priority) 
				throws RemoteException 
		{
			DownloadItem downloadItem = getDownloadItemById(torrentId);
			if (downloadItem != null){
				downloadItem.getVideoItem().updateTorrentFilesPriority(fileIndex, priority);
				if (libTorrent.getInstance() != null){
					libTorrent.getInstance().updateFilePriority(torrentId, fileIndex, priority);
				}
			}
			return 0;
		}

		public int forceTorrentRecheck(String torrentId) throws RemoteException 
		{
			int ret = 0;
			DownloadItem downloadItem = getDownloadItemById(torrentId);
			if (downloadItem != null){
				if (libTorrent.getInstance() != null){
					libTorrent.getInstance().ForceRecheck(torrentId);
				}
			}
			return ret;
		}

		// Returns 0 when the engine has not been created; otherwise it returns the engine's
		// result, which callers in this class treat as a torrent when it is greater than 0.
		public int IsTorrentFile(String torrentPath)
				throws RemoteException 
		{
			int ret = 0;
			if (libTorrent.getInstance() != null){
				ret = libTorrent.getInstance().IsTorrentFile(torrentPath);
			}
			return ret;
		}
		
	};

	/**
	 * Package-private access to mThis; it returns null until onCreate has run.
	 */
	static DroiDownloaderService getInstance() {
		return mThis;
	}

	/**
	 * Must run before start/stopForegroundCompat, which do nothing while apiPlatformAdapter is
	 * null.
	 */
	public void PrepareCompat() {
		apiPlatformAdapter = ApiFeatures.getInstance().getApiPlatformAdapter();
	}
	
	/**
	 * Delegates to the adapter obtained from ApiFeatures. It is skipped when onCreate has not yet
	 * set up the notification manager or the adapter.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mNotificationMgr != null && apiPlatformAdapter != null) {
			apiPlatformAdapter.startForeground(this, mNotificationMgr, id, notification);
		}
	}

	/**
	 * The notification is cancelled even without an adapter, so the status-bar entry is removed in
	 * both cases.
	 */
	void stopForegroundCompat(int id) {
		if (mNotificationMgr != null && apiPlatformAdapter != null) {
			apiPlatformAdapter.stopForeground(this, mNotificationMgr, id);
		}
		if (mNotificationMgr != null) {
			mNotificationMgr.cancel(id);
		}
	}
	
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
     }
	
	/**
	 * Each lock is acquired only when it is not already held, so repeated calls do not stack
	 * acquisitions. The screen lock is added only when the keep-screen-on preference is set.
	 */
	private void acquireFullPower(){
		if (mWakeLock != null && mWakeLock.isHeld() == false){
			mWakeLock.acquire();
		}
		if (mPrefKeepScreenOn && mWakeLockScreen != null && mWakeLockScreen.isHeld() == false){
			mWakeLockScreen.acquire();
		}
		if (mWifiLock != null && mWifiLock.isHeld() == false){
			mWifiLock.acquire();
		}
	}
	
	/**
	 * Each lock is checked with isHeld first because releasing a wake lock that is not held throws
	 * a RuntimeException.
	 */
	private void releaseFullPower(){
		if (mWakeLock != null && mWakeLock.isHeld() == true){
			mWakeLock.release();
		}
		if (mWakeLockScreen != null && mWakeLockScreen.isHeld() == true){
			mWakeLockScreen.release();
		}
		if (mWifiLock != null && mWifiLock.isHeld() == true){
			mWifiLock.release();
		}
		return;
	}
	
	/**
	 * The order of steps matters. mThis and the queue must exist before anything posts to the
	 * handler. The notification must be built before startForegroundCompat. The locks and the
	 * engine must exist before loadPreferences, which may take the screen lock and load the IP
	 * filter. The connectivity receiver is registered last.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	    mThis = this;
	    mDownloadQueue = new Vector<DownloadItem>();
		mNotificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		PrepareCompat();
		initNotification();
		notifyDownloadingInit();
		startForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, and ON_AFTER_RELEASE keeps
		// the screen on briefly after the lock is released.
		mWakeLock = powerManager
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE,
						TAG);
		mWakeLockScreen = powerManager
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE,
						TAG);
		WifiManager wifiMgr = (WifiManager)getSystemService(WIFI_SERVICE);
		// WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio fully active for transfers while the lock
		// is held.
		mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
		mConnectMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		//libtorrent init
		libTorrent.createInstance(mThis, true);
		loadPreferences();
		startMonitoringConnection();
	}

    /**
     * onCreate registers this receiver for CONNECTIVITY_ACTION through startMonitoringConnection,
     * and onDestroy unregisters it.
     */
    aReceiver mConnectionReceiver = new aReceiver();
	
	/**
	 * Returns true only when a network is active and connected and, under the Wi-Fi-only
	 * preference, is of type Wi-Fi. With showTip, a toast names the reason for a false result.
	 * Example: with preference 1 on a connected mobile network it returns false and shows the
	 * Wi-Fi message.
	 */
	private boolean checkNetwork(boolean showTip){
		boolean ret = false;
		if (mConnectMgr == null){
			if (showTip){
				Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
			return ret;
		}
		NetworkInfo netInfo = mConnectMgr.getActiveNetworkInfo();
	  	if (netInfo == null){
	  		if (showTip){
	  			Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
	  		}
	  		return ret;
	  	}
	  	
	  	int netType = netInfo.getType();
	  	int netSubtype = netInfo.getSubtype();
	  	if (mPrefConnectionType == USE_WIFI_ONLY){
	  		if (netType != ConnectivityManager.TYPE_WIFI){
	  			if (showTip){
	  				Toast.makeText(mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
	  			}
	  		}else if (netInfo.isConnected()){
	  			ret = true;
	  		}else {
	  			if (showTip){
	  				Toast.makeText(mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
	  			}
	  		}
	  	}else{
	  		if (netInfo.isConnected()){
	  			ret = true;
	  		}else if (showTip){
	  			Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
	  		}
	  	}
		return ret;
	}
	
	/**
	 * The first time a usable network is seen, the history is reloaded from the database on a
	 * background thread, which requeues its rows. Losing the network cancels the non-torrent
	 * downloads, empties the whole queue and shuts the engine down, but keeps the database rows
	 * for that later reload.
	 */
	public void handleNeworkStatusChanged() {
		if (checkNetwork(false)){
			if (mInDownloadNetowrk == false){
				mInDownloadNetowrk = true;
				postThreadHandleNetworkAvailable();
			}
		}else{
			unloadDownloadList("");
			mInDownloadNetowrk = false;
		}
	}
	
	 /**
	  * The notification and its tap intent are built only once; later calls just reset the text.
	  * The ongoing and no-clear flags stop the user from dismissing it, and only-alert-once keeps
	  * text updates silent. Tapping it opens the DroiDownloader activity.
	  */
	 void initNotification() {
		if (mNotification == null) {
			mNotification = new Notification(R.drawable.app_icon, getString(R.string.app_name),
					System.currentTimeMillis());
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotification.flags |= Notification.FLAG_NO_CLEAR;
			mNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		}
		if (mNotifyPendingItent == null) {
			Intent notifyIntent = new Intent(this, DroiDownloader.class);
			mNotifyPendingItent = PendingIntent.getActivity(this, 0, notifyIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		mNotification.setLatestEventInfo(this, getString(R.string.app_name),
					"DroiDownloader service is running", mNotifyPendingItent);
	}

	/**
	 * The queue is empty when onCreate calls this, so the text then reads "Active Downloading: 0".
	 */
	private void notifyDownloadingInit() {
		String sTitle = getString(R.string.app_name);
		String sDownloadInfo = "";
		int nActiveDownload = getActiveDownloading();
		sDownloadInfo += "Active Downloading: " + nActiveDownload;
		mNotification.setLatestEventInfo(this, sTitle, sDownloadInfo, mNotifyPendingItent);
		mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
	}
	
	/**
	 * Skipped once a shutdown has begun; otherwise a late progress update would post the
	 * notification again after stopForegroundCompat has cancelled it.
	 */
	public void updateStatusBar() {
		if (mShutdwonState == SHUTDOWN_NOT_STARTED && mNotification != null && mNotificationMgr != null){
			String sTitle = getString(R.string.app_name);
			String sDownloadInfo = getString(R.string.status_bar_info, mStatusTaskNum, MyUtils.fileSizeToString(mStatusDownRate), MyUtils.fileSizeToString(mStatusUpRate));
			mNotification.setLatestEventInfo(this, sTitle, sDownloadInfo, mNotifyPendingItent);
			mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
		}
	}
	
	/**
	 * A path that is null or empty, or a missing notification manager, makes this return without
	 * any notice.
	 */
	private void notifyOpenVideoFile(String title, String filePath){
		if (filePath == null || filePath.length() == 0 || mNotificationMgr == null){
			return;
		}
		mNotificationFinished = new Notification(R.drawable.app_icon,
				getString(R.string.app_name),
				System.currentTimeMillis());
		Intent viewIntent = new Intent();
		viewIntent.setAction("android.intent.action.VIEW");
		File file=new File(filePath);
		String ext = "";
		String mimetype = "*/*";
		int extPos = filePath.lastIndexOf(".");
		if (extPos > 0 && extPos < filePath.length() - 1){
			ext = filePath.substring(extPos + 1);
			mimetype = MyUtils.getMimeTypeForExt(ext);
		}else if (file.isDirectory()){
			mimetype = "application/folder";
			viewIntent.setAction("com.sybeNor.Browse");
		}
		viewIntent.setDataAndType(Uri.fromFile(file),mimetype);
		mNotificationFinished.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationFinished.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Request code 0 with FLAG_CANCEL_CURRENT means each finished notice cancels the previous
        // pending intent, so only the latest file can be opened from the status bar.
        PendingIntent pending= PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (title == null){
        	title = filePath;
        }
        String s;
        // Titles longer than 16 characters are cut to 13 characters plus "...", which is 16 in
        // total. Example: a 20-character title shows its first 13 characters and then the dots.
        if (title.length() > 16){
        	s = title.substring(0, 13) + "...";
        }else{
        	s = title;
        }
        mNotificationFinished.setLatestEventInfo(this, getString(R.string.app_name),(s+getString(R.string.downloaded_click_watch)), pending);
        mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID, mNotificationFinished);
	}

    /**
     * Opens the database lazily and keeps it open. The method is synchronized because the handler
     * thread, binder threads and background threads all call it. A failed open leaves mdbAdapter
     * null, so the next call tries again.
     */
    private synchronized boolean openDownloadDb(){
    	boolean ret = true;
    	if (mdbAdapter == null){
    		mdbAdapter = new DownloadDbAdapter(this.getApplicationContext());
    		ret = mdbAdapter.open();
    		if (!ret){
    			mdbAdapter = null;
    		 }
    	}
    	return ret;
    }
    
    /**
     * Used by the shutdown thread; a later openDownloadDb call would open a new adapter.
     */
    private synchronized void closeDownloadDb(){
    	if (mdbAdapter != null){
    		mdbAdapter.close();
    	}
    	mdbAdapter = null;
    }
	
	/**
	 * Looks the item up by id when the background thread runs, so an item removed in the meantime
	 * is not inserted, and the values recorded are those at that moment. The extra column holds
	 * each priority followed by ";" and then "CanResume" when isRenameable is true. Example:
	 * priorities {1,0,1} with the flag give "1;0;1;CanResume".
	 */
	private boolean insertDownloaded2Db(String itemId){
		VideoItem item = getVideoItemById(itemId);
		if (item == null){
			return false;
		}
		if (!openDownloadDb()){
			return false;
		}
		// The stored time has month, day and 24-hour time, with no year.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
		String currentDateTimeString = sDateFormat.format(new java.util.Date());
		
		String extra = "";
		int [] priorites = item.getTorrentFilePriorities();
		if (priorites != null){
			for (int i = 0; i < priorites.length; i++){
				extra += priorites[i];
				extra += ";";
			}
		}
		if (item.isRenameable()){
			extra += "CanResume";
		}
		boolean ret = true;
		long rowId = mdbAdapter.createDownloadedItem(item.getHashId(), item.getDisplayTitle(),
				item.getDisplayTitle(), item.getVideoSize(), item.getDownloadedSize(),
				item.getURL(), item.getVideoFileSavedTo(),
				currentDateTimeString, item.isTorrent() ? 1 : 0,
				item.getVideoState(), extra);
		// A row id of 0 means the row already exists, so the item is written as an update.
		if (rowId == 0){
			//already exist, update
			ret = updateDownloaded2Db(item);
		}
		return ret;
	}
	
	/**
	 * Uses the same extra encoding as the insert, but with the canResumable flag, and refreshes
	 * the item's save date first. It writes on the caller's thread, which is how the shutdown
	 * thread saves every item before closing the database.
	 */
	private boolean updateDownloaded2Db(VideoItem item){
		if (item == null){
			return false;
		}
		if (!openDownloadDb()){
			return false;
		}
		item.setSaveDate(new java.util.Date());
		String extra = "";
		int [] priorites = item.getTorrentFilePriorities();
		if (priorites != null){
			for (int i = 0; i < priorites.length; i++){
				extra += priorites[i];
				extra += ";";
			}
		}
		if (item.canResumable()){
			extra += "CanResume";
		}
		boolean ret = mdbAdapter.updateDownloadedItem(item.getHashId(), item.getDisplayTitle(),
				item.getDisplayTitle(), item.getVideoSize(), item.getDownloadedSize(),
				item.getURL(), item.getVideoFileSavedTo(),
				item.getSaveDateString(), item.isTorrent() ? 1 : 0,
				item.getVideoState(), extra);
		return ret;
	}
	
	/**
	 * The writer for queued updates. It runs on the executor thread with values copied when the
	 * update was posted, and the title is written into both the title and description columns.
	 */
	private void updateDownloaded2Db(String itemId, String itemTitle, String itemDesc,
			long totalSize, long downloadedSize, String url, String savePath, 
			String saveDate, int isTorrent, int itemState, String extra){
		if (openDownloadDb()){
			mdbAdapter.updateDownloadedItem(itemId, itemTitle, itemTitle, totalSize, 
					downloadedSize, url, savePath, saveDate, isTorrent, itemState, extra);
		}
	}
	
	private void updateDownloadedProgress2Db(){
		int i;
		int size = mDownloadQueue.size();
		VideoItem item;
		for (i = 0; i < size; i++){
			item = mDownloadQueue.get(i).getVideoItem();
			if (item != null && item.needUpdateProgress2Db()){
				item.clearUpdateProgress2DbFlag();
			}
		}
	}
	
	/**
	 * Deletes on a new thread so callers do not wait on file I/O, and paths that do not exist are
	 * skipped. With prependFolder, each name is resolved under the default download path as that
	 * path stands when the thread runs, not when the deletion was requested.
	 */
	private void deleteFilesAsync(String[] sPathArray, boolean prependFolder){
		 class DeleteFilesThread implements Runnable {
			 String[] msPathArray = null;
			 boolean mPrependDefaultFolder = false;
		     public DeleteFilesThread(String[] pathArray, boolean prependFolder) {
		    	 msPathArray = pathArray;
		    	 mPrependDefaultFolder = prependFolder;
		     }
		     public void run() {
		    	if (msPathArray != null){
		    		File file = null;
		    		String defaultDownloadPath = new String(mPrefDefaultDownloadPath);
		    		if (!defaultDownloadPath.endsWith("/")){
		    			defaultDownloadPath += "/";
		    		}
		    		for (int i = 0; i < msPathArray.length; i++){
		    			if (mPrependDefaultFolder){
		    				file = new File(defaultDownloadPath + msPathArray[i]);
		    			}else{
		    				file = new File(msPathArray[i]);
		    			}
		    			if (file.exists()){
		    				file.delete();
		    			}
		    		}
		    	}
	         }
		 }
		 Runnable r = new DeleteFilesThread(sPathArray, prependFolder);
		 new Thread(r).start();
	}
	
	/**
	 * Deletes the whole tree on a new thread; a null or empty path does nothing.
	 */
	private void deleteFolderAsync(String sFolderPath){
		 class DeleteFolderThread implements Runnable {
			 String mTopFolder = null;
		     public DeleteFolderThread(Object parameter) {
		    	 mTopFolder = (String)parameter;
		     }
		     public void run() {
		    	 if (mTopFolder != null && mTopFolder.length() != 0){
		    		 MyUtils.DeleteRecursive(mTopFolder);
		    	 }
	         }
		 }
		 Runnable r = new DeleteFolderThread(sFolderPath);
		 new Thread(r).start();
	}
	
	/**
	 * Reads the URL and save path before deleting the row, because both are needed afterwards.
	 * With removeFiles 1 the saved file or folder is deleted. For a magnet link, the resume file
	 * in the data directory is deleted. For any other non-HTTP URL, both the torrent file and the
	 * resume file beside it are deleted. Example: id abc with URL /x/t.torrent deletes
	 * /x/t.torrent and /x/abc_resume.resume.
	 */
	private void removeFrom2Db(String itemId, int removeFiles){
		if (openDownloadDb()){
			String itemUrl = "";
			String savePath = "";
			Cursor cur = mdbAdapter.fetchDownloaded(itemId);
			if (cur != null){
				itemUrl = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_URL_NUM);
				savePath = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_SIVE_PATH_NUM);
				cur.close();
			}
			if (removeFiles == 1){
				File fileSave = new File(savePath);
				if (fileSave.exists()){
					if (fileSave.isDirectory()){
						deleteFolderAsync(savePath);
					}else{
						String []pathArray = new String[1];
						pathArray[0] = savePath; 
						deleteFilesAsync(pathArray, false);
					}
				}
			}
			if (itemUrl.startsWith("magnet:")){
				String [] pathArray = new String[1];
				String dataDir = mPrefDefaultDownloadPath;
				if (!dataDir.endsWith("/")){
					dataDir += "/";
				}
				dataDir += DATA_DIR_NAME;
				dataDir += "/";
				dataDir += itemId;
				dataDir += "_resume.resume";
				pathArray[0] = dataDir; 
				deleteFilesAsync(pathArray, false);
			}else if (!MyUtils.isHttpURL(itemUrl)){
				String [] pathArray = new String[2];
				pathArray[0] = itemUrl;
				pathArray[1] = itemUrl.substring(0, itemUrl.lastIndexOf("/") + 1);
				pathArray[1] += itemId;
				pathArray[1] += "_resume.resume";
				deleteFilesAsync(pathArray, false);
			}
			mdbAdapter.deleteDownloadedItem(itemId);
		}
	}
	
	private void showServiceRunningNotification(){
		initNotification();
		notifyDownloadingInit();
		startForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
	}
	
	/**
	 * Starts at most one item per call: the earliest waiting item, and only when the active count
	 * is below the limit. Example: with a limit of 3, two active downloads lets one more start,
	 * and three lets none start. Power locks are taken when the first download starts and released
	 * only when the queue is empty, not when it is merely idle.
	 */
	private void tryStartQueuedWaitingDownload() {
		int nActiveDownloading = getActiveDownloading();
		if (nActiveDownloading < mPrefMaxActiveDownloading) {
			DownloadItem firstWaitingItem = getFirstWaitingDownloadItem();
			if (firstWaitingItem != null) {
				firstWaitingItem.startDownload();
				firstWaitingItem.getVideoItem().setState(3);
				if (nActiveDownloading == 0) {
					acquireFullPower();
				}
			}
		}
		// Refreshed even when nothing started. With no active task both rates are zeroed, so the
		// status bar does not keep showing old speeds.
		mStatusTaskNum = getActiveDownloading();
		if (mStatusTaskNum == 0){
			mStatusDownRate = 0;
			mStatusUpRate = 0;
		}
		updateStatusBar();
		if (mDownloadQueue.size() == 0) {
			releaseFullPower();
		}
	}
	
	/**
	 * Ignored during shutdown and for ids that are no longer queued. Sets state 4, the state that
	 * history loading skips and reports as finished. It schedules the media scan, saves the item
	 * and removes it from the queue with cancelDownload(0), so its files stay on disk. A finished
	 * file that is itself a torrent is parsed; otherwise the user is told, if the preference
	 * allows. The freed slot then starts the next waiting item.
	 */
	public void handleDownloadVideoFinished(String videoID) {
		if (mShutdwonState == SHUTDOWN_ONGOING){
			return;
		}
		VideoItem item = getVideoItemById(videoID);
		if (item == null){
			return;
		}
		item.setState(4);
		if (item.isTorrent()){
			// Must run before the save below: the save copies the saved-to path at call time, and
			// this call rewrites that path.
			preparetoFinishTorrent(item);
		}else{
			//scan the downloaded media
			postScanDownloadedMedias(item.getVideoFileSavedTo());
		}
		postThreadUpdateDownloaded2Db(item);
		boolean isTorrentFile = false;
		int i;
		for (i = 0; i < mDownloadQueue.size(); i++){
			if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(videoID)){
				mDownloadQueue.get(i).cancelDownload(0);
				mDownloadQueue.remove(i);
				break;
			}
		}
		if (libTorrent.getInstance() != null && 
				libTorrent.getInstance().IsTorrentFile(item.getVideoFileSavedTo()) > 0){
			isTorrentFile = true;
		}
		if (isTorrentFile == true){
			postParseTorrent(item.getVideoFileSavedTo());
		}else{
			if (mPrefNotifyOpen){
				Toast.makeText(mThis, getString(R.string.download_finished), Toast.LENGTH_SHORT).show();
				notifyOpenVideoFile(item.getDisplayTitle(),item.getVideoFileSavedTo());
			}
		}
		tryStartQueuedWaitingDownload();
	}
	
	/**
	 * Empty paths are skipped. The scanner is created on first use and reused, and it is reached
	 * on the handler thread through MSG_SCAN_MDEDIA_FILE.
	 */
	private void scanDownloadedMedias(String path){
		if (path.length() > 0){
			if (mMediaScanner == null){
				mMediaScanner = new MediaScannerNotifier(this);
			}
			mMediaScanner.queueScanPath(path);
		}
	}

	/**
	 * Ignored during shutdown. The first queued item with the id has its error count raised. If
	 * the count returned by incDownloadError is below mPrefMaxErrorRetry, the item goes to state
	 * 10 and a retry message is sent after mPrefErrorRetryInterval seconds; otherwise it goes to
	 * state 12. Example: with a maximum of 10 and an interval of 10, a returned count of 9 retries
	 * after 10000 ms, and 10 gives state 12.
	 */
	public void handleDownloadVideoError(String videoID) {
		if (mShutdwonState == SHUTDOWN_ONGOING){
			return;
		}
		Toast.makeText(mThis, getString(R.string.download_error), Toast.LENGTH_SHORT).show();
		int nError;
		int i;
		for (i = 0; i < mDownloadQueue.size(); i++){
			if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(videoID)){
				DownloadItem errItem = mDownloadQueue.get(i);
				nError = errItem.incDownloadError();
				if (nError < mPrefMaxErrorRetry){
					errItem.getVideoItem().setState(10);
					Bundle data = new Bundle();
					Message msg = 	new Message();									
					// The retry message carries no id. Its handler resets whichever state-10 item
					// comes first in the queue, which need not be this one.
					msg.what = MSG_SCEDULE_ERROR_DOWNLOAD_RETRY;	
					msg.setData(data);		
					mThis.mMainHandler.sendMessageDelayed(msg, mPrefErrorRetryInterval * 1000);	
				}else{
					errItem.getVideoItem().setState(12);
				}
				break;
			}
		}
		tryStartQueuedWaitingDownload();
	}
	/**
	 * HTTP ids are the MD5 of the URL, the id that reportDownloadError is given. Any other URL is parsed
	 * synchronously. During that call onSyncParseTorrentReady fills the mSyncParseTorrent_ fields,
	 * which are read and then cleared so a later parse cannot reuse them. A parse failure returns
	 * -1 and queues nothing.
	 */
	public int _QueueDownload(String initUrl, String title){
		int ret = 0;
		// Because an HTTP id comes from the URL, queuing the same URL twice is rejected by the
		// duplicate check in _QueueDownloadEx.
		String torrentId = MyUtils.toMd5(initUrl);
		String torrentTitle = title;
		//if it is not http link, parse torrent first
		if (!MyUtils.isHttpURL(initUrl)){
			ret = libTorrent.getInstance().SyncParseTorrent(initUrl);
			if (ret != 0){
				return -1;
			}else{
				torrentId = mSyncParseTorrent_torrentId;
				torrentTitle = mSyncParseTorrent_torrentTitle;
				mSyncParseTorrent_torrentId = null;
				mSyncParseTorrent_torrentTitle = null;
				mSyncParseTorrent_torrentDesc = null;
				mSyncParseTorrent_fileNameList = null;
				mSyncParseTorrent_fileSizeList = null;
			}
		}
		// Queued with state 0 and without sizes or priorities; those details arrive with later
		// progress reports.
		ret = _QueueDownloadEx(torrentId, "", torrentTitle, "", 0, initUrl, null, 0, 0, 0, false);
		return ret;
	}
	
	private int getActiveDownloading(){
		int ret = 0;
		int i;
		for (i = 0; i < mDownloadQueue.size(); i++){
			if (mDownloadQueue.get(i).isDownloading()){
				ret++;
			}
		}
		return ret;
	}
	
	/**
	 * Returns 0 when the engine has not been created.
	 */
	private int getLibTorrentCacheDownloads(){
		int ret = 0;
		if (libTorrent.getInstance() != null){
			ret = libTorrent.getInstance().getTotalDownloads();
		}
		return ret;
	}
	
	/**
	 * Sums the speeds of non-torrent items that report downloading. The torrent rate is added by
	 * the aggregate progress report. Example: two HTTP items at 100 and 50 give 150.
	 */
	private int getAllHttpDownloadRate(){
		int result = 0;
		VideoItem tempItem;
		int i;
		int size = mDownloadQueue.size();
		for (i = 0; i < size; i++){
			tempItem = mDownloadQueue.get(i).getVideoItem();
			if (!tempItem.isTorrent() && tempItem.isDownloading()){
				result += tempItem.getDownloadSpeed();
			}
		}
		return result;
	}
	
	private DownloadItem getFirstWaitingDownloadItem() {
		int i = 0;
		int size = mDownloadQueue.size();
		for (i = 0; i < size; i++) {
			if (mDownloadQueue.get(i).isWaiting4Download()) {
				return mDownloadQueue.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Reads videoState directly. The progress handler compares this count with mPrefMaxSeeding.
	 */
	private int getTotalSeedingItems(){
		int i;
		int ret = 0;
		int size = mDownloadQueue.size();
		for (i = 0; i < size; i++) {
			if (mDownloadQueue.get(i).getVideoItem().videoState == 16){
				ret++;
			}
		}
		return ret;
	}
	
	/**
	 * Picks the earliest item in state 10 whose error count is still below the retry limit. The
	 * retry handler sets that item back to state 0 and then calls tryStartQueuedWaitingDownload.
	 */
	private DownloadItem getFirstErrorDownloadItem() {
		int i = 0;
		int size = mDownloadQueue.size();
		for (i = 0; i < size; i++){
			if (mDownloadQueue.get(i).getVideoItem().getVideoState() == 10 &&
				mDownloadQueue.get(i).getDownloadErrorCount() < mPrefMaxErrorRetry){
				return mDownloadQueue.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Builds the VideoItem from the given values and classifies its URL: HTTP, or torrent when it
	 * is a magnet link or the engine recognises the file. A URL that is neither gets error code 22
	 * and returns -1 without being queued. Each queued item is wrapped in DownloadItemHttp
	 * whatever its type, inserted into the database on a new thread and reported to clients at
	 * once, before it starts.
	 */
	private int _QueueDownloadEx(String video_id, String video_preview, String video_title, String video_desc, int video_duration, 
			String video_init_url, int[]filePriorities, long totalSize, long downloadedSize, int downloadState,
			boolean canResume){
		if (getVideoItemById(video_id) != null) {
			Toast.makeText(mThis, getString(R.string.download_already_queued), Toast.LENGTH_SHORT).show();
			return -1;
		}
		if (video_init_url != null) {
			VideoItem videoItem = new VideoItem(video_init_url, video_title);
			videoItem.setHashId(video_id);
			videoItem.setVideoSize(totalSize);
			videoItem.setDownloadedSize(downloadedSize);
			videoItem.setCanDownloadResume(canResume);
			videoItem.setState(downloadState);
			boolean bIsHttp = MyUtils.isHttpURL(videoItem.getURL());
			boolean bIsTorrent = false;
			if (!bIsHttp && (videoItem.getURL().startsWith("magnet:") ||
					(libTorrent.getInstance() != null && libTorrent.getInstance().IsTorrentFile(video_init_url) > 0))){
				bIsTorrent = true;
			}
			videoItem.setTorrentFlag(bIsTorrent);
			if (filePriorities != null){
				videoItem.setTorrentFilesPriorites(filePriorities);
			}
			if (!canStartDownload()){
				videoItem.setCustomPreState(0);
				return -1;
			}
			if (!bIsHttp && !bIsTorrent){
				videoItem.setErrorCode(22, null);
				videoItem.setAsError(null);
				return -1;
			}
			mDownloadQueue.add(new DownloadItemHttp(this, videoItem));
			postThreadInsertDownloaded2Db(videoItem.getHashId());
			int state = 0;
			// A stored state of 12 is reported as 8, the same mapping callbackShowHistory uses;
			// every other state is reported as 0.
			if (downloadState == 12){
				state = 8;
			}
			float progress = 0.0f;
			// Progress is a fraction of 1. Example: 250 of 1000 bytes gives 0.25; a total of 0 or
			// less leaves it at 0.
			if (totalSize > 0){
				progress = (float) ((double) (downloadedSize) / (double) (totalSize));
			}
			// HTTP items report -1 for both peer counts and torrents report 0, the same convention
			// callbackShowHistory uses.
			reportDownloadProgress(videoItem.getHashId(), videoItem.getDisplayTitle(), 
					state, videoItem.getVideoSize(), 0, progress, 
					0, 0, bIsHttp ? -1 : 0, bIsHttp ? -1 : 0);
		}
		tryStartQueuedWaitingDownload();
		return 0;
	}
	
	/**
	 * An empty id cancels every queued item; any other id cancels only the matching one. Each
	 * item's cancelDownload gets the caller's flag. Once an item was active in the engine,
	 * removeFiles is forced to 0 for the database removal, so removeFrom2Db then deletes no saved
	 * files for it.
	 */
	public int _CancelDownload(String videoId, int removeFiles) {
		int i;
		boolean isTorrentActive = false;
		DownloadItem item;
		for (i = 0; i < mDownloadQueue.size(); i++){
			item = mDownloadQueue.get(i);
			if (videoId.length() == 0 || item.getVideoItem().getHashId().equals(videoId)) {
				isTorrentActive = false;
				if (item.getVideoItem().isTorrent() && libTorrent.getInstance() != null){
					isTorrentActive = libTorrent.getInstance().isTorrentInList(item.getVideoItem());
				}
				item.cancelDownload(removeFiles);
				if (isTorrentActive){
					removeFiles = 0;
				}
			}
		}
		if (videoId.length() == 0){
			int size = mDownloadQueue.size();
			for (i = 0; i < size; i++) {
				item = mDownloadQueue.get(i);
				if (item.getVideoItem().getHashId().equals(videoId)){
					break;
				}
			}
			mDownloadQueue.clear();
		}else{
			for (i = 0; i < mDownloadQueue.size(); i++){
				item = mDownloadQueue.get(i);
				if (item.getVideoItem().getHashId().equals(videoId)){
					mDownloadQueue.remove(i);
					break;
				}
			}
		}
		// The database row and the files are removed on a background thread after the queue has
		// changed.
		postThreadRemoveFromDb(videoId, removeFiles);
		tryStartQueuedWaitingDownload();
		return 0;
	}
	
	//handle torrent parse ready callback
	public static void onSyncParseTorrentReady(String torrentPath,
			String itemTitle, String itemId, String itemDesc,
			String[] fileNameList, long[] fileSizeList) 
	{
		mThis.mSyncParseTorrent_torrentId = itemId;
		mThis.mSyncParseTorrent_torrentTitle = itemTitle;
		mThis.mSyncParseTorrent_torrentDesc = itemDesc;
		mThis.mSyncParseTorrent_fileNameList = fileNameList;
		mThis.mSyncParseTorrent_fileSizeList = fileSizeList;
	}
	
	/**
	 * Queues a media scan for each file path the engine lists, resolved under the default download
	 * folder. With several files, the saved-to path becomes the top-level folder of the first
	 * file. With one file it is that file's path, and with none it is "". A null list leaves the
	 * path unchanged. Example: "Show/a.mkv" and "Show/b.srt" under "/sdcard/dl/" give
	 * "/sdcard/dl/Show". Returns 0 in all cases.
	 */
	public int preparetoFinishTorrent(VideoItem item){
			if (item == null){
				return 0;
			}
			String torrentId = item.getHashId();
			if (libTorrent.getInstance() == null){
				return 0;
			}
			String[] pathList = libTorrent.getInstance().GetTorrentFiles(item.getHashId());
			if (pathList != null){
				int i;
				String scanPath = "";
				for (i = 0; i < pathList.length; i++){
					if (mPrefDefaultDownloadPath.endsWith("/")){
						scanPath = mPrefDefaultDownloadPath + pathList[i];
					}else{
						scanPath = mPrefDefaultDownloadPath + "/" + pathList[i];
					}
					postScanDownloadedMedias(scanPath);
				}
				//with several files, use their top folder as the saved path
				if (pathList.length == 0 || pathList.length == 1){
					
				}else{
					// Uses indexOf, so only the first path segment is kept. A first file with no
					// slash is used whole, and a lone "/" becomes empty, which leaves the default
					// folder as the saved-to path.
					int slashPos = pathList[0].indexOf("/");
					if (slashPos > 0){
						scanPath = pathList[0].substring(0, slashPos);
					}else{
						scanPath = pathList[0];
						if (scanPath.equals("/")){
							scanPath = "";
						}
					}
					if (mPrefDefaultDownloadPath.endsWith("/")){
						scanPath = mPrefDefaultDownloadPath + scanPath;
					}else{
						scanPath = mPrefDefaultDownloadPath + "/" + scanPath;
					}
				}
				item.setVideoFileSavedTo(scanPath);
			}
		return 0;
	}

	/**
	 * Reached from MSG_TORRENT_SEEDING_TIMEOUT. Only a queued torrent that is downloading or
	 * paused is affected. It is reported finished with a null path and date, which the finished
	 * handler then fills in from the item. A timeout that fires after the item has left the queue
	 * does nothing.
	 */
	public int ForceFinishedSeedingTorrent(String videoId) {
		int i;
		DownloadItem item;
		for (i = 0; i < mDownloadQueue.size(); i++) {
			item = mDownloadQueue.get(i);
			if ((item.isDownloading() || item.isPaused()) && 
					item.getVideoItem().getHashId().equals(videoId) && 
					item.getVideoItem().isTorrent()){
				reportDownloadFinished(videoId, item.getVideoItem().getDisplayTitle(),
						item.getVideoItem().getVideoSize(), null, null, true);
				break;
			}
		}
		return 0;
	}
	
	/**
	 * Cancels only the matching non-torrent items, keeping their files, but removes matching items
	 * of both kinds from the queue. Torrents are stopped as a whole by pauseLibTorrent. Database
	 * rows are kept.
	 */
	public int unloadDownloadList(String videoId) {
		int i;
		boolean isTorrent = false;
		DownloadItem item;
		for (i = 0; i < mDownloadQueue.size(); i++){
			item = mDownloadQueue.get(i);
			isTorrent = item.getVideoItem().isTorrent();
			if ((videoId == "" || item.getVideoItem().getHashId().equals(videoId)) && !isTorrent){
				item.cancelDownload(0);
			}
		}
		if (videoId == ""){
			int size = mDownloadQueue.size();
			for (i = 0; i < size; i++) {
				item = mDownloadQueue.get(i);
				if (item.getVideoItem().getHashId().equals(videoId)){
					break;
				}
			}
			mDownloadQueue.clear();
		}else{
			for (i = 0; i < mDownloadQueue.size(); i++){
				item = mDownloadQueue.get(i);
				if (item.getVideoItem().getHashId().equals(videoId)){
					mDownloadQueue.remove(i);
					break;
				}
			}
		}
		pauseLibTorrent();
		tryStartQueuedWaitingDownload();
		return 0;
	}
	
	/**
	 * Reached from the handler. An unknown id only makes the queue be checked for a waiting item
	 * to start.
	 */
	public int _PauseDownload(String videoId) {
		DownloadItem item = getDownloadItemById(videoId);
		if (item != null){
			item.pauseDownload();
		}
		tryStartQueuedWaitingDownload();
		return 0;
	}

	public int _ResumeDownload(String videoId) {
		DownloadItem item = getDownloadItemById(videoId);
		if (item != null){
			item.resumeDownload();
		}
		tryStartQueuedWaitingDownload();
		return 0;
	}
	
	public int _GetQueueDownloadCount(){
        return mDownloadQueue.size();
	}
	
	/**
	 * A linear search that returns the first match by id, or null when the id is not queued.
	 * Several handler cases use it to drop reports for items that have left the queue.
	 */
	private VideoItem getVideoItemById(String itemId){
		int i;
		int size = mDownloadQueue.size();
		VideoItem item;
		for (i = 0; i < size; i++){
			item = mDownloadQueue.get(i).getVideoItem();
			if (item.getHashId().equals(itemId)){
				return item;
			}
		}
		return null;
	}
	
	private DownloadItem getDownloadItemById(String itemId){
		int i;
		int size = mDownloadQueue.size();
		DownloadItem item;
		for (i = 0; i < size; i++){
			item = mDownloadQueue.get(i);
			if (item.getVideoItem().getHashId().equals(itemId)){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Returns "" for an index past the end or an unknown info index, while a negative index throws
	 * from Vector.get. Progress and size are returned as decimal strings.
	 */
	public String _GetDownloadItemInfo(int itemIndex, int infoIndex) {
		String result = "";
        if (itemIndex < mDownloadQueue.size()){
        	if (1 == infoIndex){
        		result = mDownloadQueue.get(itemIndex).getVideoItem().getURL();
        	}else if (2 == infoIndex){
        	 	result = mDownloadQueue.get(itemIndex).getVideoItem().getHashId();
        	}else if (3 == infoIndex){
        		result = new Float(mDownloadQueue.get(itemIndex).getVideoItem()
    					.getProgress()).toString();
        	}else if (4 == infoIndex){
        		result = new Long(mDownloadQueue.get(itemIndex).getVideoItem()
    					.getVideoSize()).toString();
        	}
		}
        return result;
	}
	
	boolean canStartDownload() {
		return true;
	}
	
	/**
	 * True whenever the id is queued at all, whatever its state.
	 */
	private boolean isDownloading(String videoId) {
		int i;
		for (i = 0; i < mDownloadQueue.size(); i++){
			if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(videoId)){
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any queued item reports downloading; loadPreferences uses this to decide whether
	 * to hold the screen lock.
	 */
	boolean isDownloading() {
		int i;
		for (i = 0; i < mDownloadQueue.size(); i++){
			if (mDownloadQueue.get(i).isDownloading()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Numeric preferences are stored as strings and parsed with new Integer, so a value that is
	 * not a number throws NumberFormatException out of this method. The download path always ends
	 * with a slash afterwards, and the data directory is created under it. The screen lock is
	 * taken or released at once to match the new setting.
	 */
	public void loadPreferences(){
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		mPrefDefaultDownloadPath = myPrefs.getString("pref_default_download_path_key", "");
		mPrefMaxActiveDownloading = new Integer(myPrefs.getString("pref_max_active_download_key", "3"));
		mPrefMaxErrorRetry = new Integer(myPrefs.getString("pref_max_error_retry_key", "10"));
		mPrefErrorRetryInterval = new Integer(myPrefs.getString("pref_error_retry_interval_key", "10"));
		// The fallback path is written back, so later loads and other readers of the preference
		// see the same path.
		if (mPrefDefaultDownloadPath.length() == 0){
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			editor.commit();
		}
		if (mPrefDefaultDownloadPath.endsWith("/") == false){
			mPrefDefaultDownloadPath += "/";
		}
		createDataDirs();
		mPrefConnectionType = new Integer(myPrefs.getString("pref_use_network_policy", "2"));
		mPrefSeedTimeLimit = new Integer(myPrefs.getString("pref_seed_time_limit_key", "3600"));
		mPrefMaxSeeding = new Integer(myPrefs.getString("pref_max_seeding_key", "1"));
		mPrefNotifyOpen = myPrefs.getBoolean("pref_notify_finished_open_key", true);
		mPrefEnableIpFiter = myPrefs.getBoolean("pref_enable_ip_filtering_key", false);
		mPrefIpFilterDataFile = myPrefs.getString("pref_ip_filtering_path_key", "");
		libTorrent.reloadPreferences();
		// The filter is loaded at most once per process: after a load that imported anything,
		// later calls do nothing. Turning the option off does not unload it.
		if (mPrefEnableIpFiter){
			loadIpFilterData();
		}
		mPrefKeepScreenOn = myPrefs.getBoolean("pref_keep_screen_on_downloading_key", false);
		if (mPrefKeepScreenOn && isDownloading()){
			if (mWakeLockScreen != null && mWakeLockScreen.isHeld() == false){
				mWakeLockScreen.acquire();
			}
		}else{
			if (mWakeLockScreen != null && mWakeLockScreen.isHeld() == true){
				mWakeLockScreen.release();
			}
		}
	}
	
	/**
	 * Reads the filter file on its own thread. The engine's torrents are paused before the read
	 * and resumed after it, even when the read fails. Returns at once when the engine does not
	 * exist or a load is running or done.
	 */
	private void loadIpFilterData(){
		if (libTorrent.getInstance() == null){
			return;
		}
		if (mIpFilterDataLoading || mIpFilterDataLoaded){
			return;
		}
		mIpFilterDataLoading = true;
		Thread loadThread = new Thread() {
            @Override
            public void run() {
            	FileInputStream inStream = null;
            	DataInputStream dataIn = null;
            	if (libTorrent.getInstance() != null){
            		libTorrent.getInstance().pauseTorrent(null);
            	}
    	        File fileIn = new File(mPrefIpFilterDataFile);
                int count = 0;
                int N;
                int i;
                try {
                    inStream = new FileInputStream(fileIn);
                    dataIn = new DataInputStream(inStream);
                    String line = null;
                    String [] elements;
                    String [] IPs;
                    long totalSize = fileIn.length();
                    long readSize = 0;
                    int progress;
                    int last_progress = 0;
                    line = dataIn.readLine();
                    // Stops at end of file, on cancel, or once a shutdown has begun.
                    while (mCancelIpFilterDataLoading == false && mShutdwonState != SHUTDOWN_ONGOING && line != null)
                    {
                    	line = line.trim();
                    	if (line.length() > 16 && !line.startsWith("#")){
                    		elements = line.split(":");
                    		if (elements != null && elements.length == 2){
                    			IPs = elements[1].split("-");
                    			if (IPs != null && IPs.length == 2){
                    				if (IPs[0].length() >= 7 && IPs[0].length() <= 15 && IPs[1].length() >= 7 && 
                    						IPs[1].length() <= 15 && MyUtils.isASCII(IPs[0]) && MyUtils.isASCII(IPs[1])){
                    					libTorrent.getInstance().importIpFilter(IPs[0], IPs[1]);
                    					count++;
                    				}else{
                    					break;
                    				}
                    			}
                    		}
                    	}
                    	// Progress is estimated from the trimmed characters read plus one per line
                    	// ending, against the file length in bytes. Example: 500 of 2000 gives 25.
                    	// A broadcast happens only when the whole percentage rises, so each
                    	// percent is reported at most once.
                    	readSize += (line.length() + 1);
                    	progress = (int) (readSize * 100 / totalSize);
                    	if (progress > last_progress){
                    		last_progress = progress;
                    		try {
	                    		N = mCallbacks.beginBroadcast();
	          		   			for (i = 0; i < N; i++) {
	          		   				mCallbacks.getBroadcastItem(i).onLoadIpFilterProgress(progress, count);
	          		   			}
	          		   			mCallbacks.finishBroadcast();
                    		} catch (RemoteException e) {
                    			// The RemoteCallbackList will take care of removing
                    			// the dead object for us.
                    			mCallbacks.finishBroadcast();
                    		 }catch (IllegalStateException e) {
                    			 e.printStackTrace();
                    		 }
                    	}
                    	line = dataIn.readLine();
                    }
                } catch (FileNotFoundException e) {
                	e.printStackTrace();
                } catch (IOException e) {
                	e.printStackTrace();
                } finally{
                	if (dataIn != null){
                		try {
							dataIn.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
                	}
                	if (inStream != null){
                		try {
							inStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
                	}
                }
				// Only a read that imported at least one range counts as loaded and is broadcast
				// as 100. After an empty or failed read the flags are reset, so the next
				// loadPreferences tries again.
				if (count > 0){
					mIpFilterDataLoaded = true;
					try {
                		N = mCallbacks.beginBroadcast();
   			   			for (i = 0; i < N; i++) {
   			   				mCallbacks.getBroadcastItem(i).onLoadIpFilterProgress(100, count);
   			   			}
   			   			mCallbacks.finishBroadcast();
             		} catch (RemoteException e) {
             			// The RemoteCallbackList will take care of removing
             			// the dead object for us.
             			mCallbacks.finishBroadcast();
             		 }catch (IllegalStateException e) {
               			 e.printStackTrace();
               		 }
				}
				mIpFilterDataLoading = false;
				mCancelIpFilterDataLoading = false;
				if (libTorrent.getInstance() != null){
					libTorrent.getInstance().resumeTorrent(null);
				}
            }
         };
         loadThread.start();
	}
	
	private int handleQueueTorrentDownload(String torrentPath,
			String torrentId, String torrentTitle, int[] filePriorites,
			String torrentDesc, long totalSize, long downloadedSize,
			int downloadState, boolean canResume) {
		int ret = 0;
		ret = _QueueDownloadEx(torrentId, "", torrentTitle, torrentDesc, 0, torrentPath, filePriorites, 
				totalSize, downloadedSize, downloadState, canResume);
		return ret;
	}
	
	private boolean mUiBinded = false;
	@Override
	public IBinder onBind(Intent intent) {
		mUiBinded = true;
        return myRemoteServiceStub;
    }
    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
		mUiBinded = false;
        return true;
    }
    
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * this depends on onCreate having registered it.
     */
    @Override
	 public void onDestroy() {
		 stopMonitoringConnection();
		 releaseFullPower();
		 super.onDestroy();
	 }
    
    /**
     * The latest start id from onStart; the exit handler passes it to stopSelf.
     */
    private int mServiceStartId = -1;
    /**
     * Time of the last HTTP-driven status broadcast, used to limit such broadcasts to one every
     * 2000 ms.
     */
    private long mLastReportHttpStatusTime = 0;
    @Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mServiceStartId = startId;
    }
    
	/*
	 * Callback methods
	 */
	public static void reportDownloadError(String id) {
		// The id is the item's own id (getHashId), already the MD5 of the URL for HTTP downloads.
		Bundle data = new Bundle();
		// No name is put in this bundle, so the error broadcast sends a null item name.
		data.putString(MSG_TORRENT_ID_KEY, id);
		Message msg = new Message();
		msg.what = REPORT_MSG_DOWNLOAD_ERROR;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * Callable from any thread. The handler runs handleDownloadVideoFinished and then broadcasts.
	 * callbackShowHistory also uses it to replay finished rows for ids that are not queued; for
	 * those the finish handling returns early and only the broadcast happens.
	 */
	public static void reportDownloadFinished(String torrentId, String torrentName, long itemSize,
							  String savePath, String date, boolean istorrent) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, itemSize);
		data.putString(MSG_SAVE_PATH_KEY, savePath);
		data.putString(MSG_SAVE_DATE_KEY, date);
		data.putBoolean(MSG_IS_TORRENT_KEY, istorrent);
		Message msg = new Message();
		msg.what = REPORT_MSG_DOWNLOAD_FINISHED;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * An empty id marks an aggregate report. The handler then updates the status-bar rates instead
	 * of an item and broadcasts nothing for it.
	 */
	public static void reportDownloadProgress(String torrentId,
			String torrentName, int state, long totalSize, long uploaded,
			float progress, int dlrate, int uprate, int totalpeers,
			int connectedpeers) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);
		data.putInt(MSG_TORRENT_STATE_KEY, state);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
		data.putLong(MSG_TORRENT_UPLOADED_KEY, uploaded);
		data.putFloat(MSG_TORRENT_PROGRESS_KEY, progress);
		data.putInt(MSG_TORRENT_DOWN_RATE_KEY, dlrate);
		data.putInt(MSG_TORRENT_UPLOAD_RATE_KEY, uprate);
		data.putInt(MSG_TORRENT_TOTAL_PEERS_KEY, totalpeers);
		data.putInt(MSG_TORRENT_CONNECT_PEERS_KEY, connectedpeers);
		Message msg = new Message();
		msg.what = REPORT_MSG_DOWNLOAD_PROGRESS;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * The peer-count keys are reused here to carry the file index and the priority; the handler
	 * reads them back from the same keys.
	 */
	public static void reportTorrentFilesProgress(String torrentId, String fileName, 
			int fileIndex, long totalSize, long downloaded, int priority){
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_NAME_KEY, fileName);
		data.putInt(MSG_TORRENT_TOTAL_PEERS_KEY, fileIndex);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, downloaded);
		data.putInt(MSG_TORRENT_CONNECT_PEERS_KEY, priority);
		Message msg = new Message();
		msg.what = REPORT_MSG_DOWNLOAD_FILES_PROGRESS;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * Only the id travels. The item is looked up when the thread runs, so a new thread is started
	 * per insert and its write is not ordered with the update executor or with removals.
	 */
	public static void postThreadInsertDownloaded2Db(String torrentId){
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		Message msg = new Message();
		msg.what = REPORT_MSG_INSERT_DOWNLOADED2DB;
		msg.setData(data);
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	/**
	 * One worker thread shared by every queued item update. Inserts and removals use their own
	 * threads instead.
	 */
	private static final ExecutorService mDbUpdateExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * All item fields are copied into the Bundle now, on the caller's thread, and the database
	 * write happens later on one writer thread. Fields changed after this call are not saved by it.
	 * The writes run one at a time in the order of the calls, so an earlier state of an item never
	 * overwrites a later one.
	 */
	public static void postThreadUpdateDownloaded2Db(VideoItem item){
		if (item == null){
			return;
		}
		// Sets the live item's save date on the caller's thread, before its date string is copied
		// below.
		item.setSaveDate(new Date());
		String extra = "";
		int [] priorites = item.getTorrentFilePriorities();
		if (priorites != null){
			for (int i = 0; i < priorites.length; i++){
				extra += priorites[i];
				extra += ";";
			}
		}
		if (item.canResumable()){
			extra += "CanResume";
		}
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, item.getHashId());
		data.putString(MSG_TORRENT_NAME_KEY, item.getDisplayTitle());
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, item.getVideoSize());
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, item.getDownloadedSize());
		data.putString(MSG_TORRENT_PATH_KEY, item.getURL());
		data.putString(MSG_SAVE_PATH_KEY, item.getVideoFileSavedTo());
		data.putString(MSG_SAVE_DATE_KEY, item.getSaveDateString());
		data.putInt(MSG_IS_TORRENT_KEY, item.isTorrent() ? 1 : 0);
		data.putInt(MSG_TORRENT_STATE_KEY, item.getVideoState());
		data.putString(MSG_TORRENT_RESUAMBLEKEY, extra);
		Message msg = new Message();
		msg.what = MSG_UPDATE_DOWNLOADED2DB;
		msg.setData(data);
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		mDbUpdateExecutor.execute(r);
	}
	
	/**
	 * The removal runs on a new thread per call, so the caller does not wait for the database or
	 * the file deletion.
	 */
	public static void postThreadRemoveFromDb(String torrentId, int removeFiles){
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putInt(MSG_TORRENT_REMOVE_FILES_KEY, removeFiles);
		Message msg = new Message();
		msg.what = MSG_REMOVE_FROM_DB;
		msg.setData(data);
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadLoadPrefrences(){
		Message msg = new Message();
		msg.what = MSG_THREAD_LOAD_PREFRENCES;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadBackupTorrent2QueueTorrentDownload(String torrentPath, String torrentId,
			String torrentTitle, int[] filePriorities){
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		data.putString(MSG_TORRENT_NAME_KEY, torrentTitle);
		data.putIntArray(MSG_TORRENT_SELECTED_LIST_KEY, filePriorities);
		Message msg = new Message();
		msg.what = MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD;
		msg.setData(data);
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	/**
	 * Moves history loading off the handler thread. The thread then loads the rows, posts a queue
	 * message for each one and replays the history to clients.
	 */
	public static void postThreadHandleNetworkAvailable(){
		Message msg = new Message();
		msg.what = MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadCallbackShowHistory(){
		Message msg = new Message();
		msg.what = MSG_SHOW_HISTRORY_IN_THREAD;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	/**
	 * The thread only posts MSG_POST_SHUTDOWN_BUSY back to the handler, one of the messages still
	 * handled during shutdown.
	 */
	public static void postThreadCallbackShutdownUI(){
		Message msg = new Message();
		msg.what = MSG_POST_SHUTDOWN_BUSY;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadTryRestoreWifiSleepPolicy(){
		Message msg = new Message();
		msg.what = MSG_TRY_RESTORY_WIFI_SLEEP_POLICY_IN_THREAD;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadEnableWifiSleepNever(){
		Message msg = new Message();
		msg.what = MSG_ENABLE_WIFI_SLEEP_NEVER_IN_THREAD;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	public static void postThreadDisableWifiSleepNever(){
		Message msg = new Message();
		msg.what = MSG_DISABLE_WIFI_SLEEP_NEVER_IN_THREAD;
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
	
	/**
	 * Runs one message's work on a non-UI thread. The Message is only an envelope: its what field
	 * picks the case and its Bundle holds the arguments. Like the handler, it drops all work
	 * during shutdown except the shutdown-busy notice, and message types without a case are
	 * ignored.
	 */
	private static class MyBackgroundRunnable implements Runnable{
		Message mMsg = null;
		public MyBackgroundRunnable(Message msg){
			mMsg = msg;
		}
		public void run() {
			Bundle data;
			String itemId;
			String itemTitle;
			String url;
			String savePath;
			String saveDate;
			long totalSize;
			long downloadedSize;
			int isTorrent;
			int itemState;
			String extra;
			// mThis is null before onCreate, so work posted that early is dropped.
			if (mThis == null || 
					(mThis.mShutdwonState == mThis.SHUTDOWN_ONGOING && mMsg.what != MSG_POST_SHUTDOWN_BUSY)) {
				return;
			}
			switch(mMsg.what){
			case MSG_POST_SHUTDOWN_BUSY:
				mThis.callbackShutownUI();
				break;
			case REPORT_MSG_INSERT_DOWNLOADED2DB:
				data = mMsg.getData();
				itemId = data.getString(MSG_TORRENT_ID_KEY);
				mThis.insertDownloaded2Db(itemId);
				break;
			case MSG_UPDATE_DOWNLOADED2DB:
				data = mMsg.getData();
				itemId = data.getString(MSG_TORRENT_ID_KEY);
				itemTitle = data.getString(MSG_TORRENT_NAME_KEY);
				totalSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);				
				downloadedSize = data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
				url = data.getString(MSG_TORRENT_PATH_KEY);
				savePath = data.getString(MSG_SAVE_PATH_KEY);
				saveDate = data.getString(MSG_SAVE_DATE_KEY);
				isTorrent = data.getInt(MSG_IS_TORRENT_KEY);
				itemState = data.getInt(MSG_TORRENT_STATE_KEY);
				extra = data.getString(MSG_TORRENT_RESUAMBLEKEY);
				mThis.updateDownloaded2Db(itemId, itemTitle, itemTitle, totalSize, downloadedSize, 
					                      url, savePath, saveDate, isTorrent, itemState, extra);															
				break;
			case MSG_REMOVE_FROM_DB:
				data = mMsg.getData();
				itemId = data.getString(MSG_TORRENT_ID_KEY);
				int removeFiles = data.getInt(MSG_TORRENT_REMOVE_FILES_KEY);
				mThis.removeFrom2Db(itemId, removeFiles);
				break;
			// A non-magnet path is first copied into the data directory, so the queued item points
			// at the copy. The source is deleted if it was in the temp directory. The queue
			// message then goes to the handler with state 0 and no sizes.
			case MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD:
				data = mMsg.getData();
				String torrentId = data.getString(MSG_TORRENT_ID_KEY);
				String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
				String torrentTitle = data.getString(MSG_TORRENT_NAME_KEY);
				int []selected = data.getIntArray(MSG_TORRENT_SELECTED_LIST_KEY);
				if (!torrentPath.startsWith("magnet:")){
					torrentPath = mThis.backupTorrent2DataDir(torrentPath, torrentId);
				}
				postQueueTorrentDownload(torrentPath, torrentId, torrentTitle, selected, "", 0, 0, 0, false);
				break;
			// Loads and requeues the database rows, then replays the history to clients, in that
			// order on this one thread.
			case MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD:
				mThis.loadDbHistory();
				mThis.callbackShowHistory();
				break;
			case MSG_SHOW_HISTRORY_IN_THREAD:
				mThis.callbackShowHistory();
				break;
			}
		}
	}
	
	private void callbackShutownUI(){
		Message msg = new Message();									
		msg.what = MSG_POST_SHUTDOWN_BUSY;								
		mThis.mMainHandler.sendMessage(msg);
		return;
	}
	
	/**
	 * Replays the state to clients in two passes. First, rows in state 4 that are not queued are
	 * sent as finished; a stored size of 0 or less falls back to the downloaded size. Then every
	 * queued item is sent as a progress report.
	 */
	private void callbackShowHistory(){
		if (!openDownloadDb()){
			return;
		}
		Cursor cur = mdbAdapter.fetchDownloaded();
		if (cur != null){
			if (cur.moveToFirst()) {
				String itemId;
				String itemTitle;
				String itemDesc;
				String itmeUrl;
				String downloadTime;
				String savePath;
				String extra;
				long totalSize;
				long ownloadedSize;
				int isTorrent;
				int downloadState;
				VideoItem queueItem;
				do {
					itemId = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_ID_NUM);
					itemTitle = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_TITLE_NUM);
					itemDesc = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_DESC_NUM);
					totalSize = cur.getLong(DownloadDbAdapter.KEY_DOWNLOAD_TOTAL_SIZE_NUM);
					ownloadedSize = cur.getLong(DownloadDbAdapter.KEY_DOWNLOAD_DOWNLOADED_SIZE_NUM);
					downloadTime = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_DOWNLOAD_TIME_NUM);
					savePath = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_SIVE_PATH_NUM);
					itmeUrl = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_URL_NUM);
					// Here the torrent flag comes from the URL alone, not from the stored column.
					isTorrent = MyUtils.isHttpURL(itmeUrl) ? 0 : 1;
					downloadState = cur.getInt(DownloadDbAdapter.KEY_DOWNLOAD_STATE_NUM);
					extra = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_EXTRA_NUM);
					queueItem = getVideoItemById(itemId);
					if (queueItem == null && downloadState == 4){
						if (totalSize <= 0){
							totalSize = ownloadedSize;
						}
						reportDownloadFinished(itemId, itemTitle, totalSize, savePath, downloadTime, isTorrent==1);
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}
		VideoItem queueItem;
		int i;
		int status = 0;
		for (i = 0; i < mDownloadQueue.size(); i++){
			queueItem = mDownloadQueue.get(i).getVideoItem();
			status = 0;
			// States are mapped 3 to 3, 16 to 5 and 12 to 8; any other state is reported as 0.
			// Example: 400 of 800 bytes is reported with progress 0.5.
			if (queueItem.getVideoState() == 3){
				status = 3;
			}else if (queueItem.getVideoState() == 16){
				status = 5;
			}else if (queueItem.getVideoState() == 12){
				status = 8;
			}
			float progress = 0;
			if (queueItem.getVideoSize() > 0){
				progress = (float) ((double) (queueItem.getDownloadedSize()) / (double) (queueItem.getVideoSize()));
			}
			boolean isHttp = MyUtils.isHttpURL(queueItem.getURL());
			reportDownloadProgress(queueItem.getHashId(), queueItem.getDisplayTitle(), status, queueItem.getVideoSize(), 
					0, progress, 0, 0, isHttp ? -1 : 0, isHttp ? -1 : 0);
		}
		return;
	}
	
	/**
	 * Requeues every row except those in state 4, through queue messages that the handler
	 * processes later. Rows that are already queued are rejected there as duplicates, with a
	 * toast.
	 */
	private void loadDbHistory(){
		if (!openDownloadDb()){
			return;
		}
		Cursor cur = mdbAdapter.fetchDownloaded();
		if (cur != null){
			if (cur.moveToFirst()) {
				String itemId;
				String itemTitle;
				String itemDesc;
				long totalSize;
				long downloadedSize;
				String itmeUrl;
				Date saveDate;
				int isTorrent;
				int downloadState;
				String extra;
				float progress = 0.0f;
				int [] filePriorites;
				do {
					itemId = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_ID_NUM);
					itemTitle = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_TITLE_NUM);
					itemDesc = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_DESC_NUM);
					totalSize = cur.getLong(DownloadDbAdapter.KEY_DOWNLOAD_TOTAL_SIZE_NUM);
					downloadedSize = cur.getLong(DownloadDbAdapter.KEY_DOWNLOAD_DOWNLOADED_SIZE_NUM);
					String saveTime = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_DOWNLOAD_TIME_NUM);
					String savePath = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_SIVE_PATH_NUM);
					itmeUrl = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_URL_NUM);
					isTorrent = cur.getInt(DownloadDbAdapter.KEY_DOWNLOAD_IS_TORRENT_NUM);
					downloadState = cur.getInt(DownloadDbAdapter.KEY_DOWNLOAD_STATE_NUM);
					extra = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_EXTRA_NUM);
					if (totalSize > 0){
						progress = (float) ((double) (downloadedSize) / (double) (totalSize));
					}
					saveDate = new Date();
					// The conditional binds more loosely than ||, so this is 1 when the URL is a
					// magnet link or the stored flag is positive.
					isTorrent = (itmeUrl.startsWith("magnet:") || isTorrent > 0 ? 1 : 0);
					boolean canResume = false;
					// "CanResume" is stripped before decoding, leaving only the priority list in
					// extra.
					if (extra != null && extra.contains("CanResume")){
						canResume = true;
						extra = extra.replace("CanResume", "");
					}
					filePriorites = null;
					if (isTorrent == 1 && extra != null){
						filePriorites = getfilePrioritesFromExtra(extra);
					}
					// Only states 12 and 4 survive a reload; every other stored state restarts at
					// 0.
					if (downloadState != 12 && downloadState != 4){
						downloadState = 0;
					}
					if (itemId.length() > 0 && downloadState != 4){
						postQueueTorrentDownload(itmeUrl, itemId, itemTitle, filePriorites, "", totalSize, downloadedSize, downloadState, canResume);
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}
		return;
	}
	
	/**
	 * Decodes two forms. A comma list of selected file indexes becomes a 0/1 array sized by the
	 * largest index. A ";" list holds the priorities written by the save methods. Example: "0,2"
	 * gives {1,0,1}, and "1;0;1;" gives {1,0,1} because split drops the trailing empty string.
	 * Text of one character or less, or text with neither separator, gives null, and a non-numeric
	 * entry throws NumberFormatException.
	 */
	private int[] getfilePrioritesFromExtra(String extra){
		int[]filePriorites = null;
		if (extra != null){
			if (extra.length() <= 1){
				return filePriorites;
			}
			if (extra.contains(",")){
				int []selectedInt = null;
				String[]selected = extra.split(",");
				int i;
				int j;
				int maxSelected = 0;
				if (selected.length > 0){
					selectedInt = new int[selected.length];
					for (i = 0; i < selected.length; i++){
						selectedInt[i] = new Integer(selected[i]);
						if (maxSelected < selectedInt[i]){
							maxSelected = selectedInt[i];
						}
					}
				}
				if (selectedInt != null){
					filePriorites = new int[maxSelected + 1];
					for (i = 0; i <= maxSelected; i++){
						filePriorites[i] = 0;
						for (j = 0; j < selectedInt.length; j++){
							if (selectedInt[j] == i){
								filePriorites[i] = 1;
								break;
							}
						}
					}
				}
			}else if (extra.contains(";")){
				if (extra.contains(";")){
					String []priorities = extra.split(";");
					if (priorities.length > 0){
						filePriorites = new int[priorities.length];
						for (int i = 0; i < priorities.length; i++){
							filePriorites[i] = Integer.valueOf(priorities[i]);
						}
					}
				}
			}
		}
		return filePriorites;
	}
	
	/**
	 * Requeues one row whatever its stored state, forcing state 0, so even a row in state 4 is
	 * queued again. Unlike loadDbHistory, it relies on the stored torrent flag alone.
	 * setDetailsTorrent calls it for ids that are not queued.
	 */
	private void requeueDbHistory(String downloadId){
		if (!openDownloadDb()){
			return;
		}
		Cursor cur = mdbAdapter.fetchDownloaded(downloadId);
		if (cur != null){
			if (cur.moveToFirst()) {
				String itemId;
				String itemTitle;
				String itemDesc;
				long totalSize;
				long downloadedSize;
				String itmeUrl;
				Date saveDate;
				int isTorrent;
				int downloadState;
				String extra;
				float progress = 0.0f;
				int [] filePriorites;
					itemId = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_ID_NUM);
					itemTitle = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_TITLE_NUM);
					itemDesc = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_DESC_NUM);
					totalSize = cur.getLong(DownloadDbAdapter.KEY_DOWNLOAD_TOTAL_SIZE_NUM);
					downloadedSize = cur.getLong(DownloadDbAdapter.KEY_DOWNLOAD_DOWNLOADED_SIZE_NUM);
					String saveTime = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_DOWNLOAD_TIME_NUM);
					String savePath = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_SIVE_PATH_NUM);
					itmeUrl = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_URL_NUM);
					isTorrent = cur.getInt(DownloadDbAdapter.KEY_DOWNLOAD_IS_TORRENT_NUM);
					downloadState = cur.getInt(DownloadDbAdapter.KEY_DOWNLOAD_STATE_NUM);
					extra = cur.getString(DownloadDbAdapter.KEY_DOWNLOAD_EXTRA_NUM);
					if (totalSize > 0){
						progress = (float) ((double) (downloadedSize) / (double) (totalSize));
					}
					saveDate = new Date();
					boolean canResume = false;
					if (extra != null && extra.contains("CanResume")){
						canResume = true;
						extra = extra.replace("CanResume", "");
					}
					filePriorites = null;
					if (isTorrent == 1 && extra != null){
						filePriorites = getfilePrioritesFromExtra(extra);
					}
					downloadState = 0;
					if (itemId.length() > 0 && downloadState != 4){
						postQueueTorrentDownload(itmeUrl, itemId, itemTitle, filePriorites, "", totalSize, 
								downloadedSize, downloadState, canResume);
					}
				}
			cur.close();
		}
		return;
	}
	
	/**
	 * Both folders live under the download path. The data folder holds copied torrent files and
	 * the resume files of magnet items; a torrent file taken from the temp folder is deleted once
	 * it has been copied.
	 */
	private static final String DATA_DIR_NAME				= "aDownloaderData";
	private static final String TEMP_DIR_NAME				= "aDownloaderTmp";
	
	/**
	 * Shuts the engine down with shutdown(0) on a new thread, so the handler thread does not wait.
	 * This happens only while the engine's progress update loop is running.
	 */
	private void pauseLibTorrent(){
		if (libTorrent.getInstance() != null && libTorrent.getInstance().updateProgressRunning()){
			Thread shutdownLibTorrentThread = new Thread(){
				public void run(){
					if (libTorrent.getInstance() != null){
						libTorrent.getInstance().shutdown(0);
					}
				}
			};
			shutdownLibTorrentThread.start();
		}
	}
	
	/**
	 * saveAndShutdown moves the state from NOT_STARTED to ONGOING, and the shutdown thread and the
	 * exit handler set it to FINISHED. While it is ONGOING, the handler and MyBackgroundRunnable
	 * drop everything except MSG_POST_SHUTDOWN_BUSY, and the finish and error handlers return
	 * early.
	 */
	private final int SHUTDOWN_NOT_STARTED = 1;
	private final int SHUTDOWN_ONGOING = 2;
	private final int SHUTDOWN_FINISHED = 3;
	private int mShutdwonState = SHUTDOWN_NOT_STARTED;
	/**
	 * Ignored while a shutdown is ongoing. The notification is removed at once. A thread then
	 * stops the engine, cancels active HTTP downloads while keeping their files, saves every item,
	 * clears the queue, closes the database and releases the locks, and finally asks the handler
	 * to exit.
	 */
	private void saveAndShutdown() {
		if (mShutdwonState != SHUTDOWN_ONGOING){
			mShutdwonState = SHUTDOWN_ONGOING;
			stopForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID);
			Thread shutdownThread = new Thread(){
				public void run(){
					if (libTorrent.getInstance() != null){
						libTorrent.getInstance().shutdown(0);
					}
					DownloadItem ditem;
					for (int i = 0; i < mDownloadQueue.size(); i++){
						ditem = mDownloadQueue.get(i);
						if (!ditem.getVideoItem().isTorrent() && ditem.isDownloading()){
							ditem.cancelDownload(0);
						}
						// Written synchronously rather than through the executor, so that every
						// row is stored before closeDownloadDb below.
						updateDownloaded2Db(ditem.getVideoItem());
					}
					mDownloadQueue.clear();
					closeDownloadDb();
					stopForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID);
					releaseFullPower();
					// Must be set before postExitProcess, because the handler drops any message
					// other than the busy notice while the state is ONGOING, which would include
					// the exit message.
					mShutdwonState = SHUTDOWN_FINISHED;
					postExitProcess();
				}
			};
			shutdownThread.start();
		}
	}
	
	/**
	 * Pausing and resuming run on the handler thread through _ResumeDownload and _PauseDownload.
	 */
	public static void postResumeTorrent(String itemId) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		Message msg = new Message();
		msg.what = MSG_RESUME_TORRENT_REQ;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	public static void postPauseTorrent(String itemId) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		Message msg = new Message();
		msg.what = MSG_PAUSE_TORRENT_REQ;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * The queue request is handled on the handler thread, where _QueueDownloadEx checks for
	 * duplicates and adds the item.
	 */
	public static void postQueueTorrentDownload(String torrentPath, String torrentId,
			String torrentTitle, int[] filePriorityList, String torrentDesc,
			long totalSize, long downloadeSize, int downloadState, boolean canResume) 
	{
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		data.putString(MSG_TORRENT_NAME_KEY, torrentTitle);
		data.putIntArray(MSG_TORRENT_PRIORITY_LIST_KEY, filePriorityList);
		data.putString(MSG_TORRENT_DESC_KEY, torrentDesc);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, downloadeSize);
		data.putInt(MSG_TORRENT_STATE_KEY, downloadState);
		data.putBoolean(MSG_TORRENT_RESUAMBLEKEY, canResume);
		Message msg = new Message();
		msg.what = MSG_QUEUE_TORRENT_DOWNLOAD;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	public static void postSetDetailsTorrent(String itemId) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		Message msg = new Message();
		msg.what = MSG_QUEUE_SET_DETAILS_TORRENT;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	
	/**
	 * The delay is in milliseconds, and 0 delivers the message on the handler's next pass.
	 * Example: a seed limit of 3600 s is posted as 3600000 ms.
	 */
	public static void postTorrentSeedingTimeout(String itemId, int timeout) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		Message msg = new Message();
		msg.what = MSG_TORRENT_SEEDING_TIMEOUT;
		msg.setData(data);
		mThis.mMainHandler.sendMessageDelayed(msg, timeout);
	}
	
	/**
	 * The handler stops the service with the saved start id and then calls System.exit(0).
	 */
	public static void postExitProcess() {
		Message msg = new Message();
		msg.what = MSG_COMPLETE_EXIT_PROCESS;
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * A successful parse reports back through onParseTorrentReady. A negative AsyncParseTorrent
	 * result is broadcast at once as a parse result with empty id, name and description and null
	 * file lists, since this bundle carries none.
	 */
	public static void postParseTorrent(String torrentPath) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		Message msg = new Message();
		msg.what = MSG_PARSE_TORRENT_REQ;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	public static void postStartUpdateThread() {
		Message msg = new Message();
		msg.what = MSG_START_UPDATE_THREAD_REQ;
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postNetworkStatusChange() {
		Message msg = new Message();
		msg.what = MSG_NETWORK_STATUS_CHANGED;
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * The handler broadcasts onUpdateDownloadProcessFinished and refreshes the status bar.
	 */
	public static void onUpdateTorrentProgressFinished() {
		Message msg = new Message();
		msg.what = REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED;
		mThis.mMainHandler.sendMessage(msg);
	}
	
	public static void postStartNextWaitingTask() {
		Bundle data = new Bundle();
		Message msg = new Message();
		msg.what = MSG_START_NEXT_WAITING_TASK;
		mThis.mMainHandler.sendMessage(msg);
	}
	
	public static void postMsgManualRemoveRequired(String itemName){
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_NAME_KEY, itemName);
		Message msg = new Message();
		msg.what = MSG_MANUALL_REMOVE_REQUIRED;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * The file count travels under the file-size-list key. If the item has no priority list yet
	 * and has files, the handler sets the last file's priority to 1. Example: 5 files set index 4.
	 */
	public static void postTorrentMetaDataReady(String torrentId, int filesNum){
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putInt(MSG_TORRENT_FILE_SIZE_LIST_KEY, filesNum);
		Message msg = new Message();
		msg.what = MSG_POST_TORRENT_META_DATA_READY;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * Routed through the handler, so the scanner is only created and used on that thread.
	 */
	public static void postScanDownloadedMedias(String path){
		Bundle data = new Bundle();
		data.putString(MSG_SAVE_PATH_KEY, path);
		Message msg = new Message();
		msg.what = MSG_SCAN_MDEDIA_FILE;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * Results from an asynchronous parse are forwarded to clients unchanged.
	 */
	public static void onParseTorrentReady(String torrentPath,
			String itemTitle, String itemId, String itemDesc,
			String[] fileNameList, long[] fileSizeList) 
	{
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		data.putString(MSG_TORRENT_NAME_KEY, itemTitle);
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		data.putString(MSG_TORRENT_DESC_KEY, itemDesc);
		data.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, fileNameList);
		data.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileSizeList);
		Message msg = new Message();
		msg.what = REPORT_MSG_PARSE_TORRENT_READY;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * Carries absolute byte counts; the handler derives the progress as downloaded divided by
	 * total.
	 */
	public static void reportHttpDownloadProgress( String torrentId,
			String torrentName, long totalSize, long downloadedSize, int dlrate, int state ) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, downloadedSize);
		data.putInt(MSG_TORRENT_DOWN_RATE_KEY, dlrate);
		data.putInt(MSG_TORRENT_STATE_KEY, state);
		Message msg = new Message();
		msg.what = REPORT_MSG_HTTP_DOWNLOAD_PROGRESS;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * The handler saves the item only when the flag actually changes.
	 */
	public static void reportHttpResumable( String torrentId,
			boolean canResume) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putBoolean(MSG_TORRENT_RESUAMBLEKEY, canResume);
		Message msg = new Message();
		msg.what = REPORT_MSG_HTTP_RESUME_CAPABILITY;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * On the first such report the handler moves the item to state 10 and saves it, then runs the
	 * shared error handling.
	 */
	public static void reportHttpDownloadError( String torrentId,
			String torrentName) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);
		Message msg = new Message();
		msg.what = REPORT_MSG_HTTP_DOWNLOAD_ERROR;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * Creates the data directory, and any absent parent directories, under the download path when
	 * it does not exist.
	 */
	private void createDataDirs(){
		String dataDir = mPrefDefaultDownloadPath;
		if (dataDir.endsWith("/") == false){
			dataDir += "/";
		}
		String tempDir = dataDir;
		dataDir += DATA_DIR_NAME;
		tempDir += TEMP_DIR_NAME;
		File file=new File(dataDir);
		if (!file.exists())
		{
			file.mkdirs();
		}
	}
	
	/**
	 * Copies a torrent file to the data directory as <id>.torrent and returns the new path.
	 * Example: id abc with path "/sdcard/dl/" gives "/sdcard/dl/aDownloaderData/abc.torrent". The
	 * source path is returned instead when the data path is a file or cannot be created, when the
	 * source already is the target, or when the copy fails.
	 */
	private String backupTorrent2DataDir(String pathSrc, String torrentId){
		String dataDir = mPrefDefaultDownloadPath;
		if (dataDir.endsWith("/") == false){
			dataDir += "/";
		}
		String tempDir = dataDir;
		dataDir += DATA_DIR_NAME;
		tempDir += TEMP_DIR_NAME;
		File file=new File(dataDir);
		if (file.exists()){
			if(!file.isDirectory()){
				return pathSrc;
			}
		}else{
			if (!file.mkdirs()){
				return pathSrc;
			}
		}
		
		String target = dataDir;
		if (target.endsWith("/") == false){
			target += "/";
		}
		target += torrentId;
		target += ".torrent";
		File fileSrc = new File(pathSrc);
		if (target.equals(pathSrc)){
			return pathSrc;
		}
		if (MyUtils.copyFile(fileSrc, target)){
			if (pathSrc.startsWith(tempDir)){
				fileSrc.delete();
			}
			return target;
		}
		return pathSrc;
	}

	private synchronized void startMonitoringConnection() {
		IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectionReceiver, aFilter);
	}

	private synchronized void stopMonitoringConnection() {
        unregisterReceiver(mConnectionReceiver);
	}

	/**
	 * Bundle keys for messages. Some carry other meanings in certain messages: the file-size-list
	 * key carries a file count, and the peer keys carry a file index and a priority.
	 */
	public static String MSG_TORRENT_PATH_KEY 			= "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_ID_KEY 				= "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_NAME_KEY				= "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_STATE_KEY 			= "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY		= "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY	= "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY			= "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY			= "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY		= "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY		= "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY		= "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY	= "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_DESC_KEY				= "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY	= "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY	= "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_RESUAMBLEKEY			= "MSG_TORRENT_RESUAMBLEKEY";
	public static String MSG_IS_TORRENT_KEY 				= "MSG_IS_TORRENT_KEY";
	public static String MSG_SAVE_PATH_KEY 				= "MSG_SAVE_PATH_KEY";
	public static String MSG_SAVE_DATE_KEY 				= "MSG_SAVE_DATE_KEY";
	public static String MSG_TORRENT_SELECTED_LIST_KEY 	= "MSG_TORRENT_SELECTED_LIST_KEY";
	public static String MSG_TORRENT_PRIORITY_LIST_KEY 	= "MSG_TORRENT_PRIORITY_LIST_KEY";
	public static String MSG_TORRENT_REMOVE_FILES_KEY 	= "MSG_TORRENT_REMOVE_FILES_KEY";
	/**
	 * Message codes read by mMainHandler and MyBackgroundRunnable. Each must stay distinct,
	 * because the switch statements dispatch on the what field alone.
	 */
	public static final int MSG_QUEUE_TORRENT_DOWNLOAD 		= 23;
	public static final int MSG_COMPLETE_EXIT_PROCESS 		  	= 21;
	public static final int MSG_NETWORK_STATUS_CHANGED 		= 13;
	public static final int MSG_UPDATE_DOWNLOADED2DB			= 24;
	public static final int MSG_REMOVE_FROM_DB					= 25;
	public static final int MSG_THREAD_LOAD_PREFRENCES			= 26;
	public static final int MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD		= 27;
	public static final int MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD			= 28;
	public static final int MSG_SHOW_HISTRORY_IN_THREAD			= 29;
	public static final int MSG_TRY_RESTORY_WIFI_SLEEP_POLICY_IN_THREAD		= 30;
	public static final int MSG_ENABLE_WIFI_SLEEP_NEVER_IN_THREAD			= 31;
	public static final int MSG_DISABLE_WIFI_SLEEP_NEVER_IN_THREAD			= 32;
	public static final int MSG_CLOSE_DB_IN_THREAD			= 52;
	public static final int MSG_EXIT_THREAD				= 53;
	public static final int MSG_POST_SHUTDOWN_BUSY			= 36;
	public static final int MSG_POST_TORRENT_META_DATA_READY	= 35;
	public static final int MSG_QUEUE_SET_DETAILS_TORRENT		= 34;
	public static final int MSG_RESUME_TORRENT_REQ 						    = 16;
	public static final int MSG_PAUSE_TORRENT_REQ 							    = 17;
	public static final int MSG_TORRENT_SEEDING_TIMEOUT 					= 18;
	public static final int MSG_START_NEXT_WAITING_TASK 					= 19;
	public static final int MSG_MANUALL_REMOVE_REQUIRED 					= 20;
	public static final int MSG_SCAN_MDEDIA_FILE 						= 22;
	private static final int GETVIDEOSERVICE_NOTIFICATION_PGS_ID = 18;
	private static final int GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID = 19;
	private static final int REPORT_MSG 					= 1;
	public static final int REPORT_MSG_DOWNLOAD_ERROR 		= 2;
	public static final int REPORT_MSG_DOWNLOAD_PROGRESS 	= 3;
	public static final int REPORT_MSG_DOWNLOAD_FINISHED 	= 4;
	public static final int REPORT_MSG_PARSE_TORRENT_READY = 5;
	public static final int MSG_PARSE_TORRENT_REQ 			= 6;
	public static final int MSG_START_UPDATE_THREAD_REQ	= 7;
	public static final int REPORT_MSG_HTTP_DOWNLOAD_PROGRESS = 8;
	public static final int REPORT_MSG_HTTP_DOWNLOAD_ERROR = 9;
	public static final int REPORT_MSG_HTTP_RESUME_CAPABILITY = 10;
	public static final int REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED = 14;
	public static final int REPORT_MSG_SHOW_HISTORY = 11;
	public static final int MSG_SCEDULE_ERROR_DOWNLOAD_RETRY = 12;
	public static final int REPORT_MSG_INSERT_DOWNLOADED2DB					= 15;
	public static final int REPORT_MSG_DOWNLOAD_FILES_PROGRESS				= 33;
	private final Handler mMainHandler = new Handler() {
        public void handleMessage(Message msg) {
        	Bundle data;
        	VideoItem item;
        	DownloadItem downloadItem;
        	int N;
        	int i;
        	boolean isHttp = false;
        	String itemId = "";
        	String itemName = "";
        	String itemTitle;
        	String itemDesc;
        	String torrentPath;
        	long totalSize;
        	long itemSize;
        	long downloadedSize;
        	long uploaded;
        	float progress = 0.0f;
        	int dlrate;
        	int uprate;
        	int totalpeers;
        	int connectedpeers;
        	int state;
        	int itemState;
        	String savePath;
        	String saveDate;
        	boolean canResume = false;
        	int fileIndex;
        	long downloaded;
        	int priority;
        	String []filenameArray = null;
        	long []filesizeArray = null;
        	boolean istorrent;
        	// Messages that arrive before onCreate, or during shutdown other than the busy notice,
        	// go to the default handling and are dropped.
        	if (mThis == null || (mShutdwonState == SHUTDOWN_ONGOING && msg.what != MSG_POST_SHUTDOWN_BUSY)) {
				super.handleMessage(msg);
			} else {
				switch(msg.what){
				case MSG_POST_TORRENT_META_DATA_READY:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					fileIndex = data.getInt(MSG_TORRENT_FILE_SIZE_LIST_KEY);
					downloadItem = getDownloadItemById(itemId);
					if (downloadItem != null){
						int []resultPriorities = downloadItem.getVideoItem().getTorrentFilePriorities();
						if (resultPriorities == null && fileIndex > 0){
							downloadItem.getVideoItem().updateTorrentFilesPriority(fileIndex - 1, 1);
						}
					}
					break;
				case MSG_RESUME_TORRENT_REQ:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					_ResumeDownload(itemId);
					break;
				case MSG_PAUSE_TORRENT_REQ:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					_PauseDownload(itemId);
					break;
				case MSG_TORRENT_SEEDING_TIMEOUT:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					//remove torrent
					ForceFinishedSeedingTorrent(itemId);
					break;
				case REPORT_MSG_HTTP_RESUME_CAPABILITY:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					canResume = data.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
					item = getVideoItemById(itemId);
					// Saves only when the flag actually changes, so repeated reports do not each
					// write to the database.
					if (item != null && item.canResumable() != canResume){
						item.setCanDownloadResume(canResume);
						postThreadUpdateDownloaded2Db(item);
					}
					break;
				case REPORT_MSG_DOWNLOAD_ERROR:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					itemName = data.getString(MSG_TORRENT_NAME_KEY);
					// The error handling runs first, so the retry state is set before clients hear
					// of the error. The item is then looked up again to tell HTTP from torrent.
					handleDownloadVideoError(itemId);
					isHttp = false;
					item = getVideoItemById(itemId);
					if (item != null && MyUtils.isHttpURL(item.getURL())){
						isHttp = true;
					}
					try{
						N = mCallbacks.beginBroadcast();
			   			for (i = 0; i < N; i++) {
			   				mCallbacks.getBroadcastItem(i).onDownloadError(itemId, itemName, isHttp);
			   			}
			   			mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
             		 }catch (IllegalStateException e) {
               			 e.printStackTrace();
               		 }
					break;
				case REPORT_MSG_HTTP_DOWNLOAD_ERROR:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					itemName = data.getString(MSG_TORRENT_NAME_KEY);
					item = getVideoItemById(itemId);
					if (item != null){
						if (item.getVideoState() != 10){
							item.setState(10);
							postThreadUpdateDownloaded2Db(item);
						}
						handleDownloadVideoError(itemId);
						try{
							N = mCallbacks.beginBroadcast();
			   				for (i = 0; i < N; i++) {
			   					mCallbacks.getBroadcastItem(i).onDownloadError(itemId, itemName, true);
			   				}
				   			mCallbacks.finishBroadcast();
						} catch (RemoteException e) {
							mCallbacks.finishBroadcast();
            			 }catch (IllegalStateException e) {
               				 e.printStackTrace();
               			 }
					}
					break;
				case REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED:
					updateDownloadedProgress2Db();
					try{
						N = mCallbacks.beginBroadcast();
			   			for (i = 0; i < N; i++) {
			   				mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
			   			}
			   			mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
             		 }catch (IllegalStateException e) {
               			 e.printStackTrace();
               		 }
					updateStatusBar();
					break;
				case REPORT_MSG_DOWNLOAD_PROGRESS:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					itemName = data.getString(MSG_TORRENT_NAME_KEY);
					state = data.getInt(MSG_TORRENT_STATE_KEY, 0);
					totalSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY, 0);
					uploaded = data.getLong(MSG_TORRENT_UPLOADED_KEY, 0);					
					progress = data.getFloat(MSG_TORRENT_PROGRESS_KEY);
					dlrate = data.getInt(MSG_TORRENT_DOWN_RATE_KEY, 0);
					uprate = data.getInt(MSG_TORRENT_UPLOAD_RATE_KEY, 0);
					totalpeers = data.getInt(MSG_TORRENT_TOTAL_PEERS_KEY, 0);
					connectedpeers = data.getInt(MSG_TORRENT_CONNECT_PEERS_KEY, 0);
					item = null;
					// An empty id is the engine's aggregate report. Its download rate plus all
					// HTTP rates becomes the status-bar rate. Example: an engine rate of 300 with
					// HTTP items at 150 gives 450. With no item, nothing is broadcast.
					if (itemId.length() == 0){
						mStatusDownRate = getAllHttpDownloadRate() + dlrate;
						mStatusUpRate = uprate;
						dlrate = mStatusDownRate;
					}else{
						item = getVideoItemById(itemId);
					}
					if (item != null){
						if (itemName !=null && itemName.length() > 0){
							item.setTitle(itemName);
						}
						// The downloaded size is derived from the fraction and truncated. Example:
						// 1000 bytes at 0.25 gives 250.
						item.setDownloadedSize((long) (totalSize * progress));
						item.setVideoSize(totalSize);
						if (state == 8 && item.getVideoState() == 0){
							state = 0;
						}
						// Engine state 4 is treated as 5. The first 5 for an item not yet in state
						// 16 finishes it at once when the seeding count has reached
						// mPrefMaxSeeding. Otherwise it moves the item to 16, saves it and posts
						// the seeding timeout. Example: with a maximum of 1 and one item already
						// in 16, a second completed torrent is finished immediately.
						if (state == 4){
							state = 5;
						}
						if (5 == state && item.getVideoState() != 16){
							if (getTotalSeedingItems() >= mPrefMaxSeeding){
								postTorrentSeedingTimeout(itemId, 0);
							}else{
								item.setState(16);
								postThreadUpdateDownloaded2Db(item);
								if (mPrefSeedTimeLimit > 0){
									postTorrentSeedingTimeout(itemId, mPrefSeedTimeLimit * 1000);
								}
							}
						}
					}
					if (item != null){
						try{
							N = mCallbacks.beginBroadcast();
				   			for (i = 0; i < N; i++) {
				   				mCallbacks.getBroadcastItem(i).onDownloadProcess(itemId, itemName,
				   						state, totalSize, uploaded, progress, dlrate, uprate, totalpeers, connectedpeers);
				   			}
				   			mCallbacks.finishBroadcast();
						} catch (RemoteException e) {
							mCallbacks.finishBroadcast();
	               		 }catch (IllegalStateException e) {
	                 			 e.printStackTrace();
	                 		 }
					}
					break;
				case REPORT_MSG_HTTP_DOWNLOAD_PROGRESS:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					itemName = data.getString(MSG_TORRENT_NAME_KEY);
					totalSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY, 0);
					itemSize = data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, 0);
					dlrate = data.getInt(MSG_TORRENT_DOWN_RATE_KEY, 0);
					state = data.getInt(MSG_TORRENT_STATE_KEY, 3);
					// Float division, so a total of 0 gives NaN or infinity rather than an
					// exception. Example: 250 of 1000 gives 0.25.
					progress = (float) itemSize / totalSize;
					item = getVideoItemById(itemId);
					if (item != null){
						item.setDownloadedSize(itemSize);
						item.setVideoSize(totalSize);
						item.setDownloadSpeed(dlrate);
						// While the engine's update loop runs, its aggregate reports drive the
						// status bar. Otherwise HTTP progress does, with at most one status
						// broadcast every 2000 ms.
						if ((libTorrent.getInstance() == null ||
								libTorrent.getInstance().updateProgressRunning() == false) &&
								System.currentTimeMillis() - mLastReportHttpStatusTime > 2000){
							mLastReportHttpStatusTime = System.currentTimeMillis();
							mStatusDownRate = getAllHttpDownloadRate();
							mStatusUpRate = 0;
							updateStatusBar();
							try{
								N = mCallbacks.beginBroadcast();
					   			for (i = 0; i < N; i++) {
					   				mCallbacks.getBroadcastItem(i).onDownloadProcess("", "",
					   						0, 0, 0, 0, mStatusDownRate, 0, -1, -1);
					   				mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
					   			}
					   			mCallbacks.finishBroadcast();
							} catch (RemoteException e) {
								mCallbacks.finishBroadcast();
		                 		 }catch (IllegalStateException e) {
		                   			 e.printStackTrace();
		                   		 }
						}
						// A per-item broadcast goes out only when the item asks for a progress
						// save or has state 12, and 12 is reported as 8. The finished-update
						// callback is added only while the engine's update loop is not running.
						if (item.needUpdateProgress2Db() || state == 12){
							updateDownloadedProgress2Db();
							int libtorrent_state = 3;
							try{
								if (state == 12){
									libtorrent_state = 8;
								}
								N = mCallbacks.beginBroadcast();
					   			for (i = 0; i < N; i++) {
					   				mCallbacks.getBroadcastItem(i).onDownloadProcess(itemId, itemName,
					   						libtorrent_state, totalSize, 0, progress, dlrate, 0, -1, -1);
					   				if (libTorrent.getInstance() == null || 
					   						libTorrent.getInstance().updateProgressRunning() == false){
					   					mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
					   				}
					   			}
					   			mCallbacks.finishBroadcast();
							} catch (RemoteException e) {
								mCallbacks.finishBroadcast();
		                 		 }catch (IllegalStateException e) {
		                   			 e.printStackTrace();
		                   		 }
						}
					}
					break;
				case REPORT_MSG_DOWNLOAD_FINISHED:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					itemName = data.getString(MSG_TORRENT_NAME_KEY);
					itemSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
					savePath = data.getString(MSG_SAVE_PATH_KEY);
					saveDate = data.getString(MSG_SAVE_DATE_KEY);
					istorrent = data.getBoolean(MSG_IS_TORRENT_KEY);
					item = getVideoItemById(itemId);
					// The save date is read before handleDownloadVideoFinished removes the item
					// from the queue. The item object is still held, so the saved-to path read
					// after that call is the one preparetoFinishTorrent rewrote.
					if (saveDate == null && item != null){
						saveDate = item.getSaveDateString();
					}
					handleDownloadVideoFinished(itemId);
					if (savePath == null && item != null){
						savePath = item.getVideoFileSavedTo();
					}
					try{
						N = mCallbacks.beginBroadcast();
			   			for (i = 0; i < N; i++) {
			   				// The last argument is the inverse of the torrent flag, so clients
			   				// receive true for non-torrent downloads.
			   				mCallbacks.getBroadcastItem(i).onDownloadFinished(itemId, itemName,
			   						itemSize, savePath, saveDate, !istorrent);
			   			}
			   			mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
             		 }catch (IllegalStateException e) {
               			 e.printStackTrace();
               		 }
					break;
				case REPORT_MSG_PARSE_TORRENT_READY:
					data = msg.getData();
					torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					itemName = data.getString(MSG_TORRENT_NAME_KEY);
					itemDesc = data.getString(MSG_TORRENT_DESC_KEY);
					filenameArray = data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
					filesizeArray = data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
					try{
						N = mCallbacks.beginBroadcast();
			   			for (i = 0; i < N; i++) {
			   				mCallbacks.getBroadcastItem(i).onParseTorrentReady(torrentPath, itemId, itemName,
			   						itemDesc, filenameArray, filesizeArray);
			   			}
			   			mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
             		 }catch (IllegalStateException e) {
               			 e.printStackTrace();
               		 }
					break;
				case MSG_PARSE_TORRENT_REQ:
					data = msg.getData();
					torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
					if (libTorrent.getInstance() != null){
						int nRet = libTorrent.getInstance().AsyncParseTorrent(torrentPath);
						if (nRet < 0){
							itemId = "";
							itemName = "";
							itemDesc = "";
							filenameArray = data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
							filesizeArray = data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
							try{
								N = mCallbacks.beginBroadcast();
					   			for (i = 0; i < N; i++) {
					   				mCallbacks.getBroadcastItem(i).onParseTorrentReady(torrentPath, itemId, itemName,
					   						itemDesc, filenameArray, filesizeArray);
					   			}
					   			mCallbacks.finishBroadcast();
							} catch (RemoteException e) {
								mCallbacks.finishBroadcast();
		             		 }catch (IllegalStateException e) {
		               			 e.printStackTrace();
		               		 }
						}
					}
					break;
				case MSG_MANUALL_REMOVE_REQUIRED:
					data = msg.getData();
					itemName = data.getString(MSG_TORRENT_NAME_KEY);																			
					Toast.makeText(mThis, getString(R.string.manual_remove_required, itemName), Toast.LENGTH_SHORT).show();
					break;
				case MSG_START_NEXT_WAITING_TASK:
					tryStartQueuedWaitingDownload();
					break;
				case MSG_SCEDULE_ERROR_DOWNLOAD_RETRY:
					// Resets the earliest state-10 item that may still retry, then lets the queue
					// start it if a slot is free.
					DownloadItem errItem = getFirstErrorDownloadItem();
					if (errItem != null){
						errItem.getVideoItem().setState(0);
					}
					tryStartQueuedWaitingDownload();
					break;
				case MSG_START_UPDATE_THREAD_REQ:
					if (libTorrent.getInstance() != null){
						libTorrent.getInstance().startUpdateThread();
					}
					break;
						
				// stopSelf uses the saved start id, and System.exit(0) then ends the whole
				// process, so nothing after it runs.
				case MSG_COMPLETE_EXIT_PROCESS:
					mShutdwonState = SHUTDOWN_FINISHED;
					stopForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID);
					
					stopSelf(mServiceStartId);
					System.exit(0);
					break;
				case MSG_SCAN_MDEDIA_FILE:
					data = msg.getData();
					savePath = data.getString(MSG_SAVE_PATH_KEY);
					scanDownloadedMedias(savePath);
					break;
				case MSG_QUEUE_TORRENT_DOWNLOAD:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
					itemTitle = data.getString(MSG_TORRENT_NAME_KEY);
					int[] filePriorites = data.getIntArray(MSG_TORRENT_PRIORITY_LIST_KEY);
					itemDesc = data.getString(MSG_TORRENT_DESC_KEY);
					totalSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
					downloadedSize = data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
					itemState = data.getInt(MSG_TORRENT_STATE_KEY);
					canResume = data.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
					// Requeued history rows and queue requests from clients all pass through here
					// on the handler thread.
					handleQueueTorrentDownload(torrentPath, itemId, itemTitle,
							filePriorites, itemDesc, totalSize, downloadedSize, itemState, canResume);
					break;
				case REPORT_MSG_DOWNLOAD_FILES_PROGRESS:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					itemName = data.getString(MSG_TORRENT_NAME_KEY);
					fileIndex = data.getInt(MSG_TORRENT_TOTAL_PEERS_KEY);
					totalSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY, 0);
					downloaded = data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
					priority = data.getInt(MSG_TORRENT_CONNECT_PEERS_KEY, 0);
					try{
						N = mCallbacks.beginBroadcast();
			   			for (i = 0; i < N; i++) {
			   				mCallbacks.getBroadcastItem(i).onTorrentFilesProcess(itemId, itemName,
			   						fileIndex, totalSize, downloaded, priority);
			   			}
			   			mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
             		 }catch (IllegalStateException e) {
               			 e.printStackTrace();
               		 }
					break;
				case MSG_NETWORK_STATUS_CHANGED:
					handleNeworkStatusChanged();
					break;
				// For an item that was requeued first, the queue message was handled before this
				// one, so the item is found here.
				case MSG_QUEUE_SET_DETAILS_TORRENT:
					data = msg.getData();
					itemId = data.getString(MSG_TORRENT_ID_KEY);
					downloadItem = getDownloadItemById(itemId);
					if (downloadItem != null && libTorrent.getInstance() != null){
						libTorrent.getInstance().setDetailsTorrent(itemId);
					}
					break;
				// Handled even during shutdown, so clients always learn that a shutdown is in
				// progress.
				case MSG_POST_SHUTDOWN_BUSY:
					try{
						N = mCallbacks.beginBroadcast();
			   			for (i = 0; i < N; i++) {
			   				mCallbacks.getBroadcastItem(i).onShutdownBusy();
			   			}
			   			mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
             		 }catch (IllegalStateException e) {
               			 e.printStackTrace();
               		 }
					break;
				default:
					super.handleMessage(msg);
					break;
				}
        	}
        }
    };
}
