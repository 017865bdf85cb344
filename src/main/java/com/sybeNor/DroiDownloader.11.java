package com.sybeNor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import com.sybeNor.rss.RssFeedSettings;
import com.sybeNor.rss.RssItemListAdapter;
import com.sybeNor.search.SiteSettings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DroiDownloader extends ListActivity implements
        View.OnTouchListener {
    /**
     * Background threads and MyBackgroundRunnable reach the activity through this static
     * reference.
     */
    private static DroiDownloader mThis = null;
    public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
    public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
    public static String MSG_SORT_TYPE_KEY = "MSG_SORT_TYPE_KEY";
    private Handler mHandler;

    //saved pref settings
    private String mPrefDefaultDownloadPath;
    private int mPrefCheckUpdateType;

    fileListAdapter mFileListAdapter;
    private RssItemListAdapter mRssItemListAdapter;

    List<File> mCurrentFileList;
    /**
     * Filled by the listing thread. It is null when no new result is waiting.
     */
    List<File> mTmpCurrentFileList;

    RssFeedSettings mCurrentRssFeedSetting;

    /**
     * Holds one of the view codes 1 to 5 listed at updateDirTip.
     */
    private int mCurrentListView;

    private String mCurrentDir;
    boolean mDownloadingInfoTogle;

    private Torrent mDetailsTorrent; //current custom torrent file in details view
    private EditText mKeyWordsEdit = null;
    private String mLastSearchKeyWords;

    Thread mListFilesThread;
    String mUrlUpdate;
    /**
     * Epoch milliseconds of the last update check.
     */
    private long mPreLastUpdateTime;

    private ImageButton mTitleBrowseTorrent; //the btn on the title bar

    private SiteSettings mDefaultSite;
    private IaDownloaderService mService;
    private int mStatusDownRate;
    private int mStatusUpRate;
    private ListView mMainListView;

    //check the services state, must use in a new thread
    private boolean wait4ServiceReady() {
        int nTry = 0;
        // Polls every 100 ms for at most 30 tries, so it waits about 3 seconds before giving up.
        // The thread is blocked for that whole time, so callers must not run it on the UI thread.
        // It returns false if the service has not bound by then.
        while (mService == null && nTry < 30) {//wait for 3 seconds
            nTry++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return (mService!=null);
    }

    private class DroidDownloaderServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className,
                android.os.IBinder boundService) {
            // The binder is wrapped first, so the callback registration that follows has a service
            // to call. onServiceDisconnected sets it back to null, which is why callers check
            // mService.
            mService = IaDownloaderService.Stub.asInterface((IBinder)boundService);

            // Register the stat callback.
            registerServiceCbk();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    }

    private void tryParseTorrent(String result) {
        if (mService != null) {
            int nRet = -1;
            try {

                // nRet stays -1 if the remote call throws, so the progress bar shows only for a
                // non-negative result.
                nRet = mService.parseTorrent(result);
            } catch (RemoteException e2) {
                e2.printStackTrace();
            }
            if (nRet >= 0){
                setProgressBar(true);
            }
        } else {
            Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    //try to install the pic viewer and video player
    private void showAppInstallDlg(String mimeType) {
      
        // A stored 1 means the user chose "never show again". In that case only a toast is shown.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("pref_never_prompt_app_install", 0) == 1) {
            Toast.makeText(mThis, getString(R.string.need_app_to_open_type, mimeType), Toast.LENGTH_SHORT).show();
        } else {
        	String targetApk = "com.AndroidA.OnlinePlayer";
        	final String finalApk = targetApk;
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.app_install));
            alert.setMessage(getString(R.string.need_app_to_open_type, mimeType));
            alert.setPositiveButton(getString(R.string.find_app),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String httpLink = "http://market.android.com/details?id=" + finalApk;
                        	Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(httpLink));
                        	startActivity(browserIntent);
                        }
            });
            alert.setNeutralButton(getString(R.string.never_show_again),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            SharedPreferences.Editor editor = myPrefs.edit();
                            editor.putInt("pref_never_prompt_app_install", 1);
                            editor.commit();             
                        }
            });
            
            alert.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                              ;
                        }
            });
            alert.show();
        }
    }

    // open the file with an app that can view its type
    private void tryPlayMedia(String filePath) {
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            Intent viewIntent = new Intent();
            viewIntent.setAction(android.content.Intent.ACTION_VIEW);
            String mimeType = "*/*";
            int extPos = filePath.lastIndexOf(".");
            if (extPos > 0 && extPos < (filePath.length() - 1)) {
                String ext = filePath.substring(extPos + 1);
                mimeType = MyUtils.getMimeTypeForExt(ext);
            }
            viewIntent.setDataAndType(Uri.fromFile(file), mimeType);

            // Media files with no viewer go straight to the install dialog without trying
            // startActivity. Other files try startActivity and show a toast if it fails.
            if (MyUtils.isMediaFiles(filePath) && !canViewMideaType(viewIntent, mimeType)) {
                showAppInstallDlg(mimeType);
            } else {
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    if (MyUtils.isMediaFiles(filePath))
                        showAppInstallDlg(mimeType); //don't try to install new app for non-media files
                    else
                        Toast.makeText(mThis, getString(R.string.need_app_to_open_type, mimeType), Toast.LENGTH_SHORT).show();
                }

                return;
            }
        }

    }

   /**
    * View codes are: 1 online search, 2 downloading, 3 file browser, 4 downloaded, 5 RSS. Any
    * other value leaves the title empty.
    */
   private void updateDirTip() {
        	String sDir = "";
        	if (mCurrentListView == 1){
        		sDir = "" + mDefaultSite.getName() + " " + getString(R.string.online_search_view) + mLastSearchKeyWords;
        	}else if (mCurrentListView == 2){
        		// The toggle switches the downloading title between the download path and the
        		// current down/up rates.
        		if (mDownloadingInfoTogle){
        			sDir = getString(R.string.downloading_view) + "(" + mPrefDefaultDownloadPath + ")";
        		}else{
                    sDir = getString(R.string.downloading_view) + getString(R.string.status_bar_info2,MyUtils.fileSizeToString(mStatusDownRate),MyUtils.fileSizeToString(mStatusUpRate));
        		}
        	}else if (mCurrentListView == 3){
        		sDir = getString(R.string.add_torrent_view) + mCurrentDir;
        	}else if (mCurrentListView == 4){
        		sDir = getString(R.string.downloaded_view) + "(" + mPrefDefaultDownloadPath + ")";
        	}else if (mCurrentListView == 5){
        		if (mCurrentRssFeedSetting != null)
        			sDir = getString(R.string.pref_rss_settings) + "(" + mCurrentRssFeedSetting.getName() + ")";
        		else
        			sDir = getString(R.string.pref_rss_settings);
        	}

        	setNewTitle(sDir);
    }

    // the browse button on the title bar switches to the file list view
    private void initBrowseTorrentHanlder() {
        if (mTitleBrowseTorrent != null) {
            mTitleBrowseTorrent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // mKeyWordsEdit must already exist when this button is clicked.
                    if (mKeyWordsEdit.isShown()) {
                        showSoftKeyboard(false);
                        mKeyWordsEdit.setVisibility(View.GONE);
                    }
                    if (mDetailsTorrent != null) {
                        mDetailsTorrent = null;
                        updateDetailsTorrent();
                    }
                    setFileListView();
                }
            });
        }
    }

	void setFileListView() {
		if (mFileListAdapter == null) {
			mFileListAdapter = new fileListAdapter(mThis, mCurrentFileList);
		}
		mMainListView.setAdapter(mFileListAdapter);
		// The view code must be set before updateDirTip so the title reflects the file browser.
		// The adapter is created once and reused.
		mCurrentListView = 3;
		updateTabFocus();
		updateDirTip();
		refreshFilesViewInThread(mCurrentDir);
	}

    private void postThreadSaveSortType(int sortType) {
		Bundle data = new Bundle();
		data.putInt(MSG_SORT_TYPE_KEY, sortType);
		Message msg = new Message();
		// Message 11 is not sent to mHandler. It runs on a new thread through
		// MyBackgroundRunnable.
		msg.what = 11;
		msg.setData(data);
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
    
    private void postShowFileListView() {
        Message msg = new Message();
        // Sent from the listing thread so that showFileListView runs on the UI thread.
        msg.what = 10;
        mHandler.sendMessage(msg);
    }

    private void postAutoAddTorrentTask(String filePath, String title) {

        Bundle data = new Bundle();
        data.putString(MSG_TORRENT_PATH_KEY, filePath);
        data.putString(MSG_TORRENT_NAME_KEY, title);

        Message msg = new Message();
        // Message 15 carries the torrent path and name to the handler.
        msg.what = 15;
        msg.setData(data);
        //run on ui thread
        mHandler.sendMessage(msg);
    }

    private void refreshFilesViewInThread(String dirPath) {
        final String tmpDirPath = dirPath;
        // Only one listing runs at a time. A request made while one is alive is dropped with a
        // toast, not queued.
        if (mListFilesThread != null && mListFilesThread.isAlive()) { //only one live thread a time
            try {
                Toast.makeText(this, getString(R.string.busy_list_files), Toast.LENGTH_SHORT)
                        .show();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            mListFilesThread = new Thread("listfile") {
                @Override
                public void run() {

                    String currentDir = tmpDirPath;
                    File fileDir = new File(tmpDirPath);

                    // If the path is missing or is not a directory, nothing is posted and
                    // mCurrentDir keeps its old value.
                    if (fileDir.exists() && fileDir.isDirectory()) {
                        // Results are built in the temporary list and swapped in on the UI thread
                        // by showFileListView. This keeps the adapter's data from being replaced
                        // from this thread.
                        mTmpCurrentFileList = new ArrayList<File>();
                        File[] fileList = fileDir.listFiles();
                        // listFiles() returns null on an I/O error or when the directory can't be
                        // read. In that case an empty list is shown.
                        if (fileList != null) {
                            try {
                                // Directories sort before files, and each group sorts by
                                // lower-cased name. For example, files "b.txt" and "a.txt" with
                                // directories "C" and "d" become C, d, a.txt, b.txt. Entries that
                                // are neither a directory nor a regular file compare equal to
                                // everything.
                                Arrays.sort(fileList, new Comparator<File>() {
                                    public int compare(File f1, File f2) {
                                        if ((f1.isDirectory() && f2.isDirectory())
                                                || (f1.isFile() && f2.isFile())) {
                                            return f1.getName().toLowerCase().compareTo(
                                                    f2.getName().toLowerCase());
                                        } else if (f1.isDirectory() && f2.isFile()) {
                                            return -1;
                                        } else if (f1.isFile() && f2.isDirectory()) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                });
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }

                            for (int i = 0; i < fileList.length; ++i) {
                                if (fileList[i].isDirectory() || fileList[i].isFile()) {
                                    // showFileListView sets this list to null once it has taken
                                    // the result. If that happens mid-loop, the thread exits
                                    // without updating mCurrentDir or posting.
                                    if (mTmpCurrentFileList == null) {
                                        return;
                                    }
                                    mTmpCurrentFileList.add(fileList[i]);
                                }
                            }
                        }

                        // mCurrentDir changes only after a listing succeeds, so the back key
                        // always climbs from the last directory actually shown.
                        mCurrentDir = currentDir;
                        postShowFileListView();
                    }
                }
            };

            mListFilesThread.start();
        }
    }

    //run on ui thread
    private void showFileListView() {
        updateDirTip();
        if (mFileListAdapter != null && mTmpCurrentFileList != null) {
            // The new list becomes the current one. Clearing the temporary list means a later,
            // stale listing cannot be applied twice.
            mCurrentFileList = mTmpCurrentFileList;
            mTmpCurrentFileList = null;
            mFileListAdapter.replace(mCurrentFileList);
        }
        invalidateListView();
    }

    void invalidateCategoryView() {
        // Requires mFileListAdapter to exist. It is created in setFileListView.
        mFileListAdapter.notifyDataSetChanged();
        mFileListAdapter.notifyDataSetInvalidated();
        mMainListView.invalidate(); //redraw

    }

    /**
     * Returns true when the back key was consumed. False lets onKeyDown pass the key to the
     * default handling.
     */
    private boolean handleKeyReturn() {
        boolean bHandled = false;

        // leaving the details view of any other list
        if (mCurrentListView != 2 && mCurrentListView != 4 && mDetailsTorrent != null) {
            mDetailsTorrent = null;
            updateDetailsTorrent();
        }

        if (mCurrentListView == 3){
        	String backDir;
    	    // At the root, back leaves the file browser for the downloading view instead of
    	    // climbing further.
    	    if (mCurrentDir.equals("/")) {
    	    	setDownloadingView();
    	    	invalidateListView();
    	    	bHandled = true;
    	    }else{
    	    	if (mCurrentDir.lastIndexOf("/") < 0) {
    	    		backDir = "/";
    	    	}else{
    	    		// Strips the last path segment. For example, "/sdcard/Download" becomes
    	    		// "/sdcard", and "/sdcard" becomes "", which the next check turns into "/".
    	    		backDir = mCurrentDir.substring(0, mCurrentDir.lastIndexOf("/"));
    	    	}
                
    	        if (backDir == null || backDir.length() == 0){
    	        	backDir = "/";
    	        }
    	    	refreshFilesViewInThread(backDir);
    	    	bHandled = true;
            }
        }else if (mCurrentListView == 1){
        	if (mKeyWordsEdit.isShown()){
        		mKeyWordsEdit.setVisibility(View.GONE);
        		showSoftKeyboard(false);
        		bHandled = true;
        	}else{
        		setDownloadingView();
                invalidateListView();
        		bHandled = true;
        	}
        }else{
        	// In the downloading view, back is consumed only to close details. Otherwise it falls
        	// through to the default behaviour.
        	if (mCurrentListView == 2) {//downloading list
        		if (mDetailsTorrent != null){
        			mDetailsTorrent = null;
        			updateDetailsTorrent();
        			setDownloadingView();
                    invalidateListView();
        			bHandled = true;
        		}
        	}else if (mCurrentListView == 4) {//downloaded list
        		if (mDetailsTorrent != null){
        			mDetailsTorrent = null;
        			updateDetailsTorrent();
        			setDownloadedView();
                    invalidateListView();
        			bHandled = true;
        		}else{
        			setDownloadingView();
                    invalidateListView();
        			bHandled = true;
        		}
        	}else if (mCurrentListView == 5) {//rss list
        		// Inside a feed, back returns to the feed list. From the feed list it goes to the
        		// downloading view.
        		if (mCurrentRssFeedSetting != null){
        			mCurrentRssFeedSetting = null;
        			mRssItemListAdapter = null;
        			setRssView();
                    invalidateListView();
        			bHandled = true;
        		}else{
        			setDownloadingView();
                    invalidateListView();
               		bHandled = true;
        		}
        	}
        	
        	
        }
        
        return bHandled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
         
            case KeyEvent.KEYCODE_BACK:
                 // An unhandled back key breaks out of the switch and reaches super.onKeyDown.
                 if (handleKeyReturn())
                	return true;
            	break;
            // The search key is handled here and then still passed to super.onKeyDown.
            case KeyEvent.KEYCODE_SEARCH:
                
            	handleSearchClick(false);
            	break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
   }

 // show  new version release dialog
    private void showAdownloaderNewInstallDlg() {
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("pref_never_prompt_adownloader_new_install", 0) != 1) {
        	String targetApk = "com.AndroidA.DroiDownloader";
        	final String finalApk = targetApk;
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.adownloader_new));
            alert.setMessage(getString(R.string.adownloader_new_details));
            alert.setPositiveButton(getString(R.string.install_now),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String httpLink = "http://market.android.com/details?id=" + finalApk;
                        	Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(httpLink));
                        	startActivity(browserIntent);
                        }
            });
            alert.setNeutralButton(getString(R.string.never_show_again),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            SharedPreferences.Editor editor = myPrefs.edit();
                            editor.putInt("pref_never_prompt_adownloader_new_install", 1);
                            editor.commit();             
                        }
            });
            
            alert.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                              ;
                        }
            });
            alert.show();
        }
    }

    private void showOnFirstRun() {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(
                getBaseContext());

        if (myPrefs.getString("pref_first_run_key_new", "").compareTo("1.0.0.0") != 0) {
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putString("pref_first_run_key_new", "1.0.0.0");
            editor.commit();
            showHelp();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.history_title));
            alert.setMessage(getString(R.string.history_txt));
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ;
                }
            });
            alert.show();
        }
    }

    private void checkUpdate() {
        if (mPrefCheckUpdateType != 4) { //if not disabled
            // 86400 * 1000 ms is one day. A check runs only when the last one is more than a day
            // old.
            Date nextScheduledDate = new Date(mPreLastUpdateTime + 86400 * 1000L);
            Date todayDate = new Date();

            if (nextScheduledDate.before(todayDate)) {
                // The check time is saved before the fetch starts, so a failed fetch still waits a
                // full day before retrying.
                mPreLastUpdateTime = todayDate.getTime();
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(
                        getBaseContext());
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putLong("last_update_check_date", mPreLastUpdateTime);
                editor.commit();

                // exec mUrlUpdate
                Thread checkTrhead = new Thread("checkupdate") {
                    @Override
                    public void run() {
                        Http mHttp = new Http(mThis, false);
                        URL url = null;

                        try {
                            url = new URL(mUrlUpdate);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }

                        String webContent = mHttp.downloadWebpage(url, true);

                        //check if need update
                        if (webContent != null && webContent.length() > 0) {
                            // The response is expected to hold "version=...;" and "url=...;".
                            // Without a version nothing happens.
                            String latestVersion = MyUtils.copyBetween(webContent, "version=", ";");
                            String urlLink = MyUtils.copyBetween(webContent, "url=", ";");

                            if (latestVersion == null || latestVersion.length() == 0) {
                                return;
                            }
                            latestVersion = latestVersion.replace(".", "");
                            String currVersion = "1.0.0.0".replace(".", "");

                            Integer latestVersionInt = null;
                            Integer currentVersionInt = null;
                            try {
                                latestVersionInt = new Integer(latestVersion);
                                currentVersionInt = new Integer(currVersion);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (latestVersionInt != null && currentVersionInt != null
                                    && latestVersionInt.intValue() > currentVersionInt.intValue()) {

                                Bundle data = new Bundle();
                                data.putString("NEW_VERSION", latestVersion);
                                data.putString("URL_LINK", urlLink);
                                Message msg = new Message();
                                msg.what = 19;
                                msg.setData(data);
                                //run on ui thread
                                mThis.mHandler.sendMessage(msg);
                            }
                        }
                    }

                };

                checkTrhead.start();
            }
        }
    }

    class MainScreenGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;

        private static final int SWIPE_MAX_OFF_PATH = 250;

        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDoubleTap(MotionEvent event) {
          
            // Returning false leaves double taps unconsumed.
            return false;
        }

        // swipes are recognized but not acted on
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // Either event can be null, and that case counts as no fling.
            if (e1 == null || e2 == null) {
                return false;
            }
            
            // More than 250 px of vertical drift means the gesture is not a horizontal swipe.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }

            boolean bNext = true;

            int swipeCheck = 1;
            if (swipeCheck == 0) {
                return false;
            } else if (swipeCheck == 1) {
                // A swipe needs over 120 px of horizontal travel and over 200 px/s of horizontal
                // speed. A leftward swipe sets bNext to true.
                if (   e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE 
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    bNext = true;
                } else if (   e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE 
                           && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    bNext = false;
                } else {
                    return false;
                }
            } else {
                if (   e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    bNext = false;
                } else if (   e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                           && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    bNext = true;
                } else {
                    return false;
                }
            }

            return false;
        }
    }

    private static class MyBackgroundRunnable implements Runnable {
		Message mMsg = null;

		public MyBackgroundRunnable(Message msg) {
			mMsg = msg;
		}

		@Override
		public void run() {
			// This runnable is static and reaches the activity only through mThis. It does nothing
			// when mThis is null.
			if (mThis != null) {
				switch (mMsg.what) {

				case 11: {
					Bundle data = mMsg.getData();
					int sortType = data.getInt(MSG_SORT_TYPE_KEY);
					mThis.saveSortPreferences();
					break;
				}
				default:
					break;
				}
			}
		}
	}

	private class torrentFiles {
		private String mCurrentDir;
		private String[] mFileList;
		
		torrentFiles(String[] files) {
			mFileList = files;
		}

		public void enterDir(String dir) {
			mCurrentDir = mCurrentDir + dir;
		}
		
		public String[] listFiles() {
			return null;
		}
	}
}
