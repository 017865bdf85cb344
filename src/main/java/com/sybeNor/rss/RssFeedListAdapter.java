/*
 * Binds each row from an RssFeedSettings every time the row is shown, so a change to a feed
 * appears once the list rebinds its rows.
 */
package com.sybeNor.rss;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybeNor.DroiDownloader;
import com.sybeNor.R;
import com.sybeNor.util.ArrayAdapter;

import java.util.List;

/** Rows of the feed list: name, a spinner while loading, new/total counts and the last check. */
public class RssFeedListAdapter extends ArrayAdapter<RssFeedSettings> {

	public RssFeedListAdapter(Context context, List<RssFeedSettings> objects) {
		super(context, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused whole; every view in it is set again below, so nothing from the
		// previous feed stays.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.rssfeed_row, parent, false);
		RssFeedSettings feed = getItem(position);
		Context ctx = getContext();

		TextView titleView = (TextView) row.findViewById(R.id.rssfeed_title);
		TextView statusView = (TextView) row.findViewById(R.id.rssfeed_status);
		TextView dateView = (TextView) row.findViewById(R.id.rssfeed_date);
		titleView.setText(feed.getName());
		// status 1 = loading, 3 = the last load failed
		row.findViewById(R.id.feed_loading).setVisibility(feed.getCurrentStatus() == 1 ? View.VISIBLE : View.GONE);
		if (feed.getCurrentStatus() == 3)
			statusView.setText(R.string.download_error);
		else
			statusView.setText(ctx.getString(R.string.news_and_total, feed.getNewCount(), feed.getTotal()));
		dateView.setText(ctx.getString(R.string.last_updated, feed.getLastTime()));

		// Skin colours are applied on every bind, unlike the file rows, so recycled rows also pick
		// up the current colours.
		DroiDownloader.getInstance().setSkinTitleTextColor(titleView);
		DroiDownloader.getInstance().setSkinDetailsTextColor(statusView);
		DroiDownloader.getInstance().setSkinDetailsTextColor(dateView);
		return row;
	}
}
