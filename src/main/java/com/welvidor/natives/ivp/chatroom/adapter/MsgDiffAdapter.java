/*
 * Supplies page views for a paging container. Both the item count and the view-type count equal
 * the page count given at construction, and each position is its own view type. Position 0
 * inflates the public message view, 1 the private message view, and 2 the fans ranking view.
 * curView records the type of the view most recently inflated.
 */
package com.welvidor.natives.ivp.chatroom.adapter;

import air.ivp.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MsgDiffAdapter extends BaseAdapter {
	
	/**
	 * Static, so constructing any adapter changes the count seen by every instance.
	 */
	private static int VIEW_CNT = 2;
	private LayoutInflater mInflater;
	private int curView;
	
	public MsgDiffAdapter(Context context, int pagecnt)
	{
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		VIEW_CNT = pagecnt;
	}
	
	public int getItemViewType(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return VIEW_CNT;
    }
	
	private static final int VIEW1 = 0;
    private static final int VIEW2 = 1;
    private static final int VIEW3 = 2;
    private static final int VIEW_MAX_COUNT = 3;

	@Override
	public int getCount() {
		return VIEW_CNT;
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
		
		int viewType = getItemViewType(position);

        // A non-null convertView is returned unchanged, because its position, and so its type,
        // already matches.
        if (convertView == null) {
            // Updated only when a view is inflated, not when one is reused.
            setCurView(viewType);
            switch (viewType) {
                case VIEW1:
                	convertView = mInflater.inflate(R.layout.a_pub_msg_view, null);
                    break;

                case VIEW2:
                	convertView = mInflater.inflate(R.layout.a_pri_msg_view, null);
                    break;

                case VIEW3:
                	convertView = mInflater.inflate(R.layout.a_room_fans_rank_view, null);
                    break;
            }
        }
		return convertView;
	}
	
	public int getCurView() {
		return curView;
	}

	public void setCurView(int curView) {
		this.curView = curView;
	}

}
