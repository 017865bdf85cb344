/*
 * Keeps the list it is given (or an empty one) and serves it by position. add, remove and clear
 * change it and tell the list view at once; replace swaps in a copy.
 */
package com.sybeNor.util;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListAdapter over a List of items; subclasses build the rows in getView.
 * Items are found by equals(), which is identity for the row models.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter
{
	private Context mContext;
	private List<T> mObjects;

	public ArrayAdapter(Context context, List<T> objects)
	{
		mContext = context;
		// The caller's list is kept, not copied, so until replace() it is shared: adding through
		// the adapter changes the caller's list too.
		mObjects = (objects != null) ? objects : new ArrayList<T>();
	}

	public Context getContext()
	{
		return mContext;
	}

	@Override
	public int getCount()
	{
		return mObjects.size();
	}

	@Override
	public T getItem(int position)
	{
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are just positions, so they shift when items are added or removed.
		return position;
	}

	/** The index of the item, or -1 when it is not in the list. */
	public int getPosition(T item)
	{
		return mObjects.indexOf(item);
	}

	public void add(T item)
	{
		mObjects.add(item);
		notifyDataSetChanged();
	}

	public void remove(T item)
	{
		mObjects.remove(item);
		notifyDataSetChanged();
	}

	public void clear()
	{
		mObjects.clear();
		notifyDataSetChanged();
	}

	/** Replaces all items by a copy of the list, so the list may be one from getAllItems(). */
	public void replace(List<T> objects)
	{
		mObjects = new ArrayList<T>(objects);
		notifyDataSetChanged();
	}

	/** A copy of the items, safe to sort and hand back to replace(). */
	public List<T> getAllItems()
	{
		return new ArrayList<T>(mObjects);
	}
}
