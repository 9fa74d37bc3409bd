/*
 * Base for list adapters over a List held by reference. It supplies the count and items from that
 * list, a shared inflater and a compact flag, while subclasses build the rows. Changes to the list
 * show up after notifyDataSetChanged.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class SimpleListAdapter<T> extends BaseAdapter {

	private final Context context;
	private final List<T> items;
	private final LayoutInflater inflater;
	private final boolean compact;

	public SimpleListAdapter(Context context, List<T> items) {
		// Compact defaults to false.
		this(context, items, false);
	}

	public SimpleListAdapter(Context context, List<T> items, boolean compact) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(this.context);
		this.compact = compact;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		// Position must be within 0 to size − 1, or List.get throws IndexOutOfBoundsException.
		return items.get(position);
	}

	protected boolean isCompact() {
		return compact;
	}

	@Override
	public long getItemId(int position) {
		// Every item id is 0, so ids do not tell rows apart.
		return 0;
	}

	protected LayoutInflater getInflater() {
		return inflater;
	}

	/**
	 * Both visibility defaults return GONE; subclasses can override either one.
	 */
	protected int getDefaultVisibility() {
		return View.GONE;
	}

	protected int getFallbackVisibility() {
		return View.GONE;
	}
}
