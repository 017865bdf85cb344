package com.sybeNor;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.sybeNor.rss.RssFeedListAdapter;
import com.sybeNor.rss.RssFeedSettings;
import com.sybeNor.rss.RssItemListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Main list activity. mCurrentListView picks the adapter behind the shared list: 1 search, 2
 * downloading or torrent details, 3 files, 4 downloaded, 5 RSS.
 */
public class DroiDownloader extends ListActivity implements View.OnTouchListener {    

    private LinearLayout mDetailsLayout;
    private ImageButton mButtonPauseResume;
    private ImageButton mButtonStartStop;

    private ListView mMainListView;	
    private ListView mDetailsTorrentListView;
	
	private static DroiDownloader mThis = null;

    private int mCurrentListView;
    private IaDownloaderService mService;
    private TorrentFileListAdapter mTorrentFileListAdpater;
	TorrentListAdapter mTorrentListAdpater;
	TorrentListAdapter mDownloadedListAdpater;
	private TorrentListAdapter mDetailsTorrentListAdpater;
	fileListAdapter mFileListAdapter;
	private SearchListAdapter mSearchListAdapter;
	private Torrent mDetailsTorrent;
    private boolean mDetailsTorrentSetOK;
	private TorrentFilesTree mSelectFilesTree;
	private Vector<String> mCurrentListFiles;
	private Vector<Long> mCurrentListSizes;
	
	private RssFeedListAdapter mRssFeedListAdpater;
	private RssItemListAdapter mRssItemListAdapter;
	RssFeedSettings    mCurrentRssFeedSetting; 
	RssFeedSettings    mEditingRssFeed;
	
	public int    mPrefTheme;
	private String mPrefDefaultDownloadPath;	
	private TorrentsSortBy mPrefSortSetting;
	private boolean mPrefSortReversed;
	
    TorrentListView.OnTorrentItemClickedListener mTorrentMoreActionlistener;
	
	TorrentFileListView.OnTorrentFileClickedListener mTorrentFileMoreActionlistener;
	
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
    
