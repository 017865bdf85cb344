package com.sybeNor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.sybeNor.ifies.Item;
import com.sybeNor.rss.RssFeedListAdapter;
import com.sybeNor.rss.RssFeedSettings;
import com.sybeNor.rss.RssItemListAdapter;
import com.sybeNor.search.SearchResult;
import com.sybeNor.search.miscSearch.One337xAdapter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;

public class DroiDownloader extends ListActivity implements View.OnTouchListener
{
    /**
     * Static self reference, used as the Context for toasts and Http objects inside listeners and
     * worker threads.
     */
    private static DroiDownloader mThis = null;
    private ListView mMainListView = null;
    private int mCurrentListView;
    // Files listAdpater
    fileListAdapter mFileListAdapter = null;
    private String mCurrentDir = null;
    // Search listAdpater
    private SearchListAdapter mSearchListAdapter = null;
    
    // Torrent listAdpater
    TorrentListAdapter mTorrentListAdpater = null;
    TorrentListAdapter mDownloadedListAdpater = null;
    private Torrent mDetailsTorrent = null;
    private TorrentFileListAdapter mTorrentFileListAdpater = null;
    
    private IaDownloaderCbk mIaDwonloaderCbk = null;
    DroidDownloaderServiceConnection mServiceConnect = null;
    private IaDownloaderService mService = null;
    private RssFeedListAdapter mRssFeedListAdpater = null;
    private RssItemListAdapter mRssItemListAdapter = null;
    private Thread mLoadingRssItemsThread = null;
    RssFeedSettings mCurrentRssFeedSetting = null;
    
    private String mPrefDefaultDownloadPath;
    private String mDownloadTorrentUrl = null;
    private String mDownloadTorrentName = null;
    
