/*
 * Turns RoomUserInfo entries into rows of the layout passed to the constructor. Each row shows a
 * rank badge chosen by position, rich-level and VIP badges looked up through UserLevelUtils, the
 * nickname, and the consume amount.
 */
package com.welvidor.natives.ivp.chatroom.adapter;

import air.ivp.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvidor.natives.ivp.chatroom.RoomUserInfo;
import com.welvidor.natives.ivp.util.UserLevelUtils;

import java.util.List;

/**
 * 房间贡献队列
 */
public class FansListAdapter extends ArrayAdapter<RoomUserInfo>{
	
	private int mResource;
	
	/**
	 * Ten rank badges, where index i is the badge for row i, so the first row shows rank 1.
	 */
	private static int[] rankingList = new int[] { 
		R.drawable.a_rankinlist_1, R.drawable.a_rankinlist_2, R.drawable.a_rankinlist_3,
		R.drawable.a_rankinlist_4, R.drawable.a_rankinlist_5, R.drawable.a_rankinlist_6,
		R.drawable.a_rankinlist_7, R.drawable.a_rankinlist_8, R.drawable.a_rankinlist_9,
		R.drawable.a_rankinlist_10 };

	public FansListAdapter(Context context, int textViewResourceId, List<RoomUserInfo> objects) {
		super(context, textViewResourceId, objects);
		mResource=textViewResourceId;
	}

	@Override
	public void add(RoomUserInfo object) {
		super.add(object);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		
		//加载新界面到这个函数的布局
		View view = inflate.inflate(mResource , null);
		
		RoomUserInfo msgItem = getItem(position);
		
		ImageView fansOrder = (ImageView) view.findViewWithTag("fans_order");
		fansOrder.setImageResource(rankingList[position]);
		
		ImageView fansLevel = (ImageView) view.findViewWithTag("fans_level");
		fansLevel.setImageResource(UserLevelUtils.getRichLevelDrawableID(msgItem.getRichLevel()));
		
		ImageView fansVip = (ImageView) view.findViewWithTag("fans_vip");
		// The VIP image is set only for a positive VIP level; otherwise the row keeps whatever the
		// layout provides.
		if (msgItem.getVip() > 0) {
			fansVip.setImageResource(UserLevelUtils.getVipLevelDrawableID(msgItem.getVip()));
		}
		
		TextView fansName = (TextView) view.findViewWithTag("fans_name");
		fansName.setText(msgItem.getNickname());
		
		TextView fansConsume = (TextView) view.findViewWithTag("fans_consume");
		fansConsume.setText(String.valueOf(msgItem.getConsume()));
		
		return view;
	}
}
