/*
 * Shows one Torrent in a list row. The constructor inflates torrent_row into this layout and binds
 * it through setData. The first bind caches the child views in a ViewHolder, hooks up the
 * more-actions button and applies skin colours. Every bind after that rewrites all text, progress
 * and visibility, so nothing from the previous item remains.
 */
package com.sybeNor;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Row for one torrent or HTTP download, which TorrentListAdapter reuses through setData. The
 * more-actions listener reads mTorrent when it fires, so a reused row reports the item it shows.
 */
public class TorrentListView extends LinearLayout
{
	/**
	 * The item currently bound; replaced on each setData.
	 */
	private Torrent mTorrent;

	/**
	 * Package-visible, and read only when the button is clicked.
	 */
	OnTorrentItemClickedListener clickedListener = null;

	private ViewHolder views;

	public TorrentListView(Context context, Torrent torrent, boolean showDetails, OnTorrentItemClickedListener listener)
	{
		super(context);
		clickedListener = listener;

		// Inflated without a parent and then added as this layout's only child, so findViewById in
		// setData finds the row's views.
		addView(inflate(context, R.layout.torrent_row, null));
		setData(torrent, showDetails);
	}

	/** Rebinds every field, because rows are reused. The flag is always true and changes nothing. */
	public void setData(Torrent torrent, boolean showDetails)
	{
		mTorrent = torrent;

		// View lookup, listener setup and skin colours happen only on the first bind.
		if (views == null)
		{
			views = new ViewHolder();
			views.name = (TextView) findViewById(R.id.name);
			views.progressSize = (TextView) findViewById(R.id.progress_size);
			views.etaRatio = (TextView) findViewById(R.id.progress_eta_ratio);
			views.progressBar = (ProgressBar) findViewById(R.id.progressbar);
			views.peers = (TextView) findViewById(R.id.progress_peers);
			views.speed = (TextView) findViewById(R.id.progress_speed);
			views.moreActions = (ImageButton) findViewById(R.id.more_actions);
			// A focusable button inside a list row keeps the row itself from receiving item
			// clicks, so focus is turned off.
			views.moreActions.setFocusable(false);
			views.moreActions.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickedListener != null)
					{
						clickedListener.onTorrentItemClickedListener(mTorrent);
					}
				}
			});

			DroiDownloader.getInstance().setSkinTitleTextColor(views.name);
			DroiDownloader.getInstance().setSkinImageButtonBackground(views.moreActions);
			DroiDownloader.getInstance().setSkinDetailsTextColor(views.progressSize);
			DroiDownloader.getInstance().setSkinDetailsTextColor(views.etaRatio);
			DroiDownloader.getInstance().setSkinDetailsTextColor(views.peers);
			DroiDownloader.getInstance().setSkinDetailsTextColor(views.speed);
		}

		Context context = getContext();
		boolean http = torrent.isHttp();
		// Truncated to a whole percent, e.g. 0.996 gives 99. The same value feeds the size text
		// and the bar.
		int percent = (int) (torrent.getPartDone() * 100);

		views.name.setText(torrent.getName());
		views.progressSize.setText(context.getString(R.string.status_size1,
				MyUtils.fileSizeToString(torrent.getDownloadedEver()), MyUtils.fileSizeToString(torrent.getTotalSize()), percent));
		views.progressBar.setProgress(percent);

		// Status first, then the time left while downloading, or the share ratio of a torrent.
		String text = context.getString(torrent.getStatusCode().getTextId(http));
		if (torrent.getErrorRetry() > 0)
		{
			// e.g. after two failed tries, the retry text with 2 follows the status.
			text += " " + context.getString(R.string.error_retry, torrent.getErrorRetry());
		}
		if (torrent.getStatusCode() == TorrentStatus.Downloading)
		{
			// A known ETA of 65 seconds is shown by formatElapsedTime as "01:05".
			text += "  " + (torrent.getEta() >= 0 ? context.getString(R.string.status_eta, DateUtils.formatElapsedTime(torrent.getEta()))
					: context.getString(R.string.status_unknowneta));
		}
		else if (!http)
		{
			// Http rows that are not downloading show the status alone.
			text += "  " + context.getString(R.string.status_ratio, torrent.getRatio());
		}
		views.etaRatio.setText(text);

		// HTTP downloads have no peers.
		if (http)
		{
			views.peers.setVisibility(GONE);
		}
		else
		{
			views.peers.setText(context.getString(R.string.status_peers, torrent.getPeersConnected(), torrent.getPeersTotal()));
			// Set back to visible because a reused row may last have shown an http item.
			views.peers.setVisibility(VISIBLE);
		}
		// Both rates are in bytes per second and use the file-size text, e.g. 1536 shows as 1.5KB.
		views.speed.setText(context.getString(R.string.status_speed_down, MyUtils.fileSizeToString(torrent.getRateDownload()))
				+ "  " + context.getString(R.string.status_speed_up, MyUtils.fileSizeToString(torrent.getRateUpload())));
	}

	public interface OnTorrentItemClickedListener
	{
		void onTorrentItemClickedListener(Torrent torrent);
	}

	/**
	 * Caches the child views so that later binds skip findViewById.
	 */
	private static class ViewHolder
	{
		TextView name;

		TextView progressSize;

		TextView etaRatio;

		ProgressBar progressBar;

		TextView peers;

		TextView speed;

		ImageButton moreActions;
	}
}
