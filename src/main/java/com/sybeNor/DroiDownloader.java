package com.sybeNor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.mobileads.MoPubView;
import com.sybeNor.ifies.Item;
import com.sybeNor.ifies.RssParser;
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
import com.sybeNor.search.miscSearch.One337xAdapter;
import com.sybeNor.util.ApiFeatures;
import com.sybeNor.util.SelectableArrayAdapter;

import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Main list activity. mCurrentListView picks the adapter behind the shared list: 1 search, 2
 * downloading or torrent details, 3 files, 4 downloaded, 5 RSS. It takes work from other threads
 * through mHandler.
 * <p>
 * It reaches the download service through mService, which every service call
 * here checks for null first; a RemoteException from the service is printed and otherwise ignored.
 * <p>
 * Torrents, RSS feeds, RSS items and files each have a long-press style menu. Dialog callbacks use
 * mThis as their Context, so it must be set before any of these menus open.
 */
public class DroiDownloader extends ListActivity implements View.OnTouchListener {

	/**
	 * Binds mService when the service connects and drops it when the connection is lost. Every
	 * service call in the activity tests mService for null, so between these two events the calls
	 * fall through to their no-service branches (a toast, a retry or nothing).
	 */
	private class DroidDownloaderServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			mService = IaDownloaderService.Stub.asInterface(boundService);
			// Registration has to follow the assignment above, because registerServiceCbk does
			// nothing while mService is null. It runs again on every reconnect, so the callback is
			// registered with each new binder.
			registerServiceCbk();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the reference is dropped. Because mService is now null, bind2DownloadService
			// starts and binds the service again on the next onResume.
			mService = null;
		}
	}
	
	/**
	 * Static, so the value is shared by every instance of this activity in the process and
	 * outlives any single instance.
	 * <p>
	 * Static reference to the current activity, used as the Context for toasts and dialogs inside
	 * callbacks and the handler, and for preferences, broadcasts and Http objects in listeners and
	 * worker threads. Background threads and MyBackgroundRunnable reach the activity through this
	 * static reference.
	 */
	private static DroiDownloader mThis = null;
	
	/** Name of this application in log */
	private static final String LOG_NAME = "aDownloader";
	
	/**
	 * Action and extra names for intents that handleIntent understands. handleIntent compares
	 * against the same text written as literals, so changing a value here also needs the literal
	 * there changed.
	 */
	public static final String INTENT_TORRENT_URLS = "com.sybeNor.TorrentUrls";
	public static final String INTENT_TORRENT_NAMES = "com.sybeNor.TorrentNames";
	public static final String INTENT_ADD_MULTIPLE = "com.sybeNor.AddMultiples";
	public static final String INTENT_DROIDOWNLOADER_BROWSE = "com.sybeNor.Browse";
	
	/**
	 * URI schemes that handleIntent tells apart. It tests them as literals as well, and a magnet
	 * string that has no parsed scheme is caught by a separate prefix test.
	 */
	public static final String SCHEME_MAGNET = "magnet";
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_FILE = "file";
	
	public static final String BITTORRENT_MIME = "application/x-bittorrent";
	
	public static final int ANDROID_MARKET_VERSION = 0;
	
	public static final int CONNECTION_TIMEOUT  = 10000;  //WARNING: timeout in milliseconds
	
	/**
	 * Subfolder of the download path that holds fetched .torrent files. removeTmpTorrentFile,
	 * AutoDownloadTorrents and downloadTorrentEx spell the same name as a literal, so the folder a
	 * file is saved to and the folder it is deleted from only match while all of these agree.
	 */
	private static final String TEMP_DIR_NAME = "aDownloaderTmp";
	
	/**
	 * Values of mPrefTheme. Each theme-dependent method has one branch for each of these three
	 * values and leaves views as they are for any other value.
	 */
	public static final int THEME_GREEN = 1;
	public static final int THEME_BLACK = 2;
	public static final int THEME_ORANGE = 3;
	
	/**
	 * checkUpdate, showHelp and showOnFirstRun use the same version text as a literal, not this
	 * constant.
	 */
	private static final String CURRENT_VERSION = "1.0.0.0";
		
	/**
	 * Code of the message that checkUpdate's worker thread posts when the server reports a newer
	 * version. mHandler opens the update dialog for it, and it must stay distinct from the other
	 * message codes because they all share that handler's switch.
	 */
	public static final int SHOW_UPDATE_AVAILABLE = 19;
	
	//Message post for main(UI) thread to handle
	public static final int MSG_NETWORK_STATUS_CHANGED = 7;
	/**
	 * Codes for mHandler messages. Each must differ from the others and from the REPORT_MSG_*
	 * codes below, because one switch dispatches all of them and a clash would route a message to
	 * the wrong case.
	 */
	public static final int MSG_POST_PARSE_TORRENT_REQ = 6;
	public static final int MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG = 8;
	public static final int MSG_DOWNLOAD_TORRENT_SUCCEED = 9;
	public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
	public static final int MSG_SAVE_SORT_TYPE_IN_THREAD = 11;
	public static final int MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY = 12;
	public static final int MSG_RSS_ITEMS_RETRIEVED = 13;
	public static final int MSG_RSS_ITEMS_RETRIEVE_ERROR = 14;
	public static final int MSG_AUTO_ADD_TORRENT = 15;
	public static final int MSG_POST_SET_DETAILS_TORRENT = 16;
	
	/**
	 * Report codes shared by the same switch. Among these, the parse-ready code opens the file
	 * selection dialog.
	 */
	public static final int REPORT_MSG_DOWNLOAD_ERROR = 2;
	public static final int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
	public static final int REPORT_MSG_DOWNLOAD_FINISHED = 4;
	public static final int REPORT_MSG_PARSE_TORRENT_READY = 5;
	
	/**
	 * Bundle keys carried by handler messages and by the parse-ready report. The sender and the
	 * case that reads the message must use the same key, since an unknown key reads back as null
	 * (or 0 for the int getters).
	 */
	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_URL_KEY = "MSG_TORRENT_URL_KEY";
	
	/**
	 * Keys for passing directory and file listings in a message bundle.
	 */
	public static String MSG_FILES_DIR_LIST_KEY = "MSG_FILES_DIR_LIST_KEY";
	public static String MSG_FILES_LIST_KEY = "MSG_FILES_LIST_KEY";
	
	/**
	 * MSG_SORT_TYPE_KEY carries the sort choice to MyBackgroundRunnable. MSG_PROGRESS_KEY and
	 * MSG_TOTAL_SECTIONS_KEY carry IP-filter load progress from onLoadIpFilterProgress to the
	 * handler.
	 */
	public static String MSG_SORT_TYPE_KEY = "MSG_SORT_TYPE_KEY";
	public static String MSG_PROGRESS_KEY = "MSG_PROGRESS_KEY";
	public static String MSG_TOTAL_SECTIONS_KEY = "MSG_TOTAL_SECTIONS_KEY";
	
	/**
	 * Search keywords field. It is visible only while a query is being typed, and
	 * handleSearchClick uses that visibility to decide whether a click runs a search or only shows
	 * the field.
	 */
	private EditText mKeyWordsEdit = null; 
	/**
	 * Root layout and bottom toolbar, whose backgrounds setTheme sets for the chosen theme.
	 */
	LinearLayout mMainlayout = null;
	LinearLayout mToolbarLayout = null;
	
	/**
	 * View ids, fixed once here and never changed. mCurrentListView holds one of them (the view
	 * codes 1 to 5 listed at updateDirTip) and starts at VIEW_TORRENT, so a fresh start shows the
	 * downloading list.
	 */
	private final int VIEW_SEARCH = 1;
	private final int VIEW_TORRENT = 2;
	private final int VIEW_FILE_LIST = 3;
	private final int VIEW_DOWNLOADED = 4;
	private final int VIEW_RSS_FEEDS = 5;
	private int mCurrentListView = VIEW_TORRENT;
	
	/**
	 * Overall transfer rates, taken from onDownloadProcess reports that carry no item id.
	 * updateDirTip shows them in the downloading view when mDownloadingInfoTogle is false.
	 */
	private int mStatusUpRate = 0;
	private int mStatusDownRate = 0;
	
	/**
	 * Busy indicator in the title bar. Its visibility follows the mTipRefCount counter kept by
	 * setProgressBar.
	 */
	private ProgressBar mTitleProgressbar;
	
	/**
	 * The ListView behind the shared list, taken from getListView in initTitleControls.
	 * setListAdapter and setFileListView both place their adapter on this same view.
	 */
	private ListView mMainListView = null;
	/**
	 * Single-row list and panel above the main list that show the torrent whose details are open.
	 * updateDetailsTorrent shows them while mDetailsTorrent is set and hides them when it is
	 * cleared.
	 */
	private ListView mDetailsTorrentListView = null;
	private LinearLayout mDetailsLayout = null;
	/**
	 * Add button, shown only in the downloading and RSS views. It opens the HTTP download dialog
	 * or a new-feed dialog depending on the view.
	 */
	private ImageButton mAddNew;
	
	private ImageButton mTitleSearch;
	/**
	 * True from DoSearch until the search callback reports results or an error. While it is true,
	 * a new search does nothing and updateSearchEngine refuses to switch engines.
	 */
	private boolean mBusySearching;
	
	Map<String, List<Torrent>> labels;
	List<Torrent>[] views = new List[4];
	String activeLabel = null;
	/**
	 * Ad view, loaded once in checkAndLoadAd and destroyed in onDestroy.
	 */
	private MoPubView moPubView = null;
	/**
	 * Theme number loaded from preferences. It is public because the skin helper methods below
	 * read it when other code styles views.
	 */
	public int mPrefTheme = THEME_GREEN;
	
	/**
	 * Receives touch events through onTouchEvent and onTouch. Its listener returns false for every
	 * gesture, so touches are never consumed here.
	 */
	GestureDetector gestureDetector;
	
	private ImageButton mTitleShutdown;
	private ImageButton mTitleBrowseTorrent;
	private ImageButton mTitleSetting;
	private ImageButton mTitleRss;
	private ImageButton mTitleShowDownloaded;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Ids 1 and
	 * 2 share one layout but are prepared differently: 1 is a flat list, used for magnets and for
	 * torrents with at most five files, and 2 is a folder tree, used for more than five files.
	 */
	static final int DIALOG_DOWNLOAD_TORRENT_BUSY_ID = 0;
	static final int DIALOG_SELECT_TORRENT_FILES_ID = 1;
	static final int DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID = 2;
	static final int DIALOG_ADD_RSS_FEED_ID = 3;
	
	private static final int MSG_UPDATE_FILE_PRIORITY_TIMEOUT = 1;
	
	/**
	 * Kinds of link that getRssItemLink derives from a feed item: the torrent to download, or the
	 * page to open in a browser.
	 */
	private static final int LINK_TYPE_DOWNLOAD = 1;
	private static final int LINK_TYPE_DETAILS = 2;
	
	/**
	 * The feed list and the item list of the feed that is open. setRssView and invalidateListView
	 * show the item list only while both mCurrentRssFeedSetting and mRssItemListAdapter are set.
	 */
	private RssFeedListAdapter mRssFeedListAdpater = null;
	private RssItemListAdapter mRssItemListAdapter = null;

	/**
	 * Drop-down of search engines. The chosen label position indexes both search-engine resource
	 * arrays in updateSearchEngine.
	 */
	private MoreActionsSelector mMoreActionSelector = null;
	
	/**
	 * Options menu ids. Menu.FIRST is 1, so these run 3 to 7 in order, which keeps them clear of
	 * the literal id 2 that onOptionsItemSelected also handles.
	 */
	private static final int MENU_SHOW_DOWNLOADED = Menu.FIRST + 2;
	private static final int MENU_SETTINGS_ID = MENU_SHOW_DOWNLOADED + 1;
	private static final int MENU_SORT_TORRENT = MENU_SETTINGS_ID + 1;
	private static final int MENU_HELP = MENU_SORT_TORRENT + 1;
	private static final int MENU_ABOUT = MENU_HELP + 1;
	
	private static final int REPORT_MSG = 1;
	
	//For torrent lists
	TorrentListAdapter mTorrentListAdpater = null;
	TorrentListAdapter mDownloadedListAdpater = null;
	/**
	 * Adapter of the single-row details list. It is created on the first updateDetailsTorrent for
	 * a torrent and set to null when the details panel closes.
	 */
	private TorrentListAdapter mDetailsTorrentListAdpater = null;
	
	/**
	 * One shared click listener, created once by prepareTorrentClickHandler and passed to the
	 * downloading adapter.
	 */
	TorrentListView.OnTorrentItemClickedListener mTorrentMoreActionlistener = null;
	
	/**
	 * Popup for a file's extra actions, and the text of the row it was opened for, both set by
	 * showTorrentMoreActions.
	 */
	private MoreActionsSelector mTorrentFileMoreActionSelector = null;
	private String mTorrentFileMoreAction = null;
	/**
	 * Click listener for file rows in the details view. Each click moves the file to the next
	 * priority.
	 */
	TorrentFileListView.OnTorrentFileClickedListener mTorrentFileMoreActionlistener = null;
	
	/**
	 * Files of mDetailsTorrent. showTorrentDetails recreates it empty, and onTorrentFilesProcess
	 * fills it as the service reports each file.
	 */
	private TorrentFileListAdapter mTorrentFileListAdpater = null;
	
	/**
	 * Used by save/resume instance: bundle keys for onSaveInstanceState, read back in handleIntent.
	 * Each must differ from the others, or a later put overwrites an earlier one under the same
	 * key, so each value equals its own name. The other STATE_* keys below follow the same rule.
	 */
	private String STATE_SELECT_TORRENT_FILELIST = "STATE_SELECT_TORRENT_FILELIST"; 
	private String STATE_SELECT_TORRENT_SIZELIST = "STATE_SELECT_TORRENT_SIZELIST";
	
	/**
	 * Buttons on the details toolbar. updateDetailsTorrent enables them and sets their icons from
	 * the torrent's state.
	 */
	private ImageButton mButtonPauseResume;
	private ImageButton mButtonRemoveTask;
	private ImageButton mButtonRemoveTaskFiles;
	private ImageButton mButtonStartStop;
	private ImageButton mButtonForceRecheck;
	
	/**
	 * Search engine switch. updateTabFocus shows it only in the search view.
	 */
	private ImageButton mMoreActions;
	
	/**
	 * Status text under the title. setNewTitle writes it with the text updateDirTip builds for the
	 * view shown.
	 */
	private TextView mDaemonStatus;
	private RelativeLayout mStatusBar;
	
	/**
	 * Whether the service accepted the torrent of the details view. updateDetailsTorrent asks
	 * again on each refresh while this is false.
	 */
	private boolean mDetailsTorrentSetOK = false;
	
	//Download Torrent; the url, name and mSelectTorrent* fields are returned by onSaveInstanceState()
	private ProgressDialog mDownloadTorrentBusyDlg = null;
	/**
	 * Link and name of the torrent that downloadTorrentEx is fetching. The worker thread reads
	 * these fields, not copies of its arguments, and the busy dialog shows the name.
	 * onSaveInstanceState saves both.
	 */
	private String mDownloadTorrentUrl = null;
	private String mDownloadTorrentName = null;
	private String STATE_DOWNLOADING_TORRENT_URL = "STATE_DOWNLOADING_TORRENT_URL"; 
	private String STATE_DOWNLOADING_TORRENT_NAME = "STATE_DOWNLOADING_TORRENT_NAME";
	/**
	 * Pending file selection, set by mHandler when a parse result arrives. A non-null path means a
	 * selection dialog is open or about to open, and the dismiss listeners of both selection
	 * dialogs set all of these back to null.
	 */
	private String mSelectTorrentPath = null;
	private String mSelectTorrentId = null;
	private String mSelectTorrentTitle = null;
	
	/**
	 * Parallel arrays: entry i is the path and byte size of file i in the torrent. Both are null
	 * for a magnet link, which has no file list before its metadata arrives.
	 */
	private String[] mSelectTorrentFileList = null;
	private long[] mSelectTorrentSizeList = null;
	
	/**
	 * Adapter of the most recent search, created by DoSearch. The result callback compares its key
	 * with mDefaultSite, and new-feed dialogs ask it to turn the last query into a feed URL.
	 */
	private ISearchAdapter mCurrentSearchAdapter;
	
	/**
	 * Clipboard, read to prefill links in the HTTP download and new-feed dialogs.
	 */
	ClipboardManager mClipboard = null;
	
	//Search related members
	private String mPrefSearchEngine = "site_demonoid";
	
	/**
	 * Maximum number of results per search, passed to SearchSettings in the constructor.
	 */
	private int mPrefMaxSearchNum = 100;
	
	/**
	 * Last query that was not blank. It appears in the search view title and in the default name
	 * of a new RSS feed.
	 */
	private String mLastSearchKeyWords = "";

	
	private SearchListAdapter mSearchListAdapter;
	/**Current Search results*/
	private ArrayList<SearchResult> mCurrentSearchResults;
	
	/**
	 * Connectivity service, fetched in onCreate. checkNetwork reports no network while it is null.
	 */
	ConnectivityManager mConnectMgr = null;
	/**
	 * Network policies, fixed like the view ids above: 1 Wi-Fi only, 2 any network. They are
	 * declared before mPrefConnectionType because its initializer reads USE_ALL_NETWORKS.
	 */
	private final int USE_WIFI_ONLY = 1;
	private final int USE_ALL_NETWORKS = 2;
	/**
	 * Network policy, replaced in loadPreferences by the "pref_use_network_policy" value, which
	 * defaults to "2", any network.
	 */
	private int mPrefConnectionType = USE_ALL_NETWORKS;
	
	/**
	 * Created during construction, so it is bound to the main thread's looper and every case below
	 * runs on the UI thread. Worker threads and static helpers reach it through mThis.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// Opens the file selection dialog for a parsed torrent. For example, a magnet with no
			// file list opens dialog 1, a torrent with 3 files opens dialog 1, and one with 12
			// files opens dialog 2. A result without an id, or a non-magnet result without sizes,
			// opens nothing.
			case REPORT_MSG_PARSE_TORRENT_READY:
			{
				setProgressBar(false);
				// Handled as a new selection only when none is pending. If one is pending, the
				// code after this block closes its dialog and sends the message again.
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
								// showDialog can throw BadTokenException when the activity window
								// is no longer valid. It is caught so that the handler keeps
								// running.
								showDialog(DIALOG_SELECT_TORRENT_FILES_ID);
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
								showDialog(DIALOG_SELECT_TORRENT_FILES_ID);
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
								showDialog(DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID);
							}
							catch (WindowManager.BadTokenException e)
							{
								e.printStackTrace();
							}
						}
						
					}
					
					// A handled result leaves the switch here, so only a message that found a
					// selection pending reaches the re-post below.
					break;
				}
				
				//a selection is still pending: close its dialog (dialog 1 for a magnet, which has
				//no file list) and post the message again
				if(mSelectTorrentPath != null)
				{
					try
					{
						if(mSelectTorrentFileList != null && mSelectTorrentFileList.length > 5)
						{
							DroiDownloader.this.removeDialog(DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID);
						}
						else
						{
							DroiDownloader.this.removeDialog(DIALOG_SELECT_TORRENT_FILES_ID);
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
				
				// The same data is sent again. When the dismissed dialog's listener has cleared
				// mSelectTorrentPath, the next pass takes the branch above and opens the new
				// selection.
				Message msg2 = new Message();
	    		msg2.what = REPORT_MSG_PARSE_TORRENT_READY;
	    		msg2.setData(msg.getData());
	    		mHandler.sendMessage(msg2);
				
			}
			break;
			// Carries a request from AddTorrentByUrl, AddTorrentByMagnetUrl or AddTorrentByFile,
			// which send it after a 500 ms delay.
			case MSG_POST_PARSE_TORRENT_REQ:
			{
				// Closes any open selection dialog first. Its dismiss listener clears the pending
				// selection, so the parse result that follows is handled as new.
				if(mSelectTorrentPath != null)
				{
					removeDialog(DIALOG_SELECT_TORRENT_FILES_ID);
					removeDialog(DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID);
				}
				
				Bundle data = msg.getData();
				String torrentPathTmp = data.getString(MSG_TORRENT_PATH_KEY);
				String torrentUrlTmp = data.getString(MSG_TORRENT_URL_KEY);
				String itemTitleTmp = data.getString(MSG_TORRENT_NAME_KEY);
				
				// A path takes precedence over a URL; magnet links and local .torrent files both
				// arrive as a path.
				if(torrentPathTmp != null
						&& torrentPathTmp.length() > 0)
				{
					if(mService != null)
					{
						tryParseTorrent(torrentPathTmp);
					}
					else
					{
						// With no service bound yet, the request is sent again with another 500 ms
						// delay, so it is retried every half second until onServiceConnected sets
						// mService.
						AddTorrentByFile(torrentPathTmp);
					}
				}
				else if(torrentUrlTmp != null
						&& torrentUrlTmp.length() > 0)
				{
					if(mService != null)
					{
						if(itemTitleTmp == null){
							// Without a title the URL itself is the suggested name in the download
							// dialog.
							itemTitleTmp = torrentUrlTmp;
						}
						
						showHttpDownloadDlg(torrentUrlTmp, itemTitleTmp);
					}
					else
					{
						// Same retry as for a path: the URL request is sent again after 500 ms
						// until the service is bound.
						AddTorrentByUrl(itemTitleTmp, torrentUrlTmp);
					}
				}
				
			}
			break;
			case MSG_NETWORK_STATUS_CHANGED:
			{
				// When the network no longer meets the policy, the downloading list is emptied and
				// redrawn. onDownloadProcess adds the entries back as reports arrive.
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
			case MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG:
			{
				Bundle data = msg.getData();
				String errText = data.getString(MSG_TORRENT_DESC_KEY);
				// The error text, when it is not empty, is appended after a colon to the generic
				// failure message.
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
			case MSG_DOWNLOAD_TORRENT_SUCCEED:
			{
				// downloadTorrentEx sends this after every outcome, failures included, so it means
				// the fetch has ended and only closes the busy dialog.
				removeDialog(DIALOG_DOWNLOAD_TORRENT_BUSY_ID);				
			}
			break;
			case MSG_LIST_FILES_FOR_LISTVIEW_FINISHED:
				showFileListView();
				break;
			case MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY:
			{
				Bundle data = msg.getData();
				// Progress is a percentage. The first report below 100 creates and shows the
				// dialog, later ones move its bar, and a report of 100 or more closes it and shows
				// the loaded section count. For example, reports of 40 then 100 show 40% and then
				// the toast.
				int progress = data.getInt(MSG_PROGRESS_KEY);
				int count = data.getInt(MSG_TOTAL_SECTIONS_KEY);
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
			// Items of the feed in mCurrentRssFeedSetting, sent by the thread in LoadRssItems.
			// Status 2 marks the feed as loaded, after 1 while loading; 3 marks a failure.
			case MSG_RSS_ITEMS_RETRIEVED:			
			{
				@SuppressWarnings("unchecked")
				List<Item> items = (List<Item>) msg.obj;
				if(mCurrentRssFeedSetting != null)
				{
					mCurrentRssFeedSetting.setCurrentStatus(2);
				}
				
				if(items != null && mCurrentRssFeedSetting != null)
				{
					mRssItemListAdapter = new RssItemListAdapter(mThis, mSelectChangedListener, items, true, mCurrentRssFeedSetting.getLastNew());
					// The time of the last load, formatted as month-day and time, without a year.
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
					String currentDateTimeString = dateFormat.format(new Date());
					mCurrentRssFeedSetting.setLastTime(currentDateTimeString);
					mCurrentRssFeedSetting.setTotal(items.size());
					
					int newCount = 0;
					try{
						// Ordered in reverse of Item's natural order. An IllegalArgumentException
						// from an inconsistent comparison leaves the list in its earlier order.
						Collections.sort(items, Collections.reverseOrder());	
					}catch(IllegalArgumentException e){e.printStackTrace();}

					// Counts the items before the first one whose link equals the saved last-seen
					// link. For example, if that link belongs to the third item, 2 are new. With
					// no saved link, or on an item or link that is null, counting stops at 0 or at
					// that point.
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
					if(items.size() > 0)
					{
						// The newest link is kept aside. The Mark Read action in
						// selectRssItemOperations later copies it into the last-seen link.
						mCurrentRssFeedSetting.setPreSaveNews(items.get(0).getTheLink());
					}
					
					// The new status, time, total and counts are written to the database row so
					// the feed list shows them after a restart.
					saveRssFeedSetting(mCurrentRssFeedSetting, false);
					
					if(mRssFeedListAdpater != null)
					{
						mRssFeedListAdpater.notifyDataSetInvalidated();
						mRssFeedListAdpater.notifyDataSetChanged();
					}
					
					// Only when the RSS view is showing: setRssView now finds both the current
					// feed and its item adapter set, and switches the list to the items.
					if(mCurrentListView == VIEW_RSS_FEEDS)
					{
						
						setRssView();
						invalidateListView();
					}
					
				}				
			}
			break;
			case MSG_RSS_ITEMS_RETRIEVE_ERROR:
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
				
				// Clearing the current feed sends the next tap back to the feed list and lets a
				// new load start. The exception in msg.obj is not shown to the user.
				mCurrentRssFeedSetting = null;
			}
			break;
			case MSG_AUTO_ADD_TORRENT:
			{
				Bundle data = msg.getData();
				String torrentPathTmp = data.getString(MSG_TORRENT_PATH_KEY);
				String itemTitleTmp = data.getString(MSG_TORRENT_NAME_KEY);
				// Sent by AutoDownloadTorrents for each .torrent file it saved. The file is queued
				// directly, with no selection dialog, and nothing happens when the network check
				// fails or no service is bound.
				if(torrentPathTmp != null
						&& itemTitleTmp != null)
				{
					File torrentFile = new File(torrentPathTmp);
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
			case SHOW_UPDATE_AVAILABLE:
			{
				Bundle data = msg.getData();
				// "NEW_VERSION" holds the version digits with the dots removed, and "URL_LINK" the
				// download page. Without a page link, mUrlOpen is opened instead.
				String version = data.getString("NEW_VERSION");
				String url = data.getString("URL_LINK");
				if(version != null)
				{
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
										// A missing browser only prints the
										// ActivityNotFoundException.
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
	
	/**
	 * The RSS loading thread. LoadRssItems and the item click handler check isAlive so that only
	 * one load runs at a time.
	 */
	private Thread mLoadingRssItemsThread = null;
	
	/**
	 * Request codes for started activities. The settings buttons and onActivityResult use the
	 * literal 1, which equals REQ_EDIT_PREFERENCE_ITEM.
	 */
	private static final int REQ_EDIT_PREFERENCE_ITEM = 1;
	private static final int REQ_SHUTDOWN_ITEM = 2;

	/**
	 * Description shown in the selection dialogs. Preparing a dialog cuts it to 128 characters
	 * plus "...", and writes the cut text back to this field.
	 */
	private String mSelectTorrentDesc = null;
	private String STATE_SELECT_TORRENT_ID = "STATE_SELECT_TORRENT_ID"; 
	private String STATE_SELECT_TORRENT_PATH = "STATE_SELECT_TORRENT_PATH"; 
	private String STATE_SELECT_TORRENT_TITLE = "STATE_SELECT_TORRENT_TITLE"; 
	private String STATE_SELECT_TORRENT_DESC = "STATE_SELECT_TORRENT_DESC"; 
	private boolean mPrefNeverPromptShutdown = true;
	/**
	 * RSS check settings as they were last read. checkAlarmSetting compares the new values with
	 * these to decide whether to broadcast an alarm update.
	 */
	private int mPrefRssCheckInterval = 10;
	private boolean mPrefRssPeriodicCheck = false;
	/**
	 * Update check policy, read from "pref_auto_check_update_key". The value 4 turns checkUpdate
	 * off.
	 */
	private int mPrefCheckUpdateType = 1;
	
	//load ip filter data
	private boolean mLoadingIpFilterData = false;
	/**
	 * Progress dialog for IP filter loading. mHandler creates it on the first progress report and
	 * sets it to null when loading completes.
	 */
	ProgressDialog mLoadIpFilterDataBusyDlg = null;
	
	/**
	 * Adapter of the flat selection dialog. Its change listener reads this field to refresh the
	 * size summary, and OK or Cancel set it to null.
	 */
	private TfileListAdapter mFilesAdapterTmp = null;
	
	/**
	 * Time of the last update check in milliseconds, saved under "last_update_check_date".
	 * checkUpdate runs again only 24 hours after it.
	 */
	private long mPreLastUpdateTime = 0;
		
	/**
	 * Entries of the folder shown in the tree selection dialog. Index i of both vectors describes
	 * one row, and a negative size marks a folder. getCurrentFileList refills them,
	 * clearSelectTorrentTree sets them to null, and prepareSelectTorrentDlgEx creates them again.
	 */
	private Vector<String> mCurrentListFiles = new Vector<String>();
	private Vector<Long> mCurrentListSizes = new Vector<Long>();

	/**
	 * Count of started tasks that have not finished (setProgressBar(true) minus
	 * setProgressBar(false)). The title progress bar hides when it falls to 0 or below.
	 */
	private int mTipRefCount = 0;
	
	/**
	 * Selection listener handed to RssItemListAdapter. It reacts to nothing.
	 */
	SelectableArrayAdapter.OnSelectedChangedListener mSelectChangedListener = new 
			SelectableArrayAdapter.OnSelectedChangedListener()
	{
		@Override
		public void onSelectedResultsChanged()
		{
		}
	};
	
	/**
	 * Set while a bulk check or uncheck loop runs, so that the tree dialog's per-row listener
	 * skips recomputing the summary. The loop clears it and refreshes the summary once.
	 */
	private boolean mTempDisableRefreshSelectTotal = false;
	
	/**
	 * Keys for restoring the shown view, the search results and the RSS feed being edited. For a
	 * feed that is being created, the saved index is its empty key.
	 */
	private String STATE_CURRENT_VIEW = "STATE_CURRENT_VIEW"; 	
	private String STATE_CURRENT_SEARCH_RESULT = "STATE_CURRENT_SEARCH_RESULT"; 
	private String STATE_EDITING_RSS_FEED_INDEX = "STATE_EDITING_RSS_FEED_INDEX"; 
	
	/**
	 * Default Sorting by how torrents should be sorted in lists
	 */
	private TorrentsSortBy mPrefSortSetting = TorrentsSortBy.Status;
	/**
	 * Whether the sort order is reversed, paired with mPrefSortSetting. SelectSortType sets both,
	 * and saveSortPreferences stores both.
	 */
	private boolean mPrefSortReversed = true;
	
	/**
	 * Download folder. After loadPreferences it always ends with "/", and temporary .torrent files
	 * go in its "aDownloaderTmp" subfolder.
	 */
	private String mPrefDefaultDownloadPath = "";
	/**
	 * Comma-separated file extensions that automatic selection leaves unchecked, for example
	 * "txt,nfo".
	 */
	private String mPrefSelectFilter = "";
	
	private ISearchCallback mISearchCallback;
	
	/**
	 * Search options, built in the constructor from mPrefMaxSearchNum.
	 */
	private SearchSettings mSearchSettings;
	
	/**
	 * Key and display name of the chosen search engine. It is rebuilt by loadPreferences and
	 * updateSearchEngine, and used to drop results from an engine that is no longer chosen.
	 */
	private SiteSettings mDefaultSite;
	
	/**
	 * Current editing RSS feed setting
	 */
	RssFeedSettings mEditingRssFeed = null;
	
	/**
	 * Current RSS feed list being used  
	 */
	RssFeedSettings mCurrentRssFeedSetting = null;
	
	/**
	 * Connection to the service which runs torrents
	 */
	private IaDownloaderService mService;
	
	/**
	 * Callback for service
	 */
	private IaDownloaderCbk mIaDwonloaderCbk = new IaDownloaderCbk.Stub(){
		// Finds the torrent with this id in the downloading list and counts one more error retry
		// on it. A torrent that is not listed is ignored, and the list is redrawn only in the
		// downloading view.
		@Override
		public void onDownloadError(String itemId, String title, boolean http)
				throws RemoteException 
		{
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
					tExisted.incErrorRetry();
				}
				
				if (mCurrentListView == VIEW_TORRENT) 
				{
					invalidateListView();
				}
			}
			
		}

		// Moves a finished torrent into the downloaded list. A torrent listed as downloading is
		// moved, gets the finished values and is removed from the downloading list. An unknown id
		// gets a new downloaded entry unless one already exists, in which case only its finished
		// values are updated.
		@Override
		public void onDownloadFinished(String itemId, String title, long totalSize, String torrentPath, String localDir, boolean http)
				throws RemoteException 
		{
			if(mDetailsTorrent != null && 
					mDetailsTorrent.getUniqueID().equals(itemId))
			{
				mDetailsTorrent = null;
				updateDetailsTorrent();
			}
			
			// Makes sure the downloaded adapter exists even when the downloaded view has never
			// been opened, so the finished torrent has a list to go into.
			initDownloadedAdapter();
			
			// The same status code is mapped for a moved entry and for a newly built one, so both
			// show the same finished status.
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
				
				if(updateExisted)
				{
					tExisted.setStatusCode(TorrentStatus.mapLibTorrentCode(status_code));
					// Removed from the downloading list whether or not it is added below; a copy
					// already in the downloaded list is kept instead of a second entry.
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
					
					if (mCurrentListView == VIEW_TORRENT 
							|| mCurrentListView == VIEW_DOWNLOADED) 
					{
						invalidateListView();
					}
				}
			}
			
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
					Torrent t = new Torrent(0L, itemId, title,
							TorrentStatus.mapLibTorrentCode(status_code), locationDir,
							0, 0, 0, 0,
							http ? -1 : 0, 0, -1, totalSize, 0L,
							totalSize, 1.0F, available, title, dateAdded);
			
					t.updateValuesOnFinished(torrentPath, localDir);
					mDownloadedListAdpater.add(t);
					// Resorted only under the status sort, where a new finished entry changes the
					// order.
					if(mPrefSortSetting == TorrentsSortBy.Status)
					{
						sortTorrents(mDownloadedListAdpater);
					}
					
					// Returns early when neither torrent list is on screen, since there is nothing
					// to redraw.
					if (mCurrentListView != VIEW_TORRENT 
							&& mCurrentListView != VIEW_DOWNLOADED) 
					{
						return;
					}
			
					invalidateListView();
				}
				else
				{
					tExisted.updateValuesOnFinished(torrentPath, localDir);
				}
			}
		}

		// Applies one progress report from the service. A report without an item id carries only
		// the overall rates. A torrent found in the downloaded list is moved back to the
		// downloading list, for example after a re-download. Otherwise the torrent is updated, or
		// created if it is not yet listed.
		@Override
		public void onDownloadProcess(String itemId, String title, int state,
				long total_size, long total_uploaded, float progress,
				int downloadRate, int uploadRate, int totalPeers, int connectedPeers)
				throws RemoteException 
		{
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
				// Downloaded bytes are estimated as size × progress fraction and truncated. For
				// example, 2,000,000 bytes at 0.25 gives 500,000.
				long total_download = (long)(total_size * progress);
				float available = 0;
				Date dateAdded = new Date();
				
				if(tExisted != null)
				{
					TorrentStatus origStatus = tExisted.getStatusCode();
					tExisted.updateTitle(title);
					tExisted.updateValues(TorrentStatus.mapLibTorrentCode(state),
							downloadRate, uploadRate, 0, connectedPeers, connectedPeers, 
							totalPeers, total_download, total_uploaded, 
							total_size, progress);
					
					// Resorted only when the status changed under the status sort, so ordinary
					// progress reports do not reorder the list each time.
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

		// Validates a parse result and hands it to mHandler as REPORT_MSG_PARSE_TORRENT_READY,
		// which opens the selection dialog. A result is rejected when its id is missing, or when a
		// path that is not a magnet comes with no file names. For example, a magnet with a null
		// list passes, and a .torrent with zero files shows the not-a-torrent toast.
		@Override
		public void onParseTorrentReady(String localPath, String itemId,
				String itemTitle, String itemDesc,
				String[] fileNameList, long[] fileSizeList)
				throws RemoteException {
			
			setProgressBar(false);
			if(!(itemId == null 
					|| itemId.length() == 0
					|| (!localPath.startsWith("magnet:") && (fileNameList == null || fileNameList.length == 0))))
			{
				// A missing title falls back to the item id, so the selection dialog always has a
				// name to show.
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
				
				Bundle data = new Bundle();
				data.putString(MSG_TORRENT_ID_KEY, itemId);
				data.putString(MSG_TORRENT_NAME_KEY, itemTitle);
				data.putString(MSG_TORRENT_PATH_KEY, localPath);
				data.putString(MSG_TORRENT_DESC_KEY, itemDesc);
				data.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, fileNameList);
				data.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileSizeList);
	    		
	    		Message msg = new Message();
	    		msg.what = REPORT_MSG_PARSE_TORRENT_READY;
	    		msg.setData(data);
	    		mHandler.sendMessage(msg);
			}
			else
			{
				Toast.makeText(mThis, getString(R.string.not_torrent_format), Toast.LENGTH_SHORT).show();
			}
			
		}

		// Sent after a round of progress reports. In the downloading view it also redraws the list
		// and refreshes the title, which can show the overall rates.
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



		// Forwards IP filter load progress through mHandler, whose case creates, updates or closes
		// the progress dialog.
		@Override
		public void onLoadIpFilterProgress(int progress, int totalSections)
				throws RemoteException {
			Bundle data = new Bundle();
			data.putInt(MSG_PROGRESS_KEY, progress);
			data.putInt(MSG_TOTAL_SECTIONS_KEY, totalSections);
			
			Message msg = new Message();
			msg.what = MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY;
			msg.setData(data);
			mHandler.sendMessage(msg);			
		}

		// Updates one file row in the details view, matched by full path. It is ignored when the
		// id or path is empty or when no details adapter is open. A new row stores the file index
		// as its key, and the priority click handler parses that key back into an Integer for
		// updateFilePriority.
		@Override
		public void onTorrentFilesProcess(String torrentUniqueId,
				String filePath, int fileIndex, long fileTotalSize,
				long fileProgress, int filePriority) throws RemoteException {
			if(torrentUniqueId == null || torrentUniqueId.length() == 0
		    		|| (filePath == null || filePath.length() == 0)
		    		|| (mTorrentFileListAdpater == null))
		    {
		    	return;
		    }
			
			TorrentFile tExisted = null;
			for(int i = 0; i < mTorrentFileListAdpater.getCount(); i++)
			{
				TorrentFile t = mTorrentFileListAdpater.getItem(i);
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

		// The service asks the app to close; shutdownApp also tells the service to shut down and
		// finishes the activity.
		@Override
		public void onShutdownBusy() throws RemoteException {
			shutdownApp();
		}
	};
	
	/**
	 * Connection object for service binding/unbinding
	 */
	DroidDownloaderServiceConnection mServiceConnect;
	
	/**
	 * Files tree used when selecting torrent files
	 */
	private TorrentFilesTree mSelectFilesTree = null;
	
	/**
	 * Thread that fetches a batch of torrent links. A new batch starts only when no earlier batch
	 * is still running and is otherwise ignored.
	 */
	Thread mAutoDownloadTorrentThread;
	
	private static final int UPDATE_FILE_PRIORITY_TIMEOUT = 3000;

	/**
	 * In the downloading view the title shows the download path while this is true and the overall
	 * rates while it is false.
	 */
	boolean mDownloadingInfoTogle;

	/**
	 * File browser state. mCurrentFileList backs the adapter, mTmpCurrentFileList holds a listing
	 * built by the worker thread until showFileListView swaps it in, and mCurrentDir is the folder
	 * shown.
	 */
	fileListAdapter mFileListAdapter;
	List<File> mCurrentFileList;
	List<File> mTmpCurrentFileList;
	Thread mListFilesThread;
	private String mCurrentDir;

	private String mDefaultSdRoot;
		

	/**
	 * Address polled by checkUpdate, and page opened when an update notice carries no link of its
	 * own.
	 */
	String mUrlUpdate, mUrlOpen;
		
	private TextView mTitleBar;
	private ImageButton mTitleShowDownloading;
	
	//current custom torrent file in details view
	private Torrent mDetailsTorrent = null;

	/**
	 * Sets defaults that exist before onCreate runs. loadPreferences later replaces mDefaultSite
	 * when the stored engine key differs. The search callback defined here finishes every search
	 * by clearing the busy flag and the progress bar.
	 */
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
				// Results from an adapter whose key no longer matches mDefaultSite, because the
				// engine was switched during the search, are not shown. The busy flag and progress
				// bar are still reset below.
				if(SearchFactory.GetKeyFromAdapter(mCurrentSearchAdapter).equals(mDefaultSite.getKey()))
				{
					setSearchListView(results);
					mMainListView.requestFocus();
					// Touches on the results list are passed to the gesture detector through
					// onTouch.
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
					// The error text is shown together with a hint to try another search engine.
					Toast.makeText(mThis, e.toString() + "\n" + getString(R.string.try_switch_search_engine), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mThis, "Unkown search error!\n" + getString(R.string.try_switch_search_engine), Toast.LENGTH_SHORT).show();
				}
			}
		};

		mService = null;
		mServiceConnect = new DroidDownloaderServiceConnection();
		mAutoDownloadTorrentThread = null;

		// The file browser starts at the external storage root.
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first because handlers, dialogs, adapters and static helpers use mThis as their
		// Context.
		mThis = this;

		ApiFeatures.getInstance();

		// Must come before setContentView; the platform rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		mConnectMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
		mClipboard = (ClipboardManager) getSystemService (Context.CLIPBOARD_SERVICE);



		// Looks up the views before the init*Handler calls, which skip a button that is null, and
		// before loadPreferences, whose setTheme styles these views.
		initTitleControls();


		// Registers the list for context menus, but onCreateContextMenu adds no items; long
		// presses are handled by the listener that initListViewClickHandler sets.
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

		// Runs before handleIntent so that the download path, theme and search engine are known
		// when the view is chosen and links are handled.
		loadPreferences();

		int sdkVersion = Build.VERSION.SDK_INT;

		// Restores the saved view and selection state, and then acts on the intent that started
		// the activity.
		handleIntent(getIntent(), savedInstanceState);

		checkAndLoadAd();

		checkUpdate();
	}

	private void checkAndLoadAd() {

		// Loads an ad into the layout's ad view. Any exception from the load is printed and
		// otherwise ignored.
		moPubView = (MoPubView) findViewById(R.id.adview);
		moPubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID"); // MoPub ad unit id

		try {
			moPubView.loadAd();		
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}

	/**
	 * True when the activity was launched again from the recent tasks list. In that case the old
	 * intent is delivered again, so handleIntent does not repeat its action.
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
     * Called from onCreate with the saved state and from onNewIntent with null. It restores fields
     * from the bundle, shows the recorded view, and then opens the RSS list for a notification or
     * adds torrents from the intent's action or data.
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

		// View codes are 1 search, 2 downloading, 3 file list, 4 downloaded and 5 RSS. A fresh
		// start holds 2. Any other value leaves the list adapter untouched here.
		if (mCurrentListView == VIEW_TORRENT) {
			setDownloadingView();
		} else if (mCurrentListView == VIEW_SEARCH) {
			setSearchListView();
		} else if (mCurrentListView == VIEW_FILE_LIST) {
			setFileListView();
		} else if (mCurrentListView == VIEW_DOWNLOADED) {
			setDownloadedView();
		} else if (mCurrentListView == VIEW_RSS_FEEDS) {
			setRssView();
			// An empty index marks a new feed that was being created, so a fresh draft is built
			// the same way the add button builds one. Any other index is looked up by key in the
			// feed list.
			if (editingRssIndex != null) {
				if (editingRssIndex.length() == 0) {
					//create New
					String name = mDefaultSite.getName() + " "  + mLastSearchKeyWords;
					String url = "";
					if (mCurrentSearchAdapter != null) {
						url = mCurrentSearchAdapter.buildRssFeedFromSearch(mLastSearchKeyWords);
					}
					
					if ((url == null || url.length() == 0) && mClipboard != null) {
						try {
							// getText returns a CharSequence. The cast fails with
							// ClassCastException for styled text, which is caught, leaving url as
							// it was.
							url = (String) mClipboard.getText();
						} catch (ClassCastException e) {
							e.printStackTrace();							
						}						
					}
					
					if (url == null) { url = ""; }
					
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

		// An RSS notification reloads the feeds from the database and opens the RSS view, unless
		// the launch came from the recent tasks list.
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

			// Actions are handled only on a fresh start (no saved state) and not on a launch from
			// recent tasks, so a rotation or a relaunch does not add the same torrents again.
			if ((startIntent != null && !startedFromHistory)
                   && savedInstanceState == null
                   && startIntent.getAction() != null) {
				if (startIntent.getAction().equals("com.sybeNor.AddMultiples")) {
					// Names and links are parallel lists, with name i belonging to link i; only
					// the link list is checked for null.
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
							
							// The title is the decoded last path segment: "/files/a%20b.torrent"
							// gives "a b.torrent". A link that ends in "/" keeps its whole decoded
							// text.
							String strTitle = Uri.decode(dataString);
							if (strTitle.lastIndexOf("/") < strTitle.length() - 1) {
								strTitle = strTitle.substring(strTitle.lastIndexOf("/") + 1);
							} 
							
							AddTorrentByUrl(strTitle, dataString); 
							
							
						}  else if (startIntent.getData().getScheme().equals("magnet")) {
							AddTorrentByMagnetUrl(dataString);        				

						} else if(startIntent.getData().getScheme().equals("file") ) {
							// For file links the prefix is removed before decoding, the reverse of
							// the Browse action's order.
							dataString = dataString.replace("file://", "");
							dataString = Uri.decode(dataString);
							AddTorrentByFile(dataString);
						} else if (dataString.startsWith("magnet:")) {
							AddTorrentByMagnetUrl(dataString);
						}
					} else if (sUrl != null) {
                        // Shared text with no subject is named after the decoded last path segment
                        // of the link, as for http data.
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
		// With no bundle nothing is restored, and the current view is set again before the new
		// intent is handled.
		handleIntent(newIntent, null);	

	}

	/**
	 * Creates the downloaded list's adapter on first use, empty and without a click listener. Only
	 * the service callbacks fill it.
	 */
	private void initDownloadedAdapter() {
		prepareTorrentClickHandler(); 

		if (mDownloadedListAdpater == null) {
			List<Torrent> torrents = new ArrayList<Torrent>();
			mDownloadedListAdpater = new TorrentListAdapter(mThis, torrents, null);
		}		
	}

	private void setDownloadedView() {

		// Creates the adapter first, since the service callbacks may not have created it yet.
		initDownloadedAdapter();

		// Set the adapter.
		setListAdapter(mDownloadedListAdpater);

		mCurrentListView = VIEW_DOWNLOADED;

		updateTabFocus();

		updateDirTip();		

	}

	private List<RssFeedSettings> readAllRssFeedSettings() {
		// Opens a new adapter for each read and closes it before returning. If the database cannot
		// be opened, the list comes back empty.
		DownloadDbAdapter mdbAdapter = new DownloadDbAdapter(getApplicationContext());
		List<RssFeedSettings> rssList = new ArrayList<RssFeedSettings>();
		if (mdbAdapter.open()) {
			Cursor cur = mdbAdapter.fetchRss();		
			if (cur != null) {
				if (cur.moveToFirst() == true) {
					do {							
						// Columns are read by position, 0 to 11, so this order must match the
						// columns fetchRss returns.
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

						// The feed's row id becomes its string key. saveRssFeedSetting and
						// removeDbRssFeedSetting find the row again by that key.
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

		// Starts a background load of one feed's items. While an earlier load is still running it
		// only shows a busy toast. Otherwise it marks the feed as loading (status 1), redraws the
		// list so the status shows, and starts a thread that posts code 13 with the items or code
		// 14 with the exception.
		if (item != null) {
			if (mLoadingRssItemsThread != null && mLoadingRssItemsThread.isAlive()) {
				Toast.makeText(mThis, R.string.busy_loading_rss_items, Toast.LENGTH_LONG).show();
			}  else {

				mCurrentRssFeedSetting = item;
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
							// The thread reads mCurrentRssFeedSetting, which the UI thread set
							// just above before starting it.
							rp = new RssParser(mCurrentRssFeedSetting.getUrl());

							rp.parse();
							if (rp.getChannel() == null) {
								// A feed that yields no channel is turned into an exception, so
								// the catch below sends the error message.
								throw new Exception(getResources().getString(R.string.rssfeed_empty));		
							}

							List<Item> items = rp.getChannel().getItems();
							try {							
								// The items are also sorted here; the handler sorts them again
								// before counting new ones.
								Collections.sort(items, Collections.reverseOrder());
							} catch (IllegalArgumentException e) {								
								e.printStackTrace();
							}

							// 13: rss items loaded
							Message msg = Message.obtain();
							msg.what = MSG_RSS_ITEMS_RETRIEVED;
							msg.obj = items;
							mThis.mHandler.sendMessage(msg);

						} catch (Exception e) {
							// 14: loading rss items failed
							Message msg = Message.obtain();
							msg.what = MSG_RSS_ITEMS_RETRIEVE_ERROR;
							msg.obj = e;
							mThis.mHandler.sendMessage(msg);

						}
					}
				};

				mLoadingRssItemsThread.start();


			}			
		}	
	}

	private void initRssFeedAdapter() {		
		// Loads the feed list from the database on first use only; later changes are made directly
		// on the adapter.
		if (mRssFeedListAdpater == null) {
			List<RssFeedSettings> rssItems = readAllRssFeedSettings();
			mRssFeedListAdpater = new RssFeedListAdapter(mThis, rssItems);		
		}		
	}

	private void setRssView() {

		initRssFeedAdapter(); 

		// Shows the items of the open feed when they have been loaded, and otherwise the list of
		// feeds.
		if (mCurrentRssFeedSetting != null && mRssItemListAdapter != null) {
			setListAdapter(mRssItemListAdapter);
		} else {
			setListAdapter(mRssFeedListAdpater);
		}

		mCurrentListView = VIEW_RSS_FEEDS;
		updateTabFocus();


		updateDirTip();

	}

	/**
	 * Marks the tab of the view shown and hides or shows the add and engine-switch buttons. Tabs
	 * of the other views get a background color of 0, which is transparent. The shown tab gets the
	 * focus drawable of the theme, or the search drawable for the search tab. With an unknown
	 * theme no tab is highlighted.
	 */
	private void updateTabFocus() {
		ImageButton searchFocus = null;
		ImageButton currentFocus = null;

		if (mCurrentListView == VIEW_SEARCH) {
			mTitleShowDownloading.setBackgroundColor(0);
			mTitleBrowseTorrent.setBackgroundColor(0);
			mTitleShowDownloaded.setBackgroundColor(0);
			mTitleRss.setBackgroundColor(0);
			searchFocus = mTitleSearch; 

			// INVISIBLE keeps the button's space in the title bar, while GONE for the engine
			// switch removes it, so the other title buttons do not shift.
			mAddNew.setVisibility(View.INVISIBLE);
			mMoreActions.setVisibility(View.VISIBLE);

		} else if (mCurrentListView == VIEW_TORRENT) {
			mTitleBrowseTorrent.setBackgroundColor(0);
			mTitleSearch.setBackgroundColor(0);
			mTitleShowDownloaded.setBackgroundColor(0);
			mTitleRss.setBackgroundColor(0);
			
			currentFocus = mTitleShowDownloading; 

			mAddNew.setVisibility(View.VISIBLE);
			mMoreActions.setVisibility(View.GONE);
		} else if (mCurrentListView == VIEW_FILE_LIST) {
			mTitleShowDownloading.setBackgroundColor(0);
			mTitleSearch.setBackgroundColor(0);
			mTitleShowDownloaded.setBackgroundColor(0);
			mTitleRss.setBackgroundColor(0);
			
			currentFocus =mTitleBrowseTorrent; 

			mAddNew.setVisibility(View.INVISIBLE);
			mMoreActions.setVisibility(View.GONE);
		} else if (mCurrentListView == VIEW_DOWNLOADED) {
			mTitleShowDownloading.setBackgroundColor(0);
			mTitleSearch.setBackgroundColor(0);
			mTitleBrowseTorrent.setBackgroundColor(0);
			mTitleRss.setBackgroundColor(0);
			
			currentFocus =mTitleShowDownloaded; 

			mAddNew.setVisibility(View.INVISIBLE);
			mMoreActions.setVisibility(View.GONE);
		} else if (mCurrentListView == VIEW_RSS_FEEDS) {
			mTitleShowDownloading.setBackgroundColor(0);
			mTitleSearch.setBackgroundColor(0);
			mTitleBrowseTorrent.setBackgroundColor(0);
			mTitleShowDownloaded.setBackgroundColor(0);
			
			currentFocus =mTitleRss; 

			mAddNew.setVisibility(View.VISIBLE);
			mMoreActions.setVisibility(View.GONE);
		}

		if (mPrefTheme == THEME_GREEN) {
			mAddNew.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_title_button));
			mMoreActions.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_title_button));
		} else if (mPrefTheme == THEME_ORANGE) {
			mAddNew.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_title_button));
			mMoreActions.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_title_button));
		} else if (mPrefTheme == THEME_BLACK) {
			mAddNew.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_title_button));
			mMoreActions.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_title_button));
		}

		if (currentFocus != null) {
			if (mPrefTheme == THEME_GREEN) {
				currentFocus.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_focus_bg));
			} else if (mPrefTheme == THEME_ORANGE) {
				currentFocus.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_focus_bg));
			} else if (mPrefTheme == THEME_BLACK) {
				currentFocus.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_focus_bg));
			}
		} else if (searchFocus != null) {
			if (mPrefTheme == THEME_GREEN) {
				searchFocus.setBackgroundResource(R.drawable.green_search_bg);
			} else if (mPrefTheme == THEME_ORANGE) {
				searchFocus.setBackgroundResource(R.drawable.orange_search_bg);
			} else if (mPrefTheme == THEME_BLACK) {
				searchFocus.setBackgroundResource(R.drawable.black_search_bg);
			}			
		}
	}

	/**
	 * The listener is created once and reused. Clicks on torrents not found in the adapter of the
	 * view shown (mTorrentListAdpater, or mDownloadedListAdpater in the downloaded view) are ignored.
	 */
	private void prepareTorrentClickHandler() {
		if (mTorrentMoreActionlistener == null) {
			mTorrentMoreActionlistener = new TorrentListView.OnTorrentItemClickedListener(){
				@Override
				public void onTorrentItemClickedListener(Torrent torrent) {
					TorrentListAdapter adapter = (mCurrentListView == VIEW_DOWNLOADED) ? mDownloadedListAdpater : mTorrentListAdpater;
					if (torrent == null || adapter == null) { return; }

					int index = adapter.getPosition(torrent);
					if (index >= 0) 
					{
						if (mCurrentListView == VIEW_TORRENT) {
							selectDownloadingOperations(torrent);
						}else if (mCurrentListView == VIEW_DOWNLOADED) {
							selectDownloadedOperations(torrent);
						}
					}		
				}
			};		
		}
	}

	
	/**
	 * Opens a popup of file actions anchored at the tapped view and records which row it was for.
	 * Choosing a label does nothing.
	 */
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
	 * Creates the file click listener once. Each click moves the file to its next priority, Low to
	 * Normal to High to Off and back to Low, so a file at Normal becomes High. The change is then
	 * sent to the service under the torrent's id and the file's index key.
	 */
	private void prepareTorrentFileClickHandler() {
		if (mTorrentFileMoreActionlistener == null) {
			mTorrentFileMoreActionlistener = new TorrentFileListView.OnTorrentFileClickedListener(){
				@Override
				public void onTorrentFileClickedListener(TorrentFile torrentFile, View selected) {
					// Ignores clicks when no details are open, because the priority is sent under
					// the id of mDetailsTorrent.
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
								// The file key is the index string stored by
								// onTorrentFilesProcess, parsed here into an Integer. The local
								// priority has already changed, even when no service is bound.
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

	private class torrentFiles {
		
		private String mCurrentDir;
		private String[] mFileList;
		
		torrentFiles(String[] files){
			mFileList = files;
		}
		
		public void enterDir(String dir){
			this.mCurrentDir = new StringBuilder(String.valueOf(this.mCurrentDir)).append(dir).toString();
		}
		
		public String[] listFiles(){
			return null;
		}
	}
    
   /**
    * Opens the details view of a torrent inside the downloading view. A torrent from the
    * downloaded list is moved to the downloading list first. The file list starts empty and fills
    * from onTorrentFilesProcess once the service accepts setDetailsTorrent.
    */
   private void showTorrentDetails(Torrent t) {
	   
	    prepareTorrentFileClickHandler();
	    
	    mDetailsTorrent = t;
	    
	    if( mDownloadedListAdpater != null ){
        	
        	int nPos = mDownloadedListAdpater.getPosition(t);
        	if( nPos >= 0 ){
        		mDownloadedListAdpater.remove(t);
        		if( mTorrentListAdpater != null )
        			mTorrentListAdpater.add(t);
        	}
        }        
        
        List<TorrentFile> torrentFiles = new ArrayList<TorrentFile>();
        
        // A new file adapter for each torrent opened, so no rows from the previous torrent remain.
        mTorrentFileListAdpater = new TorrentFileListAdapter(mThis, torrentFiles, mTorrentFileMoreActionlistener);
    	setListAdapter(mTorrentFileListAdpater);
    	
    	mDetailsTorrentSetOK = false;
    	if( mService != null ){    		
    		try {
				// Only a positive return counts as success. A RemoteException or a missing service
				// leaves the flag false, and updateDetailsTorrent retries while it is false.
				int nRet = mService.setDetailsTorrent(t.getUniqueID());	
				if( nRet > 0 )
					mDetailsTorrentSetOK = true;
				else
					mDetailsTorrentSetOK = false;
			}catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    	
    	updateDetailsTorrent();
    }
   
   /**
    * Refreshes the details panel. With no torrent it hides the panel, but only when a details
    * adapter exists, then drops the adapters and returns to the downloading view. Otherwise it
    * sets the button states, creates the one-row list if needed, and retries setDetailsTorrent
    * while the service has not accepted it.
    */
   private void updateDetailsTorrent() {

		if( mDetailsTorrent == null ){
			
    		if( mDetailsTorrentListAdpater != null ){
    			mDetailsTorrentListView.setVisibility(View.GONE);
    			mDetailsLayout.setVisibility(View.GONE);	
    			
    			mDetailsTorrentListAdpater = null;    			
    			mTorrentFileListAdpater = null;
    			setDownloadingView();
    		}
    		return;
		}
		
		// Pause has priority over resume. A torrent that allows neither gets a disabled button
		// that keeps its last icon.
		if( mDetailsTorrent.canPause() ){
			mButtonPauseResume.setEnabled(true);
			mButtonPauseResume.setImageResource(R.drawable.icon_pause);
		}else if( mDetailsTorrent.canResume() ){
			mButtonPauseResume.setEnabled(true);		    			
			mButtonPauseResume.setImageResource(R.drawable.icon_resume);
		}else{
			mButtonPauseResume.setEnabled(false);
		}
		
		// Only a stop icon is ever set; a torrent that cannot stop just disables the button.
		if( mDetailsTorrent.canStop() ){
			mButtonStartStop.setEnabled(true);
			mButtonStartStop.setImageResource(R.drawable.icon_stop);
		}
		else
			mButtonStartStop.setEnabled(false);
		
		mDetailsTorrentListView.setVisibility(View.VISIBLE);
		mDetailsLayout.setVisibility(View.VISIBLE);	
		
		if( mDetailsTorrentListAdpater == null ){
			List<Torrent> torrents = new ArrayList<Torrent>();
			torrents.add(mDetailsTorrent);
			mDetailsTorrentListAdpater = new TorrentListAdapter(mThis, torrents, null);
			mDetailsTorrentListView.setAdapter(mDetailsTorrentListAdpater);
		}		   						
		
		if( !mDetailsTorrentSetOK && mService != null ){  		
    		try {
				int nRet = mService.setDetailsTorrent(mDetailsTorrent.getUniqueID());
				if( nRet > 0 )
					mDetailsTorrentSetOK = true;
			}catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
		
		mDetailsTorrentListAdpater.notifyDataSetChanged();
		mDetailsTorrentListAdpater.notifyDataSetInvalidated();
    }
    
    /**
     * Shows the downloading list and closes any details view, telling the service that no
     * torrent's details are wanted.
     */
    private void setDownloadingView() {
    	
    	prepareTorrentClickHandler();
    	
    	if( mTorrentListAdpater == null ){
			
			List<Torrent> torrents = new ArrayList<Torrent>();    		
    		mTorrentListAdpater = new TorrentListAdapter(mThis, torrents, mTorrentMoreActionlistener);
    	}
    	
    	setListAdapter(mTorrentListAdpater);
    	mCurrentListView = VIEW_TORRENT;    	
    	mDetailsTorrent = null;
    	
    	if( mService != null ){    		
    		try {		
				mService.setDetailsTorrent(null);
			}catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    	
    	updateTabFocus();
    	updateDirTip();        
    }
    
    /**
     * Notifies the adapters of the shown view and then restores the scroll position. For example,
     * if row 12 is first and its top sits at -30 px, the list comes back with row 12 at -30 px
     * instead of jumping to the top.
     */
    void invalidateListView(){
	  
	    if( mMainListView != null )
	    {
	    	int  index;
	        int  top;
	        //we need to store the last visible item in the list
	        index = mMainListView.getFirstVisiblePosition();
	        //this is the top of the first visible view
	        View v = mMainListView.getChildAt(0);
	        top = (v == null) ? 0 : v.getTop();
	        
	        // Both adapters are notified in the downloading view because the details view shows
	        // the file adapter in the same list.
	        if( mCurrentListView == VIEW_TORRENT ){
	        	if( mTorrentFileListAdpater != null ){
	        		mTorrentFileListAdpater.notifyDataSetChanged();
	        		mTorrentFileListAdpater.notifyDataSetInvalidated();
	    	    }
	    	    if( mTorrentListAdpater != null ){
	    	    	mTorrentListAdpater.notifyDataSetChanged();
	    	    	mTorrentListAdpater.notifyDataSetInvalidated();
	    	    }	    	    
	        }
	        else if( mCurrentListView == VIEW_SEARCH ){
	        	
	        	if( mSearchListAdapter != null ){
	        		mSearchListAdapter.notifyDataSetChanged();
	        		
	        		mSearchListAdapter.notifyDataSetInvalidated();
	        	}
	        }
	        else if( mCurrentListView == VIEW_FILE_LIST ){
	        	
	        	if( mFileListAdapter != null ){
	        		mFileListAdapter.notifyDataSetChanged();	        		
	        		mFileListAdapter.notifyDataSetInvalidated();
	        	}	        	
	        }
	        else if( mCurrentListView == VIEW_DOWNLOADED ){
	        	
	        	if( mDownloadedListAdpater != null ){	        		
	        		mDownloadedListAdpater.notifyDataSetChanged();	        		
	        		mDownloadedListAdpater.notifyDataSetInvalidated();
	        	}	        	
	        }
	        else if( mCurrentListView == VIEW_RSS_FEEDS ){
	        	
	        	if( mRssFeedListAdpater != null ){
	        		
	        		if( mCurrentRssFeedSetting != null && mRssItemListAdapter != null ){
	        			mRssItemListAdapter.notifyDataSetInvalidated();
	        			mRssItemListAdapter.notifyDataSetChanged();
	        		}
	        		else if( mRssFeedListAdpater != null ){
	        			mRssFeedListAdpater.notifyDataSetInvalidated();
	        			mRssFeedListAdpater.notifyDataSetChanged();
	        		}          		
	        	}	 
	        }
	        mMainListView.invalidate();
	        
	        mMainListView.setSelectionFromTop(index, top);
	    }
    }
    
    /**
     * Sorts a copy of the adapter's items with the saved sort settings and puts them back. An
     * IllegalArgumentException from an inconsistent comparison leaves the order unchanged.
     */
    private void sortTorrents( TorrentListAdapter torrentListAdpater ) {
    	
    	if( torrentListAdpater != null ){
    		
    	  List<Torrent> torrents = torrentListAdpater.getAllItems();
    	  
    	  try{
          
            Collections.sort(torrents, new TorrentsComparator(mPrefSortSetting, mPrefSortReversed));
            
            torrentListAdpater.replace(torrents);  
    	  }catch (IllegalArgumentException e) {
			
			e.printStackTrace();
		  }
    	}
    } 
    
    // Deletes the file in the background if it lies in the temporary download folder
    private void removeTmpTorrentFile( final String ftorrentPath ){
    	
    	// Deletes a fetched .torrent only when its path starts with the download folder followed
    	// by "aDownloaderTmp". For example, with "/sdcard/dl/", the file
    	// "/sdcard/dl/aDownloaderTmp/x.torrent" is deleted and "/sdcard/x.torrent" is kept. The
    	// delete runs on its own thread so that file I/O does not hold up the UI.
    	if( ftorrentPath == null || ftorrentPath.length() == 0 )
    		return;
    	
    	String tmpDir = mPrefDefaultDownloadPath;
        if( !tmpDir.endsWith("/") )
        	tmpDir = new StringBuilder(tmpDir).append("/").toString();	
        
        tmpDir = new StringBuilder(tmpDir).append("aDownloaderTmp").toString();
            
        if( ftorrentPath.startsWith(tmpDir) )
        {
        	final String deletePath = ftorrentPath;
        	Thread deleteTrhead = new Thread(){
        		public void run(){
        			
		        	File file = new File(deletePath);
	        		if( file.exists() )
	        			file.delete();	        		
        		}
        	};

        	deleteTrhead.start();
        }  	
    }
    
    /**
     * Relists the folder shown in the tree dialog and sets each row's check from the tree. Status
     * 1 or 2 shows checked and any other status unchecked; the listener maps a check to 1 and an
     * uncheck to 3.
     */
    private void refreshtFileList( TfileListAdapter filesAdapter, ListView filesView ){
    	
        List<TfileItem> fileList = getCurrentFileList();	        
        filesAdapter.replace(fileList);	
        
        for( int i = 0; i < filesAdapter.getCount(); i++ ){
        	String sFile = mCurrentListFiles.get(i);
        	boolean isFileDir;
        	if( mCurrentListSizes.get(i) < 0 )
        		isFileDir = true;
        	else
        		isFileDir = false;
        	int checkStatus = mSelectFilesTree.getSelectStatus(sFile, isFileDir);
        	if( checkStatus == 1 || checkStatus == 2 )
        		filesAdapter.checkItem(filesAdapter.getItem(i), true, false);
        	else
        		filesAdapter.checkItem(filesAdapter.getItem(i), false, false);       		
        }
        filesView.invalidateViews();
    }
    
    /**
     * Refills the parallel name and size vectors from the tree's current folder and builds one row
     * per entry in the same order. Needs mSelectFilesTree and both vectors to be set.
     */
    private List<TfileItem> getCurrentFileList(){
    	
    	mCurrentListFiles.clear();
    	mCurrentListSizes.clear();
    	mSelectFilesTree.listFiles(mCurrentListFiles, mCurrentListSizes);
    	
    	List<TfileItem> fileList = new ArrayList<TfileItem>(); 	
        for( int i = 0; i < mCurrentListFiles.size(); i++ ){	
        	TfileItem item = new TfileItem(mCurrentListFiles.get(i), mCurrentListSizes.get(i));
        	fileList.add(item);
        }
        return fileList;
    }

    /**
     * Drops the tree and both vectors. The tree dialog's row listener checks them for null, so
     * rows changed after this are ignored.
     */
    private void clearSelectTorrentTree(){

    	mSelectFilesTree = null;
    	
    	if( mCurrentListFiles != null ){
    		mCurrentListFiles.clear();
    		mCurrentListFiles = null;
    	}
    	if( mCurrentListSizes != null ){
    		mCurrentListSizes.clear();
    		mCurrentListSizes = null;
    	}
    }
    
    /**
     * Writes "(selected/total,selectedSize/totalSize)". For example, 2 of 5 files gives
     * "(2/5,…/…)", with the sizes formatted by MyUtils.fileSizeToString. The selected size is
     * summed from the adapter's checked rows.
     */
    private void refreshSelectSummary(final long sizeTotalFinal, final int totalNumberFinal, 
    		final TfileListAdapter filesAdapter, final TextView sizeView){
	    long selectedSizeTotal = 0;
	    long sizeTotal = sizeTotalFinal;
	    int totalNumber =   totalNumberFinal;
	    List<TfileItem> fileSelected = filesAdapter.getSelected();
	    int selectedNumber = fileSelected.size();
	    for( int i = 0; i < selectedNumber; i++ )
	    	selectedSizeTotal += fileSelected.get(i).getSize();	    	
	    sizeView.setText("("+selectedNumber + "/" + totalNumber + "," + MyUtils.fileSizeToString(selectedSizeTotal)
    												+ "/" + MyUtils.fileSizeToString(sizeTotal) + ")");
    }
    
    /**
     * Same summary for the tree dialog, but every count and size comes from the tree, so it covers
     * files in folders that are not shown.
     */
    private void refreshSelectSummaryEx(final TextView sizeView){
	    long selectedSizeTotal = mSelectFilesTree.getSelectedFilesSize();
	    long sizeTotal = mSelectFilesTree.getTotalFilesSize();
	    int selectedNumber = mSelectFilesTree.getSelectedNumber();
	    int totalNumber = mSelectFilesTree.getTotalNumber();
	    sizeView.setText("("+selectedNumber + "/" + totalNumber + "," + MyUtils.fileSizeToString(selectedSizeTotal)
												+ "/" + MyUtils.fileSizeToString(sizeTotal) + ")");
    }
    
    /**
     * Applies the theme's text colors, list and panel backgrounds and button drawables to a
     * selection dialog. Both selection dialogs share this layout, so both use these ids.
     */
    private void setSelectDlgTheme(final Dialog dialog){
    	
    	TextView viewNameLabel = (TextView)dialog.findViewById(R.id.select_tfiles_name_label);
    	TextView viewName = (TextView)dialog.findViewById(R.id.select_tfiles_name_id);
    	TextView viewSizeLabel = (TextView)dialog.findViewById(R.id.select_tfiles_size_label);
    	TextView viewSize = (TextView)dialog.findViewById(R.id.select_tfiles_size_id);
    	TextView viewCommentLabel = (TextView)dialog.findViewById(R.id.select_tfiles_comment_label);
    	TextView viewComment = (TextView)dialog.findViewById(R.id.select_tfiles_comment_id);
    	ListView listView = (ListView)dialog.findViewById(R.id.select_tfiles_list_id);
		LinearLayout dlgMainView = (LinearLayout)dialog.findViewById(R.id.select_tfiles_main_view);
		LinearLayout toolbarView = (LinearLayout)dialog.findViewById(R.id.select_tfiles_tool_bar);
		LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.select_tfiles_size_bar);
		
		ImageButton retunButton = (ImageButton)dialog.findViewById(R.id.upper_folder_id);
		ImageButton allButton = (ImageButton)dialog.findViewById(R.id.select_all_id);
		ImageButton autoButton = (ImageButton)dialog.findViewById(R.id.select_auto_id);
		ImageButton noneButton = (ImageButton)dialog.findViewById(R.id.select_none_id);
		
		setSkinDetailsTextColor(viewNameLabel);
    	setSkinTitleTextColor(viewName);
    	setSkinDetailsTextColor(viewSizeLabel);
    	setSkinTitleTextColor(viewSize);
    	setSkinDetailsTextColor(viewSizeLabel);
    	setSkinDetailsTextColor(viewCommentLabel);
    	setSkinDetailsTextColor(viewComment);
    	
    	if( mPrefTheme == THEME_GREEN ){
			int color = getResources().getColor(R.color.LightGreenBackgroundColor);
			listView.setBackgroundColor(color);
			listView.setCacheColorHint(color);
			dlgMainView.setBackgroundColor(color);
			toolbarView.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_toolbar));
			retunButton.setBackgroundResource(R.drawable.green_title_button);			
			allButton.setBackgroundResource(R.drawable.green_title_button);
			autoButton.setBackgroundResource(R.drawable.green_title_button);
			noneButton.setBackgroundResource(R.drawable.green_title_button);			
    	}
    	else if( mPrefTheme == THEME_BLACK ){
    		
    		listView.setBackgroundColor(0x00000000);
			listView.setCacheColorHint(Color.BLACK);
			dlgMainView.setBackgroundColor(0x00000000);
			toolbarView.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_toolbar));
			retunButton.setBackgroundResource(R.drawable.black_title_button);			
			allButton.setBackgroundResource(R.drawable.black_title_button);
			autoButton.setBackgroundResource(R.drawable.black_title_button);
			noneButton.setBackgroundResource(R.drawable.black_title_button);
    	}
    	else if( mPrefTheme == THEME_ORANGE ){
    		
    		int color = getResources().getColor(R.color.OrangeThemeBackgroundColor);
			listView.setBackgroundColor(color);
			listView.setCacheColorHint(color);
			dlgMainView.setBackgroundColor(color);
			toolbarView.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_toolbar));
			retunButton.setBackgroundResource(R.drawable.orange_title_button);			
			allButton.setBackgroundResource(R.drawable.orange_title_button);
			autoButton.setBackgroundResource(R.drawable.orange_title_button);
			noneButton.setBackgroundResource(R.drawable.orange_title_button);
    	}
    }
    
    /**
     * Builds only the dialog and its layout. prepareAddRssFeedDlg fills in the fields and
     * listeners on each show. Returns null before onCreate has set mThis.
     */
    private Dialog createAddRssFeedDlg(){
    	
    	if (mThis == null)
    		return null;
    	Dialog dialog = new Dialog(mThis);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	View inputView = factory.inflate(R.layout.add_rss_dlg, null);
    	dialog.setContentView(inputView);    	
    	
    	return dialog;
    }
    
    private void setAddRssTheme(final Dialog dialog){
    }
        
    /**
     * Deletes the feed's row by key. Returns -1 when the database cannot be opened and 0
     * otherwise, even if no row had that key.
     */
    private long removeDbRssFeedSetting( final RssFeedSettings rssFeed ){
    	
    	DownloadDbAdapter mdbAdapter = new DownloadDbAdapter(getApplicationContext());
    	if( !mdbAdapter.open() )
    		return -1;
    	    
    	mdbAdapter.deleteRssSetting(rssFeed.getKey());
    	
    	mdbAdapter.close();
    	
    	return 0;
    }
    
    
    /**
     * Writes a feed to the database. A feed with a key updates its row and returns the key as the
     * row id, or returns -1 and writes nothing when no row has that key. A feed without a key
     * creates a row and returns the new row id. The key is parsed as an integer, so it must be
     * numeric.
     */
    private long saveRssFeedSetting( final RssFeedSettings rssFeed, boolean bSettingsJustFromList ){
		 	
    	DownloadDbAdapter mdbAdapter = new DownloadDbAdapter(getApplicationContext());
    	List<RssFeedSettings> rssFeedList = new ArrayList<RssFeedSettings>();
    	
		if( !mdbAdapter.open() )
			return -1;
    	    
    	long nResult = -1;
    	String sKey = rssFeed.getKey();		
    	
    	if( sKey != null && sKey.length() > 0  ){
    		
    		Cursor cur = mdbAdapter.fetchRss(sKey);
    		if( cur != null ){

    			if( cur.moveToFirst() ){
    			
    				// The key is the row id as text, as readAllRssFeedSettings builds it.
    				int rowID = new Integer(rssFeed.getKey()).intValue();
    				nResult = rowID;
    			
    			    String title = rssFeed.getName();
    			    String url = rssFeed.getUrl();
    			    int auto_download = rssFeed.autoDownload();
    			    int check_interval = 0;
    			    int need_auth = 0;  			
    			
    			    String last_news = rssFeed.getLastNew();
    			    String lastTime = rssFeed.getLastTime();
    			    int downloaded = rssFeed.getDownloaded();
    			    int total = rssFeed.getTotal();
    			    int newCount = rssFeed.getNewCount();
    			    String presaveNews = rssFeed.getPreSaveNews();
    			
    			    mdbAdapter.updateRssItem(String.valueOf(rowID), title, url, auto_download, check_interval, need_auth, 
    			    		last_news, lastTime, downloaded, total, newCount, presaveNews);	
    			}
    			
    			cur.close();
    		}    		
    	}
    	else{
    		String title = rssFeed.getName();
    		String url = rssFeed.getUrl();
    		int auto_download = rssFeed.autoDownload();
    		int check_interval = 0;
    		int need_auth = 0;  	
    		
    		String last_news = rssFeed.getLastNew();
    		String lastTime = rssFeed.getLastTime();
    		int downloaded = rssFeed.getDownloaded();
    		int total = rssFeed.getTotal();
    		int newCount = rssFeed.getNewCount();
    		String presaveNews = rssFeed.getPreSaveNews();
    		
    		nResult = mdbAdapter.createRssItem(title, url, auto_download, check_interval, need_auth,
    				last_news, lastTime, downloaded, total, newCount, presaveNews);
		}
    	
    	mdbAdapter.close();
    	return nResult;    	
    }
    
    /**
     * Fills the add/edit dialog from mEditingRssFeed and wires its buttons. Dismissing the dialog
     * clears mEditingRssFeed, and both buttons close it with removeDialog, so the next showDialog
     * builds and prepares it again.
     */
    private void prepareAddRssFeedDlg(final Dialog dialog){
    	
    	if (mThis == null || mEditingRssFeed == null)
    		return;
    	
    	setAddRssTheme(dialog);
    	
    	final EditText nameView = (EditText)dialog.findViewById(R.id.rss_name_id);
    	final EditText linkView = (EditText)dialog.findViewById(R.id.rss_link_id);
    	final CheckBox autoDownloadView = (CheckBox)dialog.findViewById(R.id.rss_auto_download_id);
    	
    	nameView.setText(mEditingRssFeed.getName());
		linkView.setText(mEditingRssFeed.getUrl());
		autoDownloadView.setChecked(mEditingRssFeed.autoDownload() > 0);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			public void onDismiss(DialogInterface dialog) {
				mEditingRssFeed = null;		
			}
		});
		
		Button buttonAdd = (Button)dialog.findViewById(R.id.add_rss_id);
		buttonAdd.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				
				if( mEditingRssFeed == null ){
					Toast.makeText(mThis, getString(R.string.unknown_error),	Toast.LENGTH_SHORT ).show();
					removeDialog(DIALOG_ADD_RSS_FEED_ID);
					return;
				}
					
				String finalName = nameView.getText().toString();
				// getText().toString() is never null, so the length test is what rejects an empty
				// field. An empty link shows the same message as an empty name.
				if( finalName == null || finalName.length() == 0 ){
					Toast.makeText(mThis, getString(R.string.name_cannot_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				
				String feedLink = linkView.getText().toString();
				if( feedLink == null || feedLink.length() == 0 ){
					Toast.makeText(mThis, getString(R.string.name_cannot_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				
				boolean autoDownload = autoDownloadView.isChecked();
				
				String  oldKey = mEditingRssFeed.getKey();
				
				mEditingRssFeed.setName(finalName);
				mEditingRssFeed.setUrl(feedLink);
				mEditingRssFeed.setAutoDownload(autoDownload?1:0);
				
				long pos = saveRssFeedSetting(mEditingRssFeed, false);
				// A new feed takes the key saveRssFeedSetting returned, its new row id. An edited
				// feed keeps its key.
				if( oldKey == null || oldKey.length() == 0 )
					mEditingRssFeed.setKey(String.valueOf(pos));
				
				// A changed key means the feed was newly created, so it is added to the list. An
				// edited feed keeps its key and is already in the list, so the list is redrawn.
				if( mRssFeedListAdpater != null && (oldKey == null || !oldKey.equals(mEditingRssFeed.getKey())) )
						mRssFeedListAdpater.add(mEditingRssFeed);
				else if( mRssFeedListAdpater != null )
						mRssFeedListAdpater.notifyDataSetChanged();
				
				mEditingRssFeed = null;
				
				removeDialog(DIALOG_ADD_RSS_FEED_ID);	
			}
		});
    	    	
    	Button buttonCancel = (Button)dialog.findViewById(R.id.cancel_id);
    	buttonCancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				mEditingRssFeed = null;
				removeDialog(DIALOG_ADD_RSS_FEED_ID);
			}
    	});		
    }

    /**
     * Prepares the folder-tree selection dialog used for torrents of more than five files. It does
     * nothing unless a full selection is pending, with path, id, title and a file list that is not
     * empty.
     */
    private void prepareSelectTorrentDlgEx(Dialog dlg)
    {
        if ((mThis == null) || (mSelectTorrentPath == null) || (mSelectTorrentPath.length() == 0) ||
                (mSelectTorrentId == null) || (mSelectTorrentId.length() == 0) ||
                (mSelectTorrentTitle == null) || (mSelectTorrentTitle.length() == 0) ||
                (mSelectTorrentFileList == null) || (mSelectTorrentFileList.length == 0))
        {
            return;
        }

        setSelectDlgTheme(dlg);

        TextView title = (TextView)dlg.findViewById(R.id.select_tfiles_name_id);
        title.setText(mSelectTorrentTitle);

        final TextView sizeView = (TextView)dlg.findViewById(R.id.select_tfiles_size_id);
        final TextView commentView = (TextView)dlg.findViewById(R.id.select_tfiles_comment_id);
        // The cut description is written back to the field, so onSaveInstanceState saves the
        // shortened text.
        if (mSelectTorrentDesc.length() > 128)
        {
            mSelectTorrentDesc = mSelectTorrentDesc.substring(0, 128) + "...";
        }
        commentView.setText(mSelectTorrentDesc);

        // The tree is built from the parallel name and size arrays, and initAutoSelectFiles
        // applies the extension filter before the first listing.
        mSelectFilesTree = new TorrentFilesTree(mSelectTorrentFileList, mSelectTorrentSizeList);
        mCurrentListFiles = new Vector<String>();
        mCurrentListSizes = new Vector<Long>();

        mSelectFilesTree.initAutoSelectFiles(mPrefSelectFilter);

        long sizeTotalTmp = 0;
        for (int i = 0; i < mSelectTorrentSizeList.length; i++)
        {
            sizeTotalTmp += mSelectTorrentSizeList[i];
        }

        List<TfileItem> tfileList = getCurrentFileList();

        // Clears the pending selection when the dialog closes, so the next parse result is handled
        // as a new selection.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                mSelectTorrentPath = null;
                mSelectTorrentId = null;
                mSelectTorrentTitle = null;
                mSelectTorrentDesc = null;
                mSelectTorrentFileList = null;
                mSelectTorrentSizeList = null;
            }
        });

        SelectableArrayAdapter.OnSelectedChangedListenerEx listener = new SelectableArrayAdapter.OnSelectedChangedListenerEx() {
            @Override
            public void onSelectedResultsChangedEx(int pos, boolean isSelected)
            {
                if ((mCurrentListFiles == null) || (mSelectFilesTree == null) || 
                        (pos < 0) || (pos >= mCurrentListFiles.size()))
                {
                    return;
                }

                String sFile = mCurrentListFiles.get(pos);
                boolean isDir = false;
                // Directories are listed with a negative size
                if (mCurrentListSizes.get(pos) < 0)
                {
                    isDir = true;
                }

                // A check becomes status 1 and an uncheck status 3, passed together with whether
                // the row is a folder.
                mSelectFilesTree.selectFile(sFile, (isSelected ? 1 : 3), isDir);

                if (!mTempDisableRefreshSelectTotal)
                {
                    refreshSelectSummaryEx(sizeView);
                }
            }
        };

        final TfileListAdapter filesAdapter = new TfileListAdapter(mThis, tfileList, listener);
        final ListView filesView = (ListView)dlg.findViewById(R.id.select_tfiles_list_id);
        filesView.setAdapter(filesAdapter);

        refreshtFileList(filesAdapter, filesView);
        refreshSelectSummaryEx(sizeView);

        // A tap on a folder opens it; files are checked through the adapter's own checkboxes.
        filesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parentView, View childView, int pos, long id)
            {
                String clickFile = mCurrentListFiles.get(pos);
                boolean isDir = mSelectFilesTree.isDirectory(clickFile);
                if (isDir)
                {
                    mSelectFilesTree.enterDirectroy(clickFile);
                    refreshtFileList(filesAdapter, filesView);
                }
            }
        });

        ImageButton buttonBack = (ImageButton)dlg.findViewById(R.id.upper_folder_id);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // upperDir returns false at the top folder, and then the list is not redrawn.
                if (mSelectFilesTree.upperDir())
                {
                    refreshtFileList(filesAdapter, filesView);
                }
            }
        });
        
        ImageButton buttonAuto = (ImageButton)dlg.findViewById(R.id.select_auto_id);
        buttonAuto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                int checkStatus;
                String sFile;
                
                // Sets each row's check without the per-row summary refresh and refreshes the
                // summary once after the loop.
                mTempDisableRefreshSelectTotal = true;
                for (int i = 0; i < filesAdapter.getCount(); i++)
                {
                    
                    sFile = mCurrentListFiles.get(i);
                    boolean isDir = false;
                    if (mCurrentListSizes.get(i) < 0)
                    {
                        isDir = true;
                    }

                    if (isDir)
                    {
                        // Folders take their state from the tree. A file is unchecked when the
                        // filter lists its extension, as the comment below shows, and checked
                        // otherwise, including a file with no extension.
                        checkStatus = mSelectFilesTree.getSelectStatus(sFile, isDir);
                    }
                    else
                    {
                        if (mPrefSelectFilter.length() > 0)
                        {
                            String name = sFile;
                            int nIdex = name.lastIndexOf(".");
                            if ((nIdex >= 0) && (nIdex < name.length() - 1))
                            {
                                String ext = name.substring(nIdex + 1, name.length());
                                // The extension is matched against whole entries of the
                                // comma-separated filter. With filter "txt,nfo", "a.txt" is left
                                // unchecked, while "a.mp4" and "a.xt" stay checked.
                                if (("," + mPrefSelectFilter + ",").contains("," + ext + ","))
                                {
                                    checkStatus = 3;
                                }
                                else
                                {
                                    checkStatus = 1;
                                }
                            }
                            else
                            {
                                checkStatus = 1;
                            }
                        }
                        else
                        {
                            checkStatus = 1;
                        }
                    }

                    // Status 1 or 2 means checked, matching refreshtFileList.
                    if ((checkStatus == 1) || (checkStatus == 2))
                    {
                        if (isDir)
                        {
                            filesAdapter.checkItem(filesAdapter.getItem(i), true, false);
                        }
                        else
                        {
                            filesAdapter.checkItem(filesAdapter.getItem(i), true, true);
                        }
                    }
                    else
                    {
                        if (isDir)
                        {
                            filesAdapter.checkItem(filesAdapter.getItem(i), false, false);
                        }
                        else
                        {
                            filesAdapter.checkItem(filesAdapter.getItem(i), false, true);
                        }
                    }
                }
                filesView.invalidateViews();
                mTempDisableRefreshSelectTotal = false;
                refreshSelectSummaryEx(sizeView);
            }
        });

        ImageButton buttonAll = (ImageButton)dlg.findViewById(R.id.select_all_id);
        buttonAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mTempDisableRefreshSelectTotal = true;
                for (int i = 0; i < filesAdapter.getCount(); i++)
                {
                    filesAdapter.itemChecked(filesAdapter.getItem(i), true);
                }
                filesView.invalidateViews();
                mTempDisableRefreshSelectTotal = false;
                refreshSelectSummaryEx(sizeView);
            }
        });

        ImageButton buttonNone = (ImageButton)dlg.findViewById(R.id.select_none_id);
        buttonNone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mTempDisableRefreshSelectTotal = true;
                for (int i = 0; i < filesAdapter.getCount(); i++)
                {
                    filesAdapter.itemChecked(filesAdapter.getItem(i), false);
                }
                filesView.invalidateViews();
                mTempDisableRefreshSelectTotal = false;
                refreshSelectSummaryEx(sizeView);
            }
        });

        // Queues the torrent with one priority per file, in the order of the torrent's file list.
        // It refuses when nothing is selected, when a selected file is too large for the target
        // file system, or when the total exceeds the known free space.
        Button buttonOk = (Button)dlg.findViewById(R.id.select_tfiles_download_id);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if ((mSelectFilesTree == null) || (mSelectTorrentPath == null) ||
                        (mSelectTorrentPath.length() == 0) ||
                        (mSelectTorrentId == null) || (mSelectTorrentId.length() == 0) ||
                        (mSelectTorrentTitle == null) || (mSelectTorrentTitle.length() == 0) ||
                        (mSelectTorrentFileList == null) || (mSelectTorrentFileList.length == 0))
                {
                    return;
                }

                int selectStatusList[] = mSelectFilesTree.getSelectStatusList();
                long nTotalSize = 0;
                // The factors 4, 1024 and 1024 multiply as int to 4,194,304. The final 1024L makes
                // the last step long, giving 4,294,967,296, which would overflow in int.
                final long ANDROID_MAX_SUPPORT_FILE_SIZE = 4 * 1024 * 1024 * 1024L;
                int i, nTotalSelected = 0;

                int nTargetDirFileSystemType = MyUtils.GetFsType(mPrefDefaultDownloadPath);
                for (i = 0; i < mSelectTorrentSizeList.length; i++)
                {
                    // selectStatusList[i] follows the order of mSelectTorrentSizeList, and 1 means
                    // selected.
                    if (selectStatusList[i] == 1)
                    {
                        // Filesystem types up to 2 cannot take selected files larger than 4 GB
                        if ((nTargetDirFileSystemType <= 2) && 
                                (mSelectTorrentSizeList[i] > ANDROID_MAX_SUPPORT_FILE_SIZE))
                        {
                            Toast.makeText(mThis, getString(R.string.file_size_too_large), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        nTotalSize += mSelectTorrentSizeList[i];
                        ++nTotalSelected;
                    }
                }

                if (nTotalSelected == 0)
                {
                    Toast.makeText(mThis, getString(R.string.select_at_least_one_file), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A positive free space that the total exceeds stops the download. A negative
                // value means the check failed, so there is only a warning and the download
                // continues. Zero skips the check.
                long freeSpace = MyUtils.getFreeSpace(mPrefDefaultDownloadPath);
                if ((freeSpace > 0) && (nTotalSize > freeSpace))
                {
                    Toast.makeText(mThis, getString(R.string.total_size_exceed_free_space), Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (freeSpace < 0)
                {
                    Toast.makeText(mThis, getString(R.string.free_space_check_failed), Toast.LENGTH_SHORT).show();
                }

                int[] filePriorities = new int[mSelectTorrentSizeList.length];
                for (int j = 0; j < mSelectTorrentSizeList.length; j++)
                {
                    if (selectStatusList[j] == 1)
                    {
                        filePriorities[j] = 1;
                    }
                    else
                    {
                        filePriorities[j] = 0;
                    }
                }

                // The network check shows its own toast, and without network or service the dialog
                // still closes below, so the selection is lost.
                if (checkNetwork(true) && mService != null)
                {
                    try
                    {
                        int nRet = mService.queueTorrentDownload(mSelectTorrentPath, mSelectTorrentId,
                                                                 mSelectTorrentTitle, filePriorities);
                        if (nRet >= 0)
                        {
                            Toast toast = Toast.makeText(mThis, getString(R.string.download_is_queued), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The tree is dropped before the dialog is removed. Removing it dismisses the
                // dialog, and the dismiss listener clears the pending selection.
                clearSelectTorrentTree();
                removeDialog(DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID);
            }
        });

        Button buttonCancel = (Button)dlg.findViewById(R.id.select_tfiles_cancel_id);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                clearSelectTorrentTree();
                // Cancelling deletes the torrent file if it was fetched into the temporary folder.
                removeTmpTorrentFile(mSelectTorrentPath);
                removeDialog(DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID);
            }
        });
    }

    /**
     * Checks every row of the flat list except files whose extension is in the filter. The
     * extension is whatever follows the last "." of the row title, so "a.txt" is unchecked with
     * filter "txt,nfo" and a name ending in "." stays checked.
     */
    private void autoCheckedList(TfileListAdapter filesAdapter, ListView filesView)
    {
        for (int i = 0; i < filesAdapter.getCount(); i++)
        {
            TfileItem item = filesAdapter.getItem(i);
            boolean shouldChecked = true;
            if (mPrefSelectFilter.length() > 0)
            {
                String name = item.getTitle();
                int nIdex = name.lastIndexOf(".");
                if ((nIdex >= 0) && (nIdex < name.length() - 1))
                {
                    String ext = name.substring(nIdex + 1, name.length());
                    if (("," + mPrefSelectFilter + ",").contains("," + ext + ","))
                    {
                        shouldChecked = false;
                    }
                }
            }

            filesAdapter.itemChecked(item, shouldChecked);
        }
        filesView.invalidateViews();
    }

    /**
     * Creates the layout shared by both selection dialog ids. Returns null unless a selection is
     * pending with path, id and title, and, for anything that is not a magnet, a file list that is
     * not empty.
     */
    private Dialog createSelectTorrentDlg()
    {
        if ((mThis == null) || (mSelectTorrentPath == null) || (mSelectTorrentPath.length() == 0) ||
                (mSelectTorrentId == null) || (mSelectTorrentId.length() == 0) ||
                (mSelectTorrentTitle == null) || (mSelectTorrentTitle.length() == 0) ||
                ((!mSelectTorrentPath.startsWith("magnet:")) &&
                 ((mSelectTorrentFileList == null) || (mSelectTorrentFileList.length == 0))))
        {
            return null;
        }

        Dialog dlg = new Dialog(mThis);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inputView = factory.inflate(R.layout.select_torrent_files_dlg, null);

        dlg.setContentView(inputView);

        return dlg;
    }

	/**
	 * Prepares the flat selection dialog. A magnet has no file list, so the list and toolbar are
	 * hidden, the summary stays empty and OK queues it with null priorities. A torrent file lists
	 * every file by its last path segment, auto-checks it by the filter and shows a running size
	 * summary.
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
		
		mFilesAdapterTmp = null;
		
		//Theme setting
		setSelectDlgTheme(dialog);

		TextView nameView = (TextView)dialog.findViewById(R.id.select_tfiles_name_id);
		nameView.setText(mSelectTorrentTitle);
		if (mSelectTorrentPath.startsWith("magnet:"))
		{
			// Prefix the title of magnet links
			nameView.setText(getString(R.string.magnetlink) + "\n" + mSelectTorrentTitle);
		}

		// Compute total size of all files
		long sizeTotal = 0;
		// A magnet keeps 0 files and 0 bytes, since its contents are not known yet.
		int numberFiles = 0;
		
		if (!mSelectTorrentPath.startsWith("magnet:"))
		{
			for (int i=0; i<mSelectTorrentFileList.length; i++)
			{
				sizeTotal += mSelectTorrentSizeList[i];
			}
			numberFiles = mSelectTorrentSizeList.length;
		}
		final long sizeTotalFinal = sizeTotal;
		final int totalNumberFiles = numberFiles;

		final TextView sizeView = (TextView)dialog.findViewById(R.id.select_tfiles_size_id);
		if (!mSelectTorrentPath.startsWith("magnet:"))
			sizeView.setText("("+MyUtils.fileSizeToString(sizeTotal)+")");

		TextView commentView = (TextView)dialog.findViewById(R.id.select_tfiles_comment_id);
		if (mSelectTorrentDesc.length() > 128)
			mSelectTorrentDesc = mSelectTorrentDesc.substring(0, 128) + "...";
		commentView.setText(mSelectTorrentDesc);
		List<TfileItem> fileList = new ArrayList<TfileItem>();
		
		if (!mSelectTorrentPath.startsWith("magnet:"))
		{
			for(int i=0; i<mSelectTorrentFileList.length; i++)
			{
				String name = mSelectTorrentFileList[i];
				// Shows only the last path segment: "Show/S1/e01.mkv" becomes "e01.mkv". A name
				// that ends in "/" is kept whole.
				if (name.contains("/"))
				{
					if (name.lastIndexOf("/") < name.length() - 1)
					{
						name = name.substring(name.lastIndexOf("/")+1, name.length());
					}
				}				
	
				TfileItem item = new TfileItem(name, mSelectTorrentSizeList[i]);
				fileList.add(item);
			}
		}

		// Clears the pending selection when the dialog closes, by any button or by back, so
		// mHandler treats the next parse result as new.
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
				if (!mTempDisableRefreshSelectTotal || mFilesAdapterTmp != null)
				{
					refreshSelectSummary(sizeTotalFinal, totalNumberFiles, mFilesAdapterTmp, sizeView);
				}			
			}
		};
			
		final TfileListAdapter filesAdapter = new TfileListAdapter(mThis, fileList, listener);
		// The listener above reads this field, so it must be set before any row is checked,
		// including the auto-check below.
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
		// The flat list has no folders, so the up-folder button is hidden.
		buttonBack.setVisibility(View.GONE);
		
		ImageButton buttonAuto = (ImageButton)dialog.findViewById(R.id.select_auto_id);
		buttonAuto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelectTorrentPath.startsWith("magnet:"))
				{
					return;
				}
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
				// A magnet may be queued with no file checked, since there are no files to choose
				// yet.
				if (!mSelectTorrentPath.startsWith("magnet:") && fileSelected.size() == 0)
				{
					Toast.makeText(mThis, getString(R.string.select_at_least_one_file), Toast.LENGTH_SHORT).show();
					return;
				}

				// Check single file size limit and available space
				long nTotalSize = 0;
				long ANDROID_MAX_SUPPORT_FILE_SIZE = (4L*1024L*1024L*1024L);
				int nTargetDirFileSystemType = MyUtils.GetFsType(mPrefDefaultDownloadPath);
				for(int i=0; i<fileSelected.size(); i++)
				{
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
				if (freeSpace > 0 && nTotalSize > freeSpace)
				{
					Toast.makeText(mThis, getString(R.string.total_size_exceed_free_space), Toast.LENGTH_SHORT).show();
					return;
				}
				if (freeSpace < 0)
				{
					Toast.makeText(mThis, getString(R.string.free_space_check_failed), Toast.LENGTH_SHORT).show();
				}

				int[] filePriorities = null;
				if (!mSelectTorrentPath.startsWith("magnet:"))
				{
					//Build file selection priorities array
					filePriorities = new int[filesAdapter.getCount()];
					// The priorities follow adapter order, which is the order of
					// mSelectTorrentFileList: 1 for a checked file and 0 for an unchecked one.
					for(int i=0; i<filePriorities.length; i++)
					{
						if (filesAdapter.isItemChecked(filesAdapter.getItem(i)))
							filePriorities[i] = 1;
						else
							filePriorities[i] = 0;
					}
				}				

				// The network check shows its own toast when it fails; the dialog closes either
				// way.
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
						e.printStackTrace();
					}
				}

				// Set mFilesAdapterTmp = null
				mFilesAdapterTmp = null;
				
				// Dismiss dialog
				removeDialog(DIALOG_SELECT_TORRENT_FILES_ID);
			}
		});


		Button buttonCancel = (Button)dialog.findViewById(R.id.select_tfiles_cancel_id);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Set mFilesAdapterTmp = null
				mFilesAdapterTmp = null;

				// Deletes the torrent if it was fetched into the temporary folder. The dismiss
				// listener then clears the selection.
				removeTmpTorrentFile(mSelectTorrentPath);

				// Dismiss dialog
				removeDialog(DIALOG_SELECT_TORRENT_FILES_ID);
			}
		});
	}
	
	private void initShowDownloadingHanlder()
	{
		// Each view tab does the same three steps in order: hide the keyword box and keyboard,
		// close any open details, then show its view.
		if (mTitleShowDownloading != null)
		{
			mTitleShowDownloading.setOnClickListener(new View.OnClickListener() {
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
	 * Needs a focused view to attach to or detach from. With nothing focused the keyboard is left
	 * as it is.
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
	 * With mPrefConnectionType 1 the active network must be connected Wi-Fi. Otherwise any connected
	 * network is enough. No manager or no active network always gives false.
	 */
	private boolean checkNetwork(boolean showTip)
	{
		// Checks the active network against the policy in mPrefConnectionType and shows a toast on
		// failure when showTip is true.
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

		if (mPrefConnectionType == USE_WIFI_ONLY)
		{
			// Under the Wi-Fi-only policy a connected mobile network fails here with the Wi-Fi
			// message.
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
	    			if (showTip)
	    				Toast.makeText(DroiDownloader.mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
	    			return false;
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

	/**
	 * Asks for confirmation before shutdownApp stops the service and closes the activity.
	 */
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
	 * Returns the most recent instance that ran onCreate, or null before the first one. Callers
	 * that use the result must check for null.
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
					// Request code 1 makes onActivityResult reload the preferences when the
					// settings screen returns OK.
					startActivityForResult(settingIntent, 1);
				}
			});
		}
	}

	private void initAddNewHandler() {
		if (mAddNew != null) {
			mAddNew.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// In the downloading view it offers the clipboard text as a link, named after
					// its last path segment. An empty clipboard gives an empty link and title,
					// because lastIndexOf returns -1, which is not less than length - 1, also -1.
					if (mCurrentListView == VIEW_TORRENT) {
						String urlLink = "";
						if (mClipboard != null)
							try {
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
					} else if (mCurrentListView == VIEW_RSS_FEEDS) {
						// In the RSS view it drafts a feed with an empty key, which marks it as
						// new, named after the engine and last query. The link comes from the
						// current search, or else the clipboard.
						String name = mDefaultSite.getName() + " " + mLastSearchKeyWords;

						String url = "";
						
						if (mCurrentSearchAdapter != null)
							url = mCurrentSearchAdapter.buildRssFeedFromSearch(mLastSearchKeyWords);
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
						showDialog(DIALOG_ADD_RSS_FEED_ID);
					}
				}
			});
		}
	}


	/**
	 * Pauses or resumes the torrent shown in the details view.
	 */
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
						// Moves a torrent to the downloaded list only when it is seeding or its
						// progress truncates to 100%. A progress of 0.999 gives (int) 99.9 = 99
						// and does not count.
						if (mDetailsTorrent != null && (mDetailsTorrent.getStatusCode() == TorrentStatus.Seeding || (int)(mDetailsTorrent.getPartDone() * 100) == 100))
							transfer2Downloaded(mDetailsTorrent);
					}
				});
			}
	}
	
	/**
	 * The second argument of confirm2Delete is 0 to keep the downloaded files and 1 to delete them
	 * too.
	 */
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
						if (mDetailsTorrent != null)
							confirm2Delete(mDetailsTorrent, 1);
					}
				});
			}
	}

	private void initForceRecheckHandler(){
		if(mButtonForceRecheck != null){
			mButtonForceRecheck.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Asks the service to check the pieces of the details torrent again. Nothing
					// happens without a service or an open details view.
					if(mDetailsTorrent != null && mService != null){
						try {
							mService.forceTorrentRecheck(mDetailsTorrent.getUniqueID());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					
				}
			});
		}
	}
	
	/**
	 * Switches to the engine at the chosen position of the two parallel arrays. Choosing the
	 * current engine, or an index out of range, does nothing. A real switch saves the new key,
	 * refreshes the title and runs the last query again with forceSearch set.
	 */
	private void updateSearchEngine(int engineIndex){
		if(mBusySearching){
			Toast.makeText(mThis, getString(R.string.searching_busy), Toast.LENGTH_SHORT).show();
			return;
		}
		
		final String[] prefValues = getResources().getStringArray(R.array.pref_search_engine_values);
		final String[] prefEntries = getResources().getStringArray(R.array.pref_search_engine_entries);
		if(engineIndex >= 0 && engineIndex < prefEntries.length){
			if(!mPrefSearchEngine.equals(prefValues[engineIndex])){
				mPrefSearchEngine = prefValues[engineIndex];
				mDefaultSite = new SiteSettings(mPrefSearchEngine, prefEntries[engineIndex]);
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mThis);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("pref_search_engine_key", mPrefSearchEngine);
				editor.commit();
				updateDirTip();	// update dir tip
				handleSearchClick(true);
			}
		}
	}
	
	/**
	 * Fills the engine drop-down from the entries array, whose positions line up with the values
	 * array that updateSearchEngine reads. The drop-down opens only in the search view.
	 */
	private void initMoreActionsHandler(){
		if(mMoreActions != null){
			mMoreActionSelector = new MoreActionsSelector(mMoreActions, new MoreActionsSelector.LabelSelectionListener() {
				
				@Override
				public void onLabelSelected(int labelPosition) {
					updateSearchEngine(labelPosition);
				}
			});
			final String[] searchEngines = getResources().getStringArray(R.array.pref_search_engine_entries);
			List<String> engineList = new ArrayList<String>();
			for(int i=0; i<searchEngines.length; ++i){
				engineList.add(searchEngines[i]);
			}
			mMoreActionSelector.updateLabels(engineList);
			
			mMoreActions.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					if(mCurrentListView == VIEW_SEARCH){
						mMoreActionSelector.showLikePopDownMenu();
					} 
				}
			});
		}
	}
	
	private void initKeyworkEditHandler() {
		if(mKeyWordsEdit != null){
			mKeyWordsEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			mKeyWordsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                boolean handled = false;
	                // && binds tighter than ||, so the last three tests form one term: Search,
	                // Done, or a key-down Enter event. A null event with another action id does
	                // not search.
	                if (   actionId == EditorInfo.IME_ACTION_SEARCH
	                    || actionId == EditorInfo.IME_ACTION_DONE 
	                    || event != null
	        	                && event.getAction() == KeyEvent.ACTION_DOWN
	        	                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
	            {
	                	handleSearchClick(false);
	                    handled = true;
	            }
				return handled;
				}
			});
		}
	}
	
	/**
	 * Switches to the search view first. If forceSearch is set or the keyword box is showing, it
	 * runs the query, and otherwise it opens the box and the keyboard. A query of only spaces
	 * trims to empty and just closes the box; with no network the box closes without searching.
	 */
	private void handleSearchClick(boolean forceSearch) {
		setSearchListView();
		if(forceSearch || mKeyWordsEdit.isShown()){	// perform search
			if(!checkNetwork(true)){
				showSoftKeyboard(false);
				mKeyWordsEdit.setVisibility(View.GONE);
				return;
			}
			
			String keyWords = mKeyWordsEdit.getText().toString().trim();
			// The length test is what rejects blank input; the != "" test compares references
			// only.
			if(keyWords != null && keyWords != "" && keyWords.length() != 0){
				DoSearch(keyWords);
				mLastSearchKeyWords = keyWords;
				updateDirTip();
				showSoftKeyboard(false);
				mKeyWordsEdit.setVisibility(View.GONE);	
			} else {
				showSoftKeyboard(false);
				mKeyWordsEdit.setVisibility(View.GONE);
			}
		} else {
			mKeyWordsEdit.setVisibility(View.VISIBLE);
			mKeyWordsEdit.requestFocus();
			showSoftKeyboard(true);
		}
	}
	
	/**
	 * The first search asks the user to accept a disclaimer. Accepting stores the flag and
	 * continues, and later searches go straight to handleSearchClick.
	 */
	private void initSearchHandler() {
		if(mTitleSearch != null){
			mTitleSearch.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					if(mDetailsTorrent != null){
						mDetailsTorrent = null;
						updateDetailsTorrent();
					}
					SharedPreferences myPrefs =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					if(!myPrefs.getBoolean("pref_accept_disclaimer_key", false)){
						AlertDialog.Builder alert = new AlertDialog.Builder(mThis);
						alert.setTitle(getString(R.string.disclaimer));
						alert.setMessage(getString(R.string.disclaim_liability));
						alert.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								SharedPreferences myPrefs =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					    		SharedPreferences.Editor editor = myPrefs.edit();
					            editor.putBoolean("pref_accept_disclaimer_key", true);
					            editor.commit();  
					            handleSearchClick(false);
							}
						});
						alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						});
						alert.show();
					} else {
						handleSearchClick(false);
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding here brings the service back after it was lost or after startup.
		// bind2DownloadService does nothing while mService is set.
		bind2DownloadService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unbinds before super.onDestroy, while the connection object is still valid for this
		// activity.
		unbindDownloadService();
		if(moPubView != null){
			moPubView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the installed version name, or "?" when the package can't be found.
	 */
	public static String getVersionNumber(Context context) {
	    String version = "?";
	    try {
	        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        version = pi.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.e("aDownloader", "Package name not found to retrieve version number", e);
	    }
	    return version;
	}
	
	/**
	 * Saves the view, the search rows, any pending file selection and the key of the feed being
	 * edited. handleIntent reads them back under the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_DOWNLOADING_TORRENT_NAME, mDownloadTorrentName);
		outState.putString(STATE_DOWNLOADING_TORRENT_URL, mDownloadTorrentUrl);
		outState.putInt(STATE_CURRENT_VIEW, mCurrentListView);
		// Rows are copied from the adapter, which holds what is on screen. Results restored but
		// not yet shown are saved from mCurrentSearchResults instead.
		if(mSearchListAdapter != null){
			ArrayList<SearchResult> resultList = new ArrayList<SearchResult>();
			int nTotal = mSearchListAdapter.getCount();
			for(int i=0; i<nTotal; ++i){
			    SearchResult result = mSearchListAdapter.getItem(i);
			    if(result != null){
			    	resultList.add(result);
			    }
			}
			outState.putParcelableArrayList(STATE_CURRENT_SEARCH_RESULT, resultList);	
		} else if(mCurrentSearchResults != null) {
			outState.putParcelableArrayList(STATE_CURRENT_SEARCH_RESULT, mCurrentSearchResults);
		}
		if(mSelectTorrentId != null){
			outState.putString(STATE_SELECT_TORRENT_ID, mSelectTorrentId);
			outState.putString(STATE_SELECT_TORRENT_PATH, mSelectTorrentPath);
			outState.putString(STATE_SELECT_TORRENT_TITLE, mSelectTorrentTitle);
			outState.putString(STATE_SELECT_TORRENT_DESC, mSelectTorrentDesc);
			outState.putStringArray(STATE_SELECT_TORRENT_FILELIST, mSelectTorrentFileList);
			outState.putLongArray(STATE_SELECT_TORRENT_SIZELIST, mSelectTorrentSizeList);
		}
		// RSS Feed editing
		if(mEditingRssFeed != null){
			outState.putString(STATE_EDITING_RSS_FEED_INDEX, mEditingRssFeed.getKey());
		}
	}
	
	/**
	 * Stores the sort type and direction. It is called from MyBackgroundRunnable, so the
	 * synchronous commits write to disk off the UI thread.
	 */
	private void saveSortPreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mThis);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("pref_sort_type_key", mPrefSortSetting.getCode());
		editor.commit();

		editor.putBoolean("pref_sort_reversed_key", mPrefSortReversed);
		editor.commit();
	}
	
	/**
	 * Broadcasts UPDATE_ALARM only when the periodic flag or the interval differs from the values
	 * held before this call. On the first call those are the field defaults, false and 10, so the
	 * default interval of 60 triggers it.
	 */
	private void checkAlarmSetting(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean oldmPrefRssPeriodicCheck = mPrefRssPeriodicCheck;
		int oldmPrefRssCheckInterval = mPrefRssCheckInterval; 
		
		// The stored interval is text and is parsed with new Integer, so a value that is not a
		// number throws NumberFormatException.
		mPrefRssCheckInterval = new Integer(sharedPref.getString("pref_rss_check_interval_key", "60"));
		mPrefRssPeriodicCheck = sharedPref.getBoolean("pref_rss_periodic_check_key", false);
		if(oldmPrefRssPeriodicCheck != mPrefRssPeriodicCheck || oldmPrefRssCheckInterval != mPrefRssCheckInterval){
			// update alarm
			Intent intent = new Intent();
			intent.setAction("com.sybeNor.UPDATE_ALARM");
			mThis.sendBroadcast(intent, null);
		}
	}

	/**
	 * Reads every preference into its field, applies the theme and asks the service to reload its
	 * own settings. It runs from onCreate and again after the settings screen returns OK. An empty
	 * download path is replaced by MyUtils.getDefaultSavePath and saved back, and a missing
	 * trailing "/" is added.
	 */
	private void loadPreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefCheckUpdateType = new Integer(sharedPref.getString("pref_auto_check_update_key", "1"));
		mPreLastUpdateTime = sharedPref.getLong("last_update_check_date", 0);
		mPrefNeverPromptShutdown = sharedPref.getBoolean("pref_never_prompt_shutdown", false);
		mPrefDefaultDownloadPath = sharedPref.getString("pref_default_download_path_key", "");
		if(mPrefDefaultDownloadPath.length() == 0){
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			editor.commit();
		}
		if(!mPrefDefaultDownloadPath.endsWith("/")){
			mPrefDefaultDownloadPath += "/";
		}
		mPrefSelectFilter = sharedPref.getString("pref_select_filter_key", "htm,html,mht,url,txt,doc,jpg,png,bmp,nfo,db");
		// The stored sort code defaults to 2, which TorrentsSortBy.getStatus maps to a sort type.
		mPrefSortSetting = TorrentsSortBy.getStatus(sharedPref.getInt("pref_sort_type_key", 2));
		mPrefSortReversed = sharedPref.getBoolean("pref_sort_reversed_key", true);
		mPrefConnectionType = new Integer(sharedPref.getString("pref_use_network_policy", "2"));		
		mPrefTheme = new Integer(sharedPref.getString("pref_ui_theme_key", "2"));
		mPrefSearchEngine = sharedPref.getString("pref_search_engine_key", "site_kickasstorrents");
		// An engine key no longer offered is replaced by the current default key.
		if(mPrefSearchEngine.equals("site_btjunkie"))
			mPrefSearchEngine = "site_kickasstorrents";
		if(mDefaultSite == null || mDefaultSite.getKey().equals(mPrefSearchEngine) == false){
			final String[] prefValues = getResources().getStringArray(R.array.pref_search_engine_values);
			final String[] prefEntries = getResources().getStringArray(R.array.pref_search_engine_entries);
			int i=0;
			for(i=0; i<prefValues.length; ++i){
				if(prefValues[i].equals(mPrefSearchEngine)){
					break;
				}
			}
			// An unknown key falls back to the display name of the first entry while keeping the
			// key itself.
			if(i>=prefValues.length){
				i = 0;
			}
			mDefaultSite = new SiteSettings(mPrefSearchEngine, prefEntries[i]);	
		}
		
		// Requires initTitleControls to have run, since setTheme styles the title, toolbar and
		// list views directly.
		setTheme();
		
		if(mService != null){
			try {
				mService.reloadPreferences();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Sets a TextView's text color for the theme. A null view or an unknown theme leaves it
	 * unchanged; the two helpers below follow the same rule.
	 */
	public void setSkinTitleTextColor(TextView view){
		if(view != null){
			if(mPrefTheme == THEME_GREEN){	// green
				view.setTextColor(getResources().getColor(R.color.GreenThemeTitleTextColor));
			} else if(mPrefTheme == THEME_BLACK) {	// black/blue
				view.setTextColor(getResources().getColor(R.color.BlackThemeTitleTextColor));
			} else if(mPrefTheme == THEME_ORANGE) {	// orange/blue
				view.setTextColor(getResources().getColor(R.color.OrangeThemeTitleTextColor));
			}
		}
	}
	
	public void setSkinImageButtonBackground(ImageButton view){
		if(view != null){
			if(mPrefTheme == THEME_GREEN){	// green
				view.setBackgroundResource(R.drawable.green_title_button);
			} else if(mPrefTheme == THEME_BLACK) {	// black/blue
				view.setBackgroundResource(R.drawable.black_title_button);
			} else if(mPrefTheme == THEME_ORANGE) {	// orange/blue
				view.setBackgroundResource(R.drawable.orange_title_button);
			}
		}
	}
	
	public void setSkinDetailsTextColor(TextView view){
		if(view != null){
			if(mPrefTheme == THEME_GREEN){	// green
				view.setTextColor(getResources().getColor(R.color.GreenThemeDetailsTextColor));
			} else if(mPrefTheme == THEME_BLACK) {	// black/blue
				view.setTextColor(getResources().getColor(R.color.BlackThemeDetailsTextColor));
			} else if(mPrefTheme == THEME_ORANGE) {	// orange/blue
				view.setTextColor(getResources().getColor(R.color.OrangeThemeDetailsTextColor));
			}
		}
	}
	
	/**
	 * Sets a list's background and its cache color hint to the same color, so scrolling draws with
	 * the theme's background.
	 */
	private void setThemeListViewBackground(ListView view){
		if(view != null){
			if(mPrefTheme == THEME_GREEN){	// green
				int greenThemeColor = getResources().getColor(R.color.LightGreenBackgroundColor);
				view.setBackgroundColor(greenThemeColor);
				view.setCacheColorHint(greenThemeColor);
			} else if(mPrefTheme == THEME_BLACK) {	// black/blue
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setCacheColorHint(Color.BLACK);
			} else if(mPrefTheme == THEME_ORANGE) {	// orange/blue
				int orangeThemeColor = getResources().getColor(R.color.OrangeThemeBackgroundColor);
				view.setBackgroundColor(orangeThemeColor);
				view.setCacheColorHint(orangeThemeColor);
			}
		}
	}
	
	/**
	 * Styles the title bar, status bar, main list and toolbar for the theme, then refreshes the
	 * tab highlight and redraws the list. With an unknown theme only those last two steps run.
	 */
	private void setTheme() {
		if(mPrefTheme == THEME_GREEN){	// green
			mTitleBar.setTextColor(Color.BLACK);
			mTitleShutdown.setBackgroundResource(R.drawable.green_title_button);
			mTitleSetting.setBackgroundResource(R.drawable.green_title_button);
			mStatusBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_statusar));
			mDaemonStatus.setTextColor(getResources().getColor(R.color.WhiteTitleTextColor));

			int greenThemeColor = getResources().getColor(R.color.LightGreenBackgroundColor);
			mMainListView.setBackgroundColor(greenThemeColor);
			mMainListView.setCacheColorHint(greenThemeColor);
			mMainlayout.setBackgroundColor(greenThemeColor);
			mToolbarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_toolbar));
			mButtonPauseResume.setBackgroundResource(R.drawable.green_title_button);
			mButtonStartStop.setBackgroundResource(R.drawable.green_title_button);
			mButtonRemoveTask.setBackgroundResource(R.drawable.green_title_button);
			mButtonRemoveTaskFiles.setBackgroundResource(R.drawable.green_title_button);
			mButtonForceRecheck.setBackgroundResource(R.drawable.green_title_button);
		} else if(mPrefTheme == THEME_BLACK) {	// black/blue
			mTitleBar.setTextColor(Color.WHITE);
			mTitleShutdown.setBackgroundResource(R.drawable.black_title_button);
			mTitleSetting.setBackgroundResource(R.drawable.black_title_button);
			mStatusBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_statusbar));
			mDaemonStatus.setTextColor(getResources().getColor(R.color.WhiteTitleTextColor));

			mMainListView.setBackgroundColor(Color.TRANSPARENT);
			mMainListView.setCacheColorHint(Color.BLACK);
			mMainlayout.setBackgroundColor(Color.TRANSPARENT);
			mToolbarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_toolbar));
			mButtonPauseResume.setBackgroundResource(R.drawable.black_title_button);
			mButtonStartStop.setBackgroundResource(R.drawable.black_title_button);
			mButtonRemoveTask.setBackgroundResource(R.drawable.black_title_button);
			mButtonRemoveTaskFiles.setBackgroundResource(R.drawable.black_title_button);
			mButtonForceRecheck.setBackgroundResource(R.drawable.black_title_button);		
		} else if(mPrefTheme == THEME_ORANGE) {	// orange/blue
			mTitleBar.setTextColor(Color.BLACK);
			mTitleShutdown.setBackgroundResource(R.drawable.orange_title_button);
			mTitleSetting.setBackgroundResource(R.drawable.orange_title_button);
			mStatusBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_statusar));
			mDaemonStatus.setTextColor(getResources().getColor(R.color.WhiteTitleTextColor));

			int orangeThemeColor = getResources().getColor(R.color.OrangeThemeBackgroundColor);
			mMainListView.setBackgroundColor(orangeThemeColor);
			mMainListView.setCacheColorHint(orangeThemeColor);
			mMainlayout.setBackgroundColor(orangeThemeColor);
			mToolbarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_toolbar));
			mButtonPauseResume.setBackgroundResource(R.drawable.orange_title_button);
			mButtonStartStop.setBackgroundResource(R.drawable.orange_title_button);
			mButtonRemoveTask.setBackgroundResource(R.drawable.orange_title_button);
			mButtonRemoveTaskFiles.setBackgroundResource(R.drawable.orange_title_button);
			mButtonForceRecheck.setBackgroundResource(R.drawable.orange_title_button);
		}
		updateTabFocus();
		invalidateListView();
	}

	/**
	 * Stops the service, unbinds and finishes the activity. onDestroy calls unbindDownloadService
	 * again while mService is still set, so the second unbindService raises
	 * IllegalArgumentException, which unbindDownloadService catches.
	 */
	public void shutdownApp(){
		if(mService != null){
			try {
				mService.shutdown();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		unbindDownloadService();
		finish();
	}

	/**
	 * Offers ten sort choices: 0 to 4 are alphabetical, status, speed, progress and size in normal
	 * order, and 5 to 9 are the same types reversed. For example, a status sort that is reversed
	 * is preselected as 6, and a sort type not listed preselects 4. A choice resorts the list
	 * shown and is saved on a thread only when it changed.
	 */
	public void SelectSortType()
	{
		String liArray[] = { getString(R.string.sort_by_alpha),
				getString(R.string.sort_by_status),
				getString(R.string.sort_by_speed),
				getString(R.string.sort_by_progress),
				getString(R.string.sort_by_size), 
				getString(R.string.sort_by_alpha) + getString(R.string.reverse_sort),
				getString(R.string.sort_by_status) + getString(R.string.reverse_sort),
				getString(R.string.sort_by_speed) + getString(R.string.reverse_sort),
				getString(R.string.sort_by_progress) + getString(R.string.reverse_sort),
				getString(R.string.sort_by_size) + getString(R.string.reverse_sort),
		};
		
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
		selDlg.setIcon(R.drawable.smal_logo);
		selDlg.setTitle(getString(R.string.sort_torrents));

		int defaultSelect = 4; 
		if (mPrefSortReversed == false)
		{
			if (mPrefSortSetting == TorrentsSortBy.Alphanumeric)
				defaultSelect = 0;
			else if (mPrefSortSetting == TorrentsSortBy.Status)
				defaultSelect = 1;
			else if (mPrefSortSetting == TorrentsSortBy.DownloadSpeed)
				defaultSelect = 2;
			else if (mPrefSortSetting == TorrentsSortBy.PartDone)
				defaultSelect = 3;
			else if (mPrefSortSetting == TorrentsSortBy.TotalSize)
				defaultSelect = 4;
		}
		else
		{
			if (mPrefSortSetting == TorrentsSortBy.Alphanumeric)
				defaultSelect = 5;
			else if (mPrefSortSetting == TorrentsSortBy.Status)
				defaultSelect = 6;
			else if (mPrefSortSetting == TorrentsSortBy.DownloadSpeed)
				defaultSelect = 7;
			else if (mPrefSortSetting == TorrentsSortBy.PartDone)
				defaultSelect = 8;
			else if (mPrefSortSetting == TorrentsSortBy.TotalSize)
				defaultSelect = 9;
		}
		
		selDlg.setSingleChoiceItems(
				liArray,
				defaultSelect,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						TorrentsSortBy oldSortType = mPrefSortSetting;
						boolean isReversed = mPrefSortReversed;
						
						if (whichButton == 0)
						{
							mPrefSortSetting = TorrentsSortBy.Alphanumeric;
							mPrefSortReversed = false;
						}
						else if (whichButton == 1)
						{
							mPrefSortSetting = TorrentsSortBy.Status;
							mPrefSortReversed = false;
						}
						else if (whichButton == 2)
						{
							mPrefSortSetting = TorrentsSortBy.DownloadSpeed;
							mPrefSortReversed = false;
						}
						else if (whichButton == 3)
						{
							mPrefSortSetting = TorrentsSortBy.PartDone;
							mPrefSortReversed = false;
						}
						else if (whichButton == 4)
						{
							mPrefSortSetting = TorrentsSortBy.TotalSize;
							mPrefSortReversed = false;
						}
						else if (whichButton == 5)
						{
							mPrefSortSetting = TorrentsSortBy.Alphanumeric;
							mPrefSortReversed = true;
						}
						else if (whichButton == 6)
						{
							mPrefSortSetting = TorrentsSortBy.Status;
							mPrefSortReversed = true;
						}
						else if (whichButton == 7)
						{
							mPrefSortSetting = TorrentsSortBy.DownloadSpeed;
							mPrefSortReversed = true;
						}
						else if (whichButton == 8)
						{
							mPrefSortSetting = TorrentsSortBy.PartDone;
							mPrefSortReversed = true;
						}
						else if (whichButton == 9)
						{
							mPrefSortSetting = TorrentsSortBy.TotalSize;
							mPrefSortReversed = true;
						}

						if (mCurrentListView == VIEW_TORRENT)
							sortTorrents(mTorrentListAdpater);
						else if (mCurrentListView == VIEW_DOWNLOADED)
							sortTorrents(mDownloadedListAdpater);

						invalidateListView();
						
						if (oldSortType != mPrefSortSetting || isReversed != mPrefSortReversed)
							postThreadSaveSortType(0);
						
						dialog.dismiss();
					}
				});
		
		selDlg.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
		
		selDlg.show();
	}
	
	/**
	 * Adds nothing to the menu, so a long press shows no context menu; initListViewClickHandler
	 * handles long presses instead.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	
	/**
	 * Shows help from HTML text. LinkMovementMethod makes its links open when tapped.
	 */
	private void showHelp()
	{		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.help) + " - " + getString(R.string.app_name)
				+ " " + "1.0.0.0");

		TextView message = new TextView(this);
		message.setText(Html.fromHtml(getString(R.string.help_details_html)));
		message.setMovementMethod(LinkMovementMethod.getInstance());
		alert.setView(message);
		
		alert.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
		
		alert.show();
	}

		
	private void showLibtorrentAbout()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.about_liobtorrent));
		alert.setMessage(getString(R.string.libtorrent_copying));
		
		alert.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
		
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    boolean result = super.onCreateOptionsMenu(menu);
	    MenuItem sortItem = menu.add(0, MENU_SORT_TORRENT, 0, getString(R.string.sort_torrents));
	    MenuItem helpItem = menu.add(0, MENU_HELP, 0, getString(R.string.help));
	    MenuItem aboutItem = menu.add(0, MENU_ABOUT, 0, getString(R.string.about_liobtorrent));
	    
	    sortItem.setIcon(R.drawable.sort_torrents);
	    helpItem.setIcon(R.drawable.help);
	    aboutItem.setIcon(R.drawable.about);
	    
	    return result;
	}
	
	/**
	 * Returns false for ids it doesn't know, so the platform can handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		
		switch( item.getItemId() )
		   {
		   case MENU_SHOW_DOWNLOADED:
			   setDownloadedView();
			   invalidateListView();
			   break;
		   // Id 2 sits just below the MENU_* ids, which run 3 to 7, and shuts the app down without
		   // confirmation.
		   case 2:
			   shutdownApp();
			   break;
		   case MENU_SETTINGS_ID:
			{
				Intent intent = new Intent();
				intent.setClass(this, SettingsActivity.class);
				startActivityForResult(intent, 1);
			}
			break;
		   case MENU_SORT_TORRENT:
			   SelectSortType();
			   break;
		   case MENU_HELP:
			   showHelp();
			   break;
		   case MENU_ABOUT:
			   showLibtorrentAbout();
			   break;
		   default:
			   ret = false;
		   }
		   
		   return( ret );
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    boolean ret = super.onPrepareOptionsMenu(menu);
	    return ret;
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
        return super.onMenuItemSelected(featureId, item);
	}

	
	/**
	 * ListActivity normally calls this from its own item listener, but initListViewClickHandler
	 * replaces that listener on the same ListView, so taps are handled there.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{	
	}
	
	
	/**
	 * Builds a managed dialog the first time its id is shown. The platform reuses the built dialog
	 * until removeDialog is called, which is why the selection and RSS code close their dialogs
	 * with removeDialog: the next show then gets a fresh dialog and new listeners.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		
		switch(id) {
			case DIALOG_DOWNLOAD_TORRENT_BUSY_ID: {
				mDownloadTorrentBusyDlg = new ProgressDialog(mThis);
				mDownloadTorrentBusyDlg.setCancelable(false);
				dlg = mDownloadTorrentBusyDlg;
				break;
			}
			case DIALOG_SELECT_TORRENT_FILES_ID:
			case DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID:
			{ 
				dlg = createSelectTorrentDlg();
				break;
			}
			case DIALOG_ADD_RSS_FEED_ID:
				dlg = createAddRssFeedDlg();
				break;
			default:{
				dlg = super.onCreateDialog(id);
				break;
			}
		}
		return dlg;
	}

	/**
	 * Runs on every show, after onCreateDialog. The busy dialog shows mDownloadTorrentName, and
	 * the other ids are filled from the pending selection or from the feed being edited.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id)
		{
		   	case DIALOG_DOWNLOAD_TORRENT_BUSY_ID: {
		   		mDownloadTorrentBusyDlg.setMessage(getString(R.string.downloading_torrent) + "\n" + mDownloadTorrentName);
				break;
			}
		   	case DIALOG_SELECT_TORRENT_FILES_ID: {
		   		prepareSelectTorrentDlg(dialog);
		   		break;
		   	}
		   	case DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID: {
		   		prepareSelectTorrentDlgEx(dialog);
		   		break;
		   	}
		   	case DIALOG_ADD_RSS_FEED_ID:
		   		 prepareAddRssFeedDlg(dialog);
		   		 break;
		   	default:{
		   		break;
		   	}
		}
		
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
       
        switch(requestCode) {
            case 1: {
            	if (resultCode == RESULT_OK) {
            		// Checked before loadPreferences, because loadPreferences does not read the
            		// RSS settings and checkAlarmSetting compares them with the values held before
            		// this call.
            		checkAlarmSetting();
            		loadPreferences();
            	}
				break;
			}
        }
	}

	/**
	 * Sends the request through mHandler after 500 ms. The handler offers the download dialog when
	 * the service is bound, and otherwise sends the request again.
	 */
	private void AddTorrentByUrl(String name, String url)
	{
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_URL_KEY, url);
		data.putString(MSG_TORRENT_NAME_KEY, name);
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ;
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, 500);		
	}
	
	/**
	 * A magnet travels under the path key, so the handler sends it straight to the service parse.
	 */
	private void AddTorrentByMagnetUrl(String url)
	{
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, url);
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ;
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, 500);
	}
	
	/**
	 * A local file also travels under the path key and is parsed by the service once it is bound.
	 */
	private void AddTorrentByFile(String fileUri)
	{
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, fileUri);
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ;
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, 500);
	}

	/**
	 * These static helpers let worker threads and other classes reach the UI thread. They use
	 * mThis, so they need an activity that has already run onCreate.
	 */
	public static void postNetworkStatusChange() {
		Message msg = new Message();
		msg.what = MSG_NETWORK_STATUS_CHANGED;
		mThis.mHandler.sendMessage(msg);
	}
	
	public static void postShowDownloadTorrentFailToast(String errText) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_DESC_KEY, errText);
		Message msg = new Message();
		msg.what = MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG;
		msg.setData(data);
		mThis.mHandler.sendMessage(msg);
	}
	
	public static void postShowDownloadTorrentSucceed() {
		Message msg = new Message();
		msg.what = MSG_DOWNLOAD_TORRENT_SUCCEED;
		mThis.mHandler.sendMessage(msg);
	}
	
	/**
	 * Passes touches on the activity to the gesture detector. Its listener returns false, so they
	 * are reported as not consumed.
	 */
	public boolean onTouchEvent(MotionEvent me) {
		return gestureDetector.onTouchEvent(me);
	}
	
	@Override
	public boolean onTouch(final View view, final MotionEvent event)
	{

		return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * True when at least one activity can handle the intent.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Looks up the views. It must run after setContentView, or each findViewById returns null. A
	 * background color of 0 makes the add and engine buttons transparent until updateTabFocus
	 * applies the theme.
	 */
	private void initTitleControls() {
		mTitleProgressbar = (ProgressBar)findViewById(R.id.title_progress);
		mTitleShowDownloading = (ImageButton)findViewById(R.id.title_downloading);
		mTitleBrowseTorrent = (ImageButton)findViewById(R.id.title_add_torrent);
		mTitleShowDownloaded = (ImageButton)findViewById(R.id.title_downloaded);
		mTitleShutdown = (ImageButton)findViewById(R.id.title_shutdown);
		mTitleSearch = (ImageButton)findViewById(R.id.search);
		mTitleRss = (ImageButton)findViewById(R.id.title_rss);
		mTitleSetting = (ImageButton)findViewById(R.id.title_setting);
		mAddNew = (ImageButton)findViewById(R.id.add_new);
		mDaemonStatus = (TextView)findViewById(R.id.daemon_status);
		mStatusBar = (RelativeLayout)findViewById(R.id.status_bar);
		mTitleBar = (TextView)findViewById(R.id.title_bar);
		mKeyWordsEdit = (EditText)findViewById(R.id.search_keywords_id);

		mDetailsTorrentListView = (ListView)findViewById(R.id.details_torrent);
		mDetailsLayout = (LinearLayout)findViewById(R.id.details_torrent_layout);
		mMainListView = getListView();

		mMainlayout = (LinearLayout) findViewById(R.id.main_layout);
		mToolbarLayout = (LinearLayout) findViewById(R.id.toolbar_layout);

		mMoreActions = (ImageButton)findViewById(R.id.more_actions);
		mAddNew.setBackgroundColor(0);
		mMoreActions.setBackgroundColor(0);
		
		mButtonPauseResume = (ImageButton)findViewById(R.id.pause_resume_task);
		mButtonStartStop = (ImageButton)findViewById(R.id.start_stop_task);
		mButtonRemoveTask = (ImageButton)findViewById(R.id.remove_task);
		mButtonRemoveTaskFiles = (ImageButton)findViewById(R.id.remove_task_files);
		mButtonForceRecheck = (ImageButton)findViewById(R.id.force_recheck);
	}

	
	protected void setNewTitle(String newTitle) {
		if (mDaemonStatus != null) {
			mDaemonStatus.setText(newTitle);
		}
	}
	
	/**
	 * Counts start and stop calls. For example, two starts and one stop leave the count at 1 and
	 * the bar shown, and the bar hides once the count falls to 0 or below. Every call also
	 * refreshes the title text.
	 */
	protected void setProgressBar(boolean enabled) {
		mTitleProgressbar.setEnabled(enabled);
		
		if (enabled) {
			mTipRefCount++;
			mTitleProgressbar.setVisibility(View.VISIBLE);
		} else {
			mTipRefCount--;
			if (mTipRefCount <= 0)
				mTitleProgressbar.setVisibility(View.INVISIBLE);
		}
		
		updateDirTip();
	}
	
	/**
	 * Shows fresh search results, creating the adapter on first use. Unlike the overload below it
	 * doesn't refresh the tab highlight or the title.
	 */
	private void setSearchListView(List<SearchResult> results) {
		mCurrentListView = VIEW_SEARCH;
		if (mSearchListAdapter == null)
			mSearchListAdapter = new SearchListAdapter(mThis, results);
		else
		{
			mSearchListAdapter.replace(results);
		}
		setListAdapter(mSearchListAdapter);
	}
	
	/**
	 * Shows the search view. Results restored from saved state are placed in the adapter once and
	 * then dropped.
	 */
	private void setSearchListView() {
		if (mSearchListAdapter == null)
		{
			List<SearchResult> results = new ArrayList<SearchResult>();
			mSearchListAdapter = new SearchListAdapter(mThis, results);

		}
		
		setListAdapter(mSearchListAdapter);
		mCurrentListView = VIEW_SEARCH;
		
		if (mCurrentSearchResults != null)
		{
			mSearchListAdapter.replace(mCurrentSearchResults);
			mCurrentSearchResults = null;
		}

		updateTabFocus();
		updateDirTip();		
	}
	
	/**
	 * Starts a search unless one is already running. A new adapter is created from the factory for
	 * the chosen site on each search, and page 1 is requested. The results arrive through
	 * mISearchCallback, which clears the busy flag.
	 */
	private void DoSearch(String query) {
		
		if (!mBusySearching) {
			mBusySearching = true;
			setProgressBar(true);
			if (mSearchListAdapter != null)
			{
				mSearchListAdapter.clear();
			}
			
			mCurrentSearchAdapter = SearchFactory.CreateAdapterFromSettings(mISearchCallback, 
					mDefaultSite, 
					mSearchSettings);

			mCurrentSearchAdapter.search(query, 1);
		}
	}

    /**
     * Wires taps and long presses on the shared list. Both listeners decide by mCurrentListView
     * what a position means, so a position always indexes the adapter of the view shown.
     */
    private void initListViewClickHandler()
    {
        mMainListView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                        public boolean onItemLongClick(
                                        AdapterView parentView, View childView,
                                        int pos, long id)
                        {
                            // A long press on a downloading or downloaded torrent is not handled
                            // here and returns false.
                            boolean bRet = false;
                            // mCurrentListView selects the list shown: 1 search results, 2
                            // torrents, 3 files, 4 downloaded torrents, 5 RSS. A branch that
                            // opens a menu reports the long press as consumed.
                            if (mCurrentListView == VIEW_SEARCH) {
                                if (mSearchListAdapter != null) {
                                    SearchResult result = mSearchListAdapter.getItem(pos);
                                    if (result != null) {
                                        selectSearchResultOperationsEx(result);
                                        bRet = true;
                                    }
                                }
                            }
                            else if (mCurrentListView == VIEW_RSS_FEEDS) {
                                if (mCurrentRssFeedSetting == null || mRssItemListAdapter == null)
                                {
                                    if (mRssFeedListAdpater != null) {
                                        RssFeedSettings rss = mRssFeedListAdpater.getItem(pos);
                                        if (rss != null) {
                                            selectRssFeedOperations(rss);
                                            bRet = true;
                                        }
                                    }
                                }
                                else {
                                    Item rssItem = (Item) mRssItemListAdapter.getItem(pos);
                                    if (rssItem != null) {
                                        selectRssItemOperations(rssItem);
                                        bRet = true;
                                    }
                                }
                            }
                            else if (mCurrentListView == VIEW_FILE_LIST) {
                                if (mFileListAdapter != null) {
                                    File file = (File) mFileListAdapter.getItem(pos);
                                    if (file != null) {
                                        selectFileOperations(file);
                                        bRet = true;
                                    }
                                }
                            }
                            
                            return bRet;
                        }
                    }
                );

        mMainListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(
                                    AdapterView parentView, View childView,
                                    int pos, long id)
                    {
                        if (mCurrentListView == VIEW_SEARCH) {
                            if (mSearchListAdapter != null) {
                                SearchResult result = mSearchListAdapter.getItem(pos);
                                if (result != null) {
                                    selectSearchResultOperations(result);
                                }
                            }
                        }
                        else if (mCurrentListView == VIEW_TORRENT) {
                            // Without open details a row is a torrent and opens its details. With
                            // details open the rows are that torrent's files, and a tap opens the
                            // local file. For example, "/sdcard/dl/" plus "Show/e1.mkv" gives
                            // "/sdcard/dl/Show/e1.mkv".
                            if (mDetailsTorrent == null) {
                                if (mTorrentListAdpater != null) {
                                    Torrent t = mTorrentListAdpater.getItem(pos);
                                    if (t != null) {
                                        showTorrentDetails(t);
                                    }
                                }
                            }
                            else {
                                if (mTorrentFileListAdpater != null) {
                                    TorrentFile tf = mTorrentFileListAdpater.getItem(pos);
                                    if (tf != null) {
                                        String filePath = null;
                                        if (mPrefDefaultDownloadPath.endsWith("/")) {
                                            filePath = mPrefDefaultDownloadPath + tf.getFullPath();
                                        }
                                        else {
                                            filePath = mPrefDefaultDownloadPath + "/" + tf.getFullPath();
                                        }
                                        tryPlayMedia(filePath);
                                    }
                                }
                            }
                        }
                        else if (mCurrentListView == VIEW_DOWNLOADED) {
                            if (mDownloadedListAdpater != null) {
                                Torrent t = mDownloadedListAdpater.getItem(pos);
                                if (t != null) {
                                    selectDownloadedOperations(t);
                                }
                            }
                        }
                        else if (mCurrentListView == VIEW_RSS_FEEDS) {
                            // With no feed open a tap loads that feed's items. With a feed open a
                            // tap downloads the item through its derived link, unless a load is
                            // still running.
                            if (mCurrentRssFeedSetting == null)
                            {
                                if (mRssFeedListAdpater != null) {
                                    RssFeedSettings rss = mRssFeedListAdpater.getItem(pos);
                                    if (rss != null) {
                                        LoadRssItems(rss);
                                    }
                                }
                            }
                            else {
                                if (mLoadingRssItemsThread != null && mLoadingRssItemsThread.isAlive())
                                {
                                    Toast.makeText(mThis, getString(R.string.busy_loading_rss), Toast.LENGTH_SHORT).show();
                                }
                                else if (mRssItemListAdapter != null) {
                                    Item rssItem = (Item) mRssItemListAdapter.getItem(pos);
                                    if (rssItem != null) {
                                        String downloadLink = rssItem.getLink();
                                        if (mCurrentRssFeedSetting != null) {
                                            downloadLink = getRssItemLink(mCurrentRssFeedSetting, rssItem, LINK_TYPE_DOWNLOAD);
                                        }
                                        if (downloadLink != null && downloadLink.length() > 0) {
                                            downloadTorrentEx(rssItem.getTitle(), downloadLink);
                                        }
                                    }
                                }
                            }
                        }
                        else if (mCurrentListView == VIEW_FILE_LIST) {
                            // Joins folder and name without doubling the slash. "/" and "sdcard"
                            // give "/sdcard", while "/sdcard" and "dl" give "/sdcard/dl". .torrent
                            // files are parsed, other files are opened with a viewer, and folders
                            // are listed.
                            if (pos >= 0) {
                                File file = (File) mFileListAdapter.getItem(pos);
                                
                                String name = file.getName();
                                boolean bIsFolder = file.isDirectory();
                                String tempFullPath = mCurrentDir + "/" + name;
                                String fullPath = null;
                                if (mCurrentDir.equals("/")) {
                                    fullPath = mCurrentDir + name;
                                }
                                else {
                                    fullPath = mCurrentDir + "/" + name;
                                }
                                if (!bIsFolder) {
                                    if (fullPath.endsWith(".torrent")) {
                                        tryParseTorrent(fullPath);
                                    }
                                    else {
                                        tryPlayMedia(fullPath);
                                    }
                                }
                                else if (bIsFolder) {
                                     refreshFilesViewInThread(fullPath);
                                }
                            }
                        }
                    }
                }
            );
    }
    
    /**
     * Registers mIaDwonloaderCbk so the service can report progress, parse results and file
     * updates. Does nothing while mService is null.
     */
    private void registerServiceCbk()
    {
        if (mService != null) {
            try {
                mService.registerCallback(mIaDwonloaderCbk);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the service before binding, so it keeps running after this activity unbinds. Returns
     * true whether or not binding succeeds; the connection object sets mService later.
     */
    public boolean bind2DownloadService()
    {
        if (mService == null) {
            Intent myIntent = new Intent();
            myIntent.setClassName("com.sybeNor","com.sybeNor.DroiDownloaderService");
            startService(myIntent);
            bindService(myIntent, mServiceConnect, Context.BIND_AUTO_CREATE);
        }
        return true;
    }
    
    /**
     * Unregisters the callback and unbinds while mService is set. An unbind of a connection that
     * is no longer bound throws IllegalArgumentException, which is caught.
     */
    public boolean unbindDownloadService()
    {
        try {
            if (mService != null) {
                try {
                    mService.unregisterCallback(mIaDwonloaderCbk);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                unbindService(mServiceConnect);
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }        
        return true;
    }    
    
    /**
     * Fetches a batch of .torrent links on one thread and queues each saved file through
     * MSG_AUTO_ADD_TORRENT. Name i belongs to link i. A link that can't be resolved or parsed
     * skips only its own entry, and a failed download leaves nothing queued.
     */
    private void AutoDownloadTorrents(final ArrayList<String> torrentNames, final ArrayList<String> torrentUrls)
    {
        if (mAutoDownloadTorrentThread == null || !mAutoDownloadTorrentThread.isAlive()) {
            mAutoDownloadTorrentThread = new Thread("dt") {
                  public void run() {
                      for (int i = 0; i < torrentUrls.size(); i++) {
                          Http mHttp = new Http(mThis, false);
                          URL url=null;
                          try {
                              String urlStr = torrentUrls.get(i);
                              
                              // Links of the kind One337xAdapter recognizes are details pages,
                              // resolved here to a download link. An empty result skips the entry.
                              if (One337xAdapter.isOne337xAdapterLink(urlStr)) {
                                 urlStr = One337xAdapter.downloadAndParseDetailsLink(urlStr);
                              }
                              
                              if (urlStr == null || urlStr.length() == 0)
                                  continue;
                              
                              url = new URL(urlStr);
                              HttpGet get = null;
                              try {
                                  get = new HttpGet(url.toString());
                              } catch (IllegalArgumentException e) {
                                  e.printStackTrace();
                                  e.toString();
                              }
                              // HttpGet rejects some URLs, for example ones with spaces. The retry
                              // encodes only the last path segment, so "a b.torrent" becomes
                              // "a+b.torrent", since URLEncoder uses form encoding.
                              if (get == null) {
                                  // Retry with the last path segment URL-encoded
                                  String urlName = null;
                                  String urlNameEncoded = null;
                                  if (urlStr.lastIndexOf("/") < urlStr.length() - 1)
                                      urlName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
                                  if (urlName != null)
                                      urlNameEncoded = URLEncoder.encode(urlName, "UTF-8");
                                  if (urlNameEncoded != null)
                                      url = new URL(urlStr.substring(0, urlStr.lastIndexOf("/") + 1) + urlNameEncoded);
                              }
                          } catch (UnsupportedEncodingException e) {
                              e.printStackTrace();
                              e.toString();
                          } catch (MalformedURLException e) {
                              e.printStackTrace();
                              e.toString();
                          }
                          // A null URL, like an empty link, only skips its own item.
                          if (url == null) {
                              continue;
                          }
                          String saveName = MyUtils.cleanFileName(torrentNames.get(i), "");
                          String extention = ".torrent";
                          String tempDir = mPrefDefaultDownloadPath;
                          if (!tempDir.endsWith("/"))
                              tempDir += "/";
                          tempDir += "aDownloaderTmp";
                          if (!tempDir.endsWith("/"))
                              tempDir += "/";
                          // The saved file is expected at the temporary folder, plus the cleaned
                          // name, plus ".torrent", the name given to download with ".torrent" set
                          // as the extension. That path is what gets queued.
                          String saveToPath = tempDir + saveName + extention;
                          mHttp.setConvertFormat(false, "", extention, false);
                          mHttp.setAutoUngzip(true);
                          int nRet = mHttp.download(url, tempDir, saveName, false, false);
                          // Only a return of 0 counts as success.
                          if ( nRet == 0) {
                              postAutoAddTorrentTask(saveToPath, torrentNames.get(i));
                          }
                          else {
                              mHttp.getLastErrorText();
                          }
                      }
                  }
            };
            mAutoDownloadTorrentThread.start();
        }
    }
    
    /**
     * A positive result from the service means a torrent. With no service bound, or after a
     * RemoteException, the answer is false.
     */
    private boolean isTorrentFile(String torrentPath)
    {
        boolean ret = false;
        if (mService != null) {
            int nRet = -1;
            try {
                nRet = mService.IsTorrentFile(torrentPath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (nRet > 0)
                ret = true;
        }
        return ret;
    }
    
    /**
     * Fetches one .torrent over HTTP and then parses it, which leads to the selection dialog.
     * Links that MyUtils.isHttpURL rejects are ignored. A busy dialog covers the fetch, and the
     * thread posts MSG_DOWNLOAD_TORRENT_SUCCEED on every exit so that dialog always closes.
     */
    private void downloadTorrentEx(final String torrentName, final String torrentUrl)
    {
        if (torrentUrl == null || !MyUtils.isHttpURL(torrentUrl))
            return;
        mDownloadTorrentUrl = torrentUrl;
        mDownloadTorrentName = torrentName;
        Thread downloadThread = new Thread("dt") {
              public void run() {
                  Http mHttp = new Http(mThis, false);
                  URL url=null;
                  try {
                      String urlStr = mDownloadTorrentUrl;
                      
                      if (One337xAdapter.isOne337xAdapterLink(urlStr)) {
                         urlStr = One337xAdapter.downloadAndParseDetailsLink(urlStr);
                      }
                      
                      // A details page that doesn't resolve to a link ends with a failure toast
                      // and closes the busy dialog.
                      if (urlStr == null || urlStr.length() == 0) {
                          postShowDownloadTorrentFailToast("Torrent format not valid");
                          postShowDownloadTorrentSucceed();
                          return;
                      }
                      
                      url = new URL(urlStr);
                      HttpGet get = null;
                      try {
                          get = new HttpGet(url.toString());
                      } catch (IllegalArgumentException e) {
                          e.printStackTrace();
                          e.toString();
                      }
                      if (get == null) {
                          // Retry with the last path segment URL-encoded
                          String urlName = null;
                          String urlNameEncoded = null;
                          if (urlStr.lastIndexOf("/") < urlStr.length() - 1)
                              urlName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
                          if (urlName != null)
                              urlNameEncoded = URLEncoder.encode(urlName, "UTF-8");
                          if (urlNameEncoded != null)
                              url = new URL(urlStr.substring(0, urlStr.lastIndexOf("/") + 1) + urlNameEncoded);
                      }
                  } catch (UnsupportedEncodingException e) {
                      e.printStackTrace();
                      e.toString();
                  } catch (MalformedURLException e) {
                      e.printStackTrace();
                      e.toString();
                  }
                  if (url == null) {
                      postShowDownloadTorrentFailToast("Torrent format not valid");
                      postShowDownloadTorrentSucceed();
                      return;
                  }
                  String saveName = MyUtils.cleanFileName(mDownloadTorrentName, "");
                  String extention = ".torrent";
                  String tempDir = mPrefDefaultDownloadPath;
                  if (!tempDir.endsWith("/"))
                      tempDir += "/";
                  tempDir += "aDownloaderTmp";
                  if (!tempDir.endsWith("/"))
                      tempDir += "/";
                  String saveToPath = tempDir + saveName + extention;
                  mHttp.setConvertFormat(false, "", extention, false);
                  mHttp.setAutoUngzip(true);
                  int nRet = mHttp.download(url, tempDir, saveName, false, false);
                  if ( nRet == 0) {
                      File file = new File(saveToPath);
                      if (file.exists()) {
                          // The service decides whether the file is a torrent. When no service is
                          // bound the answer is false and the host checks below decide.
                          if (isTorrentFile(saveToPath)) {
                              AddTorrentByFile(saveToPath);
                          }
                          else if (mDownloadTorrentUrl.contains("demonoid.me")) {
                              postShowDownloadTorrentFailToast("Demonoid: Non-registered visitors are limited to just a few torrent downloads per week. Visit Demonoid.me for details.");
                          }
                          else if (mDownloadTorrentUrl.contains("//kat.ph/")) {
                              String magnetLink = MyUtils.tryGetMagnetLinkFrom(saveToPath);
                              if (magnetLink != null && magnetLink.startsWith("magnet:")) { 
                                  AddTorrentByMagnetUrl(magnetLink);
                              }
                              else {
                                  postShowDownloadTorrentFailToast("Torrent format not valid");
                              }
                          }
                          else {
                              postShowDownloadTorrentFailToast("Torrent format not valid");
                          }
                      }
                      else {
                          postShowDownloadTorrentFailToast("File not found:" + saveToPath);
                      }
                  }
                  else {
                      postShowDownloadTorrentFailToast(mHttp.getLastErrorText());
                  }
                  postShowDownloadTorrentSucceed();
              }
        };
        // The busy dialog is shown before the thread starts, so the closing message can't arrive
        // before the dialog exists.
        showDialog(DIALOG_DOWNLOAD_TORRENT_BUSY_ID);
        downloadThread.start();
    }

    /**
     * A magnet result goes straight to the parse path. Any other result is fetched over HTTP
     * first.
     */
    private void selectSearchResultOperations(SearchResult result)
    {
        if (result.getTorrentUrl() != null && result.getTorrentUrl().startsWith("magnet:")) {
            // Is a magnet link
            AddTorrentByMagnetUrl(result.getTorrentUrl());
        }
        else {
            downloadTorrentEx(result.getTitle(), result.getTorrentUrl());
        }
    }
    /**
     * Lets the user edit a link and a name before queuing. A magnet link is sent to the parse
     * path, while any other link is queued directly by the service under the given name, with no
     * file selection. When the network check fails the dialog stays open.
     */
    private void showHttpDownloadDlg(String http_link, String initName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inputView = inflater.inflate(R.layout.http_download_dlg, null);
        dialog.setView(inputView);
        final EditText linkView = (EditText)inputView.findViewById(R.id.http_link_id);
        String link_name = http_link;
        linkView.setText(link_name);
        final EditText nameView = (EditText)inputView.findViewById(R.id.http_rename_edit_id);
        nameView.setText(initName);
        Button buttonOk = (Button)inputView.findViewById(R.id.http_download_id);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (checkNetwork(true)) {
                    Editable value = linkView.getText();
                    String finalLink = value.toString();
                    // An empty link or name closes the dialog after the toast, instead of letting
                    // the user correct it.
                    if (finalLink == null || finalLink.length() == 0) {
                        Toast.makeText(mThis, getString(R.string.name_cannot_empty),
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                    else {
                        if (finalLink.startsWith("magnet:")) {
                            dialog.dismiss();
                            AddTorrentByMagnetUrl(finalLink);
                        }
                        else {
                            String finalName = nameView.getText().toString();
                            if (finalName == null || finalName.length() == 0) {
                                Toast.makeText(mThis, getString(R.string.name_cannot_empty),
                                        Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                            else {
                                if (mService != null) {
                                    int nRet = -1;
                                    try {
                                        nRet = mService.QueueDownload(finalLink, finalName);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    if (nRet >= 0) {
                                        Toast.makeText(mThis, getString(R.string.download_is_queued),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else {
                                    Toast.makeText(mThis, getString(R.string.cannot_start_service),
                                            Toast.LENGTH_SHORT).show();
                                }
                                try {
                                    dialog.dismiss();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        }
                    }
                }
            }
        });
        Button buttonCancel = (Button)inputView.findViewById(R.id.http_cancel_id);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        try {
            dialog.show(); 
        }
        catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
    
    private void selectSearchResultOperationsEx(SearchResult result)
    {
        final SearchResult targetItem = result;
        String []string = {   getString(R.string.download_torrent),
                                    getString(R.string.view_torrent_details)};
        AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
        selDlg.setTitle(result.getTitle());
        // Choice 0 downloads the torrent as a tap does, and choice 1 opens the details page in a
        // browser. The dialog closes after either choice.
        selDlg.setSingleChoiceItems(string, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (whichButton == 0) {
                            selectSearchResultOperations(targetItem);
                        }
                        else if (whichButton == 1) {
                            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(targetItem.getDetailsUrl()));
                            startActivity(browserIntent);
                        }
                        dialog.dismiss();
                    }
                }
        );
        selDlg.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        selDlg.show();
    }

	/**
	 * Asks before cancelling a task in the service, keeping its files when removefiles is 0 and
	 * deleting them when it is 1. After success the torrent leaves both lists and any open details
	 * view, and the list shown is resorted. Does nothing for a torrent without an id.
	 */
	private void confirm2Delete(Torrent targetItem, int removefiles) {
		final String targetId = targetItem.getUniqueID();
		int remove_file = removefiles;
		if (targetId != null && targetId.length() > 0) {
			String task_name = targetItem.getLabelName();
			AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis);
			confirmDlg.setIcon(R.drawable.smal_logo);
			confirmDlg.setTitle(getString(R.string.confirm_delete));
			if (remove_file == 0)
				confirmDlg.setMessage(task_name + ":\n" + getString(R.string.confirm_delete_task));
			else
				confirmDlg.setMessage(task_name + ":\n" + getString(R.string.confirm_delete_task_and_files));

			confirmDlg.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (mService != null) {
						int nRet = -1;
						try {
							nRet = mService.CancelDownload(targetId, remove_file);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if (nRet >= 0) {
							if (mDetailsTorrent != null && mDetailsTorrent.equals(targetItem)) {
								mDetailsTorrent = null;
								updateDetailsTorrent();
							}
							if (mDownloadedListAdpater != null)
								mDownloadedListAdpater.remove(targetItem);
							if (mTorrentListAdpater != null)
								mTorrentListAdpater.remove(targetItem);

							if (mCurrentListView == VIEW_TORRENT)
								sortTorrents(mTorrentListAdpater);
							else if (mCurrentListView == VIEW_DOWNLOADED)
								sortTorrents(mDownloadedListAdpater);

							invalidateListView();

						}

					} else
						Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
					dialog.dismiss();

				}

			});

			confirmDlg.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			confirmDlg.show();

		}
	}

	/**
	 * Cancels a finished task in the service while keeping its files, then removes the entry from
	 * both lists and resorts the list shown. Without a service it only shows a toast.
	 */
	private void transfer2Downloaded(Torrent targetItem) {
		if (mService != null) {
			int nRet = -1;
			try {
				nRet = mService.CancelDownload(targetItem.getUniqueID(), 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (nRet >= 0) {
				if (mDownloadedListAdpater != null)
					mDownloadedListAdpater.remove(targetItem);
				if (mTorrentListAdpater != null)
					mTorrentListAdpater.remove(targetItem);

				if (mCurrentListView == VIEW_TORRENT)
					sortTorrents(mTorrentListAdpater);
				else if (mCurrentListView == VIEW_DOWNLOADED)
					sortTorrents(mDownloadedListAdpater);

				invalidateListView();
			}

		} else
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();

	}

	/**
	 * Deletes a file or folder tree on a worker thread and then relists the current folder. The
	 * listing result reaches the UI thread through mHandler.
	 */
	private void deleteFolderAsync(String sFolderPath) {
		class DeleteFolderThread implements Runnable {
			String mTopFolder = null;

			public DeleteFolderThread(Object parameter) {
				mTopFolder = (String) parameter;
			}

			public void run() {
				if (mTopFolder == null || mTopFolder.length() == 0)
					return;
				MyUtils.DeleteRecursive(mTopFolder);
				refreshFilesViewInThread(mCurrentDir);
			}

		}
		Runnable r = new DeleteFolderThread(sFolderPath);

		new Thread(r).start();
	}

	/**
	 * Offers Open, which behaves like a tap, and Remove, which asks for confirmation and deletes
	 * the file or folder in the background.
	 */
	private void selectFileOperations(final File file) {
		final String string[] = { getString(R.string.open_file), getString(R.string.remove) };
		int checked = 0;

		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
		selDlg.setTitle(file.getName());
		selDlg.setSingleChoiceItems(string, checked, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (whichButton == 0) {// Open
					String name = file.getName();
					boolean isFolder = file.isDirectory();
					String filePath = mCurrentDir + "/" + name;

					if (mCurrentDir.equals("/"))
						filePath = mCurrentDir + name;
					else
						filePath = mCurrentDir + "/" + name;

					if (!isFolder) {
						if (filePath.endsWith(".torrent"))
							tryParseTorrent(filePath);
						else
							tryPlayMedia(filePath);
						return;
					}

					if (isFolder)
						refreshFilesViewInThread(filePath);
				} else if (whichButton == 1) {
					AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis);
					confirmDlg.setIcon(R.drawable.smal_logo);
					confirmDlg.setTitle(getString(R.string.confirm_delete));

					confirmDlg.setMessage(getString(R.string.confirm_remove_files) + ":" + file.getName());

					confirmDlg.setPositiveButton(R.string.remove, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteFolderAsync(file.getAbsolutePath());
						}
					});

					confirmDlg.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

					confirmDlg.show();
				}

				dialog.dismiss();
			}
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		selDlg.show();

	}

	/**
	 * Offers Refresh, Edit and Remove for a feed. Refresh asks AlarmService to check feeds now
	 * instead of loading items here. Edit reuses the add dialog with the feed, whose key is not
	 * empty. Remove deletes the row and the list entry only when the feed list adapter exists.
	 */
	private void selectRssFeedOperations(final RssFeedSettings feed) {
		final String string[] = { getString(R.string.refresh), getString(R.string.edit), getString(R.string.remove) };
		int checked = 0;
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);

		selDlg.setTitle(feed.getName());
		selDlg.setSingleChoiceItems(string, checked, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0) { // Refresh
					Intent serviceIntent = new Intent(mThis, AlarmService.class);
					serviceIntent.setAction("com.sybeNor.RSS_FORCE_CHECK");
					mThis.startService(serviceIntent);
				} else if (whichButton == 1) { // Edit
					mEditingRssFeed = feed;
					showDialog(DIALOG_ADD_RSS_FEED_ID);
				} else if (whichButton == 2) { // Remove
					AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis);
					confirmDlg.setIcon(R.drawable.smal_logo);
					confirmDlg.setTitle(getString(R.string.confirm_delete));
					confirmDlg.setMessage(getString(R.string.confirm_remove_rss) + ":" + feed.getName());
					confirmDlg.setPositiveButton(R.string.remove, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (mRssFeedListAdpater != null) {
								removeDbRssFeedSetting(feed);
								mRssFeedListAdpater.remove(feed);
								invalidateListView();
							}
						}
					});
					confirmDlg.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

					confirmDlg.show();
				}

				dialog.dismiss();
			}
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		selDlg.show();
	}

	/**
	 * Derives a download or details link from a feed item. Feeds are recognized by host names in
	 * their URL. For known hosts the download link is a fixed rewrite of the item link, for
	 * example "/tor/" becomes "/get/", "/torrent/" becomes "/download/", or "/download.torrent" is
	 * appended. Any other feed downloads the item's enclosure URL and shows its link.
	 */
	String getRssItemLink(RssFeedSettings rssSetting, Item item, int type) {
		String s = null;
		String feedLink = rssSetting.getUrl();
		if (feedLink.contains("btjunkie.org/")) {
			if (type == LINK_TYPE_DOWNLOAD)
				s = item.getLink() + "/download.torrent";
			else
				s = item.getLink(); // View
		} else if (feedLink.contains("mininova.org/")) {
			if (type == LINK_TYPE_DOWNLOAD)
				s = item.getLink().replace("/tor/", "/get/");
			else
				s = item.getLink(); // View
		} else if (feedLink.contains("mininova.org/")) {
			if (type == LINK_TYPE_DOWNLOAD)
				s = item.getLink().replace("/tor/", "/get/");
			else
				s = item.getLink(); // View
		} else if (feedLink.contains("torrentdownloads.net/")) {
			if (type == LINK_TYPE_DOWNLOAD)
				s = item.getLink().replace("/torrent/", "/download/");
			else
				s = item.getLink(); // View
		} else if (feedLink.contains("vertor.com/")) {
			// The id is the text from the end of a fixed prefix to the next "/", so an item link
			// of that prefix plus "4567/name" gives "4567", which is placed in a download or view
			// query.
			String linkStr = item.getLink();
			int torIDStart = "http://www.vertor.com/torrents/".length();
			int torIDEnd = linkStr.indexOf("/", torIDStart);
			String torID = item.getLink().substring(torIDStart, torIDEnd);
			if (type == LINK_TYPE_DOWNLOAD)
				s = "http://www.vertor.com/index.php?mod=download&id=" + torID;
			else
				s = "http://www.vertor.com/index.php?mod=view&id=" + torID;
		} else {
			if (type == LINK_TYPE_DOWNLOAD)
				s = item.getEnclosureUrl();
			else
				s = item.getTheLink();
		}
		return s;
	}

	/**
	 * Offers Download, Mark Read and View Page for an item. Mark Read copies the newest link saved
	 * at load time into the last-seen link and sets the new count to 0. It then saves the feed and
	 * tells the item adapter the new marker, so no item shows as new.
	 */
	private void selectRssItemOperations(final Item rssItem) {
		final String string[] = { getString(R.string.download), getString(R.string.mark_read),
				getString(R.string.view_torrent_details) };
		int checked = 0;
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);

		selDlg.setTitle(rssItem.getTitle());
		selDlg.setSingleChoiceItems(string, checked, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0) { // Download
					String downloadLink = rssItem.getLink();
					if (mCurrentRssFeedSetting != null) {
						downloadLink = getRssItemLink(mCurrentRssFeedSetting, rssItem, LINK_TYPE_DOWNLOAD);
					}
					if (downloadLink != null && downloadLink.length() > 0) {
						downloadTorrentEx(rssItem.getTitle(), downloadLink);
					}
				} else if (whichButton == 1) { // Mark Read
					if (mCurrentRssFeedSetting != null) {
						mCurrentRssFeedSetting.setLastNew(mCurrentRssFeedSetting.getPreSaveNews());
						mCurrentRssFeedSetting.setNewCount(0);
						saveRssFeedSetting(mCurrentRssFeedSetting, true);
						if (mRssFeedListAdpater != null) {
							mRssFeedListAdpater.notifyDataSetChanged();
							mRssFeedListAdpater.notifyDataSetInvalidated();
						}
						if (mRssItemListAdapter != null) {
							mRssItemListAdapter.updateLastNews(mCurrentRssFeedSetting.getLastNew());
							mRssItemListAdapter.notifyDataSetChanged();
							mRssItemListAdapter.notifyDataSetInvalidated();
						}
						invalidateListView();
					}
				} else if (whichButton == 2) { // View Page
					String detailLink = rssItem.getLink();
					if (mCurrentRssFeedSetting != null) {
						detailLink = getRssItemLink(mCurrentRssFeedSetting, rssItem, LINK_TYPE_DETAILS);
					}
					if (detailLink != null && detailLink.length() > 0) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailLink));
						startActivity(browserIntent);
					}
				}

				dialog.dismiss();
			}
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		selDlg.show();
	}

	/**
	 * Decides whether a media file can be opened. No handler gives false, and two or more give
	 * true. A single handler whose package name is null or contains the prefix tested below counts
	 * only for mp3, mp4 or 3gp types, and any other single handler gives false.
	 */
	private boolean canViewMideaType(final Intent intent, final String mimeType) {
		boolean bMusicType;
		List<ResolveInfo> list = mThis.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		int listSize;
		if (list != null)
			listSize = list.size();
		else
			listSize = 0;

		if (listSize == 0) {
			bMusicType = false;
		} else if (listSize == 1) {
			String packageName = list.get(0).activityInfo.packageName;
			if (packageName == null || packageName.contains("com.google.android")) {
				if (mimeType.endsWith("/mp3") || mimeType.endsWith("/mp4") || mimeType.endsWith("/3gp"))
					bMusicType = true;
				else
					bMusicType = false;
			} else {
				bMusicType = false;
			}
		} else {
			bMusicType = true;
		}
		return bMusicType;
	}

	/**
	 * Returns the source link stored for a downloaded task (column 5), or null when the database
	 * can't be opened or has no row for the id. Re-download decides by this link's form whether it
	 * is fetched, treated as a magnet or parsed as a file.
	 */
	private String getDownloadUrlFromDb(String downloadId) {
		String retUrl = null;

		DownloadDbAdapter dbAdapter = new DownloadDbAdapter(getApplicationContext());

		if (dbAdapter.open()) {
			Cursor cur = dbAdapter.fetchDownloaded(downloadId);
			if (cur != null) {
				if (cur.moveToFirst()) {
					String name = cur.getString(0);
					String path = cur.getString(1);
					String uniqueID = cur.getString(2);
					long size = cur.getLong(3);
					long dldat = cur.getLong(4);
					String tracker = cur.getString(7);
					String trackerType = cur.getString(6);
					String itmeUrl = cur.getString(5);

					if (MyUtils.isHttpURL(itmeUrl)) {
					}

					long addDate = cur.getInt(9);
					String label = cur.getString(10);
					retUrl = itmeUrl;
				}
				cur.close();
			}
			dbAdapter.close();
		}
		return retUrl;
	}

	/**
	 * Opens the file browser at a folder, or at the folder holding a file: "/a/b.torrent" opens
	 * "/a". A file directly under the root, such as "/b.torrent", has its slash at index 0 and
	 * opens nothing.
	 */
	private void startBrowseFolder(String filePath) {
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (file.isDirectory()) {
				mCurrentDir = filePath;
				setFileListView();
			} else {
				int nIndex = filePath.lastIndexOf("/");
				if (nIndex > 0) {
					mCurrentDir = filePath.substring(0, nIndex);
					setFileListView();
				}
			}
		}
	}

	/**
	 * Offers Open, two removals, Re-download and Sort for a finished torrent. Open browses a
	 * folder or opens a file in a viewer. Re-download reads the stored source link and sends it
	 * down the URL, magnet or file path by its form.
	 */
	private void selectDownloadedOperations(final Torrent t) {
		final Torrent targetItem = t;
		final String string[] = { getString(R.string.open_file), getString(R.string.remove_task),
				getString(R.string.remove_task_files), getString(R.string.redownload),
				getString(R.string.sort_torrents) };
		int checked = 0;
		final int length = string.length;
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);

		selDlg.setTitle(t.getLabelName());
		selDlg.setSingleChoiceItems(string, checked, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0) { // Open
					String filePath = targetItem.getLocationDir();
					if (filePath != null && filePath.length() > 0) {
						File fileTarget = new File(filePath);
						if (fileTarget.exists() && fileTarget.isDirectory())
							startBrowseFolder(filePath);
						else
							tryPlayMedia(filePath);
					} else {
						Toast.makeText(mThis, getString(R.string.save_path_missing), Toast.LENGTH_SHORT).show();
					}

					dialog.dismiss();
				} else if (whichButton == 1 || whichButton == 2) { // remove
					// Item 1 keeps the files (0) and item 2 deletes them (1).
					confirm2Delete(targetItem, whichButton == 1 ? 0 : 1);
					dialog.dismiss();
				} else if (whichButton == 3) { // Re-Download
					dialog.dismiss();
					String url = getDownloadUrlFromDb(targetItem.getUniqueID());
					if (MyUtils.isHttpURL(url)) {
						AddTorrentByUrl(targetItem.getName(), url);
					} else if (url != null && url.startsWith("magnet:")) {
						AddTorrentByMagnetUrl(url);
					} else if (url != null) {
						AddTorrentByFile(url);
					}
				} else if (whichButton == 4) {
					dialog.dismiss();
					SelectSortType();
				}

			}
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		selDlg.show();
	}

	/**
	 * Pauses a running torrent or resumes a paused one. The local status is set at once, Waiting
	 * after a resume and Paused after a pause, and the list is resorted before the service
	 * answers. The toast appears only when the service returns 0 or more.
	 */
	private void exePauseResumeTorrent(Torrent targetItem) {
		if (mService != null) {
			int nRet = -1;
			boolean paused = false;
			if (targetItem.getStatusCode() == TorrentStatus.Paused)
				paused = true;

			try {
				if (paused) {
					nRet = mService.resumeTorrent(targetItem.getUniqueID());
					targetItem.setStatusCode(TorrentStatus.Waiting);
					if (mCurrentListView == VIEW_TORRENT)
						sortTorrents(mTorrentListAdpater);
					else if (mCurrentListView == VIEW_DOWNLOADED)
						sortTorrents(mDownloadedListAdpater);
					invalidateListView();
				} else {
					nRet = mService.pauseTorrent(targetItem.getUniqueID());
					targetItem.setStatusCode(TorrentStatus.Paused);
					if (mCurrentListView == VIEW_TORRENT)
						sortTorrents(mTorrentListAdpater);
					else if (mCurrentListView == VIEW_DOWNLOADED)
						sortTorrents(mDownloadedListAdpater);
					invalidateListView();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (nRet >= 0) {
				if (paused)
					Toast.makeText(mThis, getString(R.string.task_resumed), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mThis, getString(R.string.task_paused), Toast.LENGTH_SHORT).show();
			}
		} else
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();

	}

	/**
	 * Offers six actions for a downloading torrent. The label of the third reads resume for a
	 * paused torrent and pause otherwise, matching what exePauseResumeTorrent will do.
	 */
	private void selectDownloadingOperations(final Torrent t) {
		final Torrent targetItem = t;
		final String string[] = new String[6];
		string[0] = getString(R.string.remove_task);
		string[1] = getString(R.string.remove_task_files);

		if (t.getStatusCode() == TorrentStatus.Paused)
			string[2] = getString(R.string.resume_torrent);
		else
			string[2] = getString(R.string.pause_torrent);

		string[3] = getString(R.string.torrent_details);
		string[4] = getString(R.string.sort_torrents);
		string[5] = getString(R.string.force_recheck);

		int checked = 0;
		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);

		selDlg.setTitle(t.getLabelName());
		selDlg.setSingleChoiceItems(string, checked, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0 || whichButton == 1) { // remove
					// a finished task removed without its files is moved to the downloaded list
					if ((targetItem.getStatusCode() == TorrentStatus.Seeding
							|| (int) (targetItem.getPartDone() * 100) == 100) && whichButton == 0) {
						transfer2Downloaded(targetItem);
					} else {
						if (whichButton == 0)
							confirm2Delete(targetItem, 0);
						else
							confirm2Delete(targetItem, 1);
					}
					dialog.dismiss();
				} else if (whichButton == 2) { // Pause or Resume
					exePauseResumeTorrent(targetItem);
					dialog.dismiss();
				} else if (whichButton == 3) { // show details
					dialog.dismiss();
					showTorrentDetails(targetItem);
				} else if (whichButton == 4) {
					dialog.dismiss();
					SelectSortType();
				} else if (whichButton == 5) {
					if (mService != null) {
						try {
							mService.forceTorrentRecheck(targetItem.getUniqueID());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					dialog.dismiss();
				}
			}
		});

		selDlg.setNegativeButton(getString(R.string.cancel), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		selDlg.show();
	}

    //check the services state, must use in a new thread
    private boolean wait4ServiceReady() {
        // Polls up to 30 times at 100 ms, 3 seconds in all. onServiceConnected is delivered on the
        // main thread, so polling there would block the connection it waits for.
        int nTry = 0;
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

    /**
     * Asks the service to parse a file or magnet. The result comes back through
     * onParseTorrentReady, and the progress bar is counted up only when the request is accepted.
     */
    private void tryParseTorrent(String result) {
        if (mService != null) {
            int nRet = -1;
            try {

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
      
        // The stored flag 1 means "never show again", so only a toast is shown. Otherwise a dialog
        // offers a store page for a viewer app, and its neutral button stores the flag.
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

            if (MyUtils.isMediaFiles(filePath) && !canViewMideaType(viewIntent, mimeType)) {
                showAppInstallDlg(mimeType);
            } else {
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // The install dialog is offered only for media files; other types get a toast
                    // naming the type.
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
    * Builds the status text for the view shown, such as the engine and query in search, the path
    * or overall rates while downloading, the folder in the browser, or the open feed's name in
    * RSS.
    */
   private void updateDirTip() {
        	String sDir = "";
        	if (mCurrentListView == VIEW_SEARCH){
        		sDir = "" + mDefaultSite.getName() + " " + getString(R.string.online_search_view) + mLastSearchKeyWords;
        	}else if (mCurrentListView == VIEW_TORRENT){
        		if (mDownloadingInfoTogle){
        			sDir = getString(R.string.downloading_view) + "(" + mPrefDefaultDownloadPath + ")";
        		}else{
                    sDir = getString(R.string.downloading_view) + getString(R.string.status_bar_info2,MyUtils.fileSizeToString(mStatusDownRate),MyUtils.fileSizeToString(mStatusUpRate));
        		}
        	}else if (mCurrentListView == VIEW_FILE_LIST){
        		sDir = getString(R.string.add_torrent_view) + mCurrentDir;
        	}else if (mCurrentListView == VIEW_DOWNLOADED){
        		sDir = getString(R.string.downloaded_view) + "(" + mPrefDefaultDownloadPath + ")";
        	}else if (mCurrentListView == VIEW_RSS_FEEDS){
        		if (mCurrentRssFeedSetting != null)
        			sDir = getString(R.string.pref_rss_settings) + "(" + mCurrentRssFeedSetting.getName() + ")";
        		else
        			sDir = getString(R.string.pref_rss_settings);
        	}

        	setNewTitle(sDir);
    }

    // the browse button on the title bar switches to the file list view
    private void initBrowseTorrentHanlder() {
        // The browse tab clears the keyword box and details like the other tabs, then opens the
        // file browser at mCurrentDir.
        if (mTitleBrowseTorrent != null) {
            mTitleBrowseTorrent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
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

	/**
	 * Puts the file adapter on the main list, updates the tab and title, and lists mCurrentDir in
	 * the background. The listing result arrives through MSG_LIST_FILES_FOR_LISTVIEW_FINISHED.
	 */
	void setFileListView() {
		if (mFileListAdapter == null) {
			mFileListAdapter = new fileListAdapter(mThis, mCurrentFileList);
		}
		mMainListView.setAdapter(mFileListAdapter);
		mCurrentListView = VIEW_FILE_LIST;
		updateTabFocus();
		updateDirTip();
		refreshFilesViewInThread(mCurrentDir);
	}

    /**
     * Saves the sort settings on a new thread; MyBackgroundRunnable reads the fields through
     * mThis.
     */
    private void postThreadSaveSortType(int sortType) {
		Bundle data = new Bundle();
		data.putInt(MSG_SORT_TYPE_KEY, sortType);
		Message msg = new Message();
		msg.what = MSG_SAVE_SORT_TYPE_IN_THREAD;
		msg.setData(data);
		MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
		new Thread(r).start();
	}
    
    private void postShowFileListView() {
        Message msg = new Message();
        msg.what = MSG_LIST_FILES_FOR_LISTVIEW_FINISHED;
        mHandler.sendMessage(msg);
    }

    /**
     * Queues a saved .torrent on the UI thread, where the handler checks the file, the network and
     * the service.
     */
    private void postAutoAddTorrentTask(String filePath, String title) {

        Bundle data = new Bundle();
        data.putString(MSG_TORRENT_PATH_KEY, filePath);
        data.putString(MSG_TORRENT_NAME_KEY, title);

        Message msg = new Message();
        msg.what = MSG_AUTO_ADD_TORRENT;
        msg.setData(data);
        //run on ui thread
        mHandler.sendMessage(msg);
    }

    /**
     * Lists a folder on a worker thread, with only one listing at a time, and shows a busy toast
     * instead of starting a second. A path that is not an existing folder posts nothing, so the
     * view keeps its old folder.
     */
    private void refreshFilesViewInThread(String dirPath) {
        final String tmpDirPath = dirPath;
        if (mListFilesThread != null && mListFilesThread.isAlive()) { //only one live thread a time
            try {
                // Toast.makeText throws a RuntimeException on a thread without a looper, as when
                // deleteFolderAsync calls this, so it is caught here.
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

                    if (fileDir.exists() && fileDir.isDirectory()) {
                        // Results are built in a list of this thread's own, handed over with the
                        // directory at the end and swapped in on the UI thread by showFileListView.
                        // This keeps the adapter's data from being replaced from this thread.
                        List<File> tmpFileList = new ArrayList<File>();
                        File[] fileList = fileDir.listFiles();
                        if (fileList != null) {
                            try {
                                // Folders come before files and each group is sorted by name
                                // without regard to case. For example, b.txt, A/, a.txt and c/
                                // become A/, c/, a.txt, b.txt.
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
                                    tmpFileList.add(fileList[i]);
                                }
                            }
                        }

                        // Locks the same monitor as the synchronized showFileListView, so the
                        // folder and its listing are always handed over together.
                        synchronized (DroiDownloader.this) {
                            mCurrentDir = currentDir;
                            mTmpCurrentFileList = tmpFileList;
                        }
                        postShowFileListView();
                    }
                }
            };

            mListFilesThread.start();
        }
    }

    //run on ui thread
    private synchronized void showFileListView() {
        // Runs on the UI thread through mHandler. It swaps in the listing left by the worker and
        // clears the hand-over field, so the same listing isn't applied twice.
        updateDirTip();
        if (mFileListAdapter != null && mTmpCurrentFileList != null) {
            mCurrentFileList = mTmpCurrentFileList;
            mTmpCurrentFileList = null;
            mFileListAdapter.replace(mCurrentFileList);
        }
        invalidateListView();
    }

    /**
     * Redraws the file list. It expects mFileListAdapter to exist already.
     */
    void invalidateCategoryView() {
        mFileListAdapter.notifyDataSetChanged();
        mFileListAdapter.notifyDataSetInvalidated();
        mMainListView.invalidate(); //redraw

    }

    /**
     * Handles Back by moving up one level. The browser goes to the parent folder, so "/sdcard/dl"
     * gives "/sdcard", "/sdcard" gives "", which becomes "/", and "/" returns to the downloading
     * view. Search closes the keyword box or returns to downloading. Details close, an open feed
     * returns to the feed list, and other views return to downloading. Returns false only in the
     * downloading view without details, so Back then reaches the platform.
     */
    private boolean handleKeyReturn() {
        boolean bHandled = false;

        // leaving the details view of any other list
        if (mCurrentListView != VIEW_TORRENT && mCurrentListView != VIEW_DOWNLOADED && mDetailsTorrent != null) {
            mDetailsTorrent = null;
            updateDetailsTorrent();
        }

        if (mCurrentListView == VIEW_FILE_LIST){
        	String backDir;
    	    if (mCurrentDir.equals("/")) {
    	    	setDownloadingView();
    	    	invalidateListView();
    	    	bHandled = true;
    	    }else{
    	    	if (mCurrentDir.lastIndexOf("/") < 0) {
    	    		backDir = "/";
    	    	}else{
    	    		backDir = mCurrentDir.substring(0, mCurrentDir.lastIndexOf("/"));
    	    	}
                
    	        if (backDir == null || backDir.length() == 0){
    	        	backDir = "/";
    	        }
    	    	refreshFilesViewInThread(backDir);
    	    	bHandled = true;
            }
        }else if (mCurrentListView == VIEW_SEARCH){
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
        	if (mCurrentListView == VIEW_TORRENT) {//downloading list
        		if (mDetailsTorrent != null){
        			mDetailsTorrent = null;
        			updateDetailsTorrent();
        			setDownloadingView();
                    invalidateListView();
        			bHandled = true;
        		}
        	}else if (mCurrentListView == VIEW_DOWNLOADED) {//downloaded list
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
        	}else if (mCurrentListView == VIEW_RSS_FEEDS) {//rss list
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
        // Back is consumed only when handleKeyReturn handled it. The search key opens the keyword
        // box and still passes on to super.
        switch (keyCode) {
         
            case KeyEvent.KEYCODE_BACK:
                 if (handleKeyReturn())
                	return true;
            	break;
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
        // Shows a store page offer for another app unless the user chose never to see it; that
        // choice is stored as 1.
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

    /**
     * Shows help and the change history once for each version string. The stored key is set to the
     * current version before the dialogs appear.
     */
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

    /**
     * Checks for a newer version at most once every 24 hours (86,400,000 ms) unless the policy is
     * 4, which turns checking off. The time is saved before the request, so a failed check also
     * waits a day. The thread fetches a page and reads "version=" and "url=" values, each ending
     * at ";".
     */
    private void checkUpdate() {
        if (mPrefCheckUpdateType != 4) { //if not disabled
            Date nextScheduledDate = new Date(mPreLastUpdateTime + 86400 * 1000L);
            Date todayDate = new Date();

            if (nextScheduledDate.before(todayDate)) {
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
                            String latestVersion = MyUtils.copyBetween(webContent, "version=", ";");
                            String urlLink = MyUtils.copyBetween(webContent, "url=", ";");

                            if (latestVersion == null || latestVersion.length() == 0) {
                                return;
                            }
                            // A version with fewer parts than the current four gets its missing
                            // parts as 0, so "1.1" reads as 1100 and not 11.
                            while (latestVersion.split("\\.", -1).length < 4)
                                latestVersion += ".0";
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
                                msg.what = SHOW_UPDATE_AVAILABLE;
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

    /**
     * Detects horizontal swipes of more than 120 px at more than 200 px/s. A swipe that drifts
     * more than 250 px vertically is rejected.
     */
    class MainScreenGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;

        private static final int SWIPE_MAX_OFF_PATH = 250;

        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDoubleTap(MotionEvent event) {
          
            return false;
        }

        // swipes are recognized but not acted on
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }

            boolean bNext = true;

            int swipeCheck = 1;
            if (swipeCheck == 0) {
                return false;
            } else if (swipeCheck == 1) {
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

    /**
     * Static, so a running thread holds no reference to an activity. It reaches the current one
     * through mThis and does nothing when that is null.
     */
    private static class MyBackgroundRunnable implements Runnable {
		Message mMsg = null;

		public MyBackgroundRunnable(Message msg) {
			mMsg = msg;
		}

		@Override
		public void run() {
			if (mThis != null) {
				switch (mMsg.what) {

				case MSG_SAVE_SORT_TYPE_IN_THREAD: {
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
}
