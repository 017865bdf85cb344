/*
 * Adapter over TfileItem objects; SelectableArrayAdapter holds the list and selection, and each
 * row is drawn by a TfileListView.
 */
package com.sybeNor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sybeNor.util.SelectableArrayAdapter;

import java.util.List;

public class TfileListAdapter extends SelectableArrayAdapter<TfileItem>
{
	String TAG = "TfileListAdapter";
	
	public TfileListAdapter(Context context, List<TfileItem> results)
	{
		super(context, results);
	}
	
	public TfileListAdapter(Context context, List<TfileItem> results, OnSelectedChangedListenerEx listener)
	{
		super(context, results, listener);
	}
	
	/**
	 * A new row is built on every call and convertView is ignored.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean selected)
	{
		return new TfileListView(getContext(),this, getItem(position), selected);
	}
}
