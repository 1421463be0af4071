/*
 * Touch handling is split into two steps. onInterceptTouchEvent only decides, from the down point
 * and the touch slop, whether a horizontal drag has begun, and then takes the gesture from the
 * child views. onTouchEvent moves the scroll position, clamped between the first and last page,
 * and on release picks a page and calls snapToPage. snapToPage starts the Scroller, computeScroll
 * advances it frame by frame, and onScrollChanged passes each step to the indicator. After
 * setAdapter, pageShown is the only place that changes mCurrentPage; both setSelection and
 * snapToPage report through it.
 */
package com.welvidor.natives.ivp.chatroom.ViewFlow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.chatroom.adapter.DiffAdapter;

/**
 * 横向翻页控件：setAdapter 时一次建好全部页面，第 i 页位于 scrollX = i * 宽度。
 * 手指横向拖动跟随，松手按速度或位置停到一页；滚动时通知指示器 onScrolled，换页时通知
 * 指示器和 ViewSwitchListener 的 onSwitched。
 * 礼物页和表情页（DiffAdapter 的页面）换页时把当前页记到 RoomCommonData：
 * isGiftFlipView 为 1 记 gift_current_page，否则记 emo_current_page，格子点击按它取下标。
 */
public class ViewFlow extends ViewGroup {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/**
	 * Fling speed in pixels per second (computeCurrentVelocity uses 1000 ms) above which a release
	 * moves one page in the fling direction, even when less than half a page was dragged.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Adapter mAdapter;
	/**
	 * Page last passed to pageShown; onLayout uses it to realign the scroll after a size change.
	 */
	private int mCurrentPage = 0;
	private int mSideBuffer = 2;
	private FlowIndicator mIndicator;
	private ViewSwitchListener mViewSwitchListener;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMaximumVelocity;
	private float mLastMotionX;
	private float mDownX;
	private float mDownY;
	private boolean mDragging;

	public ViewFlow(Context context) {
		super(context);
		init();
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * 页面全部建好常驻，这里只记下来。
	 */
	public void setmSideBuffer(int buffer) {
		mSideBuffer = buffer;
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		removeAllViewsInLayout();
		for (int i = 0; i < adapter.getCount(); i++) {
			// All pages are added at once, in adapter order and full size, with a null
			// convertView. Child index therefore equals page index, which onLayout and pageShown
			// rely on. addViewInLayout avoids one layout request per child, and a single
			// requestLayout follows.
			addViewInLayout(adapter.getView(i, null, this), -1, generateDefaultLayoutParams(), true);
		}
		// 只回到第一页；当前页记录由随后的 setSelection 或滑动来做，建页时 isGiftFlipView 可能还没设好
		mCurrentPage = 0;
		scrollTo(0, 0);
		requestLayout();
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.setViewFlow(this);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mViewSwitchListener = listener;
	}

	public int getViewsCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	/**
	 * 直接跳到某页（无动画）。
	 */
	public void setSelection(int position) {
		if (getViewsCount() == 0) {
			return;
		}
		// With 5 pages, setSelection(9) goes to page 4 and setSelection(-1) goes to page 0.
		position = Math.max(0, Math.min(position, getViewsCount() - 1));
		// A running snap would keep overwriting scrollX in computeScroll, so it is stopped first.
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		// Before the first layout getWidth is 0, so this scrolls to 0. pageShown still records the
		// page, and onLayout then realigns the scroll to mCurrentPage * width.
		scrollTo(position * getWidth(), 0);
		pageShown(position);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every child is measured at exactly this view's width; unless the height spec is EXACTLY,
		// the tallest child sets the height.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : maxHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i spans i * width to (i + 1) * width, so with width 480 page 2 sits from 960 to
			// 1440.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Skipped while a snap is running, so the Scroller's target is not overridden
		// mid-animation.
		if (changed && mScroller.isFinished()) {
			// 宽度变了（包括第一次布局），当前页重新对齐
			scrollTo(mCurrentPage * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastMotionX = mDownX;
			// 上一次的吸附动画还在走，这次触摸直接接管
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// A drag starts only when horizontal travel passes the touch slop and exceeds vertical
			// travel, so taps and mostly vertical moves still reach the children.
			if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				// Resetting the last x here makes onTouchEvent scroll from the point where the
				// drag was recognized, so the slop distance does not show up as a jump.
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Returning true takes over the gesture: the child gets ACTION_CANCEL and later events go
		// to onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pages the event is not consumed.
		if (getViewsCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left gives a positive deltaX and a larger scrollX, toward later
			// pages. The clamp to 0 and (count - 1) * width allows no overscroll at either end.
			int deltaX = (int) (mLastMotionX - ev.getX());
			mLastMotionX = ev.getX();
			int maxScroll = (getViewsCount() - 1) * getWidth();
			int x = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
			scrollTo(x, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			int width = getWidth();
			// Nearest page by position: with width 480, scrollX 700 gives (700 + 240) / 480 = 1
			// and scrollX 730 gives 2.
			int page = width == 0 ? mCurrentPage : (getScrollX() + width / 2) / width;
			// A positive velocity is a rightward fling, toward earlier pages. From page 2 with
			// width 480 and scrollX 1100, the position gives page 2, and a fast rightward fling
			// turns it into page 1. If the position already fell back to page 1, it is left as is.
			if (velocityX > SNAP_VELOCITY && page >= mCurrentPage) {
				page = mCurrentPage - 1;
			} else if (velocityX < -SNAP_VELOCITY && page <= mCurrentPage) {
				page = mCurrentPage + 1;
			}
			snapToPage(page);
			// The tracker is recycled on every release or cancel; the next event obtains a new
			// one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToPage(int page) {
		// A fling past either end is clamped here, so page -1 becomes 0.
		page = Math.max(0, Math.min(page, getViewsCount() - 1));
		int dx = page * getWidth() - getScrollX();
		// Duration is 2 ms per pixel, capped at 500 ms: a 120 px snap takes 240 ms, and any snap
		// over 250 px takes 500 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 500));
		invalidate();
		// pageShown runs when the animation starts, so listeners see the new page before the
		// scroll ends.
		pageShown(page);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Keeps requesting frames until computeScrollOffset reports the animation done.
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			mIndicator.onScrolled(h, v, oldh, oldv);
		}
	}

	/**
	 * 记下当前页；页码变了才通知指示器和监听。
	 */
	private void pageShown(int page) {
		// The shared page index is written before the unchanged-page check, so it is refreshed
		// even when page already equals mCurrentPage.
		if (mAdapter instanceof DiffAdapter) {
			if (RoomCommonData.isGiftFlipView == 1) {
				RoomCommonData.gift_current_page = page;
			} else {
				RoomCommonData.emo_current_page = page;
			}
		}
		if (page == mCurrentPage) {
			return;
		}
		mCurrentPage = page;
		// Children were added in adapter order, so child index page is that page's view.
		View view = getChildAt(page);
		if (mIndicator != null) {
			mIndicator.onSwitched(view, page);
		}
		if (mViewSwitchListener != null) {
			mViewSwitchListener.onSwitched(view, page);
		}
	}
}
