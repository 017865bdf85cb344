package com.sybeNor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.sybeNor.rss.RssFeedSettings;
import com.sybeNor.search.ISearchAdapter;
import com.sybeNor.search.SiteSettings;
import com.sybeNor.util.SelectableArrayAdapter;
import java.util.ArrayList;
import java.util.List;

public class DroiDownloader extends ListActivity implements View.OnTouchListener {

	private static DroiDownloader mThis = null;
	private ImageButton mAddNew;
	private Torrent mDetailsTorrent;
	private ImageButton mButtonPauseResume;
	private ImageButton mButtonStartStop;
	private ImageButton mButtonRemoveTask;
	private ImageButton mButtonRemoveTaskFiles;
	private ImageButton mTitleRss;
	private ImageButton mTitleShowDownloaded;
	private ImageButton mTitleShowDownloading;
	private ImageButton mTitleSetting;
	private ImageButton mTitleShutdown;
	private EditText mKeyWordsEdit = null;
	private int mCurrentListView;
	private int mPrefConnectionType;
	ConnectivityManager mConnectMgr;
	ClipboardManager mClipboard;
	RssFeedSettings mEditingRssFeed;
	private TfileListAdapter mFilesAdapterTmp;
	private boolean mTempDisableRefreshSelectTotal;
	private String mPrefDefaultDownloadPath;
	private String mSelectTorrentPath;
	private String mSelectTorrentId;
	private String mSelectTorrentTitle;
	private String  mSelectTorrentDesc;
	private String[] mSelectTorrentFileList;
	private long[] mSelectTorrentSizeList;
	private SiteSettings mDefaultSite;
	private String mLastSearchKeyWords;
	private ISearchAdapter mCurrentSearchAdapter;
	private IaDownloaderService mService;

	
	/**
	 * Fills the file-selection dialog from the pending mSelect* fields. It leaves the dialog
	 * untouched unless path, id and title are non-empty and, for anything but a magnet link, the
	 * file list is non-empty. Magnet links carry no file or size lists.
	 */
	private void prepareSelectTorrentDlg(Dialog dialog)
	{
		if (mThis == null)
			return;
		
		if (mSelectTorrentPath == null
				|| mSelectTorrentPath.length() == 0
				|| mSelectTorrentId == null
				|| mSelectTorrentId.length() == 0
				|| mSelectTorrentTitle == null
				|| mSelectTorrentTitle.length() == 0 
				|| (!mSelectTorrentPath.startsWith("magnet:") 
						&& (mSelectTorrentFileList == null || mSelectTorrentFileList.length == 0)))
		{
			return;
		}
		
		// Cleared before the new adapter is built, so selection callbacks fired meanwhile never
		// refresh against the previous dialog's adapter.
		mFilesAdapterTmp = null;
		
		//Theme setting
		setSelectDlgTheme(dialog);

		TextView nameView = (TextView)dialog.findViewById(R.id.select_tfiles_name_id);
		nameView.setText(mSelectTorrentTitle);
		// Magnet links are recognised only by the exact, case-sensitive "magnet:" prefix.
		if (mSelectTorrentPath.startsWith("magnet:"))
		{
			// Prefix the title of magnet links
			nameView.setText(getString(R.string.magnetlink) + "\n" + mSelectTorrentTitle);
		}

		// Compute total size of all files
		long sizeTotal = 0;
		int numberFiles = 0;
		
		if (!mSelectTorrentPath.startsWith("magnet:"))
		{
			// Loops over the file list but indexes the size list, so the two arrays are parallel
			// and the size list must be at least as long.
			for (int i=0; i<mSelectTorrentFileList.length; i++)
			{
				sizeTotal += mSelectTorrentSizeList[i];
			}
			numberFiles = mSelectTorrentSizeList.length;
		}
		// Final copies so the anonymous listeners below can capture the totals.
		final long sizeTotalFinal = sizeTotal;
		final int totalNumberFiles = numberFiles;

		final TextView sizeView = (TextView)dialog.findViewById(R.id.select_tfiles_size_id);
		if (!mSelectTorrentPath.startsWith("magnet:"))
			sizeView.setText("("+MyUtils.fileSizeToString(sizeTotal)+")");

		TextView commentView = (TextView)dialog.findViewById(R.id.select_tfiles_comment_id);
		// Overwrites the stored description. A 200-character text becomes its first 128 characters
		// plus "...", 131 in all.
		if (mSelectTorrentDesc.length() > 128)
			mSelectTorrentDesc = mSelectTorrentDesc.substring(0, 128) + "...";
		commentView.setText(mSelectTorrentDesc);
		List<TfileItem> fileList = new ArrayList<TfileItem>();
		
		if (!mSelectTorrentPath.startsWith("magnet:"))
		{
			for(int i=0; i<mSelectTorrentFileList.length; i++)
			{
				String name = mSelectTorrentFileList[i];
				if (name.contains("/"))
				{
					// Keeps only the last path segment, so "dir/sub/a.mkv" shows as "a.mkv". A
					// name ending in "/" is kept whole.
					if (name.lastIndexOf("/") < name.length() - 1)
					{
						name = name.substring(name.lastIndexOf("/")+1, name.length());
					}
				}				
	
				TfileItem item = new TfileItem(name, mSelectTorrentSizeList[i]);
				fileList.add(item);
			}
		}

		// Clearing on dismiss means a later preparation returns at the entry guard unless a new
		// torrent has been selected.
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				mSelectTorrentPath = null;
				mSelectTorrentId = null;
				mSelectTorrentTitle = null;
				mSelectTorrentDesc = null;
				mSelectTorrentFileList = null;
				mSelectTorrentSizeList = null;
			}
			
		});
		
		SelectableArrayAdapter.OnSelectedChangedListenerEx listener = new SelectableArrayAdapter.OnSelectedChangedListenerEx(){
			public void onSelectedResultsChangedEx(int position, boolean selected) {
				// Refresh folder total size
				if (mSelectTorrentPath.startsWith("magnet:"))
				{
					return;
				}
				// Reads the shared mFilesAdapterTmp, not filesAdapter, because this listener
				// exists before the adapter does.
				if (!mTempDisableRefreshSelectTotal || mFilesAdapterTmp != null)
				{
					refreshSelectSummary(sizeTotalFinal, totalNumberFiles, mFilesAdapterTmp, sizeView);
				}			
			}
		};
			
		final TfileListAdapter filesAdapter = new TfileListAdapter(mThis, fileList, listener);
		mFilesAdapterTmp = filesAdapter;
		LinearLayout toolbar = (LinearLayout)dialog.findViewById(R.id.select_tfiles_tool_bar);
		final ListView filesView = (ListView)dialog.findViewById(R.id.select_tfiles_list_id);
		filesView.setAdapter(filesAdapter);
		
		if (mSelectTorrentPath.startsWith("magnet:"))
		{
			// Magnet links have no file list to select from
			filesView.setVisibility(View.GONE);
			toolbar.setVisibility(View.GONE);
		}else
		{
			filesView.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.VISIBLE);
		}

		// Auto pre-checked some files
		autoCheckedList(filesAdapter, filesView);
		
		// Refresh selected total
		refreshSelectSummary(sizeTotalFinal, totalNumberFiles, filesAdapter, sizeView);

		ImageButton buttonBack = (ImageButton)dialog.findViewById(R.id.upper_folder_id);
		buttonBack.setVisibility(View.GONE);
		
		ImageButton buttonAuto = (ImageButton)dialog.findViewById(R.id.select_auto_id);
		buttonAuto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelectTorrentPath.startsWith("magnet:"))
				{
					return;
				}
				// The flag is raised only around the bulk change, and a single refresh follows it.
				mTempDisableRefreshSelectTotal = true;
				autoCheckedList(filesAdapter, filesView);
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummary(sizeTotalFinal, totalNumberFiles, filesAdapter, sizeView);			
			}
		});

		ImageButton buttonAll = (ImageButton)dialog.findViewById(R.id.select_all_id);
		buttonAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelectTorrentPath.startsWith("magnet:"))
				{
					return;
				}
				mTempDisableRefreshSelectTotal = true;
				for(int i=0; i<filesAdapter.getCount(); i++)
				{
					filesAdapter.itemChecked(filesAdapter.getItem(i), true);
				}
				filesView.invalidateViews();
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummary(sizeTotalFinal, totalNumberFiles, filesAdapter, sizeView);			
			}
		});

		ImageButton buttonNone = (ImageButton)dialog.findViewById(R.id.select_none_id);
		buttonNone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelectTorrentPath.startsWith("magnet:"))
				{
					return;
				}
				
				mTempDisableRefreshSelectTotal = true;
				for(int i=0; i<filesAdapter.getCount(); i++)
				{
					filesAdapter.itemChecked(filesAdapter.getItem(i), false);
				}
				filesView.invalidateViews();
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummary(sizeTotalFinal, totalNumberFiles, filesAdapter, sizeView);			
			}
		});

		Button buttonOk = (Button)dialog.findViewById(R.id.select_tfiles_download_id);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Repeats the entry guard because the selection fields are nulled when the dialog
				// is dismissed.
				if (mSelectTorrentPath == null
						|| mSelectTorrentPath.length() == 0
						|| mSelectTorrentId == null
						|| mSelectTorrentId.length() == 0
						|| mSelectTorrentTitle == null
						|| mSelectTorrentTitle.length() == 0 
						|| (!mSelectTorrentPath.startsWith("magnet:") 
								&& (mSelectTorrentFileList == null || mSelectTorrentFileList.length == 0)))
				{
					return;
				}

				// Check selected files
				List<TfileItem> fileSelected = filesAdapter.getSelected();
				// Magnet links skip this check since they have no file list.
				if (!mSelectTorrentPath.startsWith("magnet:") && fileSelected.size() == 0)
				{
					Toast.makeText(mThis, getString(R.string.select_at_least_one_file), Toast.LENGTH_SHORT).show();
					return;
				}

				// Check single file size limit and available space
				long nTotalSize = 0;
				// The L suffixes keep the product in long arithmetic: 4 * 1024^3 = 4294967296
				// bytes, which as int arithmetic would overflow to 0.
				long ANDROID_MAX_SUPPORT_FILE_SIZE = (4L*1024L*1024L*1024L);
				int nTargetDirFileSystemType = MyUtils.GetFsType(mPrefDefaultDownloadPath);
				for(int i=0; i<fileSelected.size(); i++)
				{
					// The per-file limit applies only when GetFsType returns 2 or less; any other
					// type accepts files of any size.
					if (nTargetDirFileSystemType <= 2)
					{
						if (fileSelected.get(i).getSize() > ANDROID_MAX_SUPPORT_FILE_SIZE)
						{
							Toast.makeText(mThis, getString(R.string.file_size_too_large), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					nTotalSize += fileSelected.get(i).getSize();
				}
				
				long freeSpace = MyUtils.getFreeSpace(mPrefDefaultDownloadPath);
				// The space check runs only when freeSpace is positive. Zero skips it silently,
				// and a negative value shows a warning but still lets the download proceed.
				if (freeSpace > 0 && nTotalSize > freeSpace)
				{
					Toast.makeText(mThis, getString(R.string.total_size_exceed_free_space), Toast.LENGTH_SHORT).show();
					return;
				}
				if (freeSpace < 0)
				{
					Toast.makeText(mThis, getString(R.string.free_space_check_failed), Toast.LENGTH_SHORT).show();
				}

				// Stays null for magnet links. Otherwise there is one entry per adapter item in
				// list order, 1 for checked and 0 for unchecked; three files with the second
				// unchecked give {1,0,1}.
				int[] filePriorities = null;
				if (!mSelectTorrentPath.startsWith("magnet:"))
				{
					//Build file selection priorities array
					filePriorities = new int[filesAdapter.getCount()];
					for(int i=0; i<filePriorities.length; i++)
					{
						if (filesAdapter.isItemChecked(filesAdapter.getItem(i)))
							filePriorities[i] = 1;
						else
							filePriorities[i] = 0;
					}
				}				

				// With no usable network or no bound service nothing is queued, yet the dialog
				// still closes below. A negative nRet likewise closes it with no message.
				if (checkNetwork(true) && mService != null)
				{
					try {
						int nRet = mService.queueTorrentDownload(
								mSelectTorrentPath, 
								mSelectTorrentId, 
								mSelectTorrentTitle, 
								filePriorities);
					
						if (nRet >= 0)
						{
							// Tell the user the download was added to the queue
							Toast.makeText(mThis, getString(R.string.download_is_queued), Toast.LENGTH_SHORT).show();
						}
					} catch (RemoteException e) {
						// A failed remote call is only logged, and the dialog still closes.
						e.printStackTrace();
					}
				}

				// Set mFilesAdapterTmp = null
				mFilesAdapterTmp = null;
				
				// Dismiss dialog
				removeDialog(1);
			}
		});


		Button buttonCancel = (Button)dialog.findViewById(R.id.select_tfiles_cancel_id);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Set mFilesAdapterTmp = null
				mFilesAdapterTmp = null;

				// Only cancel deletes the temporary torrent file. The download button passes that
				// path to the service instead.
				removeTmpTorrentFile(mSelectTorrentPath);

				// Dismiss dialog
				removeDialog(1);
			}
		});
	}
	
	private void initShowDownloadingHanlder()
	{
		if (mTitleShowDownloading != null)
		{
			mTitleShowDownloading.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					// Hide the keyboard while the search field still holds focus, because
					// showSoftKeyboard acts on the focused view.
					if (mKeyWordsEdit.isShown())
					{
						showSoftKeyboard(false);
						mKeyWordsEdit.setVisibility(View.GONE);
					}
					if (mDetailsTorrent != null)
					{
						// Clearing the selected torrent first lets updateDetailsTorrent show the
						// details panel empty.
						mDetailsTorrent = null;
						updateDetailsTorrent();
					}
					setDownloadingView();
				}
			});
		}
	}

	private void initShowDownloadedHanlder()
	{
		if (mTitleShowDownloaded != null)
		{
			mTitleShowDownloaded.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mKeyWordsEdit.isShown())
					{
						showSoftKeyboard(false);
						mKeyWordsEdit.setVisibility(View.GONE);
					}
					if (mDetailsTorrent != null)
					{
						mDetailsTorrent = null;
						updateDetailsTorrent();
					}			
					setDownloadedView();
				}
			});
		}
	}

	private void initTitleRssHandler() {
		if (mTitleRss != null) {
			mTitleRss.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mKeyWordsEdit.isShown()) {
						showSoftKeyboard(false);
						mKeyWordsEdit.setVisibility(View.GONE);
					}
					if (mDetailsTorrent != null) {
						mDetailsTorrent = null;
						updateDetailsTorrent();
					}
					setRssView();
				}
			});
		}
	}

	/**
	 * Does nothing when no view has focus.
	 */
	private void showSoftKeyboard(boolean bShow)
	{
		View focusView = getCurrentFocus();
		if (focusView != null)
		{
			InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (bShow)
            	inputManager.showSoftInput(focusView, 0);
            else
            	inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * With mPrefConnectionType 1 the active network must be Wi-Fi. Otherwise any connected network
	 * is enough. No manager or no active network always gives false.
	 */
	private boolean checkNetwork(boolean showTip)
	{
		if (mConnectMgr == null)
		{
			if (showTip)
	    		Toast.makeText(DroiDownloader.mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			return false;
		}

		NetworkInfo netInfo = mConnectMgr.getActiveNetworkInfo();
		if (netInfo == null)
		{
			if (showTip)
				Toast.makeText(DroiDownloader.mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			return false;
		}

		int netType = netInfo.getType();
		netInfo.getSubtype();

		if (mPrefConnectionType == 1)
		{
			if (netType != ConnectivityManager.TYPE_WIFI)
	        {
				if (showTip)
					Toast.makeText(DroiDownloader.mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
				return false;
			}
	        else
	        {
	            if (!netInfo.isConnected())
	            {
	    			Toast.makeText(DroiDownloader.mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
	    			return true;
	            }       
	        }
		} 
		else {
			if (!netInfo.isConnected())
	        {
				if (showTip)
					Toast.makeText(DroiDownloader.mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				return false;
	        }   
		}
		return true;		
	}

	private void initTitleShutdownHandler() {
		if (mTitleShutdown != null) {
			mTitleShutdown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis);
					confirmDlg.setIcon(R.drawable.icon_shutdown);
					confirmDlg.setTitle(getString(R.string.shutdown));
					confirmDlg.setMessage(R.string.confirm_shutdown);
					confirmDlg.setPositiveButton(R.string.shutdown, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							shutdownApp();
						}
					});
					confirmDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					confirmDlg.show();
				}
			});
		}
	}

	/**
	 * Can return null, so callers must check.
	 */
	public static DroiDownloader getInstance() {
		return mThis;
	}
	
	private void initTitleSettingHandler() {
		if (mTitleSetting != null) {
			mTitleSetting.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent settingIntent = new Intent();
					settingIntent.setClass(mThis, SettingsActivity.class);
					startActivityForResult(settingIntent, 1);
				}
			});
		}
	}

	private void initAddNewHandler() {
		if (mAddNew != null) {
			mAddNew.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mCurrentListView == 2) {
						String urlLink = "";
						if (mClipboard != null)
							try {
								// getText returns a CharSequence. A non-String value fails the
								// cast and leaves urlLink empty.
								urlLink = (String)mClipboard.getText();
							} catch (ClassCastException e) {
								e.printStackTrace();
							}
						if (urlLink == null)
							urlLink = "";
						String strTitle = Uri.decode(urlLink);
						if (strTitle.lastIndexOf("/") < strTitle.length() - 1)
							strTitle = strTitle.substring(strTitle.lastIndexOf("/") + 1);

						showHttpDownloadDlg(urlLink, strTitle);
					} else if (mCurrentListView == 5) {
						String name = mDefaultSite.getName() + " " + mLastSearchKeyWords;

						String url = "";
						
						if (mCurrentSearchAdapter != null)
							url = mCurrentSearchAdapter.buildRssFeedFromSearch(mLastSearchKeyWords);
						// The clipboard is consulted only when the search adapter yields no feed
						// URL.
						if ((url == null || url.length() == 0) && mClipboard != null)
							try {
								url = (String)mClipboard.getText();
							} catch (ClassCastException e) {
								e.printStackTrace();
							}
						if (url == null)
							url = "";

						// create dummy subscription & edit
						mEditingRssFeed = new RssFeedSettings("", name, url, false, 0, "", "NA", 0, 0, 0, "");
						showDialog(3);
					}
				}
			});
		}
	}


	private void initPauseResumeHandler()
	{
		if (mButtonPauseResume != null)
			{
				mButtonPauseResume.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						if (mDetailsTorrent != null)
							exePauseResumeTorrent(mDetailsTorrent);
					}
				});
			}
	}
	
	private void initStartStopHandler()
	{
		if (mButtonStartStop != null)
			{
				mButtonStartStop.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						// Truncation means partDone 0.999 gives 99, which does not qualify. Only a
						// full 1.0 or seeding status moves the task.
						if (mDetailsTorrent != null && (mDetailsTorrent.getStatusCode() == TorrentStatus.Seeding || (int)(mDetailsTorrent.getPartDone() * 100) == 100))
							transfer2Downloaded(mDetailsTorrent);
					}
				});
			}
	}
	
	private void initRemoveTaskHandler()
	{
		if (mButtonRemoveTask != null)
			{
				mButtonRemoveTask.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						if (mDetailsTorrent != null)
							confirm2Delete(mDetailsTorrent, 0);
					}
				});
			}
	}
	
	
	private void initRemoveTaskFilesHandler()
	{
		if (mButtonRemoveTaskFiles != null)
			{
				mButtonRemoveTaskFiles.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						// Differs from the remove-task handler only in the flag passed to
						// confirm2Delete.
						if (mDetailsTorrent != null)
							confirm2Delete(mDetailsTorrent, 1);
					}
				});
			}
	}

}
