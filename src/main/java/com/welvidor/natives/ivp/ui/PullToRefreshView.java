/*
 * Implements pull-to-refresh by moving one value, the header's top margin. Raising it from minus
 * the header height toward 0 slides the header in. Lowering it below that pushes the content up
 * until the footer, added last, shows. onInterceptTouchEvent sets mPullState on the first vertical
 * move, onTouchEvent moves the margin and picks the refresh on release, and the owner must call
 * onHeaderRefreshComplete or onFooterRefreshComplete to return to rest.
 */
package com.welvidor.natives.ivp.ui;

import air.ivp.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 下拉刷新、上拉加载更多：包住一个列表，在它上面加刷新头、下面加加载尾。
 * 头部平时用负的 topMargin 藏在上方，尾部在列表下方的可见区外；拖动时改 topMargin 把它们拉出来。
 * 列表在顶部时下拉 → onHeaderRefresh，在底部时上拉 → onFooterRefresh；没有监听的一端不刷新。
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View mHeaderView;
	private View mFooterView;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private ImageView mHeaderImage;
	private View mHeaderProgress;
	private ImageView mFooterImage;
	private View mFooterProgress;
	/** 被包住的列表（或ScrollView） */
	private View mContentView;

	private int mLastY;
	private int mPullState = PULL_NONE;
	private boolean mHeaderRefreshing;
	private boolean mFooterRefreshing;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		// Adding the header in the constructor makes it child 0, ahead of any children inflated
		// from XML.
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.a_refresh_header, this, false);
		mHeaderImage = (ImageView) mHeaderView.findViewWithTag("pull_to_refresh_image");
		mHeaderProgress = mHeaderView.findViewWithTag("pull_to_refresh_progress");
		mHeaderViewHeight = measureHeight(mHeaderView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// onFinishInflate runs after the XML children are added, so the footer lands after them;
		// the margin arithmetic in isFooterShown relies on the header, content, footer order.
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.a_refresh_footer, this, false);
		mFooterImage = (ImageView) mFooterView.findViewWithTag("pull_to_load_image");
		mFooterProgress = mFooterView.findViewWithTag("pull_to_load_progress");
		mFooterViewHeight = measureHeight(mFooterView);
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
		// Every child is checked, so with several lists or scroll views the last one becomes
		// mContentView; with none, no pull ever starts.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AdapterView || child instanceof ScrollView) {
				mContentView = child;
			}
		}
		resetHeader();
		resetFooter();
	}

	/** 布局里写了固定高度就用它，否则按内容测量 */
	private int measureHeight(View view) {
		// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed layout height skips
		// measuring; the views were inflated with this as parent, which keeps those params.
		int height = view.getLayoutParams().height;
		if (height > 0) {
			return height;
		}
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public int getFooterViewHeight() {
		return mFooterViewHeight;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// mLastY is still the down position here, so any nonzero distance since down counts,
			// with no touch slop; the first move in onTouchEvent then applies that same distance.
			return isRefreshViewScroll(y - mLastY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastY;
			mLastY = y;
			if (mPullState == PULL_DOWN) {
				// Example with a 60 px header: dragging 100 px down gives -60 + 50 = -10, so the
				// arrow stays down; at 120 px the margin reaches 0, the arrow flips, and release
				// will refresh.
				int topMargin = changeHeaderTopMargin(deltaY);
				mHeaderImage.setImageResource(topMargin >= 0 ? R.drawable.a_pull_refresh_arrow_up
						: R.drawable.a_pull_refresh_arrow_down);
			} else if (mPullState == PULL_UP) {
				// Pulling up lowers the same margin below -mHeaderViewHeight, scrolling the
				// content and footer into view together.
				int topMargin = changeHeaderTopMargin(deltaY);
				mFooterImage.setImageResource(isFooterShown(topMargin) ? R.drawable.a_pull_refresh_arrow_down
						: R.drawable.a_pull_refresh_arrow_up);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN) {
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else if (mPullState == PULL_UP) {
				if (isFooterShown(topMargin)) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			mPullState = PULL_NONE;
			break;
		}
		return mPullState != PULL_NONE || super.onTouchEvent(event);
	}

	/**
	 * 竖直拖动时判断是否由本控件接管：列表在顶部下拉，或在底部上拉，且那一端有监听、没在刷新。
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// Any refresh in progress blocks both ends until its completion method is called.
		if (mHeaderRefreshing || mFooterRefreshing || mContentView == null || deltaY == 0) {
			return false;
		}
		if (deltaY > 0 && mOnHeaderRefreshListener != null && isContentAtTop()) {
			mPullState = PULL_DOWN;
			return true;
		}
		if (deltaY < 0 && mOnFooterRefreshListener != null && isContentAtBottom()) {
			mPullState = PULL_UP;
			return true;
		}
		return false;
	}

	private boolean isContentAtTop() {
		if (mContentView instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) mContentView;
			View first = list.getChildAt(0);
			// An empty list counts as at the top; otherwise the first row must be position 0 and
			// not scrolled above the top padding.
			return first == null
					|| (list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop());
		}
		return mContentView.getScrollY() <= 0;
	}

	private boolean isContentAtBottom() {
		if (mContentView instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) mContentView;
			View last = list.getChildAt(list.getChildCount() - 1);
			// An empty list also counts as at the bottom, so with both listeners set, either
			// direction can start a pull.
			return last == null
					|| (list.getLastVisiblePosition() == list.getCount() - 1
							&& last.getBottom() <= list.getHeight() - list.getPaddingBottom());
		}
		// For a ScrollView, content 1000 px tall in a 400 px view is at the bottom once scrollY
		// reaches 600.
		View child = ((ScrollView) mContentView).getChildAt(0);
		return child == null || child.getMeasuredHeight() <= mContentView.getScrollY() + mContentView.getHeight();
	}

	/** 拉出的距离是手指移动的一半，手感更重 */
	private int changeHeaderTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		// The product is cast back to int, truncating toward zero on each event: from -60, a 1 px
		// move down gives -59.5, truncated to -59, while a 1 px move up gives -60.5, truncated to
		// -60.
		int topMargin = (int) (params.topMargin + deltaY * 0.5f);
		if (mPullState == PULL_DOWN && topMargin < -mHeaderViewHeight) {
			topMargin = -mHeaderViewHeight;
		} else if (mPullState == PULL_UP && topMargin > -mHeaderViewHeight) {
			topMargin = -mHeaderViewHeight;
		}
		setHeaderTopMargin(topMargin);
		return topMargin;
	}

	private boolean isFooterShown(int topMargin) {
		// Example: a margin of -110 with a 60 px header and a 50 px footer gives 110 >= 110, so
		// the footer is shown; -100 is not.
		return -topMargin >= mHeaderViewHeight + mFooterViewHeight;
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	private void headerRefreshing() {
		mHeaderRefreshing = true;
		setHeaderTopMargin(0);
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	/**
	 * 显示加载尾并通知加载下一页；也供列表滚到底时直接调用。正在刷新或没有监听时不触发。
	 */
	public void footerRefreshing() {
		if (mHeaderRefreshing || mFooterRefreshing || mOnFooterRefreshListener == null) {
			return;
		}
		mFooterRefreshing = true;
		// This margin hides the header and scrolls the full footer height into view, whether or
		// not the user pulled.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterImage.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		mOnFooterRefreshListener.onFooterRefresh(this);
	}

	/**
	 * Must be called, on the UI thread since it changes layout params, or mHeaderRefreshing stays
	 * true and every later pull is refused.
	 */
	public void onHeaderRefreshComplete() {
		mHeaderRefreshing = false;
		setHeaderTopMargin(-mHeaderViewHeight);
		resetHeader();
	}

	public void onFooterRefreshComplete() {
		mFooterRefreshing = false;
		setHeaderTopMargin(-mHeaderViewHeight);
		resetFooter();
	}

	private void resetHeader() {
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderImage.setImageResource(R.drawable.a_pull_refresh_arrow_down);
		mHeaderProgress.setVisibility(View.GONE);
	}

	private void resetFooter() {
		mFooterImage.setVisibility(View.VISIBLE);
		mFooterImage.setImageResource(R.drawable.a_pull_refresh_arrow_up);
		mFooterProgress.setVisibility(View.GONE);
	}
}
