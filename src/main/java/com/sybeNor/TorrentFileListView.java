/*
 * Reusable row for one TorrentFile, showing a checkbox, the name, the downloaded and total size
 * with progress, a priority icon and a more-actions button. The constructor inflates
 * torrentfile_row and binds the first file; the adapter calls setData again to point the same view
 * at another file. mFile holds the file bound most recently. The checkbox and button callbacks
 * read mFile when the event happens, so a recycled row reports its current file.
 */
package com.sybeNor;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TorrentFileListView extends LinearLayout
{
	private TorrentFile mFile;

	private TorrentFileListAdapter adapter;
	
	/**
	 * If this is null at the first bind, no click handler is put on the more-actions button.
	 */
	OnTorrentFileClickedListener clickedListener = null;

	private ViewHolder views;

	public TorrentFileListView(Context context, TorrentFileListAdapter adapter, TorrentFile file, boolean initialyChecked,
			OnTorrentFileClickedListener listener)
	{
		super(context);
		this.adapter = adapter;
		clickedListener = listener;
		
		addView(inflate(context, R.layout.torrentfile_row, null));
		setData(file, initialyChecked);
	}

	public void setData(TorrentFile file, boolean initialyChecked)
	{
		mFile = file;

		// View lookup, the button's listener and skin colours happen only on the first bind. Later binds
		// only refresh the checked state, the text and the priority icon.
		if (views == null)
		{
			views = new ViewHolder();
			views.check = (CheckBox) findViewById(R.id.check);
			views.name = (TextView) findViewById(R.id.name);
			views.progressSize = (TextView) findViewById(R.id.progress_size);
			views.priorityView = (ImageView) findViewById(R.id.priority);
			views.moreActions = (ImageButton) findViewById(R.id.more_actions);
			// Keeps the button from taking focus inside the row.
			views.moreActions.setFocusable(false);
			if (clickedListener != null)
			{
				// The button itself is passed as the anchor view.
				views.moreActions.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (clickedListener != null)
						{
							clickedListener.onTorrentFileClickedListener(mFile, views.moreActions);
						}
					}
				});
			}

			DroiDownloader.getInstance().setSkinTitleTextColor(views.name);
			DroiDownloader.getInstance().setSkinImageButtonBackground(views.moreActions);
			DroiDownloader.getInstance().setSkinDetailsTextColor(views.progressSize);
		}

		// The checked state is set while no listener is attached, so the state of the file being
		// bound is not reported to the adapter.
		views.check.setOnCheckedChangeListener(null);
		views.check.setChecked(initialyChecked);
		views.check.setOnCheckedChangeListener(itemSelection);

		views.name.setText(file.getName());
		views.progressSize.setText(file.getDownloadedAndTotalSizeText() + "(" + file.getProgressText() + ")");

		// Only the four named priorities set an icon; any other value leaves the icon from an
		// earlier bind.
		switch (file.getPriority())
		{
			case Off:
				views.priorityView.setImageResource(R.drawable.icon_priority_off);
				break;
			case Low:
				views.priorityView.setImageResource(R.drawable.icon_priority_low);
				break;
			case Normal:
				views.priorityView.setImageResource(R.drawable.icon_priority_normal);
				break;
			case High:
				views.priorityView.setImageResource(R.drawable.icon_priority_high);
				break;
			default:
				break;
		}
	}

	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			adapter.itemChecked(mFile, isChecked);
		}
	};

	/**
	 * Callback for the more-actions button; it receives the file bound at click time and the
	 * button as the anchor view.
	 */
	public interface OnTorrentFileClickedListener
	{
		void onTorrentFileClickedListener(TorrentFile file, View anchor);
	}
	
	/**
	 * Caches the child views so rebinding does not repeat findViewById; it is created on the first
	 * setData.
	 */
	private static class ViewHolder
	{
		CheckBox check;

		TextView name;

		TextView progressSize;

		ImageView priorityView;

		ImageButton moreActions;
	}
}
