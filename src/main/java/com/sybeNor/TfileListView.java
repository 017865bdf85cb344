/*
 * Row view for one TfileItem. It inflates the tfile_row layout, fills in the title and size,
 * applies the skin text colours, and reports checkbox toggles to the owning adapter.
 */
package com.sybeNor;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TfileListView extends LinearLayout
{
	private TfileItem result;
	private TfileListAdapter adapter;

	public TfileListView(Context context, TfileListAdapter adapter, TfileItem result, boolean initialyChecked)
	{
		super(context);

		this.adapter = adapter;
		this.result = result;

		addView(inflate(context, R.layout.tfile_row, null));

		setData(result, initialyChecked);
	}

	/**
	 * Runs once per row, because the adapter builds a fresh view each time. The checked state is
	 * set before the listener is attached, so the starting state is not reported to the adapter.
	 */
	private void setData(TfileItem result, boolean initialyChecked)
	{
		
		CheckBox check = (CheckBox) findViewById(R.id.result_check);
		check.setChecked(initialyChecked);
		check.setOnCheckedChangeListener(itemSelection);

		TextView dateView = (TextView) findViewById(R.id.result_date);
		TextView titleView = (TextView) findViewById(R.id.result_title);
		TextView sizeView = (TextView) findViewById(R.id.result_size);
		ImageView iconView = (ImageView) findViewById(R.id.result_icon);

		titleView.setText((result.getTitle()));
		
		// A positive size shows the formatted size and hides the icon; a size of 0 or less hides
		// the size text and leaves the icon visible.
		if (result.getSize() > 0)
		{
			sizeView.setText(MyUtils.fileSizeToString(result.getSize()));
			iconView.setVisibility(ImageView.INVISIBLE);
		}
		else
		{
			sizeView.setVisibility(ImageView.INVISIBLE);
		}

		DroiDownloader.getInstance().setSkinTitleTextColor(titleView);
		DroiDownloader.getInstance().setSkinDetailsTextColor(sizeView);
		DroiDownloader.getInstance().setSkinDetailsTextColor(dateView);
	}

	/**
	 * Reports the item captured at construction, together with the new checked state.
	 */
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			adapter.itemChecked(result, isChecked);
		}
	};
}