   private void showTorrentDetails(Torrent t) {
	   
	    prepareTorrentFileClickHandler();
	    
	    mDetailsTorrent = t;
	    
	    if( mDownloadedListAdpater != null ){
        	
        	// A torrent opened from the downloaded list moves back to the active list, so it
        	// appears there when details close.
        	int nPos = mDownloadedListAdpater.getPosition(t);
        	if( nPos >= 0 ){
        		mDownloadedListAdpater.remove(t);
        		if( mTorrentListAdpater != null )
        			mTorrentListAdpater.add(t);
        	}
        }        
        
        List<TorrentFile> torrentFiles = new ArrayList<TorrentFile>();
        
        // The file list starts empty and is filled later, so no stale files from an earlier
        // torrent are shown.
        mTorrentFileListAdpater = new TorrentFileListAdapter(mThis, torrentFiles, mTorrentFileMoreActionlistener);
    	setListAdapter(mTorrentFileListAdpater);
    	
    	if( mService != null ){    		
    		try {
				// Only a positive return counts as success. A RemoteException leaves the flag
				// unchanged, and updateDetailsTorrent retries while it is false.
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
    * Refreshes the details panel. With no details torrent, the panel is torn down once, and then
    * only if its adapter still exists.
    */
   private void updateDetailsTorrent() {

		if( mDetailsTorrent == null ){
			
    		if( mDetailsTorrentListAdpater != null ){
    			mDetailsTorrentListView.setVisibility(View.GONE);
    			mDetailsLayout.setVisibility(View.GONE);	
    			
    			// Dropping both adapters lets the next showTorrentDetails build fresh ones instead
    			// of reusing a finished torrent's views.
    			mDetailsTorrentListAdpater = null;    			
    			mTorrentFileListAdpater = null;
    			setDownloadingView();
    		}
    		return;
		}
		
		if( mDetailsTorrent.canPause() ){
			mButtonPauseResume.setEnabled(true);
			mButtonPauseResume.setImageResource(R.drawable.icon_pause);
		}else if( mDetailsTorrent.canResume() ){
			mButtonPauseResume.setEnabled(true);		    			
			mButtonPauseResume.setImageResource(R.drawable.icon_resume);
		}else{
			mButtonPauseResume.setEnabled(false);
		}
		
		if( mDetailsTorrent.canStop() ){
			mButtonStartStop.setEnabled(true);
			mButtonStartStop.setImageResource(R.drawable.icon_stop);
		}
		else
			mButtonStartStop.setEnabled(false);
		
		mDetailsTorrentListView.setVisibility(View.VISIBLE);
		mDetailsLayout.setVisibility(View.VISIBLE);	
		
		// The details adapter holds a single torrent and is built only once per details view.
		// Later calls only notify it.
		if( mDetailsTorrentListAdpater == null ){
			List<Torrent> torrents = new ArrayList<Torrent>();
			torrents.add(mDetailsTorrent);
			mDetailsTorrentListAdpater = new TorrentListAdapter(mThis, torrents, null);
			mDetailsTorrentListView.setAdapter(mDetailsTorrentListAdpater);
		}		   						
		
		// Retries registering the details torrent, for when the service was missing or refused in
		// showTorrentDetails.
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
    
    private void setDownloadingView() {
    	
    	prepareTorrentClickHandler();
    	
    	if( mTorrentListAdpater == null ){
			
			List<Torrent> torrents = new ArrayList<Torrent>();    		
    		mTorrentListAdpater = new TorrentListAdapter(mThis, torrents, mTorrentMoreActionlistener);
    	}
    	
    	setListAdapter(mTorrentListAdpater);
    	// View code 2 makes invalidateListView refresh the torrent adapters.
    	mCurrentListView = 2;    	
    	mDetailsTorrent = null;
    	
    	if( mService != null ){    		
    		try {		
				// Passing null tells the service no torrent is shown in details.
				mService.setDetailsTorrent(null);
			}catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    	
    	updateTabFocus();
    	updateDirTip();        
    }
    
    void invalidateListView(){
	  
	    if( mMainListView != null )
	    {
	    	// index and top save the scroll position, so notifying adapters does not jump the list
	    	// back to the first row. For example, row 7 scrolled 12 px above the top gives index
	    	// 7, top -12.
	    	int  index;
	        int  top;
	        //we need to store the last visible item in the list
	        index = mMainListView.getFirstVisiblePosition();
	        //this is the top of the first visible view
	        View v = mMainListView.getChildAt(0);
	        // An empty list has no child view, so the offset defaults to 0.
	        top = (v == null) ? 0 : v.getTop();
	        
	        if( mCurrentListView == 2 ){
	        	if( mTorrentFileListAdpater != null ){
	        		mTorrentFileListAdpater.notifyDataSetChanged();
	        		mTorrentFileListAdpater.notifyDataSetInvalidated();
	    	    }
	    	    if( mTorrentListAdpater != null ){
	    	    	mTorrentListAdpater.notifyDataSetChanged();
	    	    	mTorrentListAdpater.notifyDataSetInvalidated();
	    	    }	    	    
	        }
	        else if( mCurrentListView == 1 ){
	        	
	        	if( mSearchListAdapter != null ){
	        		mSearchListAdapter.notifyDataSetChanged();
	        		
	        		mSearchListAdapter.notifyDataSetInvalidated();
	        	}
	        }
	        else if( mCurrentListView == 3 ){
	        	
	        	if( mFileListAdapter != null ){
	        		mFileListAdapter.notifyDataSetChanged();	        		
	        		mFileListAdapter.notifyDataSetInvalidated();
	        	}	        	
	        }
	        else if( mCurrentListView == 4 ){
	        	
	        	if( mDownloadedListAdpater != null ){	        		
	        		mDownloadedListAdpater.notifyDataSetChanged();	        		
	        		mDownloadedListAdpater.notifyDataSetInvalidated();
	        	}	        	
	        }
	        else if( mCurrentListView == 5 ){
	        	
	        	if( mRssFeedListAdpater != null ){
	        		
	        		// With a feed open, its items are shown; otherwise the feed list is.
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
	        
	        // Restores the saved row and pixel offset after the data refresh.
	        mMainListView.setSelectionFromTop(index, top);
	    }
    }
    
    private void sortTorrents( TorrentListAdapter torrentListAdpater ) {
    	
    	if( torrentListAdpater != null ){
    		
    	  List<Torrent> torrents = torrentListAdpater.getAllItems();
    	  
    	  try{
          
            // Collections.sort can throw IllegalArgumentException when the comparator is
            // inconsistent. In that case replace is skipped and the adapter keeps its previous
            // order.
            Collections.sort(torrents, new TorrentsComparator(mPrefSortSetting, mPrefSortReversed));
            
            torrentListAdpater.replace(torrents);  
    	  }catch (IllegalArgumentException e) {
			
			e.printStackTrace();
		  }
    	}
    } 
    
    // Deletes the file in the background if it lies in the temporary download folder
    private void removeTmpTorrentFile( final String ftorrentPath ){
    	
    	if( ftorrentPath == null || ftorrentPath.length() == 0 )
    		return;
    	
    	// Requires a non-null default download path. The temp folder is that path plus
    	// "aDownloaderTmp". For example, "/sdcard/dl" becomes "/sdcard/dl/aDownloaderTmp".
    	String tmpDir = mPrefDefaultDownloadPath;
        if( !tmpDir.endsWith("/") )
        	tmpDir = new StringBuilder(tmpDir).append("/").toString();	
        
        tmpDir = new StringBuilder(tmpDir).append("aDownloaderTmp").toString();
            
        // Only files under the temp folder are deleted. Torrent files opened from anywhere else
        // are left alone.
        if( ftorrentPath.startsWith(tmpDir) )
        {
        	final String deletePath = ftorrentPath;
        	// The delete runs off the UI thread, and its result is ignored.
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
    
    private void refreshtFileList( TfileListAdapter filesAdapter, ListView filesView ){
    	
        // getCurrentFileList refills mCurrentListFiles and mCurrentListSizes in the same order as
        // the adapter items, so index i refers to the same entry in all three.
        List<TfileItem> fileList = getCurrentFileList();	        
        filesAdapter.replace(fileList);	
        
        for( int i = 0; i < filesAdapter.getCount(); i++ ){
        	String sFile = mCurrentListFiles.get(i);
        	boolean isFileDir;
        	// A negative size marks a directory entry.
        	if( mCurrentListSizes.get(i) < 0 )
        		isFileDir = true;
        	else
        		isFileDir = false;
        	int checkStatus = mSelectFilesTree.getSelectStatus(sFile, isFileDir);
        	// Selection statuses 1 and 2 both show as checked. Any other status shows unchecked.
        	if( checkStatus == 1 || checkStatus == 2 )
        		filesAdapter.checkItem((TfileItem)filesAdapter.getItem(i), true, false);
        	else
        		filesAdapter.checkItem((TfileItem)filesAdapter.getItem(i), false, false);       		
        }
        filesView.invalidateViews();
    }
    
    /**
     * Clears and refills the parallel name and size vectors from the selection tree. Both vectors
     * and mSelectFilesTree must be non-null, so it cannot run after clearSelectTorrentTree until
     * they are set again.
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
     * Totals come from the caller and the selection from the adapter. The text reads
     * "(selected/total,selectedSize/totalSize)". For example, 2 of 5 files gives "(2/5,...)", with
     * both sizes formatted by fileSizeToString.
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
     * Same summary as refreshSelectSummary, but every figure comes from the selection tree, so
     * entries outside the current folder are counted too.
     */
    private void refreshSelectSummaryEx(final TextView sizeView){
	    long selectedSizeTotal = mSelectFilesTree.getSelectedFilesSize();
	    long sizeTotal = mSelectFilesTree.getTotalFilesSize();
	    int selectedNumber = mSelectFilesTree.getSelectedNumber();
	    int totalNumber = mSelectFilesTree.getTotalNumber();
	    sizeView.setText("("+selectedNumber + "/" + totalNumber + "," + MyUtils.fileSizeToString(selectedSizeTotal)
												+ "/" + MyUtils.fileSizeToString(sizeTotal) + ")");
    }
    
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
    	
    	// Theme 1 is green, 2 black, 3 orange. Any other value keeps the layout's own colors. The
    	// cache color hint matches the list background so scrolling does not flash a different
    	// color.
    	if( mPrefTheme == 1 ){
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
    	else if( mPrefTheme == 2 ){
    		
    		// The black theme uses a transparent background with a black cache hint.
    		listView.setBackgroundColor(0x00000000);
			listView.setCacheColorHint(Color.BLACK);
			dlgMainView.setBackgroundColor(0x00000000);
			toolbarView.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_toolbar));
			retunButton.setBackgroundResource(R.drawable.black_title_button);			
			allButton.setBackgroundResource(R.drawable.black_title_button);
			autoButton.setBackgroundResource(R.drawable.black_title_button);
			noneButton.setBackgroundResource(R.drawable.black_title_button);
    	}
    	else if( mPrefTheme == 3 ){
    		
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
    
    private Dialog createAddRssFeedDlg(){
    	
    	// Returns null when the activity instance is not set.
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
     * Returns -1 if the database cannot be opened, otherwise 0.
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
     * A non-empty key updates an existing row and returns its id. An empty key inserts a new row
     * and returns createRssItem's result. A key with no matching row writes nothing and returns
     * -1.
     */
    private long saveRssFeedSetting( final RssFeedSettings rssFeed, boolean bSettingsJustFromList ){
		 	
    	DownloadDbAdapter mdbAdapter = new DownloadDbAdapter(getApplicationContext());
    	List<RssFeedSettings> rssFeedList = new ArrayList<RssFeedSettings>();
    	
		if( !mdbAdapter.open() )
			return -1;
    	    
    	long nResult = -1;
    	String sKey = rssFeed.getKey();		
    	
    	// A non-empty key must be a decimal row id, since it is parsed as an integer below.
    	if( sKey != null && sKey.length() > 0  ){
    		
    		Cursor cur = mdbAdapter.fetchRss(sKey);
    		if( cur != null ){

    			if( cur.moveToFirst() ){
    			
    				int rowID = new Integer(rssFeed.getKey()).intValue();
    				nResult = rowID;
    			
    			    String title = rssFeed.getName();
    			    String url = rssFeed.getUrl();
    			    int auto_download = rssFeed.autoDownload();
    			    // Check interval and authentication are always stored as 0.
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
    
    private void prepareAddRssFeedDlg(final Dialog dialog){
    	
    	// Requires mEditingRssFeed, which is set before the dialog is shown. Dismiss, cancel and
    	// add all clear it.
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
				
				// The dialog was already dismissed and the feed cleared, so there is nothing to
				// save.
				if( mEditingRssFeed == null ){
					Toast.makeText(mThis, getString(R.string.unknown_error),	Toast.LENGTH_SHORT ).show();
					removeDialog(3);
					return;
				}
					
				String finalName = nameView.getText().toString();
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
				// The key becomes whatever saveRssFeedSetting returned, so a new feed takes its
				// new row id.
				mEditingRssFeed.setKey(String.valueOf(pos));
				
				// A changed key means the feed was newly created, so it is added to the list. An
				// edited feed keeps its key and is already in the list.
				if( mRssFeedListAdpater != null && (oldKey == null || !oldKey.equals(mEditingRssFeed.getKey())) )
						mRssFeedListAdpater.add(mEditingRssFeed);
				
				mEditingRssFeed = null;
				
				// Dialog id 3 is this add or edit RSS dialog. Removing it rather than dismissing
				// it makes the next open rebuild it.
				removeDialog(3);	
			}
		});
    	    	
    	Button buttonCancel = (Button)dialog.findViewById(R.id.cancel_id);
    	buttonCancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				mEditingRssFeed = null;
				removeDialog(3);
			}
    	});		
    }

    
}
