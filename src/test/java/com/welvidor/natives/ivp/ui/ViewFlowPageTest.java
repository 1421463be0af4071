/*
 * Checks that swiping a ViewFlow left advances the page counter of whichever panel is showing.
 * newFlow builds a flow of three clickable 480x200 pages through DiffAdapter, and swipeLeft feeds
 * it one synthetic drag gesture, then lets the snap finish. The counters are static fields of
 * RoomCommonData, so they carry over from the gift flow to the emoticon flow. isGiftFlipView must
 * be set before each swipe, because it picks which counter the flow writes.
 */
package com.welvidor.natives.ivp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import org.robolectric.RuntimeEnvironment;

import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.chatroom.ViewFlow.ViewFlow;
import com.welvidor.natives.ivp.chatroom.adapter.DiffAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gift and emoticon grids index their clicks by RoomCommonData.gift_current_page /
 * emo_current_page, so the flow must keep them on the page the user swiped to.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewFlowPageTest {

	@Test
	public void swipeKeepsCurrentPageOfTheShownPanel() {
		ViewFlow gifts = newFlow();
		RoomCommonData.isGiftFlipView = 1;
		gifts.setSelection(0);
		swipeLeft(gifts);
		assertEquals(1, RoomCommonData.gift_current_page);
		// After snapping to page 1 the flow has scrolled one page width: 1 × 480 = 480.
		assertEquals(480, gifts.getScrollX());
		swipeLeft(gifts);
		assertEquals(2, RoomCommonData.gift_current_page);

		ViewFlow emotions = newFlow();
		RoomCommonData.isGiftFlipView = 0;
		swipeLeft(emotions);
		assertEquals(1, RoomCommonData.emo_current_page);
		// The emoticon swipe leaves the gift counter at 2, so only the counter of the shown panel
		// moves.
		assertEquals(2, RoomCommonData.gift_current_page);
	}

	private ViewFlow newFlow() {
		Context context = RuntimeEnvironment.getApplication();
		List<View> pages = new ArrayList<View>();
		for (int i = 0; i < 3; i++) {
			View page = new View(context);
			page.setClickable(true); // like the grids, a page takes the touch first
			pages.add(page);
		}
		ViewFlow flow = new ViewFlow(context, null);
		flow.setAdapter(new DiffAdapter(context, pages));
		flow.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		flow.layout(0, 0, 480, 200);
		return flow;
	}

	private void swipeLeft(ViewFlow flow) {
		long t = SystemClock.uptimeMillis();
		// The finger travels from x=400 to x=100, 300 px leftward in four steps, which pulls the
		// next page in.
		float[] xs = { 400, 340, 250, 150, 100 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Every event shares the down time t and is spaced 40 ms apart, so the gesture spans
			// 160 ms. y=100 stays inside the 200 px height.
			MotionEvent e = MotionEvent.obtain(t, t + i * 40, action, xs[i], 100, 0);
			flow.dispatchTouchEvent(e);
			e.recycle();
		}
		// let the snap animation run to its end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Nothing draws the view here, so computeScroll is called by hand to copy the scroller's
		// final position into scrollX.
		flow.computeScroll();
	}
}
