/*
 * Turns a list of SearchResult into rows by building a new SearchListView for each position with
 * its selection state, without reusing convertView.
 */
package com.sybeNor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sybeNor.search.SearchResult;
import com.sybeNor.util.SelectableArrayAdapter;

import java.util.List;

public class SearchListAdapter extends SelectableArrayAdapter<SearchResult> {

	public SearchListAdapter(Context context, List<SearchResult> objects) {
		super(context, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean selected) {
		return new SearchListView(getContext(), this, getItem(position), selected);
	}
}
