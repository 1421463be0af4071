/*
 * Gallery that moves one item per fling and auto-advances on a repeating Handler timer. The timer
 * is built in the constructor but runs only after startBannerTimer is called; a press pauses it,
 * and release or cancel restarts it.
 */
package com.welvidor.natives.ivp.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class BannerGallery extends Gallery {
	private Handler mHandler = null;

	private Runnable mRunnable = null;

	private long delayMillis = 3000;

	public BannerGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addBannerTimer();
	}

	public BannerGallery(Context context) {
		this(context, null);
	}

	public BannerGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * True when the finger moved right, e.g. e1 at x=100 and e2 at x=300, which onFling maps to
	 * the left key.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int kEvent;
		if (isScrollingLeft(e1, e2)) {
			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		// A single key step takes the place of velocity-based scrolling.
		onKeyDown(kEvent, null);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			stopBannerTimer();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			startBannerTimer();
		}
		return super.onTouchEvent(event);
	}

	private void addBannerTimer() {
		mHandler = new Handler();
		mRunnable = new Runnable() {
			@Override
			public void run() {
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				mHandler.postDelayed(this, delayMillis);
			}
		};
	}

	public void startBannerTimer() {
		// Removing first keeps at most one pending runnable, since it reposts itself every
		// delayMillis.
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, delayMillis);
	}

	public void stopBannerTimer() {
		mHandler.removeCallbacks(mRunnable);
	}

}
