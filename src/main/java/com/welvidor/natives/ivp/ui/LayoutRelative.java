/*
 * Claims sideways drags for a listener. onInterceptTouchEvent starts intercepting once movement
 * passes the touch slop mostly horizontally. From then on, onTouchEvent feeds the GestureDetector,
 * whose onScroll forwards distances until an up or cancel calls doOnRelease.
 */
package com.welvidor.natives.ivp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * 主内容区：拦截水平拖动并交给 OnScrollsListener（用来拉出左右菜单）；
 * 从 specView（首页 banner）上开始的触摸不拦截，让它自己滑动。
 */
public class LayoutRelative extends RelativeLayout {

	public interface OnScrollsListener {
		void doOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		void doOnRelease();
	}

	private View mSpecView;
	private OnScrollsListener mListener;
	private GestureDetector mGestureDetector;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/** 本次触摸从 specView 上开始 */
	private boolean mOnSpecView;
	/** 已识别为水平拖动 */
	private boolean mDragging;

	public LayoutRelative(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mDragging && mListener != null) {
					mListener.doOnScroll(e1, e2, distanceX, distanceY);
				}
				return mDragging;
			}
		});
		// With long press enabled, a finger held still before moving would stop the detector from
		// reporting scrolls.
		mGestureDetector.setIsLongpressEnabled(false);
	}

	public void setSpecView(View view) {
		mSpecView = view;
	}

	public void setOnScrollListener(OnScrollsListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			mOnSpecView = isOnSpecView(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mOnSpecView && !mDragging) {
				float dx = Math.abs(ev.getX() - mDownX);
				float dy = Math.abs(ev.getY() - mDownY);
				// Example with a slop of 16: a move of dx 20, dy 10 starts the drag, while dx 20,
				// dy 25 does not, leaving vertical scrolling to the child.
				if (dx > mTouchSlop && dx > dy) {
					mDragging = true;
				}
			}
			break;
		}
		if (!mOnSpecView) {
			// The detector also sees events before the drag is recognized, so it already holds the
			// down event when onScroll starts forwarding.
			mGestureDetector.onTouchEvent(ev);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}
		mGestureDetector.onTouchEvent(ev);
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
			if (mListener != null) {
				mListener.doOnRelease();
			}
		}
		return true;
	}

	private boolean isOnSpecView(MotionEvent ev) {
		if (mSpecView == null || !mSpecView.isShown()) {
			return false;
		}
		int[] loc = new int[2];
		int[] me = new int[2];
		mSpecView.getLocationOnScreen(loc);
		getLocationOnScreen(me);
		// Event coordinates are relative to this layout, so adding its screen position lets them
		// be compared with the spec view's screen rectangle; the right and bottom edges count as
		// outside.
		float x = ev.getX() + me[0];
		float y = ev.getY() + me[1];
		return x >= loc[0] && x < loc[0] + mSpecView.getWidth()
				&& y >= loc[1] && y < loc[1] + mSpecView.getHeight();
	}
}
