package com.sybeNor;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.sybeNor.ifies.Item;
import com.sybeNor.ifies.RssParser;
import com.sybeNor.rss.RssFeedListAdapter;
import com.sybeNor.rss.RssFeedSettings;
import com.sybeNor.rss.RssItemListAdapter;
import com.sybeNor.search.ISearchAdapter;
import com.sybeNor.search.SearchResult;
import com.sybeNor.search.SiteSettings;
import com.sybeNor.util.ApiFeatures;
import com.mopub.mobileads.MoPubView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DroiDownloader extends ListActivity implements View.OnTouchListener{
    private static DroiDownloader mThis = null;

	GestureDetector gestureDetector;

	TorrentListAdapter mDownloadedListAdpater, mTorrentListAdpater; 
	private TorrentFileListAdapter mTorrentFileListAdpater;

	private IaDownloaderService mService; 

	public int mPrefTheme; 
	
	ConnectivityManager mConnectMgr; 
	
	ClipboardManager mClipboard; 

	/**Indicate which view is current being shown. 1 for Searching, 2 for downloading , 5 for Rss ... */
	private int mCurrentListView;
	/**Current Search results*/
	private ArrayList<SearchResult> mCurrentSearchResults;

	private ISearchAdapter mCurrentSearchAdapter;
	private SiteSettings mDefaultSite;
	private Thread mLoadingRssItemsThread;

	private Handler mHandler; 
	
	private Torrent mDetailsTorrent;

	private MoPubView moPubView;

	/**Used by save/resume instance*/
	private String STATE_DOWNLOADING_TORRENT_NAME;
	private String STATE_DOWNLOADING_TORRENT_URL;
	private String STATE_CURRENT_VIEW;
	private String STATE_CURRENT_SEARCH_RESULT;
	private String STATE_EDITING_RSS_FEED_INDEX;
	private String STATE_SELECT_TORRENT_ID;
	private String STATE_SELECT_TORRENT_PATH;
	private String STATE_SELECT_TORRENT_TITLE;
	private String STATE_SELECT_TORRENT_DESC;
	private String STATE_SELECT_TORRENT_FILELIST;
	private String STATE_SELECT_TORRENT_SIZELIST;
	
	RssFeedSettings mCurrentRssFeedSetting;
	private RssFeedListAdapter mRssFeedListAdpater; 
	private RssItemListAdapter mRssItemListAdapter;
	RssFeedSettings mEditingRssFeed;
	
	//to be returned by onSaveInstanceState()
	private String mDownloadTorrentUrl;  
	private String mDownloadTorrentName;
	private String mSelectTorrentPath;
	private String mSelectTorrentId;
	private String mSelectTorrentTitle;
	private String mSelectTorrentDesc;
	private String[] mSelectTorrentFileList;
	private long[] mSelectTorrentSizeList;	
	private String mLastSearchKeyWords;

	TorrentListView.OnTorrentItemClickedListener mTorrentMoreActionlistener; 
	private MoreActionsSelector mTorrentFileMoreActionSelector;
	private String mTorrentFileMoreAction;
	TorrentFileListView.OnTorrentFileClickedListener mTorrentFileMoreActionlistener; 

	private ImageButton mTitleShowDownloading;
	private ImageButton mTitleBrowseTorrent;
	private ImageButton mTitleSearch;
	private ImageButton mTitleShowDownloaded;
	private ImageButton mTitleRss;
	private ImageButton mAddNew;
	private ImageButton mMoreActions;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;

		ApiFeatures.getInstance();

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		mConnectMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
		mClipboard = (ClipboardManager) getSystemService (Context.CLIPBOARD_SERVICE);



		initTitleControls();


		registerForContextMenu(getListView());
		getListView().setTextFilterEnabled(true);

		initBrowseTorrentHanlder();
		initSearchHandler();
		initShowDownloadingHanlder();
		initShowDownloadedHanlder();
		initTitleShutdownHandler();
		initTitleSettingHandler() ;
		initTitleRssHandler(); 
		initAddNewHandler();
		initMoreActionsHandler();
		initPauseResumeHandler();
		initStartStopHandler();
		initRemoveTaskHandler();
		initRemoveTaskFilesHandler();
		initForceRecheckHandler();
		initListViewClickHandler();
		initKeyworkEditHandler();

		gestureDetector =  new GestureDetector(new MainScreenGestureListener());		

		loadPreferences();

		int sdkVersion = Build.VERSION.SDK_INT;

		handleIntent(getIntent(), savedInstanceState);

		checkAndLoadAd();

		checkUpdate();
	}

	private void checkAndLoadAd() {

		moPubView = (MoPubView) findViewById(R.id.adview);
		moPubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID"); // MoPub ad unit id

		// Ad loading errors are logged and swallowed so they cannot abort onCreate.
		try {
			moPubView.loadAd();		
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}

	/**
	 * This flag is set when the activity is reopened from recent apps, which replays the original
	 * intent.
	 */
	private boolean isLaunchedFromHistory(Intent startIntent)
    {
        boolean ret;
        if ((startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            ret = true;
        }else {
            ret = false;
        }

        return ret;
    }

    /**
     * Restores saved state, rebuilds the view recorded in mCurrentListView, then acts on the
     * intent. Torrents named by the intent are added only when there is no saved state and the
     * launch is not from recent history, so a restore or a relaunch does not add the same torrents
     * again.
     */
    private void handleIntent(Intent startIntent, Bundle savedInstanceState){
		boolean byNotification = false;
		String editingRssIndex = null;
		if (savedInstanceState != null) {
			mDownloadTorrentName = savedInstanceState.getString(STATE_DOWNLOADING_TORRENT_NAME);
			mDownloadTorrentUrl = savedInstanceState.getString(STATE_DOWNLOADING_TORRENT_URL);
			mCurrentListView =  savedInstanceState.getInt(STATE_CURRENT_VIEW);
			mCurrentSearchResults = savedInstanceState.getParcelableArrayList(STATE_CURRENT_SEARCH_RESULT);
			mSelectTorrentId = savedInstanceState.getString(STATE_SELECT_TORRENT_ID);
			mSelectTorrentPath = savedInstanceState.getString(STATE_SELECT_TORRENT_PATH);
			mSelectTorrentTitle = savedInstanceState.getString(STATE_SELECT_TORRENT_TITLE);
			mSelectTorrentDesc = savedInstanceState.getString(STATE_SELECT_TORRENT_DESC);			
			mSelectTorrentFileList = savedInstanceState.getStringArray(STATE_SELECT_TORRENT_FILELIST);
			mSelectTorrentSizeList = savedInstanceState.getLongArray(STATE_SELECT_TORRENT_SIZELIST);
			editingRssIndex = savedInstanceState.getString(STATE_EDITING_RSS_FEED_INDEX);
		}

		// View codes are 1 search, 2 downloading, 3 file list, 4 downloaded and 5 RSS. Any other
		// value, such as 0 on a fresh start, leaves the list adapter untouched here.
		if (mCurrentListView == 2) {
			setDownloadingView();
		} else if (mCurrentListView == 1) {
			setSearchListView();
		} else if (mCurrentListView == 3) {
			setFileListView();
		} else if (mCurrentListView == 4) {
			setDownloadedView();
		} else if (mCurrentListView == 5) {
			setRssView();
			if (editingRssIndex != null) {
				// An empty index means a new feed is being created. A non-empty index is a feed
				// key, which readAllRssFeedSettings builds from the row id. If no feed matches,
				// mEditingRssFeed keeps its previous value.
				if (editingRssIndex.length() == 0) {
					//create New
					String name = mDefaultSite.getName() + " "  + mLastSearchKeyWords;
					String url = "";
					if (mCurrentSearchAdapter != null) {
						url = mCurrentSearchAdapter.buildRssFeedFromSearch(mLastSearchKeyWords);
					}
					
					// When the search adapter gives no feed URL, the clipboard text is tried.
					// getText returns a CharSequence, so a non-String value is caught as
					// ClassCastException and the URL stays empty.
					if ((url == null || url.length() == 0) && mClipboard != null) {
						try {
							url = (String) mClipboard.getText();
						} catch (ClassCastException e) {
							e.printStackTrace();							
						}						
					}
					
					if (url == null) { url = ""; }
					
					// The empty key marks this feed as not yet stored.
					mEditingRssFeed = new RssFeedSettings("", name, url, false, 0, "", "NA",  0, 0, 0, "");
				} else {
					//find the feed with given index
					if (mRssFeedListAdpater != null) {
						for (int pos = 0; pos < mRssFeedListAdpater.getCount(); pos++) {
							if (mRssFeedListAdpater.getItem(pos).getKey().equals(editingRssIndex)) {
								mEditingRssFeed = mRssFeedListAdpater.getItem(pos);
								break;
							}
						}
					}
				}
			}
		} 

		// A notification launch reloads every feed from the database and opens the RSS view.
		byNotification = startIntent.getBooleanExtra("RSS_NOTIFICATION", false);
        boolean startedFromHistory = isLaunchedFromHistory(startIntent);
		if (startIntent != null) {
			if (byNotification && !startedFromHistory) {
				List<RssFeedSettings> rssList = readAllRssFeedSettings();
				if (mRssFeedListAdpater == null) {
					mRssFeedListAdpater = new RssFeedListAdapter(mThis, rssList);
				} else {
					mRssFeedListAdpater.replace(rssList);
				}

				setRssView();
				invalidateListView();
			}

			// onNewIntent passes a null bundle, so every new intent that is not from history gets
			// this far.
			if ((startIntent != null && !startedFromHistory)
                   && savedInstanceState == null
                   && startIntent.getAction() != null) {
				if (startIntent.getAction().equals("com.sybeNor.AddMultiples")) {
					ArrayList<String> NamesList = startIntent.getStringArrayListExtra("com.sybeNor.TorrentNames");
					ArrayList<String> urlsList = startIntent.getStringArrayListExtra("com.sybeNor.TorrentUrls");	
					if (urlsList != null) {
						AutoDownloadTorrents(NamesList, urlsList);
					}
				} else if (startIntent.getAction().equals("com.sybeNor.Browse")) {
					String dataString = startIntent.getDataString();

					if (dataString != null) {		    				    	        		
						dataString = Uri.decode(dataString);
						dataString = dataString.replace("file://", "");

						startBrowseFolder(dataString);

					}       				

				} else {
					String sTitle = startIntent.getStringExtra(Intent.EXTRA_SUBJECT);
					String sUrl = startIntent.getStringExtra(Intent.EXTRA_TEXT);
		        	String dataString = startIntent.getDataString(); 
		        	
		        	
		        	if (dataString != null) {					
						if (startIntent.getData().getScheme().equals("http")) {
							
							String strTitle = Uri.decode(dataString);
							if (strTitle.lastIndexOf("/") < strTitle.length() - 1) {
								strTitle = strTitle.substring(strTitle.lastIndexOf("/") + 1);
							} 
							
							AddTorrentByUrl(strTitle, dataString); 
							
							
						}  else if (startIntent.getData().getScheme().equals("magnet")) {
							AddTorrentByMagnetUrl(dataString);        				

						} else if(startIntent.getData().getScheme().equals("file") ) {
							dataString = dataString.replace("file://", "");
							dataString = Uri.decode(dataString);
							AddTorrentByFile(dataString);
						} else if (dataString.startsWith("magnet:")) {
							AddTorrentByMagnetUrl(dataString);
						}
					} else if (sUrl != null) {
                        // With no subject, the title is derived from the shared text in the same
                        // way as for http data.
                        if (sTitle == null || sTitle.length() == 0) {
                            sTitle = Uri.decode(sUrl);
                            if (sTitle.lastIndexOf("/") < sTitle.length() - 1) {
                                sTitle = sTitle.substring(sTitle.lastIndexOf("/") + 1);
                            }
                        }
						AddTorrentByUrl(sTitle, sUrl);



					}
				}

			}

		}		
		
	}	

	@Override
	public void onNewIntent(Intent newIntent)
	{    	
		handleIntent(newIntent, null);	

	}

	/**
	 * Starts with an empty list; the adapter is created only once.
	 */
	private void initDownloadedAdapter() {
		prepareTorrentClickHandler(); 

		if (mDownloadedListAdpater == null) {
			List<Torrent> torrents = new ArrayList<Torrent>();
			mDownloadedListAdpater = new TorrentListAdapter(mThis, torrents, null);
		}		
	}

	private void setDownloadedView() {

		initDownloadedAdapter();

		// Set the adapter.
		setListAdapter(mDownloadedListAdpater);

		mCurrentListView = 4;

		updateTabFocus();

		updateDirTip();		

	}

	/**
	 * Columns are read by position, 0 to 11, so they must match the query order in fetchRss. Each
	 * feed key is its row id as a string. The result is never null: it is empty when the database
	 * cannot be opened or has no rows.
	 */
	private List<RssFeedSettings> readAllRssFeedSettings() {
		DownloadDbAdapter mdbAdapter = new DownloadDbAdapter(getApplicationContext());
		List<RssFeedSettings> rssList = new ArrayList<RssFeedSettings>();
		if (mdbAdapter.open()) {
			Cursor cur = mdbAdapter.fetchRss();		
			if (cur != null) {
				if (cur.moveToFirst() == true) {
					do {							
						int itemId = cur.getInt(0);
						String itemTitle = cur.getString(1);
						String itmeUrl = cur.getString(2);
						int auto_download = cur.getInt(3);
						int last_downloaded = cur.getInt(4);
						int update_interval = cur.getInt(5);
						String last_news = cur.getString(6);
						String lastTime = cur.getString(7);
						int downloaded = cur.getInt(8);
						int total = cur.getInt(9);
						int newCount = cur.getInt(10);
						String preSaveNews = cur.getString(11);

						RssFeedSettings rssItem = new RssFeedSettings(String.valueOf(itemId), itemTitle, itmeUrl, false, auto_download, last_news, lastTime, downloaded, total, newCount, preSaveNews);						
						rssList.add(rssItem);	

					} while (cur.moveToNext() == true);
				}
				cur.close();
			}	
			mdbAdapter.close();				
		}
		return rssList;
	}

	/**
	 * 
	 * @param item
	 * The rss item to be loading. 
	 */
	private void LoadRssItems(RssFeedSettings item) {

		if (item != null) {
			if (mLoadingRssItemsThread != null && mLoadingRssItemsThread.isAlive()) {
				Toast.makeText(mThis, R.string.busy_loading_rss_items, Toast.LENGTH_LONG).show();
			}  else {

				mCurrentRssFeedSetting = item;
				// Marks the feed as loading and redraws the list before the thread starts, so the
				// status shows at once.
				mCurrentRssFeedSetting.setCurrentStatus(1);
				if (mRssFeedListAdpater != null) {
					mRssFeedListAdpater.notifyDataSetChanged();
					mRssFeedListAdpater.notifyDataSetInvalidated();					
					invalidateListView();
				}


				mLoadingRssItemsThread = new Thread() {
					@Override
					public void run() {					
						try {		    				    	        		
							RssParser rp;
							// This reads the field at run time, not the item argument. The busy
							// check above keeps the field from changing while a load is running.
							rp = new RssParser(mCurrentRssFeedSetting.getUrl());

							rp.parse();
							// A feed with no channel is reported through the failure path, using
							// the rssfeed_empty message.
							if (rp.getChannel() == null) {
								throw new Exception(getResources().getString(R.string.rssfeed_empty));		
							}

							List<Item> items = rp.getChannel().getItems();
							try {							
								// Newest first, by the reverse of Item's natural order. A
								// compareTo that breaks its contract can make the sort throw
								// IllegalArgumentException. The list is then delivered unsorted or
								// partly sorted rather than failing the load.
								Collections.sort(items, Collections.reverseOrder());
							} catch (IllegalArgumentException e) {								
								e.printStackTrace();
							}

							// 13: rss items loaded
							Message msg = Message.obtain();
							msg.what = 13;
							msg.obj = items;
							mThis.mHandler.sendMessage(msg);

						} catch (Exception e) {
							// 14: loading rss items failed
							Message msg = Message.obtain();
							msg.what = 14;
							msg.obj = e;
							mThis.mHandler.sendMessage(msg);

						}
					}
				};

				mLoadingRssItemsThread.start();


			}			
		}	
	}

	/**
	 * The adapter is built from the database only once. Later reloads use replace, as in
	 * handleIntent.
	 */
	private void initRssFeedAdapter() {		
		if (mRssFeedListAdpater == null) {
			List<RssFeedSettings> rssItems = readAllRssFeedSettings();
			mRssFeedListAdpater = new RssFeedListAdapter(mThis, rssItems);		
		}		
	}

	private void setRssView() {

		initRssFeedAdapter(); 

		// The items of the opened feed are shown only when both the feed and its item adapter
		// exist. Otherwise the feed list is shown.
		if (mCurrentRssFeedSetting != null && mRssItemListAdapter != null) {
			setListAdapter(mRssItemListAdapter);
		} else {
			setListAdapter(mRssFeedListAdpater);
		}

		mCurrentListView = 5;
		updateTabFocus();


		updateDirTip();

	}

	/**
	 * Clears the background of every tab except the current one. The current tab then gets the
	 * focus drawable for the theme: 1 green, 2 black, 3 orange. Any other theme value leaves the
	 * backgrounds as they are. The search tab uses its own search background instead of the focus
	 * one.
	 */
	private void updateTabFocus() {
		ImageButton searchFocus = null;
		ImageButton currentFocus = null;

		if (mCurrentListView == 1) {
			mTitleShowDownloading.setBackgroundColor(0);
			mTitleBrowseTorrent.setBackgroundColor(0);
			mTitleShowDownloaded.setBackgroundColor(0);
			mTitleRss.setBackgroundColor(0);
			searchFocus = mTitleSearch; 

			// INVISIBLE keeps the button's layout space, while GONE removes it. Add is shown only
			// in views 2 and 5, and more actions only in view 1.
			mAddNew.setVisibility(View.INVISIBLE);
			mMoreActions.setVisibility(View.VISIBLE);

		} else if (mCurrentListView == 2) {
			mTitleBrowseTorrent.setBackgroundColor(0);
			mTitleSearch.setBackgroundColor(0);
			mTitleShowDownloaded.setBackgroundColor(0);
			mTitleRss.setBackgroundColor(0);
			
			currentFocus = mTitleShowDownloading; 

			mAddNew.setVisibility(View.VISIBLE);
			mMoreActions.setVisibility(View.GONE);
		} else if (mCurrentListView == 3) {
			mTitleShowDownloading.setBackgroundColor(0);
			mTitleSearch.setBackgroundColor(0);
			mTitleShowDownloaded.setBackgroundColor(0);
			mTitleRss.setBackgroundColor(0);
			
			currentFocus =mTitleBrowseTorrent; 

			mAddNew.setVisibility(View.INVISIBLE);
			mMoreActions.setVisibility(View.GONE);
		} else if (mCurrentListView == 4) {
			mTitleShowDownloading.setBackgroundColor(0);
			mTitleSearch.setBackgroundColor(0);
			mTitleBrowseTorrent.setBackgroundColor(0);
			mTitleRss.setBackgroundColor(0);
			
			currentFocus =mTitleShowDownloaded; 

			mAddNew.setVisibility(View.INVISIBLE);
			mMoreActions.setVisibility(View.GONE);
		} else if (mCurrentListView == 5) {
			mTitleShowDownloading.setBackgroundColor(0);
			mTitleSearch.setBackgroundColor(0);
			mTitleBrowseTorrent.setBackgroundColor(0);
			mTitleShowDownloaded.setBackgroundColor(0);
			
			currentFocus =mTitleRss; 

			mAddNew.setVisibility(View.VISIBLE);
			mMoreActions.setVisibility(View.GONE);
		}

		if (mPrefTheme == 1) {
			mAddNew.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_title_button));
			mMoreActions.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_title_button));
		} else if (mPrefTheme == 3) {
			mAddNew.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_title_button));
			mMoreActions.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_title_button));
		} else if (mPrefTheme == 2) {
			mAddNew.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_title_button));
			mMoreActions.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_title_button));
		}

		if (currentFocus != null) {
			if (mPrefTheme == 1) {
				currentFocus.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_focus_bg));
			} else if (mPrefTheme == 3) {
				currentFocus.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_focus_bg));
			} else if (mPrefTheme == 2) {
				currentFocus.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_focus_bg));
			}
		} else if (searchFocus != null) {
			if (mPrefTheme == 1) {
				searchFocus.setBackgroundResource(R.drawable.green_search_bg);
			} else if (mPrefTheme == 3) {
				searchFocus.setBackgroundResource(R.drawable.orange_search_bg);
			} else if (mPrefTheme == 2) {
				searchFocus.setBackgroundResource(R.drawable.black_search_bg);
			}			
		}
	}

	/**
	 * The listener is created once and reused. Clicks on torrents not found in mTorrentListAdpater
	 * are ignored, in both the downloading and downloaded views.
	 */
	private void prepareTorrentClickHandler() {
		if (mTorrentMoreActionlistener == null) {
			mTorrentMoreActionlistener = new TorrentListView.OnTorrentItemClickedListener(){
				@Override
				public void onTorrentItemClickedListener(Torrent torrent) {
					if (torrent == null || mTorrentListAdpater == null) { return; }

					int index = mTorrentListAdpater.getPosition(torrent);
					if (index >= 0) 
					{
						if (mCurrentListView == 2) {
							selectDownloadingOperations(torrent);
						}else if (mCurrentListView == 4) {
							selectDownloadedOperations(torrent);
						}
					}		
				}
			};		
		}
	}

	
	private void showTorrentMoreActions(String selectedString, View selectedView) {
		if (selectedView != null) {
			mTorrentFileMoreAction = selectedString;
			mTorrentFileMoreActionSelector = new MoreActionsSelector(selectedView, new MoreActionsSelector.LabelSelectionListener() {
				@Override
				public void onLabelSelected(int labelPosition)  {
				}   	
			});


			String[] moreActions = getResources().getStringArray(R.array.torrent_file_more_actions);

			List<String> list = new ArrayList<String>();
			for (int i = 0; i < moreActions.length; i++) {
				list.add(moreActions[i]);
			}
			

			mTorrentFileMoreActionSelector.updateLabels(list);
			mTorrentFileMoreActionSelector.showLikePopDownMenu();
			
		}
	}

	/**
	 * Each click cycles the file priority Low, Normal, High, Off and back to Low. The new value is
	 * set locally first and then sent to the service. Without a service connection, only the local
	 * value changes.
	 */
	private void prepareTorrentFileClickHandler() {
		if (mTorrentFileMoreActionlistener == null) {
			mTorrentFileMoreActionlistener = new TorrentFileListView.OnTorrentFileClickedListener(){
				@Override
				public void onTorrentFileClickedListener(TorrentFile torrentFile, View selected) {
					if (mDetailsTorrent == null || mTorrentFileListAdpater == null) { return; }

					int index = mTorrentFileListAdpater.getPosition(torrentFile);
					if (index >= 0 && torrentFile != null) {
						// cycle the priority. 		
						if (torrentFile.getPriority() == Priority.Low) {
							torrentFile.updatePriority(Priority.Normal);
						} else if (torrentFile.getPriority() == Priority.Normal) {
							torrentFile.updatePriority(Priority.High);
						} else if (torrentFile.getPriority() == Priority.High) {							
							torrentFile.updatePriority(Priority.Off);
						} else if (torrentFile.getPriority() == Priority.Off) {
							torrentFile.updatePriority(Priority.Low);	
						}

						if (mService != null) {
							try {
								mService.updateFilePriority(mDetailsTorrent.getUniqueID(), new Integer(torrentFile.getKey()), torrentFile.getPriority().getCode());
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}		
				}
			};		
		}
	}



}
