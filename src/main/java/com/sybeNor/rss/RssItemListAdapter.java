/*
 * Binds each Item's title, its pubDate text and a new or not-new icon. The icon is worked out per
 * row from the read marker, so updateLastNews changes the icons on the next rebind without
 * touching the items.
 */
package com.sybeNor.rss;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybeNor.DroiDownloader;
import com.sybeNor.R;
import com.sybeNor.ifies.Item;
import com.sybeNor.util.SelectableArrayAdapter;

import java.util.List;

/**
 * Rows of a feed's items, newest first. The items before the one whose getTheLink() equals the
 * read marker (lastNew) are marked new; with no marker found every item is new, and with a null
 * marker none is (as the activity counts them).
 */
public class RssItemListAdapter extends SelectableArrayAdapter<Item> {
	/**
	 * The getTheLink() of the newest read item, compared with equals().
	 */
	private String mLastNew;

	// The boolean is always true at the caller; no use of it is known.
	public RssItemListAdapter(Context context, OnSelectedChangedListener listener, List<Item> items, boolean b, String lastNew) {
		super(context, items, listener);
		mLastNew = lastNew;
	}

	/** Moves the read marker; the caller then notifies the list. */
	public void updateLastNews(String lastNew) {
		mLastNew = lastNew;
	}

	/**
	 * Scans from the top down to this row. With items A, B, C and marker B, row 0 finds no B and
	 * is new, while rows 1 and 2 meet B and are not. Each call costs position + 1 comparisons.
	 */
	private boolean isNew(int position) {
		if (mLastNew == null)
			return false;
		for (int i = 0; i <= position; i++) {
			if (mLastNew.equals(getItem(i).getTheLink()))
				return false;
		}
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean selected) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.rssitem_row, parent, false);
		Item item = getItem(position);

		TextView titleView = (TextView) row.findViewById(R.id.rssitem_title);
		TextView dateView = (TextView) row.findViewById(R.id.rssitem_date);
		titleView.setText(item.getTitle());
		dateView.setText(item.getPubDate());
		((ImageView) row.findViewById(R.id.rssitem_new)).setImageResource(isNew(position) ? R.drawable.icon_new : R.drawable.icon_notnew);

		DroiDownloader.getInstance().setSkinTitleTextColor(titleView);
		DroiDownloader.getInstance().setSkinDetailsTextColor(dateView);
		return row;
	}
}
