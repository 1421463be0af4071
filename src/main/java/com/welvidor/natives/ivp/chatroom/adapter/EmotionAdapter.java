/*
 * Maps each drawable resource id in the list to one grid cell. The ImageView is created on first
 * use and reused after that, centered inside with padding, and given the image for the id at that
 * position. getItem returns the resource id, while getItemId returns the position.
 */
package com.welvidor.natives.ivp.chatroom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * 表情页的格子：每格一个表情图片。
 */
public class EmotionAdapter extends BaseAdapter {

	private Context mContext;
	private List<Integer> mImageIds;

	public EmotionAdapter(Context context, List<Integer> imageIds) {
		mContext = context;
		mImageIds = imageIds;
	}

	@Override
	public int getCount() {
		return mImageIds.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Padding is 4 dp in pixels: density 1.5 gives 6 px and 2.0 gives 8 px. The cast
			// truncates, so density 1.33 gives 5 px.
			int pad = (int) (4 * mContext.getResources().getDisplayMetrics().density);
			imageView.setPadding(pad, pad, pad, pad);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageResource(mImageIds.get(position));
		return imageView;
	}
}
