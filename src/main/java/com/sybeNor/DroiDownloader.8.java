package com.sybeNor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sybeNor.search.ISearchAdapter;
import com.sybeNor.search.ISearchCallback;
import com.sybeNor.search.SearchFactory;
import com.sybeNor.search.SearchResult;
import com.sybeNor.search.SearchSettings;
import com.sybeNor.search.SiteSettings;
import java.util.ArrayList;
import java.util.List;

/**
 * Main list activity. It switches the one ListView between search results (view 1), torrents (view
 * 2) and downloaded torrents (view 4), and takes work from other threads through mHandler.
 */
public class DroiDownloader extends ListActivity implements
		View.OnTouchListener
{
	
	private static DroiDownloader mThis = null;

	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_URL_KEY = "MSG_TORRENT_URL_KEY";
	
	GestureDetector gestureDetector;
	
	//UI
    
    private TextView mDaemonStatus;
    private TextView mTitleBar;
    private ImageButton mTitleBrowseTorrent;
	private ImageButton mTitleSearch;
	private ImageButton mTitleRss;
	private ImageButton mTitleShutdown;
	private EditText mKeyWordsEdit = null;
	private ImageButton mTitleSetting;
	private ImageButton mTitleShowDownloaded;
	private ImageButton mTitleShowDownloading;
    private ImageButton mAddNew; 
    private ImageButton mMoreActions;
    private RelativeLayout mStatusBar;
    private ProgressBar mTitleProgressbar;
    
    LinearLayout mMainlayout = null; 
    LinearLayout mToolbarLayout = null;
    
    private ImageButton mButtonPauseResume;
    private ImageButton mButtonStartStop;
    private ImageButton mButtonRemoveTask;
    private ImageButton mButtonRemoveTaskFiles;
    private ImageButton mButtonForceRecheck;
    
    private int mCurrentListView;
    private ListView mMainListView;
    private ListView mDetailsTorrentListView;
    private LinearLayout mDetailsLayout;
	
    TorrentListAdapter mDownloadedListAdpater;
    TorrentListAdapter mTorrentListAdpater;
    
	private Handler mHandler;
	
	private TorrentsSortBy mPrefSortSetting;
	private boolean mPrefSortReversed;
	private ProgressDialog mDownloadTorrentBusyDlg;
	private String mDownloadTorrentName;
	private int mTipRefCount;
	
	//Search
	
	private SearchSettings mSearchSettings;
	private SiteSettings mDefaultSite;
	private ISearchAdapter mCurrentSearchAdapter;
	private SearchListAdapter mSearchListAdapter;
	private ArrayList<SearchResult> mCurrentSearchResults;
	private boolean mBusySearching;
	private ISearchCallback mISearchCallback;
	
	
	public void SelectSortType()
	{
		// The order of these ten labels is fixed: indexes 0 to 4 are the plain sorts and 5 to 9
		// the same sorts reversed, so a reversed index is always the plain one plus 5 (Status is
		// 1, reversed Status is 6). The defaultSelect chain and the onClick chain both depend on
		// this order.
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

		// Index 4 stays preselected if mPrefSortSetting matches none of the five listed sorts, so
		// an unknown setting shows as "size" in the dialog.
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
						// The old sort and direction are kept so the choice is saved only when it
						// changed. Picking the current entry again still re-sorts and redraws, but
						// nothing is saved.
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

						// Only views 2 and 4 hold torrent adapters to sort. In the search view (1)
						// or any other view the list is only redrawn.
						if (mCurrentListView == 2)
							sortTorrents(mTorrentListAdpater);
						else if (mCurrentListView == 4)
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
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	
	private void showHelp()
	{		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.help) + " - " + getString(R.string.app_name)
				+ " " + "1.0.0.0");

		TextView message = new TextView(this);
		message.setText(Html.fromHtml(getString(R.string.help_details_html)));
		// LinkMovementMethod makes the links in the HTML help text clickable.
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
	    MenuItem sortItem = menu.add(0, 5, 0, getString(R.string.sort_torrents));
	    MenuItem helpItem = menu.add(0, 6, 0, getString(R.string.help));
	    MenuItem aboutItem = menu.add(0, 7, 0, getString(R.string.about_liobtorrent));
	    
	    sortItem.setIcon(R.drawable.sort_torrents);
	    helpItem.setIcon(R.drawable.help);
	    aboutItem.setIcon(R.drawable.about);
	    
	    return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		
		// Only items 5, 6 and 7 are added in onCreateOptionsMenu. Ids 2, 3 and 4 are handled here
		// as well.
		switch( item.getItemId() )
		   {
		   case 3:
			   setDownloadedView();
			   invalidateListView();
			   break;
		   case 2:
			   shutdownApp();
			   break;
		   case 4:
			{
				Intent intent = new Intent();
				intent.setClass(this, SettingsActivity.class);
				startActivityForResult(intent, 1);
			}
			break;
		   case 5:
			   SelectSortType();
			   break;
		   case 6:
			   showHelp();
			   break;
		   case 7:
			   showLibtorrentAbout();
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

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{	
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		
		// Ids 1 and 2 share one dialog builder. They differ only in the preparation step in
		// onPrepareDialog.
		switch(id) {
			case 0: {
				// The busy dialog cannot be cancelled, so the user cannot dismiss it while a
				// torrent download is in progress.
				mDownloadTorrentBusyDlg = new ProgressDialog(mThis);
				mDownloadTorrentBusyDlg.setCancelable(false);
				dlg = mDownloadTorrentBusyDlg;
				break;
			}
			case 1:
			case 2:
			{ 
				dlg = createSelectTorrentDlg();
				break;
			}
			case 3:
				dlg = createAddRssFeedDlg();
				break;
			default:{
				dlg = super.onCreateDialog(id);
				break;
			}
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id)
		{
		   	case 0: {
		   		// onPrepareDialog runs every time the dialog is shown, so the message always names
		   		// the current mDownloadTorrentName.
		   		mDownloadTorrentBusyDlg.setMessage(getString(R.string.downloading_torrent) + "\n" + mDownloadTorrentName);
				break;
			}
		   	case 1: {
		   		prepareSelectTorrentDlg(dialog);
		   		break;
		   	}
		   	case 2: {
		   		prepareSelectTorrentDlgEx(dialog);
		   		break;
		   	}
		   	case 3:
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
       
        // Request code 1 matches the startActivityForResult call for SettingsActivity. Alarms and
        // preferences are reloaded only when settings returned RESULT_OK.
        switch(requestCode) {
            case 1: {
            	if (resultCode == RESULT_OK) {
            		checkAlarmSetting();
            		loadPreferences();
            	}
				break;
			}
        }
	}

	/**
	 * All three add paths post message 6 after 500 ms. A URL add puts in the URL and name keys,
	 * while magnet and file adds put their value under the path key.
	 */
	private void AddTorrentByUrl(String name, String url)
	{
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_URL_KEY, url);
		data.putString(MSG_TORRENT_NAME_KEY, name);
		Message msg = new Message();
		msg.what = 6;
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, 500);		
	}
	
	private void AddTorrentByMagnetUrl(String url)
	{
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, url);
		Message msg = new Message();
		msg.what = 6;
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, 500);
	}
	
	private void AddTorrentByFile(String fileUri)
	{
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, fileUri);
		Message msg = new Message();
		msg.what = 6;
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, 500);
	}

	/**
	 * These static posts go through the handler of mThis. If mThis or its mHandler is still null
	 * they throw NullPointerException, so they must only be called after both are set.
	 */
	public static void postNetworkStatusChange() {
		Message msg = new Message();
		msg.what = 7;
		mThis.mHandler.sendMessage(msg);
	}
	
	public static void postShowDownloadTorrentFailToast(String errText) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_DESC_KEY, errText);
		Message msg = new Message();
		msg.what = 8;
		msg.setData(data);
		mThis.mHandler.sendMessage(msg);
	}
	
	public static void postShowDownloadTorrentSucceed() {
		Message msg = new Message();
		msg.what = 9;
		mThis.mHandler.sendMessage(msg);
	}
	
	/**
	 * Touches on the activity and on views that use it as their listener all go to the same
	 * detector. gestureDetector must be set before the first touch.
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
	 * Returns true when at least one activity can take the intent under MATCH_DEFAULT_ONLY. An
	 * empty query result means no handler.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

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
		// Colour 0 is fully transparent, so these two buttons draw no background.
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
	 * The bar is reference counted. Each call with true must be matched by one with false, and the
	 * bar hides only once the count drops to zero or below. The count is not clamped, so extra
	 * false calls push it negative.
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
	 * The adapter is reused after it is first made, and only its contents are replaced.
	 */
	private void setSearchListView(List<SearchResult> results) {
		mCurrentListView = 1;
		if (mSearchListAdapter == null)
			mSearchListAdapter = new SearchListAdapter(mThis, results);
		else
		{
			mSearchListAdapter.replace(results);
		}
		setListAdapter(mSearchListAdapter);
	}
	
	/**
	 * Results in mCurrentSearchResults are moved into the adapter once and then cleared, so
	 * switching back to this view later does not replace newer results.
	 */
	private void setSearchListView() {
		if (mSearchListAdapter == null)
		{
			List<SearchResult> results = new ArrayList<SearchResult>();
			mSearchListAdapter = new SearchListAdapter(mThis, results);

		}
		
		setListAdapter(mSearchListAdapter);
		mCurrentListView = 1;
		
		if (mCurrentSearchResults != null)
		{
			mSearchListAdapter.replace(mCurrentSearchResults);
			mCurrentSearchResults = null;
		}

		updateTabFocus();
		updateDirTip();		
	}
	
	/**
	 * mBusySearching lets only one search run at a time. A call while it is set is ignored, and
	 * neither the progress bar nor the result list is touched.
	 */
	private void DoSearch(String query) {
		
		if (!mBusySearching) {
			mBusySearching = true;
			setProgressBar(true);
			// Old results are cleared before the new adapter is built, so nothing stale shows
			// while the new search runs.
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
	
}
