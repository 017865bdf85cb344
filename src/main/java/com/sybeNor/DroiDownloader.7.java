package com.sybeNor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.sybeNor.rss.RssFeedSettings;
import com.sybeNor.search.SearchResult;
import com.sybeNor.search.SiteSettings;
import com.mopub.mobileads.MoPubView;
import java.util.ArrayList;
import java.util.List;

/**
 * Main list screen. It reaches the download service through mService, which every service call
 * here checks for null first; a RemoteException from the service is printed and otherwise ignored.
 */
public class DroiDownloader extends ListActivity 
implements View.OnTouchListener
{
	/**
	 * Used as the Context for toasts, dialogs, preferences and broadcasts in this class.
	 */
	private static DroiDownloader mThis = null;
	
	/**
	 * Bundle keys for onSaveInstanceState. Each must differ from the others, or a later put
	 * overwrites an earlier one under the same key.
	 */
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

	private EditText mKeyWordsEdit = null;
	LinearLayout mMainlayout = null;	
	LinearLayout mToolbarLayout = null;
	private RelativeLayout mStatusBar = null;
	private ImageButton mButtonStartStop = null;
	private ImageButton mButtonPauseResume = null;
	private ImageButton mButtonRemoveTask = null;
	private ImageButton mButtonRemoveTaskFiles = null;
	private ImageButton mButtonForceRecheck = null;
	private ImageButton mTitleShutdown = null;
	private ImageButton mTitleSearch = null;
	private ImageButton mTitleSetting = null;
	private ImageButton mMoreActions = null;
	
	private TextView mTitleBar = null;
	private TextView mDaemonStatus = null;
	private int mCurrentListView;
	private ListView mMainListView = null;
	private Torrent mDetailsTorrent = null;	
	
	private int mPrefConnectionType = 0;	
	/**
	 * Theme code read from preferences. Only 1, 2 and 3 are styled; any other value leaves colors
	 * and backgrounds as they were.
	 */
	public int mPrefTheme;
	private MoPubView moPubView;
	RssFeedSettings mEditingRssFeed = null;	// feed to be edited

	private MoreActionsSelector mMoreActionSelector;
	
	private String mPrefDefaultDownloadPath;
	private TorrentsSortBy mPrefSortSetting;
	private String mPrefSelectFilter;
	private boolean mPrefSortReversed = false;
	private int mPrefRssCheckInterval;
	private boolean mPrefRssPeriodicCheck = false;
	private boolean mPrefNeverPromptShutdown = false;
	
	private int mPrefCheckUpdateType;
	private long mPreLastUpdateTime = 0;
	private String mDownloadTorrentUrl = null;
	private String mDownloadTorrentName = null;
	private String mSelectTorrentPath = null;
	private String mSelectTorrentId = null;
	private String mSelectTorrentTitle = null;
	private String mSelectTorrentDesc = null;
	private String[] mSelectTorrentFileList = null;
	private long[] mSelectTorrentSizeList = null;
	private String mPrefSearchEngine;
	private SiteSettings mDefaultSite = null;
	private SearchListAdapter mSearchListAdapter = null; 	
	private ArrayList<SearchResult> mCurrentSearchResults = null;
	private String mLastSearchKeyWords = null;
	private boolean mBusySearching = false;
	private IaDownloaderService mService;
	
	/**
	 * Does nothing when the button is absent. A click only acts while a torrent is shown in
	 * details and the service is bound.
	 */
	private void initForceRecheckHandler(){
		if(mButtonForceRecheck != null){
			mButtonForceRecheck.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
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
	 * Ignored, with a toast, while a search is running, for an out-of-range index, or when the
	 * chosen engine is already current. The index is checked against the entries array but also
	 * reads the values array, so both arrays must have the same length and order.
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
				// Forced, so the search reruns at once with the keywords still in the edit box, on
				// the new engine.
				handleSearchClick(true);
			}
		}
	}
	
	/**
	 * Labels come from the entries array, so a label position equals the engine index expected by
	 * updateSearchEngine.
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
					// The engine menu opens only while list view 1 is current; other views ignore
					// the click.
					if(mCurrentListView == 1){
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
	                // IME actions can arrive with a null event. For a hardware Enter, only
	                // ACTION_DOWN searches, so one key press, which also sends ACTION_UP, does not
	                // search twice.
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
	 * Switches to the search list, then toggles. If the edit box is hidden and the search is not
	 * forced, the box is shown with the keyboard. Otherwise a search runs. With no network, or
	 * with keywords blank after trimming, the box is only hidden.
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
	 * Leaves any details view first. On first use, the disclaimer must be accepted before
	 * searching.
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
					            // Saved before continuing so later clicks skip the dialog. Cancel
					            // leaves the flag unset, so the dialog appears again next time.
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
		// Binds on every resume but unbinds only in onDestroy or shutdownApp, so
		// bind2DownloadService can run many times while the activity lives.
		bind2DownloadService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unbindDownloadService();
		if(moPubView != null){
			moPubView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns "?" when the package info cannot be read. It can also return null if the manifest
	 * sets no versionName.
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
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_DOWNLOADING_TORRENT_NAME, mDownloadTorrentName);
		outState.putString(STATE_DOWNLOADING_TORRENT_URL, mDownloadTorrentUrl);
		outState.putInt(STATE_CURRENT_VIEW, mCurrentListView);
		// Prefers the adapter's rows, which are what is on screen, and skips null rows. The stored
		// list is used only when no adapter exists.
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
		// The selected-torrent fields are saved only as a group, keyed on a non-null id.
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
			// The feed is saved by key, not as an object, so it must be looked up again on
			// restore.
			outState.putString(STATE_EDITING_RSS_FEED_INDEX, mEditingRssFeed.getKey());
		}
	}
	
	/**
	 * Reads mPrefSortSetting, so loadPreferences must have run first. Each commit writes
	 * synchronously.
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
	 * held before this call. On the first call those are the field defaults, false and 0, so the
	 * default interval of 60 triggers it.
	 */
	private void checkAlarmSetting(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean oldmPrefRssPeriodicCheck = mPrefRssPeriodicCheck;
		int oldmPrefRssCheckInterval = mPrefRssCheckInterval; 
		
		// The interval is stored as a string. A non-numeric value throws NumberFormatException
		// here.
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
	 * List preferences are stored as strings and parsed with new Integer, which throws on
	 * non-numeric text. Must run after the title, toolbar and list views are found, because
	 * setTheme uses them without null checks.
	 */
	private void loadPreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefCheckUpdateType = new Integer(sharedPref.getString("pref_auto_check_update_key", "1"));
		mPreLastUpdateTime = sharedPref.getLong("last_update_check_date", 0);
		mPrefNeverPromptShutdown = sharedPref.getBoolean("pref_never_prompt_shutdown", false);
		mPrefDefaultDownloadPath = sharedPref.getString("pref_default_download_path_key", "");
		// A blank path is replaced by the default path and persisted, so this happens only once.
		if(mPrefDefaultDownloadPath.length() == 0){
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			editor.commit();
		}
		// The trailing slash is added in memory only, so file names can be appended directly. For
		// example, "/sdcard/dl" becomes "/sdcard/dl/".
		if(!mPrefDefaultDownloadPath.endsWith("/")){
			mPrefDefaultDownloadPath += "/";
		}
		mPrefSelectFilter = sharedPref.getString("pref_select_filter_key", "htm,html,mht,url,txt,doc,jpg,png,bmp,nfo,db");
		mPrefSortSetting = TorrentsSortBy.getStatus(sharedPref.getInt("pref_sort_type_key", 2));
		mPrefSortReversed = sharedPref.getBoolean("pref_sort_reversed_key", true);
		mPrefConnectionType = new Integer(sharedPref.getString("pref_use_network_policy", "2"));		
		mPrefTheme = new Integer(sharedPref.getString("pref_ui_theme_key", "2"));
		mPrefSearchEngine = sharedPref.getString("pref_search_engine_key", "site_kickasstorrents");
		// This key is rewritten to the default key in memory only; the stored value is left
		// unchanged.
		if(mPrefSearchEngine.equals("site_btjunkie"))
			mPrefSearchEngine = "site_kickasstorrents";
		// The site object is rebuilt only when the engine key changes.
		if(mDefaultSite == null || mDefaultSite.getKey().equals(mPrefSearchEngine) == false){
			final String[] prefValues = getResources().getStringArray(R.array.pref_search_engine_values);
			final String[] prefEntries = getResources().getStringArray(R.array.pref_search_engine_entries);
			int i=0;
			for(i=0; i<prefValues.length; ++i){
				if(prefValues[i].equals(mPrefSearchEngine)){
					break;
				}
			}
			// An unknown key keeps its own value but takes the label of entry 0.
			if(i>=prefValues.length){
				i = 0;
			}
			mDefaultSite = new SiteSettings(mPrefSearchEngine, prefEntries[i]);	
		}
		
		setTheme();
		
		if(mService != null){
			try {
				// Lets the service pick up the values just read and written.
				mService.reloadPreferences();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void setSkinTitleTextColor(TextView view){
		if(view != null){
			if(mPrefTheme == 1){	// green
				view.setTextColor(getResources().getColor(R.color.GreenThemeTitleTextColor));
			} else if(mPrefTheme == 2) {	// black/blue
				view.setTextColor(getResources().getColor(R.color.BlackThemeTitleTextColor));
			} else if(mPrefTheme == 3) {	// orange/blue
				view.setTextColor(getResources().getColor(R.color.OrangeThemeTitleTextColor));
			}
		}
	}
	
	public void setSkinImageButtonBackground(ImageButton view){
		if(view != null){
			if(mPrefTheme == 1){	// green
				view.setBackgroundResource(R.drawable.green_title_button);
			} else if(mPrefTheme == 2) {	// black/blue
				view.setBackgroundResource(R.drawable.black_title_button);
			} else if(mPrefTheme == 3) {	// orange/blue
				view.setBackgroundResource(R.drawable.orange_title_button);
			}
		}
	}
	
	public void setSkinDetailsTextColor(TextView view){
		if(view != null){
			if(mPrefTheme == 1){	// green
				view.setTextColor(getResources().getColor(R.color.GreenThemeDetailsTextColor));
			} else if(mPrefTheme == 2) {	// black/blue
				view.setTextColor(getResources().getColor(R.color.BlackThemeDetailsTextColor));
			} else if(mPrefTheme == 3) {	// orange/blue
				view.setTextColor(getResources().getColor(R.color.OrangeThemeDetailsTextColor));
			}
		}
	}
	
	private void setThemeListViewBackground(ListView view){
		if(view != null){
			if(mPrefTheme == 1){	// green
				int greenThemeColor = getResources().getColor(R.color.LightGreenBackgroundColor);
				view.setBackgroundColor(greenThemeColor);
				// The cache color hint matches the background so rows drawn while scrolling use
				// the same color. A transparent background uses a black hint.
				view.setCacheColorHint(greenThemeColor);
			} else if(mPrefTheme == 2) {	// black/blue
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setCacheColorHint(Color.BLACK);
			} else if(mPrefTheme == 3) {	// orange/blue
				int orangeThemeColor = getResources().getColor(R.color.OrangeThemeBackgroundColor);
				view.setBackgroundColor(orangeThemeColor);
				view.setCacheColorHint(orangeThemeColor);
			}
		}
	}
	
	/**
	 * Every view used here must be non-null. An unknown theme code keeps the current styling, but
	 * tabs and the list are still refreshed.
	 */
	private void setTheme() {
		if(mPrefTheme == 1){	// green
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
		} else if(mPrefTheme == 2) {	// black/blue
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
		} else if(mPrefTheme == 3) {	// orange/blue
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
	 * Asks the service to shut down before unbinding. A RemoteException is ignored, so the
	 * activity still unbinds and finishes.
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

}
