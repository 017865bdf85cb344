/*
 * Builds one TorrentListView per torrent row, with clicks going to the listener passed in. When
 * the list hands back a recycled view, it is refilled through setData instead of being built anew.
 */
package com.sybeNor;

import android.view.View;
import android.view.ViewGroup;

import com.sybeNor.util.ArrayAdapter;

import java.util.List;

public class TorrentListAdapter extends ArrayAdapter<Torrent> {
 	private TorrentListView.OnTorrentItemClickedListener clickedListener;
 	DroiDownloader mainScreen;
	public TorrentListAdapter(DroiDownloader mainScreen,List<Torrent> objects,TorrentListView.OnTorrentItemClickedListener listener) {
		super(mainScreen, objects);
		this.mainScreen=mainScreen;			
		clickedListener=listener;
	}
	@Override
	public View getView(int position, View convertView,
			ViewGroup paret) {
		TorrentListView setView;
		if (convertView == null)
				setView = new TorrentListView(getContext(), getItem(position),true,clickedListener);
		else{
			// The cast expects every recycled view to be one this adapter created.
			setView = (TorrentListView) convertView;
			setView.setData(getItem(position),true);
		}
		return setView;
	} 	
}
