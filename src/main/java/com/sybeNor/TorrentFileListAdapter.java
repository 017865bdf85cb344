/*
 * Adapter over TorrentFile objects that reuses row views. New rows get the adapter's click
 * listener; recycled rows are rebound to another file through setData.
 */
package com.sybeNor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sybeNor.util.SelectableArrayAdapter;

import java.util.List;

public class TorrentFileListAdapter extends SelectableArrayAdapter<TorrentFile>
{
	/**
	 * Given only to rows created by this adapter; a recycled row keeps the listener it was built
	 * with.
	 */
	private TorrentFileListView.OnTorrentFileClickedListener mFileClickedlistener = null;
	
	public TorrentFileListAdapter(Context context, List<TorrentFile> files, 
			TorrentFileListView.OnTorrentFileClickedListener listener)
	{
		super(context, files);
		
		mFileClickedlistener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup paret, boolean selected)
	{
		TorrentFileListView listView;
		if (convertView == null)
		{
			TorrentFile currentFile = getItem(position);
			listView = new TorrentFileListView(getContext(), this, currentFile, selected, this.mFileClickedlistener);
		}
		else
		{
			TorrentFile currentFile = getItem(position);
			// The cast assumes every convertView came from this adapter; setData then rebinds it
			// to the file at this position.
			listView = (TorrentFileListView) convertView;
			listView.setData(currentFile, selected);
		}
		return listView;
	}
}
