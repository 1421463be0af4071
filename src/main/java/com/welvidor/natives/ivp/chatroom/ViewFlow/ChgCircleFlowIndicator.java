/*
 * Draws a row of page dots for a ViewFlow, drawing the highlighted bitmap at the current page and
 * the normal bitmap everywhere else, with an optional pulsing circle around the second dot. The
 * ViewFlow reports scroll offsets through onScrolled, which wraps them into currentScroll, and
 * onDraw derives curPage from that offset only when it lands exactly on a page boundary.
 * showFadeCircle starts a background thread that steps frame up and down every 300 ms and posts
 * redraws while isDoing is true. Scrolling to exactly one page width stops the pulse, and
 * detaching or re-attaching the view pauses or restarts it. When fadeOutTime is positive, every
 * scroll restarts an AsyncTask countdown that ends in a fade-out animation hiding the view.
 */
package com.welvidor.natives.ivp.chatroom.ViewFlow;

import air.ivp.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ChgCircleFlowIndicator extends View implements FlowIndicator, Animation.AnimationListener{
	    private ViewFlow viewFlow;
	    /**
	     * Number of roughly 1 ms ticks FadeTimer counts before fading out; both constructors leave
	     * it at 0, which makes resetTimer do nothing.
	     */
	    private int fadeOutTime = 0;
	    
	    private static final int STYLE_STROKE = 0;
	    private static final int STYLE_FILL = 1;

	    private final Paint mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	    private final Paint mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	    
	    private Bitmap curBmp;
	    private Bitmap elseBmp;
	    /**
	     * Horizontal offset wrapped to the total width of all pages; 0 means the first page is
	     * exactly in place, the only state in which the pulse circle is drawn.
	     */
	    public int currentScroll = 0;
	    /**
	     * Width of one page, read from viewFlow; it can be 0 before layout, so onDraw checks it
	     * before dividing.
	     */
	    private int flowWidth = 0;
	    public Animation.AnimationListener animationListener = this;	
	    private int curBmpWdh = 0;
	    /**
	     * Extra radius added to bmpRadius for the pulse circle; the pulse thread moves it in steps
	     * of 3.
	     */
	    public int frame=0; //半径
	    /**
	     * Volatile because the pulse thread reads it in its loop condition while the UI thread
	     * clears it.
	     */
	    public volatile boolean isDoing = false;//控制半径变化，直至变为实心点
	    /**
	     * The pulse loop keeps running only while it is still this thread, so a second
	     * showFadeCircle call retires the older thread after its current sleep.
	     */
	    private volatile Thread pulseThread;
	    /**
	     * Remembers that a pulse was running at detach time so onAttachedToWindow can start it
	     * again.
	     */
	    private boolean pulsePaused = false;
	    /**
	     * Direction of the pulse (+1 growing, -1 shrinking), paired with cnt, which moves between
	     * 1 and 3.
	     */
	    public int flag=1;
	    public int cnt=1;
	    public int curPage = 0;
	    int wdhSep= 0;
	    /**
	     * Horizontal pitch of the dots; dot i is drawn at x = gapSep * i. For a 20 px bitmap:
	     * gapSep 50, bmpRadius 10, wdhSep 30.
	     */
	    int gapSep=0;
	    int bmpRadius = 0;
	    /**
	     * Page count used by onDraw and measureWidth while no ViewFlow has been set.
	     */
	    public int PAGECNT=0;
	    /**
	     * Code-created indicator: the active paint is filled and the inactive paint is stroked;
	     * the stroked inactive paint is the one used for the pulse circle.
	     */
	    public ChgCircleFlowIndicator(Context context) {
	            super(context);
	            
	            initColors(0xFFFFFFFF,0xFFF87B00, STYLE_FILL, STYLE_STROKE);
	    }
	    /**
	     * The XML constructor reads nothing from attrs; it uses fixed colours and styles and keeps
	     * the fade timer disabled.
	     */
	    public ChgCircleFlowIndicator(Context context, AttributeSet attrs) {
	            super(context, attrs);
	            int activeType = STYLE_FILL;
	            int activeColor = 0xFF626262;
	            int inactiveType = STYLE_STROKE;
	            int inactiveColor = 0xFFF87B00;
	            
	            fadeOutTime = 0;
	            initColors(activeColor, inactiveColor, activeType, inactiveType);
	    }
	    
	    private void initColors(int activeColor, int inactiveColor, int activeType, int inactiveType) {
	            switch (inactiveType) {
	            case STYLE_FILL:
	                    mPaintInactive.setStyle(Paint.Style.FILL);
	                    break;
	            case STYLE_STROKE:
	            default:
	                    mPaintInactive.setStyle(Paint.Style.STROKE);
	                    break;
	            }
	            mPaintInactive.setColor(inactiveColor);
	            mPaintInactive.setAntiAlias(true);
	            mPaintInactive.setDither(true);
	            
	            switch (activeType) {
	            case STYLE_STROKE:
	                    mPaintActive.setStyle(Paint.Style.STROKE);
	                    break;
	            case STYLE_FILL:
	            default:
	                    mPaintActive.setStyle(Paint.Style.FILL);
	                    break;
	            }
	            mPaintActive.setColor(activeColor);
	            
	            //选中页与其他页的圆点图片
	            curBmp = BitmapFactory.decodeResource(getResources(), R.drawable.a_msg_highlight);
	            elseBmp = BitmapFactory.decodeResource(getResources(), R.drawable.a_msg_normal);
	            // All spacing comes from the highlighted bitmap's width; elseBmp is placed at the
	            // same pitch whatever its own size.
	            curBmpWdh = curBmp.getWidth();
	            
	            wdhSep = curBmpWdh*3/2;
	            gapSep = curBmpWdh*5/2;
	            bmpRadius = curBmpWdh/2;
	    }
	    
	    
	    protected void onDraw(Canvas canvas) {
	            super.onDraw(canvas);
	                
	            final int count = this.viewFlow == null ? PAGECNT : viewFlow.getViewsCount();
	             
	            // curPage changes only on exact page boundaries, so during a swipe the highlight
	            // stays put. With flowWidth 480, a scroll of 960 gives page 2, while 500 leaves
	            // curPage unchanged.
	            if(flowWidth != 0 && currentScroll%flowWidth == 0)
	            	curPage = currentScroll / flowWidth;//这里currenScroll == 0 的时候进行了清零操作。
	            
	            // Centres the bitmaps vertically; with the default height of 2 * curBmpWdh, the
	            // top edge falls at curBmpWdh / 2.
	            int iPinHeight = (this.getMeasuredHeight() - curBmpWdh)/2;
	            
	            for (int iLoop = 0; iLoop < count; iLoop++) {
	            	if(iLoop== curPage)
	            		canvas.drawBitmap(curBmp, gapSep*iLoop, iPinHeight, null);
	            	else
	            		canvas.drawBitmap(elseBmp, gapSep*iLoop, iPinHeight, null);
	            }

	            //滑动过程中点->圆 背景闪烁
	            
				if (currentScroll == 0 && isDoing) {
					// The circle is centred on the second dot (x = gapSep + half a bitmap) with
					// radius bmpRadius + frame, so it swells and shrinks as the thread changes
					// frame.
					canvas.drawCircle(gapSep+curBmpWdh/2, this.getMeasuredHeight()/2,
							bmpRadius + frame, mPaintInactive);
				}
	    }

	    /**
	     * Left empty; page tracking is driven entirely by onScrolled.
	     */
	    public void onSwitched(View view, int position) {
	    }
	    /**
	     * Resets the fade countdown before attaching. flowWidth is taken at call time, so it is 0
	     * if the ViewFlow has not been laid out yet, until onScrolled refreshes it.
	     */
	    public void setViewFlow(ViewFlow view) {
	            resetTimer();
	            viewFlow = view;
	            flowWidth = viewFlow.getWidth();
	            invalidate();
	    }
	    /**
	     * Makes the view visible again after a fade-out hid it, then wraps the offset. For 3 pages
	     * of 480 px, h = 1500 gives 1500 % 1440 = 60. When the product is 0, the raw h is kept so
	     * the modulo never divides by zero.
	     */
	    public void onScrolled(int h, int v, int oldh, int oldv) {
	            setVisibility(View.VISIBLE);
	            resetTimer();
	            flowWidth = viewFlow.getWidth();
	            if(viewFlow.getViewsCount()*flowWidth != 0){
	            	currentScroll = h%(viewFlow.getViewsCount()*flowWidth);
	            }else{
	            	currentScroll = h;
	            }

	            
	            // Arriving exactly one page to the right stops the pulse: clearing isDoing ends
	            // the thread loop, and resetting frame, cnt and flag makes the next pulse start
	            // again from radius bmpRadius.
	            if(currentScroll == flowWidth){
	            	isDoing = false;
	            	frame = 0;
	            	cnt = 1;
	            	flag =1;
	            }
	            
	            invalidate();
	    }
	    
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	    }

	    /**
	     * In EXACTLY mode the parent's size wins. Otherwise (count * 3 - 1.5) is truncated before
	     * multiplying: 3 pages give 7.5, truncated to 7, so 140 px for a 20 px bitmap, enough for
	     * the last dot ending at 2 * 50 + 20 = 120.
	     */
	    private int measureWidth(int measureSpec) {
	            int result = 0;
	            int specMode = MeasureSpec.getMode(measureSpec);
	            int specSize = MeasureSpec.getSize(measureSpec);
	            if (specMode == MeasureSpec.EXACTLY) {
	                    result = specSize;
	            } else {
	                    final int count = this.viewFlow == null ? PAGECNT : viewFlow.getViewsCount();
	                    
	                    result = (int) (count * 3 -1.5)*curBmpWdh;
	                    if (specMode == MeasureSpec.AT_MOST) {
	                            result = Math.min(result, specSize);
	                    }
	            }
	            return result;
	    }

	    /**
	     * The default height is twice the bitmap width, capped by the parent in AT_MOST mode.
	     */
	    private int measureHeight(int measureSpec) {
	            int result = 0;
	            int specMode = MeasureSpec.getMode(measureSpec);
	            int specSize = MeasureSpec.getSize(measureSpec);
	            if (specMode == MeasureSpec.EXACTLY) {
	                    result = specSize;
	            } else {
	                    result = curBmpWdh * 2;
	                    if (specMode == MeasureSpec.AT_MOST) {
	                            result = Math.min(result, specSize);
	                    }
	            }
	            return result;
	    }
	    
	    
	    public void setFillColor(int fillColor) {
	            mPaintActive.setColor(fillColor);
	            invalidate();
	    }

	    /**
	     * mPaintInactive is the paint the pulse circle is drawn with, so this recolours the
	     * circle.
	     */
	    public void setStrokeColor(int strokeColor) {
	            mPaintInactive.setColor(strokeColor);
	            invalidate();
	    }
	    
	    private FadeTimer timer;
	    /**
	     * A new FadeTimer starts when none exists or the previous one has finished counting;
	     * otherwise the running count is zeroed so the fade is pushed back.
	     */
	    private void resetTimer() {
	            if (fadeOutTime > 0) {
	                    if( null == timer||!timer._run){
	                            timer = new FadeTimer();
	                            timer.execute();
	                    } else {
	                            timer.resetTimer();
	                    }
	            }
	    }
	    
	    /**
	     * Counts ticks on a background thread; onPostExecute then runs on the UI thread to start
	     * the fade-out animation.
	     */
	    private class FadeTimer extends AsyncTask <Void, Void, Void>{
	            private int timer = 0;
	            /**
	             * Read from the UI thread in resetTimer to decide whether this task is still
	             * counting.
	             */
	            private boolean _run  = true;
	            
	            public void resetTimer() {
	                    // Zeroing the count restarts the delay, because the loop ends only when
	                    // the count reaches fadeOutTime.
	                    this.timer = 0;
	            }
	            @Override
	            protected Void doInBackground(Void... params) {
	                    while(_run){
	                            try{
	                                    // Each pass sleeps about 1 ms, so the total delay is at
	                                    // least fadeOutTime milliseconds.
	                                    Thread.sleep(1);
	                                    timer++;
	                                    if(timer == fadeOutTime)
	                                            _run = false;
	                            }
	                            catch(InterruptedException e){
	                                    // An interrupt is only logged; counting carries on.
	                                    e.printStackTrace();
	                            }
	                    }
	                    return null;
	            }
	            @Override
	            protected void onPostExecute(Void result) {
	                    // animationListener is this view, so the end of the fade lands in
	                    // onAnimationEnd, which hides the view.
	                    animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
	                    animation.setAnimationListener(animationListener);
	                    startAnimation(animation);
	            }
	    }
	    public void onAnimationEnd(Animation animation) {
	            // GONE stays in place until the next onScrolled sets the view VISIBLE again.
	            setVisibility(View.GONE);
	    }
	    public void onAnimationRepeat(Animation animation) {}
	    public void onAnimationStart(Animation animation) {}
	    
	    private Animation animation;
	    
	    //消息盒子半径随时间变化
	    public void showFadeCircle(){
	    	// Set before the thread starts so that its loop condition is already true.
	    	isDoing = true;
	    	pulseThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (isDoing && Thread.currentThread() == pulseThread) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// postInvalidate is used because this runs off the UI thread.
						postInvalidate();
						// The step counter walks 1→2→3→2→1… Starting from frame 0, successive
						// passes give frame 3, 6, 3, 0, 3…, so the radius swings between bmpRadius
						// and bmpRadius + 6.
						if(cnt==3)
							flag = -1;
						if(cnt==1)
							flag = 1;
						cnt += flag;
						frame=frame+3*flag;
					}
				}
			});
	    	pulseThread.start();
	    }
	    
	    @Override
	    protected void onDetachedFromWindow() {
	    	super.onDetachedFromWindow();
	    	if (isDoing) {
	    		pulsePaused = true;
	    		isDoing = false;
	    	}
	    }
	    
	    @Override
	    protected void onAttachedToWindow() {
	    	// The resumed pulse runs on a fresh thread but keeps frame, cnt and flag from where
	    	// the old thread stopped.
	    	super.onAttachedToWindow();
	    	if (pulsePaused) {
	    		pulsePaused = false;
	    		showFadeCircle();
	    	}
	    }
	    
	    //设置小圆点图片
	    public void setSmallPoint() {
			// Swaps in the smaller bitmaps and recomputes the spacing. Nothing here requests a
			// layout or redraw, so the change appears on the next measure and draw pass.
			curBmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.a_gift_highlight);
			elseBmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.a_gift_normal);
			curBmpWdh = curBmp.getWidth();

			wdhSep = curBmpWdh * 3 / 2;
			gapSep = curBmpWdh * 5 / 2;
			bmpRadius = curBmpWdh / 2;
		}
}
