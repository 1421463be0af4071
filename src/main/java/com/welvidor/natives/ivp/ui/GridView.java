/*
 * Changes only how the grid measures its height.
 */
package com.welvidor.natives.ivp.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 不滚动的GridView：按全部内容的高度测量，可放在滚动的页面里。
 */
public class GridView extends android.widget.GridView {

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting by 2 keeps the size inside the 30 bits a MeasureSpec leaves beside its mode;
		// AT_MOST with this limit yields the height of every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
