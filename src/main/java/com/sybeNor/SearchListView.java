/*
 * Shows one search result as a row: it inflates search_row, fills the row from a SearchResult and
 * wires its checkbox back to the adapter, so that toggling the box reports this result through
 * itemChecked. The adapter and result are fixed in the constructor, and setData runs once from
 * there after the layout is added, since it looks up that layout's views.
 */
package com.sybeNor;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybeNor.search.SearchResult;

import java.text.DateFormat;

public class SearchListView extends LinearLayout {
	private SearchListAdapter			adapter;
	private SearchResult				result;
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			adapter.itemChecked(result, isChecked);
		}
	};
	
	public SearchResult getResult() {
		return result;
	}
	
	public SearchListView(Context context, SearchListAdapter adapter, SearchResult result, boolean initialyChecked) {
		super(context);
		
		this.adapter = adapter;
		this.result  = result;
		
		addView( inflate(context, R.layout.search_row, null) );
		setData(result, initialyChecked);
	}


	private void setData(SearchResult result, boolean initialyChecked) {
		CheckBox check = (CheckBox)findViewById(R.id.result_check);
		check.setChecked(initialyChecked);
		// The checked state is set before the listener is attached, so setting the initial state
		// does not call itemChecked.
		check.setOnCheckedChangeListener(itemSelection);
		
		TextView dateView     = (TextView)findViewById(R.id.result_date);
		TextView titleView    = (TextView)findViewById(R.id.result_title);
		TextView leechersView = (TextView)findViewById(R.id.result_leechers);
		TextView seedsView    = (TextView)findViewById(R.id.result_seeds);
		TextView sizeView     = (TextView)findViewById(R.id.result_size);
		
		titleView.setText(result.getTitle());
		sizeView.setText(result.getSize());

		// Negative counts blank the field: 12 seeds show "S: 12", while -1 shows nothing.
		if ( result.getLeechers() < 0 ) leechersView.setText("");			
		else leechersView.setText("L: " + String.valueOf(result.getLeechers()));
		
		if ( result.getSeeds() < 0 ) seedsView.setText("");			
		else seedsView.setText("S: " + String.valueOf(result.getSeeds()));
		
		if ( result.getAddedDate() != null ) {
			// Uses the default locale's short date style; when there is no date the view is set to
			// GONE so it takes no space in the row.
			dateView.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(result.getAddedDate()));
			dateView.setVisibility(VISIBLE);
		}
		else {
			dateView.setText("");
			dateView.setVisibility(GONE);
		}

		// color
		DroiDownloader.getInstance().setSkinTitleTextColor(titleView);
		// The title gets the skin's title color and every other field gets the details color.
		DroiDownloader.getInstance().setSkinDetailsTextColor(sizeView);
		DroiDownloader.getInstance().setSkinDetailsTextColor(dateView);
		DroiDownloader.getInstance().setSkinDetailsTextColor(leechersView);
		DroiDownloader.getInstance().setSkinDetailsTextColor(seedsView);
	}
}
