package com.sybeNor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sybeNor.ifies.Item;
import com.sybeNor.rss.RssFeedListAdapter;
import com.sybeNor.rss.RssFeedSettings;
import com.sybeNor.rss.RssItemListAdapter;
import com.sybeNor.search.ISearchAdapter;
import com.sybeNor.search.ISearchCallback;
import com.sybeNor.search.SearchException;
import com.sybeNor.search.SearchFactory;
import com.sybeNor.search.SearchResult;
import com.sybeNor.search.SearchSettings;
import com.sybeNor.search.SiteSettings;
import com.sybeNor.util.SelectableArrayAdapter;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class DroiDownloader extends ListActivity implements View.OnTouchListener
{
	/**
	 * Static reference to the current activity, used as the Context for toasts and dialogs inside
	 * callbacks and the handler.
	 */
	private static DroiDownloader mThis = null;

	
	private final int VIEW_SEARCH = 1;
	private final int VIEW_TORRENT = 2;
	private final int VIEW_FILE_LIST = 3;
	private final int VIEW_DOWNLOADED = 4;
	private final int VIEW_RSS_FEEDS = 5;
	private int mCurrentListView = VIEW_TORRENT;
	private int mStatusDownRate = 0;
	private int mStatusUpRate = 0;
	private ListView mMainListView = null;
	private ListView mDetailsTorrentListView = null;
	private LinearLayout mDetailsLayout = null;
	List<Torrent>[] views = new List[4];
	String activeLabel = null;
	private Torrent mDetailsTorrent = null;
	private final int USE_WIFI_ONLY = 1;
	private final int USE_ALL_NETWORKS = 2;
	private int mPrefConnectionType = USE_ALL_NETWORKS;
	ConnectivityManager mConnectMgr = null;

	public int mPrefTheme = 1;
	ClipboardManager mClipboard = null;
	private MoPubView moPubView = null;
	TorrentListAdapter mDownloadedListAdpater = null;
	
	private RssFeedListAdapter mRssFeedListAdpater = null;
	private RssItemListAdapter mRssItemListAdapter = null;
	private Thread mLoadingRssItemsThread = null;

	TorrentListAdapter mTorrentListAdpater = null;
	
	TorrentListView.OnTorrentItemClickedListener mTorrentMoreActionlistener = null;
	private MoreActionsSelector mTorrentFileMoreActionSelector = null;
	private String mTorrentFileMoreAction = null;
	TorrentFileListView.OnTorrentFileClickedListener mTorrentFileMoreActionlistener = null;
	private TorrentFileListAdapter mTorrentFileListAdpater = null;

	private TorrentListAdapter mDetailsTorrentListAdpater = null;
	private boolean mDetailsTorrentSetOK = false;
	private IaDownloaderCbk mIaDwonloaderCbk = new IaDownloaderCbk.Stub(){
		@Override
		public void onDownloadError(String itemId, String title, boolean http)
				throws RemoteException 
		{
			// Nothing is counted while the active list adapter does not exist. Items are matched
			// by unique id, and only the first match gets its retry count increased.
			if(mTorrentListAdpater != null)
			{
				Torrent tExisted = null;
				for (int i = 0; i < mTorrentListAdpater.getCount(); i++) 
				{
					Torrent t = mTorrentListAdpater.getItem(i);
					if (t.getUniqueID().equals(itemId)) 
					{
						tExisted = t;
						break;
					}
				}
				
				if(tExisted != null)
				{
					// The retry count is increased only for an item found in the active list.
					tExisted.incErrorRetry();
				}
				
				if (mCurrentListView == VIEW_TORRENT) 
				{
					invalidateListView();
				}
			}
			
		}

		@Override
		public void onDownloadFinished(String itemId, String title, long totalSize, String torrentPath, String localDir, boolean http)
				throws RemoteException 
		{
			// If the details panel shows the torrent that just finished, it is cleared before the
			// lists change.
			if(mDetailsTorrent != null && 
					mDetailsTorrent.getUniqueID().equals(itemId))
			{
				mDetailsTorrent = null;
				updateDetailsTorrent();
			}
			
			// This runs before the lookups below, which skip the downloaded list while its adapter
			// is null.
			initDownloadedAdapter();
			
			// Every finished entry gets this status code through mapLibTorrentCode.
			int status_code = 4;
			String locationDir = torrentPath;
			float available = 0;
			Date dateAdded = new Date();

			boolean updateExisted = false;
			Torrent tExisted = null;
			if(mTorrentListAdpater != null)
			{
				for (int i = 0; i < mTorrentListAdpater.getCount(); i++)
				{
					Torrent t = mTorrentListAdpater.getItem(i);
					if(t.getUniqueID().equals(itemId))
					{
						updateExisted = true;
						tExisted = t;
						break;
					}
				}
				
				// A finished item leaves the active list. It is added to the downloaded list only
				// if that list does not already hold the same unique id, so repeated finish
				// callbacks do not create duplicates.
				if(updateExisted)
				{
					tExisted.setStatusCode(TorrentStatus.mapLibTorrentCode(status_code));
					mTorrentListAdpater.remove(tExisted);
					if(mDownloadedListAdpater != null)
					{
						boolean existInDownloaded = false;
						for (int i = 0; i < mDownloadedListAdpater.getCount(); i++) 
						{
							Torrent t = mDownloadedListAdpater.getItem(i);
							if (t.getUniqueID().equals(itemId)) 
							{
								existInDownloaded = true;
								break;
							}
						}
						
						if(!existInDownloaded)
						{
							tExisted.updateValuesOnFinished(torrentPath, localDir);
							mDownloadedListAdpater.add(tExisted);
						}
					}
					
					// The list is redrawn only when the active or downloaded view is on screen.
					if (mCurrentListView == VIEW_TORRENT 
							|| mCurrentListView == VIEW_DOWNLOADED) 
					{
						invalidateListView();
					}
				}
			}
			
			// The item was not in the active list. A new downloaded entry is created, unless one
			// already exists, in which case only its paths are refreshed.
			if(!updateExisted && mDownloadedListAdpater != null)
			{
				boolean existInDownloaded = false;
				for (int i = 0; i < mDownloadedListAdpater.getCount(); i++)
				{
					Torrent t = mDownloadedListAdpater.getItem(i);
					if(t.getUniqueID().equals(itemId))
					{
						existInDownloaded = true;
						tExisted = t;
						break;
					}
				}
				
				if(!existInDownloaded)
				{
					// A finished entry is built with the downloaded size equal to totalSize and
					// progress 1.0. For example, totalSize 700 gives downloaded 700 of 700.
					Torrent t = new Torrent(0L, itemId, title,
							TorrentStatus.mapLibTorrentCode(status_code), locationDir,
							0, 0, 0, 0,
							http ? -1 : 0, 0, -1, totalSize, 0L,
							totalSize, 1.0F, available, title, dateAdded);
			
					t.updateValuesOnFinished(torrentPath, localDir);
					mDownloadedListAdpater.add(t);
					if(mPrefSortSetting == TorrentsSortBy.Status)
					{
						sortTorrents(mDownloadedListAdpater);
					}
					
					// Returning here skips only the redraw; the entry has already been added and
					// sorted.
					if (mCurrentListView != VIEW_TORRENT 
							&& mCurrentListView != VIEW_DOWNLOADED) 
					{
						return;
					}
			
					// The downloaded view is redrawn only after a new entry was added.
					invalidateListView();
				}
				else
				{
					tExisted.updateValuesOnFinished(torrentPath, localDir);
				}
			}
		}

		@Override
		public void onDownloadProcess(String itemId, String title, int state,
				long total_size, long total_uploaded, float progress,
				int downloadRate, int uploadRate, int totalPeers, int connectedPeers)
				throws RemoteException 
		{
			// An update with an empty or null item id carries only the totals shown in the status
			// bar; it does not belong to any torrent.
			if(itemId == null || itemId.length() == 0)
			{
				//no item id: overall transfer rates
				mStatusDownRate = downloadRate;
				mStatusUpRate = uploadRate;
				return;
			}
			
			Torrent tExisted = null;
			if(mDownloadedListAdpater != null)
			{
				// A progress report for an item in the downloaded list moves it back to the active
				// list. If the active adapter is null, the item is removed and not re-added.
				for(int i = 0; i < mDownloadedListAdpater.getCount(); i++)
				{
					Torrent t = mDownloadedListAdpater.getItem(i);
					if(t.getUniqueID().equals(itemId))
					{
						tExisted = t;
						mDownloadedListAdpater.remove(t);
						if(mTorrentListAdpater != null)
						{
							mTorrentListAdpater.add(t);
						}
						break;
					}
				}
			}
			
			if(mTorrentListAdpater != null)
			{
				if(tExisted == null)
				{
					for(int i = 0; i < mTorrentListAdpater.getCount(); i++)
					{
						Torrent t = mTorrentListAdpater.getItem(i);
						if(t.getUniqueID().equals(itemId))
						{
							tExisted = t;
							break;
						}
					}	
				}
				
				String locationDir = "";
				// The downloaded byte count is derived from the fraction. For example, 200,000,000
				// bytes at progress 0.25 gives 50,000,000; the cast truncates any fraction of a
				// byte.
				long total_download = (long)(total_size * progress);
				float available = 0;
				Date dateAdded = new Date();
				
				if(tExisted != null)
				{
					TorrentStatus origStatus = tExisted.getStatusCode();
					// The title is refreshed on every update, not only on the first one.
					tExisted.updateTitle(title);
					tExisted.updateValues(TorrentStatus.mapLibTorrentCode(state),
							downloadRate, uploadRate, 0, connectedPeers, connectedPeers, 
							totalPeers, total_download, total_uploaded, 
							total_size, progress);
					
					// The list is re-sorted only when the mapped status actually changed, not on
					// every rate update.
					if(mPrefSortSetting == TorrentsSortBy.Status
							&& origStatus != TorrentStatus.mapLibTorrentCode(state))
					{
						sortTorrents(mTorrentListAdpater);
					}
				}
				else
				{
					Torrent t = new Torrent(0L, itemId, title,
							TorrentStatus.mapLibTorrentCode(state), locationDir,
							downloadRate, uploadRate, 0, connectedPeers,
							connectedPeers, totalPeers, -1, total_download, 
							total_uploaded, total_size, progress, available, title, dateAdded);
					
					mTorrentListAdpater.add(t);
					if(mPrefSortSetting == TorrentsSortBy.Status)
					{
						sortTorrents(mTorrentListAdpater);
					}
				}
			}
		}

		@Override
		public void onParseTorrentReady(String localPath, String itemId,
				String itemTitle, String itemDesc,
				String[] fileNameList, long[] fileSizeList)
				throws RemoteException {
			
			setProgressBar(false);
			// Reject when there is no item id, or when a non-magnet path comes with no file names.
			// A magnet link is accepted with an empty file list because its files can arrive
			// later.
			if(!(itemId == null 
					|| itemId.length() == 0
					|| (!localPath.startsWith("magnet:") && (fileNameList == null || fileNameList.length == 0))))
			{
				if(itemTitle == null || itemTitle.length() == 0)
				{
					itemTitle = itemId;
				}
				
				if(!localPath.startsWith("magnet:"))
				{
					for(int i = 0; i < fileNameList.length; i++)
					{

					}
				}
				
				// The result is handed to mHandler as message 5, so the selection dialogs are
				// opened from the handler rather than from this callback.
				Bundle data = new Bundle();
				data.putString(MSG_TORRENT_ID_KEY, itemId);
				data.putString(MSG_TORRENT_NAME_KEY, itemTitle);
				data.putString(MSG_TORRENT_PATH_KEY, localPath);
				data.putString(MSG_TORRENT_DESC_KEY, itemDesc);
				data.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, fileNameList);
				data.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileSizeList);
	    		
	    		Message msg = new Message();
	    		msg.what = 5;
	    		msg.setData(data);
	    		mHandler.sendMessage(msg);
			}
			else
			{
				Toast.makeText(mThis, getString(R.string.not_torrent_format), Toast.LENGTH_SHORT).show();
			}
			
		}

		@Override
		public void onUpdateDownloadProcessFinished() throws RemoteException {
			if(mCurrentListView == VIEW_DOWNLOADED)
			{
				updateDetailsTorrent();
			}
			else if(mCurrentListView == VIEW_TORRENT)
			{
				updateDetailsTorrent();
				invalidateListView();
				updateDirTip();
			}
		}



		@Override
		public void onLoadIpFilterProgress(int progress, int totalSections)
				throws RemoteException {
			Bundle data = new Bundle();
			data.putInt(MSG_PROGRESS_KEY, progress);
			data.putInt(MSG_TOTAL_SECTIONS_KEY, totalSections);
			
			Message msg = new Message();
			msg.what = 12;
			msg.setData(data);
			mHandler.sendMessage(msg);			
		}

		@Override
		public void onTorrentFilesProcess(String torrentUniqueId,
				String filePath, int fileIndex, long fileTotalSize,
				long fileProgress, int filePriority) throws RemoteException {
			// Updates without a torrent id or file path are dropped, and so are all updates while
			// no file list adapter exists.
			if(torrentUniqueId == null || torrentUniqueId.length() == 0
		    		|| (filePath == null || filePath.length() == 0)
		    		|| (mTorrentFileListAdpater == null))
		    {
		    	return;
		    }
			
			TorrentFile tExisted = null;
			// Files are matched by full path, not by index. The first report for a path adds a new
			// row that uses the path for all three name fields.
			for(int i = 0; i < mTorrentFileListAdpater.getCount(); i++)
			{
				TorrentFile t = (TorrentFile) mTorrentFileListAdpater.getItem(i);
				if(t.getFullPath().equals(filePath))
				{
					tExisted = t;
					break;
				}
			}
			
			if(tExisted != null)
			{
				tExisted.updateValues(fileProgress, filePriority);
			}
			else
			{
				tExisted = new TorrentFile(String.valueOf(fileIndex), 
						filePath, filePath, filePath, fileTotalSize, fileProgress, 
						Priority.getPriority(filePriority));
				mTorrentFileListAdpater.add(tExisted);
			}
			
		}

		@Override
		public void onShutdownBusy() throws RemoteException {
			shutdownApp();
		}
	};
	
	private boolean mLoadingIpFilterData = false;
	ProgressDialog mLoadIpFilterDataBusyDlg = null;
	
	private TorrentFilesTree mSelectFilesTree = null;
	private Vector<String> mCurrentListFiles = new Vector<String>();
	private Vector<Long> mCurrentListSizes = new Vector<Long>();
	
	private boolean mTempDisableRefreshSelectTotal = false;
	
	RssFeedSettings mCurrentRssFeedSetting = null;
	RssFeedSettings mEditingRssFeed = null;
	
	private TfileListAdapter mFilesAdapterTmp = null;
	/**
	 * With no Looper argument, the Handler runs its messages on the thread that creates the
	 * activity.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 5:
			{
				setProgressBar(false);
				// Only one selection can be pending at a time. While mSelectTorrentPath is set,
				// the message falls through to the retry code below instead of overwriting the
				// pending fields.
				if(mThis != null && mSelectTorrentPath == null)
				{
					Bundle data = msg.getData();
					String torrentPathTmp = data.getString(MSG_TORRENT_PATH_KEY);
					String itemIdTmp = data.getString(MSG_TORRENT_ID_KEY);
					String itemTitleTmp = data.getString(MSG_TORRENT_NAME_KEY);
					String itemDescTmp = data.getString(MSG_TORRENT_DESC_KEY);
					String[] fileNameListTmp = data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
					long[] fileSizeListTmp = data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
					if(itemIdTmp != null)
					{
						// A magnet link that arrives without a file list still opens dialog 1. A
						// magnet that carries a list is routed by its size list like any torrent
						// file.
						if(torrentPathTmp.startsWith("magnet:") && fileNameListTmp == null)
						{
							mSelectTorrentPath = torrentPathTmp;
							mSelectTorrentId = itemIdTmp;
							mSelectTorrentTitle = itemTitleTmp;
							mSelectTorrentDesc = itemDescTmp;
							mSelectTorrentFileList = null;
							mSelectTorrentSizeList = null;
							try
							{
								showDialog(1);
							}
							catch (WindowManager.BadTokenException e)
							{
								e.printStackTrace();
							}
							
						}
						else if(fileSizeListTmp != null 
							 	   && fileSizeListTmp.length <= 5)
						{
							mSelectTorrentPath = torrentPathTmp;
							mSelectTorrentId = itemIdTmp;
							mSelectTorrentTitle = itemTitleTmp;
							mSelectTorrentDesc = itemDescTmp;
							mSelectTorrentFileList = fileNameListTmp;
							mSelectTorrentSizeList = fileSizeListTmp;
							try
							{
								showDialog(1);
							}
							catch (WindowManager.BadTokenException e)
							{
								e.printStackTrace();
							}
						}
						else if(fileSizeListTmp != null 
								&& fileSizeListTmp.length > 5)
						{
							mSelectTorrentPath = torrentPathTmp;
							mSelectTorrentId = itemIdTmp;
							mSelectTorrentTitle = itemTitleTmp;
							mSelectTorrentDesc = itemDescTmp;
							mSelectTorrentFileList = fileNameListTmp;
							mSelectTorrentSizeList = fileSizeListTmp;
							try
							{
								showDialog(2);
							}
							catch (WindowManager.BadTokenException e)
							{
								e.printStackTrace();
							}
						}
						
					}
					
					break;
				}
				
				//a selection is still pending: close its dialog and post the message again
				if(mSelectTorrentFileList != null)
				{
					try
					{
						if(mSelectTorrentFileList.length > 5)
						{
							DroiDownloader.this.removeDialog(2);
						}
						else
						{
							DroiDownloader.this.removeDialog(1);
						}
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				Message msg2 = new Message();
	    		msg2.what = 5;
	    		msg2.setData(msg.getData());
	    		mHandler.sendMessage(msg2);
				
			}
			break;
			case 6:
			{
				// A new torrent request closes any pending selection dialog first.
				if(mSelectTorrentPath != null)
				{
					removeDialog(1);
					removeDialog(2);
				}
				
				Bundle data = msg.getData();
				String torrentPathTmp = data.getString(MSG_TORRENT_PATH_KEY);
				String torrentUrlTmp = data.getString(MSG_TORRENT_URL_KEY);
				String itemTitleTmp = data.getString(MSG_TORRENT_NAME_KEY);
				
				// A local path takes precedence over a URL. Without a bound service, both fall
				// back to the AddTorrent calls.
				if(torrentPathTmp != null
						&& torrentPathTmp.length() > 0)
				{
					if(mService != null)
					{
						tryParseTorrent(torrentPathTmp);
					}
					else
					{
						AddTorrentByFile(torrentPathTmp);
					}
				}
				else if(torrentUrlTmp != null
						&& torrentUrlTmp.length() > 0)
				{
					if(mService != null)
					{
						if(itemTitleTmp == null){
							itemTitleTmp = torrentUrlTmp;
						}
						
						showHttpDownloadDlg(torrentUrlTmp, itemTitleTmp);
					}
					else
					{
						AddTorrentByUrl(itemTitleTmp, torrentUrlTmp);
					}
				}
				
			}
			break;
			case 7:
			{
				// When the network check fails, the active list is emptied rather than left
				// showing stale rates.
				if(!checkNetwork(false))
				{
					if(mTorrentListAdpater != null)
					{
						mTorrentListAdpater.clear();
					}
					
					invalidateListView();
				}
			}
			break;
			case 8:
			{
				Bundle data = msg.getData();
				String errText = data.getString(MSG_TORRENT_DESC_KEY);
				if(errText != null
						&& errText.length() > 0)
				{
					
					Toast.makeText(mThis, mThis.getString(R.string.cannot_download_torrent) + ":" + errText, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mThis, mThis.getString(R.string.cannot_download_torrent), Toast.LENGTH_SHORT).show();
				}
				
			}
			break;
			case 9:
			{
				removeDialog(0);				
			}
			break;
			case 10:
				showFileListView();
				break;
			case 12:
			{
				Bundle data = msg.getData();
				int progress = data.getInt(MSG_PROGRESS_KEY);
				int count = data.getInt(MSG_TOTAL_SECTIONS_KEY);
				// A progress of 100 or more ends loading. Below that, a non-cancelable dialog is
				// created on the first report and then updated; its default maximum of 100 makes
				// progress a percentage.
				if(progress >= 100)
				{
					if(mLoadIpFilterDataBusyDlg != null)
					{
						mLoadIpFilterDataBusyDlg.cancel();
						mLoadIpFilterDataBusyDlg = null;
					}

					Toast.makeText(mThis, getString(R.string.ip_filtering_loaded, count), Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(mLoadIpFilterDataBusyDlg == null)
					{
						mLoadIpFilterDataBusyDlg = new ProgressDialog(mThis);
						mLoadIpFilterDataBusyDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mLoadIpFilterDataBusyDlg.setMessage(getString(R.string.loading_ip_filter_data));
						mLoadIpFilterDataBusyDlg.setCancelable(false);
						mLoadIpFilterDataBusyDlg.show();
					}

					mLoadIpFilterDataBusyDlg.setProgress(progress);
				}
			}
			break;
			case 13:			
			{
				@SuppressWarnings("unchecked")
				List<Item> items = (List<Item>) msg.obj;
				// The status is set even when items is null; the list itself is rebuilt only when
				// items were delivered.
				if(mCurrentRssFeedSetting != null)
				{
					mCurrentRssFeedSetting.setCurrentStatus(2);
				}
				
				if(items != null && mCurrentRssFeedSetting != null)
				{
					mRssItemListAdapter = new RssItemListAdapter(mThis, mSelectChangedListener, items, true, mCurrentRssFeedSetting.getLastNew());
					// The timestamp has no year.
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
					String currentDateTimeString = dateFormat.format(new Date());
					mCurrentRssFeedSetting.setLastTime(currentDateTimeString);
					mCurrentRssFeedSetting.setTotal(items.size());
					
					int newCount = 0;
					try{
						// A comparator that breaks the sort contract can make the sort throw
						// IllegalArgumentException. The items are then used in whatever order they
						// already had.
						Collections.sort(items, Collections.reverseOrder());	
					}catch(IllegalArgumentException e){e.printStackTrace();}

					// New items are counted until the last-seen link is reached. For example, if
					// that link is on the third item, newCount is 2; if it is absent, every item
					// counts. When no last-seen link is stored yet, newCount stays 0.
					for(Item item : items)
					{
						if((mCurrentRssFeedSetting.getLastNew() == null)
								|| (item == null)
								|| (item.getTheLink() == null)
								|| (item.getTheLink().equals(mCurrentRssFeedSetting.getLastNew())))
						{
							break;
						}
						
						newCount++;
					}
					
					mCurrentRssFeedSetting.setNewCount(newCount);
					// The first link after sorting is stored, so the next load can count new items
					// up to it.
					if(items.size() > 0)
					{
						mCurrentRssFeedSetting.setPreSaveNews(items.get(0).getTheLink());
					}
					
					saveRssFeedSetting(mCurrentRssFeedSetting, false);
					
					if(mRssFeedListAdpater != null)
					{
						mRssFeedListAdpater.notifyDataSetInvalidated();
						mRssFeedListAdpater.notifyDataSetChanged();
					}
					
					if(mCurrentListView == VIEW_RSS_FEEDS)
					{
						
						setRssView();
						invalidateListView();
					}
					
				}				
			}
			break;
			case 14:
			{
				if(mCurrentRssFeedSetting != null)
				{
					mCurrentRssFeedSetting.setCurrentStatus(3);
				}
				
				if(mRssFeedListAdpater != null)
				{
					mRssFeedListAdpater.notifyDataSetChanged();
					mRssFeedListAdpater.notifyDataSetInvalidated();
					
					invalidateListView();
				}
				
				// After a failed load the current feed is cleared, so a later message 13 updates
				// nothing until a feed is set again.
				mCurrentRssFeedSetting = null;
			}
			break;
			case 15:
			{
				Bundle data = msg.getData();
				String torrentPathTmp = data.getString(MSG_TORRENT_PATH_KEY);
				String itemTitleTmp = data.getString(MSG_TORRENT_NAME_KEY);
				if(torrentPathTmp != null
						&& itemTitleTmp != null)
				{
					File torrentFile = new File(torrentPathTmp);
					// The file is queued only if it exists, the network check passes and the
					// service is bound. A missing file only shows the generic toast.
					if(torrentFile.exists())
					{
						boolean hasconn = checkNetwork(false);
						if (hasconn)
						{
							if (mService != null) 
							{
								try
								{
									mService.QueueDownload(torrentPathTmp, itemTitleTmp);
								}
								catch (RemoteException e)
								{
									e.printStackTrace();
								}		
							}
						}
					}
					else
					{
						String s = "File not found:" + torrentPathTmp;
						Toast.makeText(mThis, getString(R.string.cannot_download_torrent), Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
			case 19:
			{
				Bundle data = msg.getData();
				String version = data.getString("NEW_VERSION");
				String url = data.getString("URL_LINK");
				if(version != null)
				{
					// Without a link in the message, the update dialog opens mUrlOpen.
					if(url == null)
					{
						url = mUrlOpen;
					}
					
					final String urlFinal = url;
					AlertDialog.Builder alert = new AlertDialog.Builder(mThis);
					alert.setTitle(getString(R.string.update_available));
					alert.setMessage(getString(R.string.update_info, version));

					alert.setPositiveButton("View",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try
									{
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(urlFinal));
										startActivity(browserIntent);

									}
									catch (ActivityNotFoundException e)
									{ 
										e.printStackTrace();
									}
								}
							});

					alert.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});

					alert.show();
				
				}
			}
			break;
			default:
				break;
			}

		}
	};

	SelectableArrayAdapter.OnSelectedChangedListener mSelectChangedListener = new 
			SelectableArrayAdapter.OnSelectedChangedListener()
	{
		@Override
		public void onSelectedResultsChanged()
		{
		}
	};
	
	private MoreActionsSelector mMoreActionSelector = null;
	
	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_URL_KEY = "MSG_TORRENT_URL_KEY";
	public static String MSG_PROGRESS_KEY = "MSG_PROGRESS_KEY";
	public static String MSG_TOTAL_SECTIONS_KEY = "MSG_TOTAL_SECTIONS_KEY";
	
	private String mLastSearchKeyWords = "";
	

	private String STATE_DOWNLOADING_TORRENT_NAME = "STATE_DOWNLOADING_TORRENT_NAME";
	private String STATE_DOWNLOADING_TORRENT_URL = "STATE_DOWNLOADING_TORRENT_URL"; 
	private String STATE_CURRENT_VIEW = "STATE_CURRENT_VIEW"; 	
	private String STATE_CURRENT_SEARCH_RESULT = "STATE_CURRENT_SEARCH_RESULT"; 
	private String STATE_EDITING_RSS_FEED_INDEX = "STATE_EDITING_RSS_FEED_INDEX"; 
	private String STATE_SELECT_TORRENT_ID = "STATE_SELECT_TORRENT_ID"; 
	private String STATE_SELECT_TORRENT_PATH = "STATE_SELECT_TORRENT_PATH"; 
	private String STATE_SELECT_TORRENT_TITLE = "STATE_SELECT_TORRENT_TITLE"; 
	private String STATE_SELECT_TORRENT_DESC = "STATE_SELECT_TORRENT_DESC"; 
	private String STATE_SELECT_TORRENT_FILELIST = "STATE_SELECT_TORRENT_FILELIST"; 
	private String STATE_SELECT_TORRENT_SIZELIST = "STATE_SELECT_TORRENT_SIZELIST";

	private String mPrefDefaultDownloadPath = "";
	private TorrentsSortBy mPrefSortSetting = TorrentsSortBy.Status;
	private String mPrefSelectFilter = "";
	private boolean mPrefSortReversed = true;
	
	private int mPrefRssCheckInterval = 10;
	private boolean mPrefRssPeriodicCheck = false;
	
	private boolean mPrefNeverPromptShutdown = true;
	
	private int mPrefCheckUpdateType = 1;
	private long mPreLastUpdateTime = 0;
	
	private ProgressDialog mDownloadTorrentBusyDlg = null;

	private String mDownloadTorrentUrl = null;
	private String mDownloadTorrentName = null;

	private String mSelectTorrentPath = null;
	private String mSelectTorrentId = null;
	private String mSelectTorrentTitle = null;
	private String mSelectTorrentDesc = null;
	private String[] mSelectTorrentFileList = null;
	private long[] mSelectTorrentSizeList = null;

	private int mTipRefCount = 0;
	
	//Search related members
	private String mPrefSearchEngine = "site_demonoid";
	private int mPrefMaxSearchNum = 100;

	public DroiDownloader()
	{
		mSearchSettings = new SearchSettings(mPrefMaxSearchNum, true);
		mDefaultSite = new SiteSettings("site_kickasstorrents", "KickassTorrents");
		mCurrentSearchAdapter = null;
		mSearchListAdapter = null;
		mCurrentSearchResults = null;
		mBusySearching = false;
		mISearchCallback = new ISearchCallback()
		{
			@Override
			public void onResultsRetrieved(ISearchAdapter site,	List<SearchResult> results)
			{
				// Results are shown only while the current adapter's key equals the default site's
				// key. The busy flag and progress bar are reset in every case.
				if(SearchFactory.GetKeyFromAdapter(mCurrentSearchAdapter).equals(mDefaultSite.getKey()))
				{
					setSearchListView(results);
					mMainListView.requestFocus();
					mMainListView.setOnTouchListener(mThis);
				}
				mBusySearching = false;
				setProgressBar(false);
			}

			@Override
			public void onSearchError(ISearchAdapter site, SearchException e)
			{
				mBusySearching = false;
				setProgressBar(false);
				if(e != null)
				{
					Toast.makeText(mThis, e.toString() + "\n" + getString(R.string.try_switch_search_engine), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mThis, "Unkown search error!\n" + getString(R.string.try_switch_search_engine), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Handler paths check mService for null and use fallback actions while it stays null.
		mService = null;
		mServiceConnect = new DroidDownloaderServiceConnection();
		mAutoDownloadTorrentThread = null;

		mDefaultSdRoot = MyUtils.getExternalDir(false);
		mCurrentDir = mDefaultSdRoot;
		mDownloadingInfoTogle = true;
		mFileListAdapter = null;
		mCurrentFileList = new ArrayList<>();
		mTmpCurrentFileList = null;
		mListFilesThread = null;

		mUrlUpdate = "http://www.app-site.example/update_check.html";
		mUrlOpen = "http://www.app-site.example";
	}
	
}
