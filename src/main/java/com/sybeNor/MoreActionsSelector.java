/*
 * Builds the popup once, in the constructor, from the quickactions layout. updateLabels swaps the
 * list's adapter, so it must be called before showLikePopDownMenu or the list is empty. On a tap,
 * the item listener dismisses the window first and then reports the position.
 */
package com.sybeNor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A pop-down list of labels shown under its anchor. A tap dismisses it and reports the index of the
 * label, in the order given to updateLabels.
 */
public class MoreActionsSelector
{
	private View mAnchor;

	private LabelSelectionListener mListener;

	private PopupWindow mWindow;

	private ListView mLabelsList;

	public MoreActionsSelector(View anchor, LabelSelectionListener listener)
	{
		mAnchor = anchor;
		mListener = listener;

		View root = LayoutInflater.from(anchor.getContext()).inflate(R.layout.quickactions, null);
		mLabelsList = (ListView) root.findViewById(R.id.labelsList);
		mLabelsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// mWindow is assigned after this listener is created. Clicks only arrive once the
				// window is shown, so mWindow is set by then.
				mWindow.dismiss();
				if (mListener != null)
				{
					mListener.onLabelSelected(position);
				}
			}
		});

		// The last argument makes the popup focusable, so its list takes touches and keys while it
		// is open.
		mWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// With a background, a touch outside the popup dismisses it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void updateLabels(List<String> labels)
	{
		mLabelsList.setAdapter(new ArrayAdapter<String>(mAnchor.getContext(), R.layout.list_item_label, labels));
	}

	public void showLikePopDownMenu()
	{
		mWindow.showAsDropDown(mAnchor);
	}

	public interface LabelSelectionListener
	{
		void onLabelSelected(int labelPosition);
	}
}
