/*
 * Replaces the gallery's fling handling with one simulated arrow-key press per swipe.
 */
package com.welvidor.natives.ivp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 一次只滑动一项的Gallery：快速滑动时模拟方向键，避免每经过一项都触发 onItemSelected。
 */
public class Gallery extends android.widget.Gallery {

	public Gallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// 手指向右滑动显示上一项，向左显示下一项
		int kEvent = e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT
				: KeyEvent.KEYCODE_DPAD_RIGHT;
		// Equal start and end x fall to KEYCODE_DPAD_RIGHT, the next item; returning true skips
		// the base fling.
		onKeyDown(kEvent, null);
		return true;
	}
}
