/*
 * Wraps a PopupWindow holding a ListView whose PopAdapter reads the same mItems list that addItems
 * appends to. Items therefore show in insertion order, and a click reports that position to the
 * listener before the window closes.
 */
package com.welvidor.natives.ivp.ui;

import air.ivp.R;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 下拉菜单：PopupWindow 里的一列选项，点中一项先回调再关闭，点窗外关闭。
 */
public class PopMenu {

	public interface OnPopItemClickListener {
		void onItemClick(int index);
	}

	private Context mContext;
	private ArrayList<String> mItems = new ArrayList<String>();
	private PopupWindow mPopupWindow;
	private BaseAdapter mAdapter;
	private OnPopItemClickListener mListener;

	public PopMenu(Context context, int width) {
		mContext = context;
		View view = LayoutInflater.from(context).inflate(R.layout.a_popmenu, null);
		// The list is found by tag, not by id, so the popmenu_list tag must stay in a_popmenu.
		ListView listView = (ListView) view.findViewWithTag("popmenu_list");
		mAdapter = new PopAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (mListener != null) {
					mListener.onItemClick(position);
				}
				// The window closes whether or not a listener is set.
				mPopupWindow.dismiss();
			}
		});
		mPopupWindow = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 有背景才会响应窗外点击而关闭
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(true);
		// Focusable lets the popup receive key events, so the back key dismisses it.
		mPopupWindow.setFocusable(true);
	}

	/**
	 * Items are appended, never cleared, and duplicates are kept: after addItems of A and B, then
	 * of C, clicking C reports index 2.
	 */
	public void addItems(String[] items) {
		for (String item : items) {
			mItems.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}

	public void setOnPopItemClickListener(OnPopItemClickListener listener) {
		mListener = listener;
	}

	public void showAsDropDown(View anchor) {
		mPopupWindow.showAsDropDown(anchor);
	}

	private class PopAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflating with a null parent drops the item root's layout_ attributes; recycled
				// rows skip inflation and only get new text.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.a_popmenu_item, null);
			}
			TextView text = (TextView) convertView.findViewWithTag("popmenu_item");
			text.setText(mItems.get(position));
			return convertView;
		}
	}
}
