/*
 * Draws a row of page dots, using the highlight bitmap for the current page and the normal one for
 * the rest. The row is centred on the screen width and drawn at the top of the view. addPagePoint
 * sets the page count and current page without redrawing, so a later invalidate or toPagePoint is
 * needed; toPagePoint changes the current page and requests a redraw.
 */
package com.welvidor.natives.ivp.ui;

import air.ivp.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * the dot indicates current page
 */
public class PageControlView extends View {

	private Paint paint;
	private int bitmapWidth;
	private int currentPage = 0;
	private int totalPage = 0;
	private Bitmap bitmapNormal = null;
	private Bitmap bitmapHilite = null;

	/**
	 * Horizontal gap in pixels between neighbouring dots.
	 */
	private static final int pointerGap = 10;
	private int startX;
	private int totalWidth;
	private int screenW;

	public PageControlView(Context context) {
		this(context, null, 0);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PageControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bitmapNormal = BitmapFactory.decodeResource(getResources(), R.drawable.a_main_activity_banner_point_normal);
		bitmapHilite = BitmapFactory.decodeResource(getResources(), R.drawable.a_main_activity_banner_point_hiliht);
		// Spacing uses only the normal bitmap's width, so the highlight dot is placed as if it
		// were the same width.
		bitmapWidth = bitmapNormal.getWidth();

		paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		// Centring uses the full display width rather than this view's measured width.
		screenW = displayMetrics.widthPixels;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void addPagePoint(int number, int current) {
		totalPage = number;
		currentPage = current;
	}

	public void toPagePoint(int nextOrPre) {
		currentPage = nextOrPre;
		totalWidth = bitmapWidth * totalPage + (totalPage - 1) * pointerGap;
		startX = (screenW - totalWidth) / 2;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With dots 20 pixels wide, 3 pages and a 720-pixel screen: totalWidth = 3*20 + 2*10 = 80
		// and startX = 320, so dots land at x 320, 350 and 380.
		totalWidth = bitmapWidth * totalPage + (totalPage - 1) * pointerGap;
		startX = (screenW - totalWidth) / 2;
		// With totalPage 0 the loop draws nothing, and a currentPage outside the range highlights
		// no dot.
		for (int i = 0; i < totalPage; i++) {
			canvas.drawBitmap(currentPage == i ? bitmapHilite : bitmapNormal, startX + (bitmapWidth + pointerGap) * i,
					0, paint);
		}
	}
}
