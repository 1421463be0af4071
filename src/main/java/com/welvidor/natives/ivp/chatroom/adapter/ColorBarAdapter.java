/*
 * Lists the entries of ChatEmotion.COLORBARTITLE, one a_color_item row per entry, with the title
 * shown in the row's "colorbar_text" TextView.
 */
package com.welvidor.natives.ivp.chatroom.adapter;

import air.ivp.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvidor.natives.ivp.chatroom.ChatEmotion;

public class ColorBarAdapter extends BaseAdapter {
	
	public Context mCtx;
	
	public ColorBarAdapter(Context context)
	{
		mCtx = context;
	}
	
	@Override
	public int getCount() {
		return ChatEmotion.COLORBARTITLE.length;
	}

	@Override
	public Object getItem(int position) {
		return ChatEmotion.COLORBARTITLE[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A fresh row is inflated on every call; convertView is never reused.
		View view  = ((LayoutInflater) mCtx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.a_color_item, null);
		
		TextView txview = (TextView) view.findViewWithTag("colorbar_text");
		
		txview.setText(ChatEmotion.COLORBARTITLE[position]);

		return view;
	}

}
