/*
 * Adds a checked state to ArrayAdapter. The three-argument getView looks the item up in the
 * selection and passes the result to the four-argument getView that subclasses write. checkItem
 * updates the set, then calls whichever listener the constructor was given.
 */
package com.sybeNor.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * An ArrayAdapter whose rows can be checked. The selection is kept by item identity and is
 * always updated before a listener is told, so listeners may call getSelected().
 */
public abstract class SelectableArrayAdapter<T> extends ArrayAdapter<T>
{
	public interface OnSelectedChangedListener
	{
		void onSelectedResultsChanged();
	}

	public interface OnSelectedChangedListenerEx
	{
		/** position is the adapter index of the changed item. */
		void onSelectedResultsChangedEx(int position, boolean selected);
	}

	/**
	 * An identity set: two distinct items that are equal by equals() are checked separately.
	 * Entries stay when an item leaves the list; getSelected skips them because it walks the list.
	 */
	private final Set<T> mSelected = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
	private OnSelectedChangedListener mListener = null;
	private OnSelectedChangedListenerEx mListenerEx = null;

	public SelectableArrayAdapter(Context context, List<T> objects)
	{
		super(context, objects);
	}

	public SelectableArrayAdapter(Context context, List<T> objects, OnSelectedChangedListener listener)
	{
		super(context, objects);
		mListener = listener;
	}

	public SelectableArrayAdapter(Context context, List<T> objects, OnSelectedChangedListenerEx listener)
	{
		super(context, objects);
		mListenerEx = listener;
	}

	public abstract View getView(int position, View convertView, ViewGroup parent, boolean selected);

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getView(position, convertView, parent, isItemChecked(getItem(position)));
	}

	/** The user (or a select all/none button) changed the item: the listener is told. */
	public void itemChecked(T item, boolean checked)
	{
		checkItem(item, checked, true);
	}

	/**
	 * With notify false only the set changes and no listener is called.
	 */
	public void checkItem(T item, boolean checked, boolean notify)
	{
		if (checked)
			mSelected.add(item);
		else
			mSelected.remove(item);
		if (!notify)
			return;
		if (mListener != null)
			mListener.onSelectedResultsChanged();
		if (mListenerEx != null)
			mListenerEx.onSelectedResultsChangedEx(getPosition(item), checked);
	}

	public boolean isItemChecked(T item)
	{
		return mSelected.contains(item);
	}

	/** The checked items in adapter order. */
	public List<T> getSelected()
	{
		// Costs one set lookup per row of the adapter.
		List<T> selected = new ArrayList<T>();
		for (int i = 0; i < getCount(); i++)
		{
			if (mSelected.contains(getItem(i)))
				selected.add(getItem(i));
		}
		return selected;
	}
}
