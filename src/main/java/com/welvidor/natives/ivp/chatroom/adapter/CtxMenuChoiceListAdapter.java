/*
 * Renders each menu string into a row inflated from the resource given at construction, reusing
 * convertView when the list offers one. The row layout must contain a TextView tagged
 * "chatroom_pop_item"; only its text is set, and the rest of the row stays as inflated.
 */
package com.welvidor.natives.ivp.chatroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * 聊天室昵称菜单（对Ta说、对Ta私聊、对Ta送礼）的行。
 */
public class CtxMenuChoiceListAdapter extends ArrayAdapter<String> {

	private int mResource;

	public CtxMenuChoiceListAdapter(Context context, int resource, String[] items) {
		super(context, resource, items);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		}
		TextView text = (TextView) convertView.findViewWithTag("chatroom_pop_item");
		text.setText(getItem(position));
		return convertView;
	}
}
