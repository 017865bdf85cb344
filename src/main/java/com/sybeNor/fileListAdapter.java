/*
 * Builds the file browser's list rows from a List of File. getView reuses a recycled row when one
 * is given, picks the icon by testing the File itself, and shows the size through
 * MyUtils.fileSizeToString.
 */
package com.sybeNor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybeNor.util.ArrayAdapter;

import java.io.File;
import java.util.List;

/**
 * The file browser's rows: an icon by kind (folder, .torrent, media, other), the name, and the size
 * of a file (empty for a folder).
 */
public class fileListAdapter extends ArrayAdapter<File>
{
	public fileListAdapter(Context context, List<File> files)
	{
		super(context, files);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
		{
			// Skin text colours are set only on a newly inflated row; a recycled row keeps the
			// colours it got when it was made.
			row = LayoutInflater.from(getContext()).inflate(R.layout.file_row, parent, false);
			DroiDownloader.getInstance().setSkinTitleTextColor((TextView) row.findViewById(R.id.file_title));
			DroiDownloader.getInstance().setSkinDetailsTextColor((TextView) row.findViewById(R.id.file_info));
		}

		File file = getItem(position);
		ImageView icon = (ImageView) row.findViewById(R.id.file_icon_id);
		// The checks run in this order, so a folder named "x.torrent" still gets the folder icon.
		// The extension test lower-cases the name first, so "A.TORRENT" also matches.
		if (file.isDirectory())
			icon.setImageResource(R.drawable.folder);
		else if (file.getName().toLowerCase().endsWith(".torrent"))
			icon.setImageResource(R.drawable.fmt_bt);
		else if (MyUtils.isMediaFiles(file.getPath()))
			icon.setImageResource(R.drawable.fmt_media);
		else
			icon.setImageResource(R.drawable.fmt_unknown);

		((TextView) row.findViewById(R.id.file_title)).setText(file.getName());
		((TextView) row.findViewById(R.id.file_info)).setText(file.isDirectory() ? "" : MyUtils.fileSizeToString(file.length()));
		return row;
	}
}
