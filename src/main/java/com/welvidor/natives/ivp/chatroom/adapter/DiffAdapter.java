/*
 * Wraps a list of already-built views as an adapter. getView returns the stored view for a
 * position and ignores convertView, while getItem and getItemId both return the position itself.
 * The list is held by reference, so later changes to it show up in getCount.
 */
package com.welvidor.natives.ivp.chatroom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 把已建好的一组页面交给 ViewFlow；每页自成一类，不会互相复用。
 */
public class DiffAdapter extends BaseAdapter {

	private List<View> mViews;

	public DiffAdapter(Context context, List<View> views) {
		mViews = views;
	}

	/**
	 * Each position reports its own view type, and the type count equals the list size, with a
	 * floor of 1 because Android requires a positive count. A recycling container therefore never
	 * offers one page's view as convertView for another.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return Math.max(1, mViews.size());
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mViews.get(position);
	}
}
