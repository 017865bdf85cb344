package com.sybeNor;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.sybeNor.util.SelectableArrayAdapter;
import java.util.List;
import java.util.Vector;

public class DroiDownloader extends ListActivity implements View.OnTouchListener
{
    private static DroiDownloader mThis = null;

    private IaDownloaderService mService;
    
    private TorrentFilesTree mSelectFilesTree;
    private Vector<String> mCurrentListFiles;
    private Vector<Long> mCurrentListSizes;
    private boolean mTempDisableRefreshSelectTotal;
    
    private String mPrefDefaultDownloadPath;
    private String mPrefSelectFilter;

    private String mSelectTorrentPath;
    private String mSelectTorrentId;
    private String mSelectTorrentTitle;
    private String mSelectTorrentDesc;
    private String[] mSelectTorrentFileList;
    private long[] mSelectTorrentSizeList;

    /**
     * Fills the file-selection dialog and wires its buttons. It returns untouched unless path, id,
     * title and a non-empty file list are all set.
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
        // This overwrites the field itself. A 200-character description becomes 128 characters
        // plus "...", 131 in all.
        if (mSelectTorrentDesc.length() > 128)
        {
            mSelectTorrentDesc = mSelectTorrentDesc.substring(0, 128) + "...";
        }
        commentView.setText(mSelectTorrentDesc);

        mSelectFilesTree = new TorrentFilesTree(mSelectTorrentFileList, mSelectTorrentSizeList);
        mCurrentListFiles = new Vector<String>();
        mCurrentListSizes = new Vector<Long>();

        // Auto-selection must run before getCurrentFileList so the first listing already reflects
        // the filter.
        mSelectFilesTree.initAutoSelectFiles(mPrefSelectFilter);

        long sizeTotalTmp = 0;
        for (int i = 0; i < mSelectTorrentSizeList.length; i++)
        {
            sizeTotalTmp += mSelectTorrentSizeList[i];
        }

        List<TfileItem> tfileList = getCurrentFileList();

        // Any dismissal clears the pending torrent fields, so a later OK click on a stale dialog
        // fails the guard and returns without queueing.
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

                // Status 1 marks an entry selected and 3 deselected. isDir comes from the negative
                // size of the listed entry.
                mSelectFilesTree.selectFile(sFile, (isSelected ? 1 : 3), isDir);

                // Bulk buttons set this flag so each item change skips the summary refresh, and
                // they refresh once after their loop.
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

        filesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parentView, View childView, int pos, long id)
            {
                // Adapter positions index mCurrentListFiles and mCurrentListSizes directly, so
                // both vectors must stay in the adapter's order.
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
                // The list is refilled only when upperDir reports a change.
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
                
                // The flag is set before the loop and cleared after it, then the summary is
                // refreshed once for the whole batch.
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
                        checkStatus = mSelectFilesTree.getSelectStatus(sFile, isDir);
                    }
                    else
                    {
                        if (mPrefSelectFilter.length() > 0)
                        {
                            String name = ((String) sFile);
                            int nIdex = name.lastIndexOf(".");
                            // A name without a dot, or ending in a dot, has no extension and stays
                            // checked.
                            if ((nIdex >= 0) && (nIdex < name.length() - 1))
                            {
                                String ext = name.substring(nIdex + 1, name.length());
                                // The extension is matched against the comma-separated filter by
                                // substring. With filter "txt,nfo", "a.txt" finds "txt," and is
                                // left unchecked, while "a.mp4" stays checked.
                                if (mPrefSelectFilter.contains(ext + ",") ||
                                        mPrefSelectFilter.contains("," + ext))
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

                    // Statuses 1 and 2 are shown as checked. Directories pass false and files pass
                    // true as the third argument.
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
                // The L on the last factor makes the final multiply a long: 4*1024*1024 = 4194304
                // still fits in an int, and 4194304*1024L = 4294967296. Without the L the whole
                // product is int arithmetic and overflows to 0.
                final long ANDROID_MAX_SUPPORT_FILE_SIZE = 4 * 1024 * 1024 * 1024L;
                int i, nTotalSelected = 0;

                int nTargetDirFileSystemType = MyUtils.GetFsType(mPrefDefaultDownloadPath);
                for (i = 0; i < mSelectTorrentSizeList.length; i++)
                {
                    // Only status 1 counts as selected here. Status 2 is shown as checked by the
                    // auto button but is neither downloaded nor size-checked.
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

                long freeSpace = MyUtils.getFreeSpace(mPrefDefaultDownloadPath);
                // A free space of 0 skips both branches and the download proceeds. A negative
                // value means the check failed, so the user is warned but the download still goes
                // ahead.
                if ((freeSpace > 0) && (nTotalSize > freeSpace))
                {
                    Toast.makeText(mThis, getString(R.string.total_size_exceed_free_space), Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (freeSpace < 0)
                {
                    Toast.makeText(mThis, getString(R.string.free_space_check_failed), Toast.LENGTH_SHORT).show();
                }

                // Priorities are parallel to mSelectTorrentSizeList: 1 for each status-1 file, 0
                // for every other.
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

                // With no network or no service, nothing is queued, but the tree is still cleared
                // and the dialog removed below.
                if (checkNetwork(true) && mService != null)
                {
                    try
                    {
                        int nRet = mService.queueTorrentDownload(mSelectTorrentPath, mSelectTorrentId,
                                                                 mSelectTorrentTitle, filePriorities);
                        // A negative return means nothing was queued and no toast is shown, but
                        // the dialog still closes.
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

                clearSelectTorrentTree();
                // removeDialog drops the managed dialog, so the next showDialog with this id
                // builds a fresh one instead of reusing this state.
                removeDialog(2);
            }
        });

        Button buttonCancel = (Button)dlg.findViewById(R.id.select_tfiles_cancel_id);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                clearSelectTorrentTree();
                // This reads mSelectTorrentPath before removeDialog, because dismissing the dialog
                // runs the listener that sets the path to null.
                removeTmpTorrentFile(mSelectTorrentPath);
                removeDialog(2);
            }
        });
    }

    /**
     * This checks every listed item except those whose title extension is in the filter. Unlike
     * the auto button, it applies the filter to directories too.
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
                    if (mPrefSelectFilter.contains(ext + ",") ||
                            mPrefSelectFilter.contains("," + ext))
                    {
                        shouldChecked = false;
                    }
                }
            }

            filesAdapter.itemChecked(item, shouldChecked);
        }
        filesView.invalidateViews();
    }

    private Dialog createSelectTorrentDlg()
    {
        // A magnet path is accepted without a file list here, but prepareSelectTorrentDlgEx still
        // returns early without one, so its dialog stays unfilled.
        if ((mThis == null) || (mSelectTorrentPath == null) || (mSelectTorrentPath.length() == 0) ||
                (mSelectTorrentId == null) || (mSelectTorrentId.length() == 0) ||
                (mSelectTorrentTitle == null) || (mSelectTorrentTitle.length() == 0) ||
                ((!mSelectTorrentPath.startsWith("magnet:")) &&
                 ((mSelectTorrentFileList == null) || (mSelectTorrentFileList.length == 0))))
        {
            return null;
        }

        Dialog dlg = new Dialog(mThis);
        // requestWindowFeature must come before setContentView, which Android enforces by throwing
        // otherwise.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inputView = factory.inflate(R.layout.select_torrent_files_dlg, null);

        dlg.setContentView(inputView);

        return dlg;
    }
}
