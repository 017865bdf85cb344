package com.sybeNor;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sybeNor.rss.RssFeedListAdapter;
import com.sybeNor.rss.RssFeedSettings;
import com.sybeNor.rss.RssItemListAdapter;
import com.sybeNor.search.ISearchAdapter;
import com.sybeNor.search.ISearchCallback;
import com.sybeNor.search.SearchResult;
import com.sybeNor.search.SearchSettings;
import com.sybeNor.search.SiteSettings;
import com.sybeNor.util.SelectableArrayAdapter;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DroiDownloader extends ListActivity implements View.OnTouchListener {

	/**
	 * Binds the service stub to mService on connect and clears it on disconnect, so mService is
	 * non-null only between those two callbacks.
	 */
	private class DroidDownloaderServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// Assigned before registerServiceCbk runs, so anything that callback reads already
			// sees the new service stub.
			mService = IaDownloaderService.Stub.asInterface(boundService);
			registerServiceCbk();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The bound service went away, so mService stays null until the next
			// onServiceConnected. Every use of mService must check for null first.
			mService = null;
		}
	}
	
	/**
	 * Static, so the value is shared by every instance of this activity in the process and
	 * outlives any single instance.
	 */
	private static DroiDownloader mThis = null;
	
	/** Name of this application in log */
	private static final String LOG_NAME = "aDownloader";
	
	/**
	 * Intent extra keys carry the package prefix so they do not clash with extras that other apps
	 * put in the same intent.
	 */
	public static final String INTENT_TORRENT_URLS = "com.sybeNor.TorrentUrls";
	public static final String INTENT_TORRENT_NAMES = "com.sybeNor.TorrentNames";
	public static final String INTENT_ADD_MULTIPLE = "com.sybeNor.AddMultiples";
	public static final String INTENT_DROIDOWNLOADER_BROWSE = "com.sybeNor.Browse";
	
	public static final String SCHEME_MAGNET = "magnet";
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_FILE = "file";
	
	/**
	 * MIME type of a .torrent file.
	 */
	public static final String BITTORRENT_MIME = "application/x-bittorrent";
	
	public static final int ANDROID_MARKET_VERSION = 0;
	
	/**
	 * In milliseconds: 10000 is 10 seconds.
	 */
	public static final int CONNECTION_TIMEOUT  = 10000;  //WARNING: timeout in milliseconds
	
	private static final String TEMP_DIR_NAME = "aDownloaderTmp";
	
	/**
	 * Theme ids start at 1, not 0.
	 */
	public static final int THEME_GREEN = 1;
	public static final int THEME_BLACK = 2;
	public static final int THEME_ORANGE = 3;
	
	private static final String CURRENT_VERSION = "1.0.0.0";
		
	public static final int SHOW_UPDATE_AVAILABLE = 19;
	
	//Message post for main(UI) thread to handle
	public static final int MSG_NETWORK_STATUS_CHANGED = 7;
	/**
	 * Message codes read by the UI thread's handler. Values that arrive at the same handler must
	 * stay distinct, because the handler tells messages apart only by this number.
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
	 * Download report codes. They follow the same rule: any two codes seen by one handler must
	 * differ.
	 */
	public static final int REPORT_MSG_DOWNLOAD_ERROR = 2;
	public static final int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
	public static final int REPORT_MSG_DOWNLOAD_FINISHED = 4;
	public static final int REPORT_MSG_PARSE_TORRENT_READY = 5;
	
	/**
	 * Bundle keys shared by the code that sends a message and the code that reads it. Both sides
	 * must use the same constant. Each value equals its own name.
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
	
	public static String MSG_FILES_DIR_LIST_KEY = "MSG_FILES_DIR_LIST_KEY";
	public static String MSG_FILES_LIST_KEY = "MSG_FILES_LIST_KEY";
	
	public static String MSG_SORT_TYPE_KEY = "MSG_SORT_TYPE_KEY";
	public static String MSG_PROGRESS_KEY = "MSG_PROGRESS_KEY";
	public static String MSG_TOTAL_SECTIONS_KEY = "MSG_TOTAL_SECTIONS_KEY";
	
	private EditText mKeyWordsEdit = null; 
	LinearLayout mMainlayout = null;
	LinearLayout mToolbarLayout = null;
	
	/**
	 * Blank finals: the language requires every constructor to assign each of these exactly once,
	 * and they cannot change afterwards.
	 */
	private final int VIEW_SEARCH;
	private final int VIEW_TORRENT;
	private final int VIEW_FILE_LIST;
	private final int VIEW_DOWNLOADED;
	private final int VIEW_RSS_FEEDS;
	private int mCurrentListView;
	
	private int mStatusUpRate;
	private int mStatusDownRate;
	
	private ProgressBar mTitleProgressbar;
	
	private ListView mMainListView;
	private ListView mDetailsTorrentListView;
	private LinearLayout mDetailsLayout;
	private ImageButton mAddNew;
	
	private ImageButton mTitleSearch;
	private boolean mBusySearching;
	
	Map<String, List<Torrent>> labels;
	List<Torrent>[] views;
	String activeLabel;
	private MoPubView moPubView;
	public int mPrefTheme;
	
	GestureDetector gestureDetector;
	
	private ImageButton mTitleShutdown;
	private ImageButton mTitleBrowseTorrent;
	private ImageButton mTitleSetting;
	private ImageButton mTitleRss;
	private ImageButton mTitleShowDownloaded;
	
	/**
	 * Dialog ids are passed to the activity's dialog calls and must stay unique among themselves.
	 */
	static final int DIALOG_DOWNLOAD_TORRENT_BUSY_ID = 0;
	static final int DIALOG_SELECT_TORRENT_FILES_ID = 1;
	static final int DIALOG_SELECT_TORRENT_FILES_LONG_LIST_ID = 2;
	static final int DIALOG_ADD_RSS_FEED_ID = 3;
	
	private static final int MSG_UPDATE_FILE_PRIORITY_TIMEOUT = 1;
	
	private static final int LINK_TYPE_DOWNLOAD = 1;
	private static final int LINK_TYPE_DETAILS = 2;
	
	private RssFeedListAdapter mRssFeedListAdpater;
	private RssItemListAdapter mRssItemListAdapter;

	private MoreActionsSelector mMoreActionSelector;
	
	/**
	 * Each menu id chains from the one before it. Menu.FIRST is 1, so the ids run 3, 4, 5, 6, 7.
	 * Inserting an entry shifts every id after it.
	 */
	private static final int MENU_SHOW_DOWNLOADED = Menu.FIRST + 2;
	private static final int MENU_SETTINGS_ID = MENU_SHOW_DOWNLOADED + 1;
	private static final int MENU_SORT_TORRENT = MENU_SETTINGS_ID + 1;
	private static final int MENU_HELP = MENU_SORT_TORRENT + 1;
	private static final int MENU_ABOUT = MENU_HELP + 1;
	
	private static final int REPORT_MSG = 1;
	
	//For torrent lists
	TorrentListAdapter mTorrentListAdpater;
	TorrentListAdapter mDownloadedListAdpater;
	private TorrentListAdapter mDetailsTorrentListAdpater;
	
	TorrentListView.OnTorrentItemClickedListener mTorrentMoreActionlistener;
	
	private MoreActionsSelector mTorrentFileMoreActionSelector;
	private String mTorrentFileMoreAction;
	TorrentFileListView.OnTorrentFileClickedListener mTorrentFileMoreActionlistener;
	
	private TorrentFileListAdapter mTorrentFileListAdpater;
	
	private String STATE_SELECT_TORRENT_FILELIST;
	private String STATE_SELECT_TORRENT_SIZELIST;
	
	private ImageButton mButtonPauseResume;
	private ImageButton mButtonRemoveTask;
	private ImageButton mButtonRemoveTaskFiles;
	private ImageButton mButtonStartStop;
	private ImageButton mButtonForceRecheck;
	
	private ImageButton mMoreActions;
	
	private TextView mDaemonStatus;
	private RelativeLayout mStatusBar;
	
	private boolean mDetailsTorrentSetOK;
	
	//Download Torrent
	private ProgressDialog mDownloadTorrentBusyDlg;
	private String mDownloadTorrentUrl;
	private String mDownloadTorrentName;
	private String STATE_DOWNLOADING_TORRENT_URL;
	private String STATE_DOWNLOADING_TORRENT_NAME;
	private String mSelectTorrentPath;
	private String mSelectTorrentId;
	private String mSelectTorrentTitle;
	
	private String[] mSelectTorrentFileList;
	private long[] mSelectTorrentSizeList;
	
	private ISearchAdapter mCurrentSearchAdapter;
	
	ClipboardManager mClipboard;
	
	private String mPrefSearchEngine;
	
	private int mPrefMaxSearchNum;
	
	private String mLastSearchKeyWords;

	
	private SearchListAdapter mSearchListAdapter;
	private ArrayList<SearchResult> mCurrentSearchResults;
	
	ConnectivityManager mConnectMgr;
	private int mPrefConnectionType;
	/**
	 * Blank finals like the view ids above: every constructor must assign them exactly once.
	 */
	private final int USE_WIFI_ONLY;
	private final int USE_ALL_NETWORKS;
	
	private Handler mHandler;
	
	private Thread mLoadingRssItemsThread;
	
	/**
	 * Request codes for activity results. An incoming result is matched to its request only by
	 * this value, so the codes must differ.
	 */
	private static final int REQ_EDIT_PREFERENCE_ITEM = 1;
	private static final int REQ_SHUTDOWN_ITEM = 2;

	private String mSelectTorrentDesc;
	private String STATE_SELECT_TORRENT_ID;
	private String STATE_SELECT_TORRENT_PATH;
	private String STATE_SELECT_TORRENT_TITLE;
	private String STATE_SELECT_TORRENT_DESC;
	private boolean mPrefNeverPromptShutdown;
	private int mPrefRssCheckInterval;
	private boolean mPrefRssPeriodicCheck;
	private int mPrefCheckUpdateType;
	
	//load ip filter data
	private boolean mLoadingIpFilterData;
	ProgressDialog mLoadIpFilterDataBusyDlg;
	
	private TfileListAdapter mFilesAdapterTmp;
	
	private long mPreLastUpdateTime;
		
	private Vector<String> mCurrentListFiles;
	private Vector<Long> mCurrentListSizes;

	private int mTipRefCount;
	
	SelectableArrayAdapter.OnSelectedChangedListener mSelectChangedListener;
	
	private boolean mTempDisableRefreshSelectTotal;
	
	private String STATE_CURRENT_VIEW;
	private String STATE_CURRENT_SEARCH_RESULT;
	private String STATE_EDITING_RSS_FEED_INDEX;
	
	/**
	 * Default Sorting by how torrents should be sorted in lists
	 */
	private TorrentsSortBy mPrefSortSetting;
	private boolean mPrefSortReversed;
	
	private String mPrefDefaultDownloadPath;
	private String mPrefSelectFilter;
	
	private ISearchCallback mISearchCallback;
	
	private SearchSettings mSearchSettings;
	
	private SiteSettings mDefaultSite;
	
	/**
	 * Current editing RSS feed setting
	 */
	RssFeedSettings mEditingRssFeed;
	
	/**
	 * Current RSS feed list being used  
	 */
	RssFeedSettings mCurrentRssFeedSetting;
	
	/**
	 * Connection to the service which runs torrents
	 */
	private IaDownloaderService mService;
	
	/**
	 * Callback for service
	 */
	private IaDownloaderCbk mIaDwonloaderCbk;
	
	/**
	 * Connection object for service binding/unbinding
	 */
	DroidDownloaderServiceConnection mServiceConnect;
	
	/**
	 * Files tree used when selecting torrent files
	 */
	private TorrentFilesTree mSelectFilesTree;
	
	Thread mAutoDownloadTorrentThread;
	
	private static final int UPDATE_FILE_PRIORITY_TIMEOUT = 3000;

	boolean mDownloadingInfoTogle;

	fileListAdapter mFileListAdapter;
	List<File> mCurrentFileList;
	List<File> mTmpCurrentFileList;
	Thread mListFilesThread;
	private String mCurrentDir;

	private String mDefaultSdRoot;
		

	/**
	 * Both fields are declared in one statement and share the same type.
	 */
	String mUrlUpdate, mUrlOpen;
		
	private TextView mTitleBar;
	private ImageButton mTitleShowDownloading;
	
	private Torrent mDetailsTorrent;

}