    Thread mAutoDownloadTorrentThread = null;
    private void initListViewClickHandler()
    {
        mMainListView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                        public boolean onItemLongClick(
                                        AdapterView parentView, View childView,
                                        int pos, long id)
                        {
                            boolean bRet = false;
                            // mCurrentListView selects the list shown: 1 search results, 2
                            // torrents, 3 files, 4 downloaded torrents, 5 RSS. Only the search
                            // branch reports the long press as consumed. The other branches return
                            // false even when they open a menu.
                            if (mCurrentListView == 1) {
                                if (mSearchListAdapter != null) {
                                    SearchResult result = (SearchResult) mSearchListAdapter.getItem(pos);
                                    if (result != null) {
                                        selectSearchResultOperationsEx(result);
                                        bRet = true;
                                    }
                                }
                            }
                            else if (mCurrentListView == 5) {
                                // The feed list is shown when no feed is selected or its items are
                                // not loaded. Otherwise positions index into the item list.
                                if (mCurrentRssFeedSetting == null || mRssItemListAdapter == null)
                                {
                                    if (mRssFeedListAdpater != null) {
                                        RssFeedSettings rss = (RssFeedSettings) mRssFeedListAdpater.getItem(pos);
                                        if (rss != null) {
                                            selectRssFeedOperations(rss);
                                        }
                                    }
                                }
                                else {
                                    Item rssItem = (Item) mRssItemListAdapter.getItem(pos);
                                    if (rssItem != null) {
                                        selectRssItemOperations(rssItem);
                                    }
                                }
                            }
                            else if (mCurrentListView == 3) {
                                if (mFileListAdapter != null) {
                                    File file = (File) mFileListAdapter.getItem(pos);
                                    if (file != null) {
                                        selectFileOperations(file);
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
                        if (mCurrentListView == 1) {
                            if (mSearchListAdapter != null) {
                                SearchResult result = (SearchResult) mSearchListAdapter.getItem(pos);
                                if (result != null) {
                                    selectSearchResultOperations(result);
                                }
                            }
                        }
                        else if (mCurrentListView == 2) {
                            // With no torrent opened for details, positions index the torrent
                            // list. After showTorrentDetails they index that torrent's files.
                            if (mDetailsTorrent == null) {
                                if (mTorrentListAdpater != null) {
                                    Torrent t = (Torrent) mTorrentListAdpater.getItem(pos);
                                    if (t != null) {
                                        showTorrentDetails(t);
                                    }
                                }
                            }
                            else {
                                if (mTorrentFileListAdpater != null) {
                                    TorrentFile tf = (TorrentFile) mTorrentFileListAdpater.getItem(pos);
                                    if (tf != null) {
                                        String filePath = null;
                                        // The two halves are joined with exactly one slash. For
                                        // example "/sdcard/dl" plus "a/b.mkv" gives
                                        // "/sdcard/dl/a/b.mkv".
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
                        else if (mCurrentListView == 4) {
                            if (mDownloadedListAdpater != null) {
                                Torrent t = (Torrent) mDownloadedListAdpater.getItem(pos);
                                if (t != null) {
                                    selectDownloadedOperations(t);
                                }
                            }
                        }
                        else if (mCurrentListView == 5) {
                            // With no feed chosen, a tap loads that feed's items. After that, taps
                            // download items.
                            if (mCurrentRssFeedSetting == null)
                            {
                                if (mRssFeedListAdpater != null) {
                                    RssFeedSettings rss = (RssFeedSettings) mRssFeedListAdpater.getItem(pos);
                                    if (rss != null) {
                                        LoadRssItems(rss);
                                    }
                                }
                            }
                            else {
                                // Taps are ignored while the item-loading thread is alive, because
                                // the adapter may not match the visible rows yet.
                                if (mLoadingRssItemsThread != null && mLoadingRssItemsThread.isAlive())
                                {
                                    Toast.makeText(mThis, getString(R.string.busy_loading_rss), Toast.LENGTH_SHORT).show();
                                }
                                else if (mRssItemListAdapter != null) {
                                    Item rssItem = (Item) mRssItemListAdapter.getItem(pos);
                                    if (rssItem != null) {
                                        String downloadLink = rssItem.getLink();
                                        // The feed setting decides which link of the item is used.
                                        // The item's own link is only the starting value.
                                        if (mCurrentRssFeedSetting != null) {
                                            downloadLink = getRssItemLink(mCurrentRssFeedSetting, rssItem, 1);
                                        }
                                        if (downloadLink != null && downloadLink.length() > 0) {
                                            downloadTorrentEx(rssItem.getTitle(), downloadLink);
                                        }
                                    }
                                }
                            }
                        }
                        else if (mCurrentListView == 3) {
                            if (pos >= 0) {
                                File file = (File) mFileListAdapter.getItem(pos);
                                
                                String name = file.getName();
                                boolean bIsFolder = file.isDirectory();
                                String tempFullPath = mCurrentDir + "/" + name;
                                String fullPath = null;
                                // The root directory already ends in "/", so no separator is added
                                // there. For example "/" plus "sdcard" gives "/sdcard", not
                                // "//sdcard".
                                if (mCurrentDir.equals("/")) {
                                    fullPath = mCurrentDir + name;
                                }
                                else {
                                    fullPath = mCurrentDir + "/" + name;
                                }
                                if (!bIsFolder) {
                                    // A ".torrent" file is parsed and other files are handed to
                                    // the media player. Folders are listed in a background thread.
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
     * The service is started before it is bound, so it keeps running after unbindDownloadService.
     * Binding is skipped once mService is set, and the method always returns true.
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
    
    public boolean unbindDownloadService()
    {
        try {
            // The callback is unregistered before unbinding, while the binder is still usable.
            // unbindService throws IllegalArgumentException if the connection is not bound, and
            // that case is swallowed here.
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
     * Names and URLs are paired by index, so torrentNames must hold at least as many entries as
     * torrentUrls. Only one batch runs at a time: a call made while the previous thread is alive
     * is dropped, not queued.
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
                          // A null URL ends the whole thread, so the remaining items in the batch
                          // are not tried. An empty link only skips its own item.
                          if (url == null) {
                              return;
                          }
                          // Files land in "<download path>/aDownloaderTmp/<clean name>.torrent".
                          // For example "/sdcard/dl" with name "Foo" gives
                          // "/sdcard/dl/aDownloaderTmp/Foo.torrent". The slash check keeps a path
                          // that already ends in "/" from getting a second one.
                          String saveName = MyUtils.cleanFileName(torrentNames.get(i), "");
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
                          // A return of 0 from download means success. Any other value is a
                          // failure, and the item is skipped without telling the user.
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
     * Any non-negative result from the service counts as a torrent. With no service bound, or
     * after a RemoteException, the answer is false.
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
            if (nRet >= 0)
                ret = true;
        }
        return ret;
    }
    
    private void downloadTorrentEx(final String torrentName, final String torrentUrl)
    {
        // Only HTTP URLs are fetched here. Magnet links must go through AddTorrentByMagnetUrl
        // instead.
        if (torrentUrl == null || !MyUtils.isHttpURL(torrentUrl))
            return;
        // The thread reads the URL and name from these fields, not from the parameters. They
        // therefore hold whichever request was stored last when the thread runs.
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
                      
                      // An adapter link that resolves to nothing is reported as an invalid format.
                      // Nothing is downloaded in that case.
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
                      // Same retry as in AutoDownloadTorrents: when HttpGet rejects the string,
                      // only the last path segment is encoded. If the URL ends in "/", url keeps
                      // its unencoded value.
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
                  // A success code is not enough. The file must exist and pass the service's
                  // torrent check before it is added.
                  if ( nRet == 0) {
                      File file = new File(saveToPath);
                      if (file.exists()) {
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
        // Dialog 0 is shown before the thread starts. Every exit path of the thread, failures
        // included, ends with postShowDownloadTorrentSucceed.
        showDialog(0);
        downloadThread.start();
    }

    private void selectSearchResultOperations(SearchResult result)
    {
        // A magnet link needs no HTTP fetch and goes straight to the service.
        if (result.getTorrentUrl() != null && result.getTorrentUrl().startsWith("magnet:")) {
            // Is a magnet link
            AddTorrentByMagnetUrl(result.getTorrentUrl());
        }
        else {
            downloadTorrentEx(result.getTitle(), result.getTorrentUrl());
        }
    }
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
                // Nothing happens unless checkNetwork(true) passes, and the dialog then stays
                // open.
                if (checkNetwork(true)) {
                    Editable value = linkView.getText();
                    String finalLink = value.toString();
                    // An empty link or name closes the dialog after the toast, so the user has to
                    // open it again.
                    if (finalLink == null || finalLink.length() == 0) {
                        Toast.makeText(mThis, getString(R.string.name_cannot_empty),
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                    else {
                        // A magnet link needs no file name, so the name field is only checked for
                        // HTTP links.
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
                                    // A non-negative result from QueueDownload means the download
                                    // was queued. A negative result or a RemoteException shows
                                    // nothing.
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
        // show() throws BadTokenException if the activity's window is no longer valid, for example
        // while it is finishing.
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
        // Choice 0 downloads the torrent and choice 1 opens the details page in a browser. The
        // dialog closes after either choice.
        selDlg.setSingleChoiceItems(string, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (whichButton == 0) {
                            downloadTorrentEx(targetItem.getTitle(), targetItem.getTorrentUrl());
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
}
