/*
 * Runs a home screen built from three side-by-side panels: a main content panel, a left panel, and
 * a right account menu. All three move together by changing their layout margins, driven by drag
 * gestures, taps and an AsyncTask that steps the margins. The main panel holds a pull-to-refresh
 * grid of hosts with a looping banner as its list header. Each refresh builds one server request
 * on a worker thread from a copy of the comp section flags; the handler returns the reply to the
 * main thread, passes it to notifyUserActivity, and from there to one dealWith method per flagged
 * section. The right menu switches between logged-out and logged-in item lists based on the stored
 * UserInfo, and the photo flow chains camera, crop and upload screens through onActivityResult.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.CommonData.NewBannerList;
import com.welvidor.natives.ivp.CommonData.StarListManager;
import com.welvidor.natives.ivp.CommonData.UserInfo;
import com.welvidor.natives.ivp.chatroom.DownGiftPngService;
import com.welvidor.natives.ivp.entity.HostInfo;
import com.welvidor.natives.ivp.ui.BannerGallery;
import com.welvidor.natives.ivp.ui.LayoutRelative;
import com.welvidor.natives.ivp.ui.PageControlView;
import com.welvidor.natives.ivp.ui.PullToRefreshView;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.ui.WaterFlowView;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.StartCamera;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.welvidor.natives.ivp.util.UserLevelUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as touch listener for the panels and the login button, feeds those touches to a
 * GestureDetector whose callbacks are also implemented here, and receives the header and footer
 * refresh callbacks of the pull-to-refresh view.
 */
public class IvpMain3Activity extends Activity implements OnTouchListener, OnGestureListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	//layout
	private View rootView = null;
	private RelativeLayout mainLayout;
	private RelativeLayout leftLayout;
	private RelativeLayout rightLayout;
	
	private Context mContext = null;
	private WaterFlowView mWaterFlowView;
	/**
	 * Page asked for by infoReq. A value of 1 selects MAIN_INFO_REQ_ARG1 (replace everything), and
	 * any higher value selects MAIN_INFO_UPDATE_REQ_ARG1 (more grid rows). Footer refresh
	 * increments it, and undoLoadMore steps it back after a failed load.
	 */
	private int mPageNum = 1;
	private StartCamera mStartCamera;
	
	private AsyncImageLoader mImageLoad = null;
	/**
	 * View last touched, set in onTouch or assigned directly before doAutoScroll, which compares
	 * it with btnFloatLayout, btnLogin and mainLayout to decide which panel to slide.
	 */
	private View mClickedView = null;
	private GestureDetector mGestureDetector;

	private final static int SCROLL_DISTANCE = 10;
	/**
	 * Pixels moved per SlideMenu step. Its sign gives the direction: negative moves the panels
	 * left, towards revealing the right panel.
	 */
	private final static int SPEED = 1;
	/**
	 * Base values added to positions when tagging views, so loader lookups by findViewWithTag and
	 * the menu click listener can tell grid images, banner images and menu items apart. For
	 * example, grid cell 5 is tagged 4101 and login menu item 2 is tagged 36866.
	 */
	private final static int IMAGEVIEW_OFFSET = 4096;
	private final static int BANNER_IMAGEVIEW_OFFSET = 8192;
	private static final int UNLOGIN_ITEM_OFFSET = 32768;
	private static final int LOGIN_ITEM_OFFSET = 36864;
	
	/**
	 * Values carried in Message.arg1 that tell notifyUserActivity whether a reply is for the first
	 * page, a later page, or a version check.
	 */
	private static final int MAIN_INFO_REQ_ARG1 = 0;
	private static final int MAIN_INFO_UPDATE_REQ_ARG1 = 1;
	private static final int MAIN_CHECK_VERSION = 2;
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog: the up-to-date notice and the
	 * update offer.
	 */
	private static final int DIALOG_UPDATE_NO = 0;
	private static final int DIALOG_UPDATE_YES = 1;
	
	private boolean bIsScrolling = false;
	/**
	 * Direction lock set in onDown from the main panel's left margin: 1 when the left panel was
	 * open, -1 when the right panel was open, 0 when closed. onScroll uses it so a single drag
	 * cannot pass the closed position into the other panel.
	 */
	private int iLimited = 0;
	/**
	 * Drag distance summed since onDown; onScroll clamps it and applies it negated to the margins.
	 */
	private int mScroll = 0;
	
	/**
	 * Stays 0 until the first onResume completes; after that, onResume stops asking for main data.
	 */
	private int hasResumed = 0;
	private final static String TAG = "IvpSlideMenu";
	/**
	 * Every URL handed to setImageViewBg; the loader callback only applies bitmaps whose URL
	 * appears here.
	 */
	private List<String> mImageUrls;
	
	/**
	 * File path from the last successful version check, opened by the update dialog's confirm
	 * button.
	 */
	private String mUpdateUrl = "";
	private PullToRefreshView mPullRefreshView;
	
	/**
	 * One flag per INDEX_* constant, so its length of 5 must match those indices.
	 */
	private int[] comp = new int[5];
	/**
	 * Time of the last back press that showed the exit tip; a second press within 2000 ms of it
	 * goes on to exit.
	 */
	private long exitTimeStampt = 0;
	
	private ListAdapter mListAdapter = null;
	private RelativeLayout mHeaderLayout = null;
	/**
	 * Banner height in pixels, computed in initBanner from screen width and density.
	 */
	private int iHeaderHeight = 0;
	private BannerGallery mGallery = null;
	
	private static final int ACTION_TAKE_PHOTO_HOST = 1001;
	private static final int ACTION_TAKE_PHOTO_HOST_CROP = 1002;
	private static final int ACTION_TAKE_PHOTO_HOST_PICK = 1003;
	
	private static final int ACTION_TAKE_PHOTO_RESULT = 1004;
	private static final int ACTION_RESTART_CAMERA = 1005;
	private int animationDurationMillis = 1500;		// 广告滚动速度
	
	/**
	 * Both values are filled by the grid's scroll listener and compared when scrolling stops to
	 * detect that the last row is on screen.
	 */
	private int totalCount = 0;
	private int lastVisibleIndex = 0;
	/**
	 * Single toast reused by showToast.
	 */
	private Toast toast = null;
	
	// left menu
	private static int FORBIDEN_LEFT = 1;
	/**
	 * Static switches read by the drag listener in initView. While the main panel's left margin is
	 * 0 or more, a 1 in FORBIDEN_LEFT drops drags with negative distanceX and a 1 in
	 * FORBIDEN_RIGHT drops positive ones; with the values set here, only the first check can
	 * trigger.
	 */
	private static int FORBIDEN_RIGHT = 0;
	
	// right menu
	private ImageView btnLogin;
	private ImageView ivLoginStatus;
	private ImageView ivUnLoginStatus;
	private ImageView ivUserIcon;
	private TextView tvUserName;
	private ImageView ivUserLevel;
	private ImageView ivUserVip;
	private TextView tvUserAccount;
	private Button btnCharge;
	
	private RelativeLayout unloginLayout;
	private RelativeLayout unloginInfo;
	private LinearLayout listMenuUnLogin;
	
	private RelativeLayout loginLayout;
	private RelativeLayout userInfo;
	private LinearLayout listMenu;
	private ImageView ivDynamicMsgTips;
	private ImageView ivBtnMsgTips;
	private LinearLayout sendDynamic;
	
	private RelativeLayout blockPlay;
	private RelativeLayout blockDynamic;
	private RelativeLayout blockSettings;
	
	/**
	 * Logged-out menu labels in display order (sign in, upgrade VIP, check for updates, about);
	 * each label's index is its case number in doUnloginItemClick.
	 */
	private static final String[] mUnloginMenu = {
		"签到",
		"升级VIP",
		"检测更新",
		"关于艾米范",
	};
	
	/**
	 * Logged-in menu labels in display order (my space, messages, sign in, upgrade VIP, today's
	 * gifts, log out). Each index is its case in doLoginItemClick, and changeHostMsgStatus and
	 * setHostReceives rely on messages being at 1 and today's gifts at 4.
	 */
	private static final String[] mLoginMenu = {
		"我的空间",
		"消息",
		"签到",
		"升级VIP",
		"今日收礼",
		"退出登录",
	};
	
	/**
	 * One flag per mLoginMenu entry, in the same order. setLoginRightMenu hides the entries
	 * flagged 1 (my space, messages, today's gifts) when the user's isAuthenticated is 0.
	 */
	private static final int[] mHostMenu = {
		1,
		1,
		0,
		0,
		1,
		0
	};
	
	/**
	 * Indices into comp. Each one selects the reply section that notifyUserActivity reads: index,
	 * freshmanMission, msgRemind, revGift and account.
	 */
	public static final int INDEX_MAIN_DATA = 0;
	public static final int INDEX_NEW_TASK = 1;
	public static final int INDEX_MSG_TIP = 2;
	public static final int INDEX_HOST_REC = 3;
	public static final int INDEX_ACCOUNT = 4;
	private ImageView btnFloatLayout;
	private LayoutRelative layoutMainContent;
	/**
	 * Static, so the page dots and their counts are shared by every instance of this screen; this
	 * is why onCreate resets the counts.
	 */
	private static PageControlView page = null;
	private static int mTotalPages = 0;		// 记录总页数
	private static int mCurrentPage = 0;	// 记录当前页数
	private AlertDialog alertDialog = null;
	private RelativeLayout presentLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Screen size and density are stored in CommonData first, because the banner and grid
		// sizes computed during initWaterFlowView read them.
		getSystemPixelsAndDensity();
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_main3, null);
		setContentView(rootView);
		mContext = this;
		// These counters are static, so a new instance would otherwise start with the previous
		// instance's banner page values.
		mCurrentPage = 0;
		mTotalPages = 0;
		// StartCamera is built before initRightMenu, which attaches its dialog listener to the
		// send-dynamic entry. firstParam is already filled here because field initializers run
		// before onCreate.
		mStartCamera = new StartCamera(this, firstParam, firstParam);
		// The loader and its URL list must exist before any setImageViewBg call from the banner,
		// grid or menu.
		initAsycImageLoader();
		initTitlebarLeftAndRightButton();
		
		// The grid and banner are built before initView, which passes mGallery to the content
		// layout; if built afterwards, setSpecView would receive null.
		initWaterFlowView();
		initPresentTask();
		
		initView();
		initRightMenu();
		
		// 下拉刷新初始化
		mPageNum = 1;
		
		// 礼物文件保存目录
		if (CommonData.PNG_DIR == null || CommonData.PNG_DIR.equals("")) {
			// Gift files default to the app's private files directory, with a trailing slash so
			// file names can be appended directly.
			CommonData.PNG_DIR = mContext.getFilesDir().getAbsolutePath() + "/";
		}
	}
	
	/**
	 * Clears every section flag. It runs after each reply or failure, so the next request starts
	 * only with the flags its caller sets.
	 */
	private void resetComp() {
		for (int i = 0; i < comp.length; i++) {
			comp[i] = 0;
		}
	}
	
	private void setAllComp() {
		for (int i = 0; i < comp.length; i++) {
			comp[i] = 1;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.setDebugMode( false );
		MobclickAgent.setSessionContinueMillis(30000000);		// 设置一次会话持续的时长
		MobclickAgent.onResume(this);
		
		// A room visit recorded in CommonData.enterRoomTimeStampt is reported once on return;
		// ReportRoomResidenceTime then clears the timestamp.
		if (CommonData.enterRoomTimeStampt > 0) {
			ReportRoomResidenceTime();
		}
		
		// comp holds one flag per INDEX_* section. A 1 asks the server for that section and lets
		// notifyUserActivity read its part of the reply. Main data is requested on the first
		// resume only, because hasResumed becomes 1 below.
		setAllComp();
		if (hasResumed == 1) {
			comp[INDEX_MAIN_DATA] = 0;
		}
		
		UserInfo userInfo = CommonData.getUserInfo(mContext);
		if (userInfo.uid > 0) {
			changeUserLoginStatus(true);
			// A finished new-user task (tfinished not 0) needs no task section, and today's gift
			// total is only requested for authenticated users.
			if (userInfo.tfinished != 0) {
				comp[INDEX_NEW_TASK] = 0;
			}
			if (userInfo.isAuthenticated == 0) {
				comp[INDEX_HOST_REC] = 0;
			}
		} else {
			changeUserLoginStatus(false);
			
			// Logged-out users always see the task entrance; tapping it leads to the login screen.
			presentLayout.setVisibility(View.VISIBLE);
		}
        infoReq();
        
        // Paired with stopBannerTimer in onPause, so the banner only auto-advances while the
        // screen is in front.
        if (mWaterFlowView.getHeaderViewsCount() > 0 && mGallery != null) {
        	mGallery.startBannerTimer();
        }
        resetRightMenu();
        hasResumed = 1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
		if (mWaterFlowView.getHeaderViewsCount() > 0 && mGallery != null) {
        	mGallery.stopBannerTimer();
        }
	}

	private void ReportRoomResidenceTime() {
		long currentTimeStampt = System.currentTimeMillis();
		// Whole minutes spent in the room, by integer division, so 119 seconds counts as 1.
		long timeStampt = (currentTimeStampt - CommonData.enterRoomTimeStampt)/(1000*60);
		// From 11 to 59 minutes the value is rounded down to a multiple of 5: 37 becomes 35 and 33
		// becomes 30. Above 60 it is cut down to a multiple of 10, so 73 becomes 70. Values of 10
		// or less, and exactly 60, are reported unchanged.
		if  (timeStampt < 60 && timeStampt > 10) {
			long remainder = timeStampt % 10;
			timeStampt = (timeStampt/10)*10;
			if (remainder >= 5) {
				timeStampt += 5;
			}
		} else if (timeStampt > 60){
			timeStampt = (timeStampt/10)*10;
		}
		
		Map<String, String> param = MobclickAgentEvent.getParam(this);
		param.put("ResidenceTimeMinute", String.valueOf(timeStampt));
		MobclickAgent.onEvent(this, "ivp_room_residence_time", param);
		CommonData.enterRoomTimeStampt = 0; 
	}
	
	/**
	 * The back key is always consumed here; every other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
        Log.d(TAG, "onKeyDown");
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Log.d(TAG, "onKeyDown -> KeyEvent.KEYCODE_BACK");
        	
        	// hack 是否已初始化Air
            try {
				// If this class cannot be loaded, the activity simply finishes and the two-press
				// exit is skipped.
				Class.forName("com.welvidor.natives.ivp.NativeANEActivity");
			} catch (ClassNotFoundException e) {
				Log.d(TAG, "ClassNotFoundException");
				e.printStackTrace();
				finish();
				return true;
			}
        	
        	// The first press, or any press more than 2000 ms after the last tip, only shows the
        	// tip and restarts the window.
        	if (System.currentTimeMillis() - exitTimeStampt > 2000) {
        	    showToast(getString(SystemUtils.getStringResourceId(R.string.exit_tip)));
        		exitTimeStampt = System.currentTimeMillis();
        	} else {
        		// A second press inside the window exits through the native extension context. A
        		// logged-in user's uid is set to -1 and the session id cleared, analytics is
        		// paused, and a KEYCODE_BACK status event is sent. If freContext is null the press
        		// does nothing and the window is not restarted.
        		if (NativeANEActivity.freContext != null) {
        			UserInfo userInfo = CommonData.getUserInfo(mContext);
        			if (userInfo.uid > 0) {
                    	CommonData.setUserInfoUid(mContext, -1);
                    	CommonData.setUserInfoSessionId(mContext, "");
        			}
        			
					MobclickAgent.onPause(this);
        			NativeANEActivity.freContext.dispatchStatusEventAsync("KEYCODE_BACK", "");
        		}
        	}
        } else {
        	handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
	
	private void initPresentTask() {
		// The task entrance opens the task screen for logged-in users and the login screen
		// otherwise; its visibility is managed by onResume and dealWithNewTaskData.
		presentLayout = (RelativeLayout) rootView.findViewWithTag("presentLayout");
		presentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfo userInfo = CommonData.getUserInfo(mContext);
				if (userInfo.uid > 0) {
					MobclickAgent.onEvent(mContext, "ivp_m_cli_task_entrance", MobclickAgentEvent.getParam(mContext));
					
					Intent it = new Intent(mContext, IvpTaskActivity.class);
					mContext.startActivity(it);
					IvpMain3Activity.this.overridePendingTransition(R.anim.slide_left_in,  R.anim.slide_right_out);
				} else {
					Intent it = new Intent(mContext, IvpUserLoginActivity.class);
					mContext.startActivity(it);
				}
			}
		});
	}
	
	private void getSystemPixelsAndDensity() {
		// Stored in static CommonData fields so the banner, page dots and grid cells can size
		// themselves from the same values.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		CommonData.mCurWidthPixels = dm.widthPixels;
		CommonData.mCurHeightPixels = dm.heightPixels;
		CommonData.mCurDensity = dm.density;
	}

	private void changeUserLoginStatus(boolean bStatus) {
		// Exactly one of the two title-bar status icons is visible at a time.
		if (bStatus) {
			ivLoginStatus.setVisibility(View.VISIBLE);
		    ivUnLoginStatus.setVisibility(View.GONE);
		} else {
			ivLoginStatus.setVisibility(View.GONE);
			ivUnLoginStatus.setVisibility(View.VISIBLE);
		}
	}
	
	private void initTitlebarLeftAndRightButton() {
		ivLoginStatus = (ImageView) rootView.findViewWithTag("ivLoginStatus");
		ivUnLoginStatus = (ImageView) rootView.findViewWithTag("ivUnLoginStatus");
		
		btnFloatLayout = (ImageView) rootView.findViewWithTag("btnFloatLayout"); 
		btnFloatLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "btnFloatLayout click");
				MobclickAgent.onEvent(mContext, "ivp_m_cli_top", MobclickAgentEvent.getParam(mContext));
				startActivity(new Intent(IvpMain3Activity.this, IvpRankingListActivity.class));
			}
		});
		
		// btnLogin reports touches rather than clicks, so taps pass through the gesture detector
		// to onSingleTapUp and doAutoScroll, which slides the right panel.
		btnLogin = (ImageView) rootView.findViewWithTag("btnLogin");
		btnLogin.setOnTouchListener(this);
	}
	
	private void initAsycImageLoader() {
		mImageUrls = new ArrayList <String>();
		
		// Runs when a download finishes. The bitmap goes to whatever view currently holds the
		// position tag, and only if its URL was requested through setImageViewBg and the bitmap
		// has not been recycled.
		mImageLoad = new AsyncImageLoader(new OnImageLoadListener() {
			@Override
			public void ImageLoadFinished(Bitmap bitmap, String imageUrl, int position) {
				if (mImageUrls.contains(imageUrl)) {
					ImageView iv = (ImageView)rootView.findViewWithTag(position);
					if (iv != null) {
						if (bitmap != null && !bitmap.isRecycled()) {
							iv.setImageBitmap(bitmap);
							iv.setScaleType(ScaleType.FIT_XY);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Tags the view with the position first, so the loader callback can find it later. A cached
	 * bitmap is shown at once; otherwise the default image stays until the download finishes.
	 */
	private void setImageViewBg(ImageView iv, String imgUrl, int position, int defaultResImg) {
		Bitmap bitmap = mImageLoad.loadBitmapFromCache(imgUrl);
		iv.setTag(position);
		mImageUrls.add(imgUrl);
		
		if (bitmap != null && !bitmap.isRecycled()) {
			iv.setImageBitmap(bitmap);
			iv.setScaleType(ScaleType.FIT_XY);
		} else {
			iv.setImageResource(defaultResImg);
			mImageLoad.loadBitmap(imgUrl, position);
		}
	}
	
	private void initView() {
		mainLayout = (RelativeLayout) rootView.findViewWithTag("mainLayout");
		leftLayout = (RelativeLayout) rootView.findViewWithTag("leftLayout");
		rightLayout = (RelativeLayout) rootView.findViewWithTag("rightLayout");
		mainLayout.setOnTouchListener(this);
		leftLayout.setOnTouchListener(this);
		rightLayout.setOnTouchListener(this);
		
		layoutMainContent = (LayoutRelative) rootView.findViewWithTag("layoutMainContent");
		layoutMainContent.setSpecView(mGallery);
		// Drag events from the content layout move the panels through onScroll, and releasing the
		// finger snaps them through onRelease.
		layoutMainContent.setOnScrollListener(new LayoutRelative.OnScrollsListener() {
			@Override
			public void doOnScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				
				RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
	            // The forbid switches only apply while the main panel is closed or shifted right.
	            if (lp.leftMargin >= 0) {
	                if (FORBIDEN_LEFT == 1 && distanceX < 0) {
	                    Log.d(TAG, "left forbiden!");
	                    return;
	                }
	                if (FORBIDEN_RIGHT == 1 && distanceX > 0) {
	                    Log.d(TAG, "right forbiden!");
	                    return;
	                }
	            }
			
	            onScroll(distanceX);
			}
			
			@Override
			public void doOnRelease() {
				onRelease();
			}
		});
		
		// With long press disabled, a held touch still ends in onSingleTapUp and so still toggles
		// a panel.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(false);
		
		resizeLayout();
	}
	
	/**
	 * Lays the three panels side by side: the main panel at exactly screen width with margin 0,
	 * the left panel pushed fully off the left edge by its own width, and the right panel starting
	 * at the right edge. On a 480-pixel screen with 300-pixel side panels, left sits at -300 and
	 * right at 480.
	 */
	private void resizeLayout() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
		lp.width = dm.widthPixels;
		mainLayout.setLayoutParams(lp);
		
		android.widget.RelativeLayout.LayoutParams lp1 = (android.widget.RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
		lp1.leftMargin = -lp1.width;
		leftLayout.setLayoutParams(lp1);
		
		android.widget.RelativeLayout.LayoutParams lp2 = (android.widget.RelativeLayout.LayoutParams) rightLayout.getLayoutParams();
		lp2.leftMargin = dm.widthPixels;
		lp2.rightMargin = -lp2.width;
		rightLayout.setLayoutParams(lp2);
	}
	
	/**
	 * Shifts all three panels by the same amount so they stay adjacent; a positive margin moves
	 * them right, towards revealing the left panel. Main and right panels change both margins,
	 * keeping the sum of each panel's left and right margins constant.
	 */
	private void rollLayout(int margin) {
		android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
		lp.leftMargin += margin;
		lp.rightMargin -= margin;
		mainLayout.setLayoutParams(lp);
		
		android.widget.RelativeLayout.LayoutParams lp1 = (android.widget.RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
		lp1.leftMargin += margin;
		leftLayout.setLayoutParams(lp1);
		
		android.widget.RelativeLayout.LayoutParams lp2 = (android.widget.RelativeLayout.LayoutParams) rightLayout.getLayoutParams();
		lp2.leftMargin += margin;
		lp2.rightMargin -= margin;
		rightLayout.setLayoutParams(lp2);
	}
	
	/**
	 * Called from the content layout's drag listener.
	 */
	private void onScroll(float distanceX) {
		bIsScrolling = true;
		mScroll += distanceX;
		
		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
		RelativeLayout.LayoutParams lpLeft = (android.widget.RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
		android.widget.RelativeLayout.LayoutParams lpRight = (android.widget.RelativeLayout.LayoutParams) rightLayout.getLayoutParams();
		int distance = 0;
		// Positive mScroll moves the panels left. While the main panel is at 0 or left of it, the
		// limit is the right panel's still-hidden width; while the left panel is open, the limit
		// is its visible part, so the drag stops at closed. Example: a 300-pixel right panel with
		// main at -120 gives a limit of 180.
		if (mScroll > 0) {
			if (lp.leftMargin <= 0) {
				// A drag that began with the left panel open (iLimited 1) stops here once the main
				// panel is back at 0 or beyond, so the same gesture cannot open the right panel.
				if (iLimited > 0) {
					return;
				}
				distance = lpRight.width - Math.abs(lp.leftMargin);
			} else if (lp.leftMargin > 0) {
				distance = lp.leftMargin;
			}
			
			if (mScroll >= distance) {
				mScroll = distance;
			}
		} else if (mScroll < 0) {
			// Mirror of the case above for drags to the right, limited by the left panel's width
			// and locked by iLimited -1.
			if (lp.leftMargin >= 0) {
				if (iLimited < 0) {
					return;
				}
				distance = lpLeft.width - Math.abs(lp.leftMargin);
			} else if (lp.leftMargin < 0) {
				distance = Math.abs(lp.leftMargin);
			}
			
			if (mScroll <= -distance) {
				mScroll = -distance;
			}
		}
		
		// Margins move by -mScroll, so a positive drag total moves the panels left.
		if (mScroll != 0) {
			rollLayout(-mScroll);
		}
	}
	
	/**
	 * Snaps a partly opened panel when the finger lifts. More than half shown finishes opening;
	 * otherwise it slides back to 0. Example: with a 300-pixel right panel, a margin of -200
	 * slides 100 further left, while -100 slides 100 back right.
	 */
	private void onRelease() {
		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
		if (lp.leftMargin < 0) {
			if (Math.abs(lp.leftMargin) >  (rightLayout.getLayoutParams().width / 2)) {
				new SlideMenu().execute(rightLayout.getLayoutParams().width - Math.abs(lp.leftMargin), -SPEED);
			} else {
				new SlideMenu().execute(Math.abs(lp.leftMargin), SPEED);
			}
		} else if (lp.leftMargin > 0) {
			if (Math.abs(lp.leftMargin) >  (leftLayout.getLayoutParams().width / 2)) {
				new SlideMenu().execute(leftLayout.getLayoutParams().width - Math.abs(lp.leftMargin), SPEED);
			} else {
				new SlideMenu().execute(Math.abs(lp.leftMargin), -SPEED);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mWaterFlowView.getHeaderViewsCount() > 0 && mGallery != null) {
				mGallery.startBannerTimer();
			}
		}
		
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mClickedView = v;
		if (event.ACTION_UP == event.getAction()) {
		}
		
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Toggles a side panel by its full width, assuming the main panel is either at 0 or fully
	 * open. With SPEED 1, a 300-pixel panel takes 300 steps.
	 */
	private void doAutoScroll() {
		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
		if (mClickedView == btnFloatLayout) {
			if (lp.leftMargin == 0) {
				new SlideMenu().execute(leftLayout.getLayoutParams().width, SPEED);
			} else {
				new SlideMenu().execute(leftLayout.getLayoutParams().width, -SPEED);
			}
		} else if (mClickedView == btnLogin) {
			MobclickAgent.onEvent(mContext, "ivp_m_cli_center", MobclickAgentEvent.getParam(mContext));
			
			if (lp.leftMargin == 0) {
				new SlideMenu().execute(rightLayout.getLayoutParams().width, -SPEED);
			} else {
				new SlideMenu().execute(rightLayout.getLayoutParams().width, SPEED);
			}
		} else if (mClickedView == mainLayout) {
			Log.d(TAG, "[onSingleTapUp] mainLayout clicked!");
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		bIsScrolling = false;
		mScroll = 0;
		iLimited = 0;
		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
		if (lp.leftMargin > 0) {
			iLimited = 1;
		} else if (lp.leftMargin < 0) {
			iLimited = -1;
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {	
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {	
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mClickedView != null) {
			doAutoScroll();
		}
		return true;
	}
	
	private void initWaterFlowView() {
		// Header refresh reloads page 1, footer refresh loads the next page; both go through
		// infoReq.
		mPullRefreshView = (PullToRefreshView) rootView.findViewWithTag("pull_refresh_view");
		mPullRefreshView.setOnHeaderRefreshListener(this);
		mPullRefreshView.setOnFooterRefreshListener(this);
		
		mWaterFlowView = (WaterFlowView) rootView.findViewWithTag("lvWaterFlow");
		// The banner header is added before the adapter is set, and it creates mGallery, which
		// initView needs.
		addBanner();
		
		mListAdapter = new ListAdapter();
		mWaterFlowView.setAdapter(mListAdapter);
		
		mWaterFlowView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 获取整个列表中Item的总数       
				totalCount = totalItemCount;       
				// 计算后可预先加载的数据下标     
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 判断滚动到底部       
				Log.d(TAG, "scrollState = " + scrollState);
				// The bottom is reached when the first visible index plus the visible count equals
				// the total item count, header included. The footer refresh is then started, the
				// same state a pull-up produces.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == totalCount) {     
					Log.d(TAG, "can load more");
		            mPullRefreshView.footerRefreshing();
				}
			}
		});
	}
	
	private void addBanner() {
		// The order is required: initBanner creates mHeaderLayout, which the gallery and page dots
		// are added to, and resetBanner then uses page.
		initBanner();		// 添加banner背景图片并更新listView第一项高度
		addGallery();		// 添加畅滑控件
		addPageControl();	// 添加页码控件
		
		resetBanner();
	}
	
	/**
	 * Hides the banner area when no banners are stored. Otherwise it sets one dot per banner,
	 * selects the first, and starts auto-advance. Called at setup and after each first-page reply.
	 */
	private void resetBanner() {
		List<NewBannerList> banList = CommonData.getNewBannerList(mContext);
		Log.d(TAG, "ban size = " + banList.size());
		if (banList.size() <= 0) {
			mHeaderLayout.setVisibility(View.GONE);			// 若无数据隐藏banner
		} else {
			mHeaderLayout.setVisibility(View.VISIBLE);
			mTotalPages = banList.size();
			mCurrentPage = 0;
			page.addPagePoint(mTotalPages, mCurrentPage);
			if (mGallery != null) {
				mGallery.startBannerTimer();
			}
		}
	}
	
	private void initBanner() {
		// Scales the height with screen width and density: a 480-pixel screen at density 1.5 gives
		// 184, and a 720-pixel screen at density 2 gives 368.
		iHeaderHeight = (int) ((((CommonData.mCurWidthPixels / 480f) * 184) * CommonData.mCurDensity) / 1.5f);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout rl = new RelativeLayout(this);
		rl.setLayoutParams(params);
		// The fixed height sits on the inner mHeaderLayout, so hiding that inner layout collapses
		// the banner while the outer header row stays in the list.
		mWaterFlowView.addHeaderView(rl);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, iHeaderHeight);
		mHeaderLayout = new RelativeLayout(this);
		mHeaderLayout.setLayoutParams(lp);
		mHeaderLayout.setBackgroundResource(R.drawable.a_main2_banner_bg);		// banner默认图片
		rl.addView(mHeaderLayout);
	}
	
	private void addGallery() {
		mGallery = new BannerGallery(this);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mGallery.setLayoutParams(params);
        mGallery.setSpacing(-1);
        mGallery.setHorizontalFadingEdgeEnabled(false);
        mGallery.setSoundEffectsEnabled(false);	// 禁用音效
        mGallery.setAnimationDuration(animationDurationMillis);
        mHeaderLayout.addView(mGallery);
        mGallery.setAdapter(new BannerAdapter());
        mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {	// 选中时改变相应页码点状态
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				List<NewBannerList> banList = CommonData.getNewBannerList(mContext);
				if (banList.size() == 0) {
					// 如果当前没有数据，将toPagePoint的参数设置成0
					page.toPagePoint(0);
				} else {
					// Gallery positions run far past the banner count, so the modulo maps them
					// back: with 3 banners, position 7 lights dot 1.
					page.toPagePoint(position % banList.size());
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
        mGallery.setOnItemClickListener(new OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		List<NewBannerList> banList = CommonData.getNewBannerList(mContext);
        		// Uses the same modulo mapping as the dots. Type 1 is a room: a live one enters
        		// the chat room, otherwise a toast shows and the host's zone opens. Any other type
        		// opens the banner page with its title and url.
        		int index = position % banList.size();
        		NewBannerList bl = banList.get(index);
        		UserInfo user = CommonData.getUserInfo(mContext);
				MobclickAgent.onEvent(mContext, "ivp_m_click_ban", MobclickAgentEvent.getParam(mContext));
        		// 1：房间，其他：活动
        		if (bl.type == 1) {		// 房间
        			if (bl.isLive.equals("1")) {
        				CommonData.enterChatroom(mContext, user.uid, bl.url, bl.zNickName, bl.pubId, user.sessionId, bl.level);
        			} else {
        				String notice = getResources().getString(SystemUtils.getStringResourceId(R.string.show_host_name), bl.zNickName);
        				Toast.makeText(mContext, notice, Toast.LENGTH_SHORT).show();
        				Intent intent = new Intent(mContext, IvpHostZoneActivity.class);
        				intent.putExtra("hostId", bl.uid);
        				intent.putExtra("nickName", bl.zNickName);
        				mContext.startActivity(intent);
        			}
        		} else {				// 活动
        			Intent it = new Intent(IvpMain3Activity.this, IvpBannerActivity.class);
        			it.putExtra("activeName", bl.title);
        			it.putExtra("url", bl.url);
        			mContext.startActivity(it);
        		}
        	}
		});
	}
	
	private void addPageControl() {
		// 创建私有页码容器控件
		page = new PageControlView(this);
		// Places the dots inside the banner using the same scaling as its height: a 480-pixel
		// screen at density 1.5 gives 155 pixels from the top.
		int top = (int) (((((CommonData.mCurWidthPixels / 480f) * 155) * CommonData.mCurDensity) / 1.5f));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = top;
		page.setLayoutParams(params);
		page.addPagePoint(mTotalPages, mCurrentPage);
		// 添加到主视图中
		mHeaderLayout.addView(page);
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 下拉刷新
		mPageNum = 1;
		setAllComp();
		UserInfo user = CommonData.getUserInfo(mContext);
		if (user.uid > 0) {
			if (user.tfinished == 1) {
				comp[INDEX_NEW_TASK] = 0;
			}
			if (user.isAuthenticated == 0) {
				comp[INDEX_HOST_REC] = 0;
			}
		} else {
			resetComp();
			comp[INDEX_MAIN_DATA] = 1;
		}
		
		infoReq();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 上拉刷新
		mPageNum++;
		setAllComp();
		UserInfo user = CommonData.getUserInfo(mContext);
		if (user.uid > 0) {
			if (user.tfinished == 1) {
				comp[INDEX_NEW_TASK] = 0;
			}
			if (user.isAuthenticated == 0) {
				comp[INDEX_HOST_REC] = 0;
			}
		} else {
			resetComp();
			comp[INDEX_MAIN_DATA] = 1;
		}
		infoReq();
	}
	
	/**
	 * Animates a slide as a series of margin steps. Its parameters are the total distance in
	 * pixels and the signed speed per step.
	 */
	public class SlideMenu extends AsyncTask <Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			// The step count is the ceiling of distance over speed: 10 pixels at speed 3 take 4
			// steps.
			int times = params[0] / Math.abs(params[1]);
			if (params[0] % Math.abs(params[1]) != 0) {
				times += 1;
			}
			for (int i = 0; i < times; i++) {
				// Each step is posted to the main thread with the total, the signed speed and the
				// step number; the loop does not pause between posts.
				publishProgress(params[0], params[1], i + 1);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate (Integer... values) {
			int leftMargin;
			int distance = Math.abs(values[1]) * values[2];
			// Steps before the last move by the full signed speed; the last moves only the
			// remainder. For 10 at speed 3, delta after steps 1 to 3 is 7, 4 and 1, so each moves
			// 3; at step 4 delta is -2, so it moves 3 - 2 = 1, totalling 10.
			int delta = values[0] - distance;
			if (values[1] < 0) {
				if (delta > 0) {
					leftMargin = values[1];
				} else {
					leftMargin = -(Math.abs(values[1]) - Math.abs(delta));
				}
			} else {
				if (delta > 0) {
					leftMargin = values[1];
				} else {
					leftMargin = Math.abs(values[1]) - Math.abs(delta);
				}
			}

			rollLayout(leftMargin);
		}
	}
	
	/**
	 * Reports Integer.MAX_VALUE items so the gallery can keep scrolling in one direction; each
	 * position maps back to a stored banner by modulo.
	 */
	public class BannerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return Integer.MAX_VALUE; 
		}
		@Override
		public Object getItem(int position) {
			List<NewBannerList> banList = CommonData.getNewBannerList(mContext);
			return banList.get(position % banList.size());
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getCount() == 0) {
				return null;
			}

		    RelativeLayout layout = new RelativeLayout(mContext);
		    layout.setLayoutParams(new Gallery.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		    layout.setPadding(4, 7, 4, 7);		// banner 边界
		    
            // 异步加载图片
            ImageView iv = new ImageView(mContext);
            List<NewBannerList> banList = CommonData.getNewBannerList(mContext);
            NewBannerList bl = banList.get(position % banList.size());
            // Tagged with position plus BANNER_IMAGEVIEW_OFFSET, e.g. 8195 for position 3, which
            // is apart from the grid tags that start at 4096.
            setImageViewBg(iv, bl.imgUrl, position + BANNER_IMAGEVIEW_OFFSET, R.drawable.a_loading_default_imagebackground_banner);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setLayoutParams(new RelativeLayout.LayoutParams(
            		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.addView(iv);
            // 若主播正在直播则在所给图片的右下角显示相应的表情
            if (bl.isLive.equals("1")) {
            	ImageView ivLive = new ImageView(mContext);
            	ivLive.setBackgroundResource(R.drawable.a_image_live);
            	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            	lp.bottomMargin = 10;
            	lp.rightMargin = 10;
            	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            	lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            	ivLive.setLayoutParams(lp);
            	layout.addView(ivLive);
            }
		    
		    return layout;
		}
	}
	
	/**
	 * Lays out list index 0 as the first row of two large cells, and list index 1 as the following
	 * rows of three small cells each.
	 */
	public class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			StarListManager list = CommonData.getPicList(mContext)[1];
			// 首行为热门主播，其余每行3个主播
			int iCnt = list.starList.size() / 3;
		    if (iCnt > 0) {
				iCnt = iCnt + 1;
			}
			
			return iCnt;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates one cell and stores its views in a ViewHolder set as the cell's tag; position
		 * -1 marks a cell that has not been bound yet.
		 */
		private View getLayout() {
			View v = LayoutInflater.from(mContext).inflate(R.layout.a_star_image_layout, null);
			
			ViewHolder holder = new ViewHolder();
			holder.bg = (ImageView) v.findViewWithTag("imageStar");
			holder.hostname = (TextView) v.findViewWithTag("textHostName");
			holder.level = (ImageView) v.findViewWithTag("imageLevels");
			holder.lives = (ImageView) v.findViewWithTag("imageLives");
			holder.position = -1;
			v.setTag(holder);
			
			v.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
			return v;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 热门主播为前2个
			if (getCount() == 0) {
				return null;
			}
			
			// 间距为4
			int halfWidth = (CommonData.mCurWidthPixels - 4 * 3) / 2;
			int halfHeight = (int)((halfWidth / 234.0f) * 211);
			
			int thirdWidth = (CommonData.mCurWidthPixels - 4 * 4) / 3;
			int thirdHeight = (int)((thirdWidth / 154.0f) * 167);
			
			int iMaxChildCount = 3;

			// A new row always gets three cells, and recycled rows keep theirs, so the loop below
			// must set each cell's visibility on every bind.
			if (convertView == null) {
				convertView = new RelativeLayout(mContext);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				convertView.setPadding(0, 4, 4, 4);
				convertView.setLayoutParams(params);
				
				for (int i = 0; i < iMaxChildCount; i++) {
					View v = getLayout();
					((RelativeLayout)convertView).addView(v, i);
				}
			}
			
			StarListManager[] list = CommonData.getPicList(mContext);
			int width = thirdWidth;
			int height = thirdHeight;
			int ipos = position;
			StarListManager picList;
			// Row 0 reads list 0 at large size. Other rows read list 1 with ipos one less than the
			// row, so row 1 starts at entry 0.
			if (position == 0) {
				width = halfWidth;
				height = halfHeight;
				picList = list[0];
			} else {
				ipos--;
				picList = list[1];
			}
			
			for (int i = 0; i < iMaxChildCount; i++) {
				View v = ((RelativeLayout)convertView).getChildAt(i);
				// The third cell is hidden only in row 0. Other rows set it visible again when a
				// recycled row-0 view is reused.
				if (position == 0 && i == iMaxChildCount - 1) {
					v.setVisibility(View.GONE);
					break;
				}
				
				v.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)v.getLayoutParams();
				lp.width = width;
				lp.height = height;
				// The left margin places cell i after i cells plus gaps: with width 154, cells sit
				// at 4, 162 and 320.
				lp.setMargins(4 + (width + 4) * i, 0, 0, 0);
				v.setLayoutParams(lp);
				
				ViewHolder holder = (ViewHolder)v.getTag();
				HostInfo info = picList.starList.get(ipos * 3 + i);
				// Flat index of row times 3 plus column, which hostClick decodes. Row 0 yields 0
				// and 1; row 2, column 1 yields 7.
				holder.position = position * iMaxChildCount + i;
				
				setImageViewBg(holder.bg, info.getImgUrl(), holder.position + IMAGEVIEW_OFFSET, R.drawable.a_loading_default_imagebackground_138);
				
				LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(width, height);
				holder.bg.setLayoutParams(param2);
				holder.hostname.setText(info.getzNickName());
				holder.level.setBackgroundResource(UserLevelUtils.getHostLevelDrawableID(info.getLevel()));
				
				if (info.getIsLive().equals("1")) {
					holder.lives.setVisibility(View.VISIBLE);
				} else {
					holder.lives.setVisibility(View.GONE);
				}
				
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder)v.getTag();
						hostClick(holder.position);
					}
				});
			}
			
			return convertView;
		}
		
		/**
		 * Indices 0 and 1 pick from list 0. Others subtract 3, the first row's slots, to index
		 * list 1, so 7 becomes entry 4, the same entry getView read for row 2, column 1. Live
		 * hosts open their chat room; otherwise a toast shows and the host zone opens, with the
		 * uid parsed as an int.
		 */
		private void hostClick(int ipos) {
			Log.d(TAG, "item pos = " + ipos);
			StarListManager[] list = CommonData.getPicList(mContext);
			HostInfo item;
			if (ipos >= 0 && ipos <= 1) {
				item = list[0].starList.get(ipos);
			} else {
				item = list[1].starList.get(ipos - 3);
			}
			Log.d(TAG, "name = " + item.getzNickName() + ", uid = " + item.getUid());
			
			UserInfo user = CommonData.getUserInfo(mContext);
			if (item.getIsLive().equals("1")) {
				CommonData.enterChatroom(mContext, user.uid, item.getRoomId(), item.getzNickName(), 
						item.getPubId(), user.sessionId, item.getLevel());
			} else {
				String notice = getResources().getString(SystemUtils.getStringResourceId(R.string.show_host_name), item.getzNickName());
				Toast.makeText(mContext, notice, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(mContext, IvpHostZoneActivity.class);
				intent.putExtra("hostId", Integer.parseInt(item.getUid()));
				intent.putExtra("nickName", item.getzNickName());
				mContext.startActivity(intent);
			}
		}
	}
	
	/**
	 * Holds one grid cell's views plus the flat position last bound to it; it is stored as the
	 * cell's tag.
	 */
	public class ViewHolder {
		private ImageView bg;
		private TextView hostname;
		private ImageView level;
		private ImageView lives;
		private int position;
		
		public ImageView getBg() {
			return bg;
		}
		public void setBg(ImageView bg) {
			this.bg = bg;
		}
		public TextView getHostname() {
			return hostname;
		}
		public void setHostname(TextView hostname) {
			this.hostname = hostname;
		}
		public ImageView getLevel() {
			return level;
		}
		public void setLevel(ImageView level) {
			this.level = level;
		}
		public ImageView getLives() {
			return lives;
		}
		public void setLives(ImageView lives) {
			this.lives = lives;
		}
		public int getPosition() {
			return position;
		}
		public void setPosition(int position) {
			this.position = position;
		}
	}
	
	/**
	 * Reuses one toast, so rapid messages replace its text instead of creating new toasts.
	 */
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	
    /**
     * Starts the gift download service at most once per process, guarded by
     * CommonData.isStartGiftService, and not at all while either named service is already running.
     * Called on each successful reply.
     */
    private void startGiftService(){
        // 下载asset中的png
		if (!isServiceRunning(mContext, "com.welvidor.natives.ivp.chatroom.DownGiftSwfService")
				&& !isServiceRunning(mContext, "com.welvidor.natives.ivp.chatroom.DownGiftPngService")
				&& !CommonData.isStartGiftService) {
			CommonData.isStartGiftService = true;
	    	Intent intent = new Intent(mContext, DownGiftPngService.class);
			mContext.startService(intent);
			Log.d(TAG, "DownGiftSwfService started");
		}
	}
    
    /**
     * Matches the class name against every running service the system reports; an empty list gives
     * false.
     */
    public static boolean isServiceRunning(Context mContext,String className) {
	 
	    boolean isRunning = false;
	    ActivityManager activityManager = (ActivityManager)
	    	       mContext.getSystemService(Context.ACTIVITY_SERVICE);
	    List<RunningServiceInfo> serviceList 
	         = activityManager.getRunningServices(Integer.MAX_VALUE);
	    if (!(serviceList.size()>0)) {
	        return false;
	    }
	    for (int i=0; i<serviceList.size(); i++) {
	        if (serviceList.get(i).service.getClassName().equals(className) == true) {
	            isRunning = true;
	            break;
	        }
	    }
	    return isRunning;
	}
    
   /**
    * Asks the server whether a newer version exists, showing a waiting dialog while a worker
    * thread posts the request. The reply reaches notifyUserActivity through the handler.
    */
   private void checkNewVersion() {
       if (HttpTools.getNetworkStatus(this) == 0) {
           showToast(getString(SystemUtils.getStringResourceId(R.string.network_broken)));
       } else {
           final WaitingDialog dlg = new WaitingDialog(this);
           dlg.show();
           dlg.setDialogWindowStyle();
           new Thread(new Runnable() {
               @Override
               public void run() {
                   JSONObject actJson = ProtocolUtils.getCheckUpdateJsonObject(CommonData.getUserInfo(IvpMain3Activity.this).uid,
                		   SystemUtils.getPackageVersion(IvpMain3Activity.this));
                   Log.d(TAG, "actJson = " + actJson);
                   
                   String result = HttpTools.post(IvpMain3Activity.this, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_CHECK_VERSION), actJson.toString(), "");
                   // A non-empty reply goes to the handler as what 1 with arg1 MAIN_CHECK_VERSION;
                   // an empty one goes as what 0 with arg1 0, which undoLoadMore ignores. No comp
                   // bundle is attached, so the handler keeps the current flags.
                   if (result != null && !result.equals("")) {
                	   Message msg = new Message();
                	   msg.arg1 = MAIN_CHECK_VERSION;
                	   msg.what = 1;
                	   msg.obj = result;
                       handler.sendMessage(msg);
                   } else {
                       handler.sendEmptyMessage(0);
                   }
                   
                   dlg.dismiss();
               }
           }).start();
       }
   }
    
   /**
    * All three arrays must be present even on later pages; if any is missing, the JSONException
    * skips the whole section.
    */
   private void dealWithMainData(JSONObject json, int mode) {
		try {
			JSONArray jsonBannerList = new JSONArray(json.getString("bannerList"));
			JSONArray jsonBigList = new JSONArray(json.getString("bigList"));
			JSONArray jsonSmallList = new JSONArray(json.getString("smallList"));
			
			// The first page replaces the banners and both host lists and redraws the banner.
			// Later pages only pass the small list, with false in place of true.
			if (mode == MAIN_INFO_REQ_ARG1) {
				CommonData.setNewBannerList(jsonBannerList, mContext);
				CommonData.setPicList(4, jsonBigList, true, mContext);
				CommonData.setPicList(5, jsonSmallList, true, mContext);
				
				// banner容器赋值
				resetBanner();
				
				// listview适配器更新
				mListAdapter.notifyDataSetChanged();
			} else if (mode == MAIN_INFO_UPDATE_REQ_ARG1) {
				CommonData.setPicList(5, jsonSmallList, false, mContext);
				mListAdapter.notifyDataSetChanged();
				
				StarListManager list = CommonData.getPicList(mContext)[1];
				int cnt = list.starList.size() / 3;
				int count = jsonSmallList.length() / 3;
				Log.d(TAG, "cnt = " + cnt + ", count = " + count);
				// When the new page holds at least two full rows (6 or more entries), the grid
				// scrolls down by the footer's height. cnt is only logged.
				if (count > 1) {
					mWaterFlowView.scrollBy(0, mPullRefreshView.getFooterViewHeight());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
   
   /**
    * A msgstatus of 0 keeps the task entrance visible. Any other value hides it and stores task
    * state 1, which makes later onResume calls leave out the task section.
    */
   private void dealWithNewTaskData(JSONObject json) {
	   try {
		   int status = json.getInt("msgstatus");
		   if (status == 0) {
			   presentLayout.setVisibility(View.VISIBLE);
		   } else {
			   presentLayout.setVisibility(View.GONE);
			   CommonData.setUserInfoTask(mContext, 1);
		   }
	   } catch (JSONException e) {
		e.printStackTrace();
	   }
   }
   
   /**
    * Only switches badges on. They are switched off by changeDynamicOrMsgStatus when the user
    * opens the wall or the messages, and by logging out.
    */
   private void dealWithMsgTip(JSONObject json) {
	   try {
	       int dynamicMsg = json.getInt("dynamicMsg");
		   int newMsg = json.getInt("newMsg");
		   if (dynamicMsg != 0 || newMsg != 0) {
			   ivBtnMsgTips.setVisibility(View.VISIBLE);
			   if (dynamicMsg != 0) {
				   ivDynamicMsgTips.setVisibility(View.VISIBLE);
			   }
			   if (newMsg != 0) {
				   changeHostMsgStatus(true);
			   }
		   }
	   } catch (JSONException e) {
		   e.printStackTrace();
	   }
   }
   
   /**
    * The total arrives as a string and is shown unchanged on the today's gifts item.
    */
   private void dealWithHostRec(JSONObject json) {
	   try {
		   String amount = json.getString("amount");
		   setHostReceives(amount);
	   } catch (JSONException e) {
		   e.printStackTrace();
	   }
   }
   
   /**
    * Writes the balance into the UserInfo that CommonData returns and shows it in the right menu.
    */
   private void dealWithUserAccount(JSONObject json) {
	   try {
		   long amount = json.getLong("amount");
		   UserInfo user = CommonData.getUserInfo(mContext);
		   user.money = amount;
		   tvUserAccount.setText(new StringBuilder().append(amount).toString());
	   } catch (JSONException e) {
		   e.printStackTrace();
	   }
   }
   
   /**
    * Dispatches one server reply by mode and by the section flags. Whatever the outcome, it ends
    * by clearing the refresh state, the dialog and the flags.
    */
   private void notifyUserActivity(String data, int mode) {
        // Replies of exactly "1", "2" or "3" are handled as failures, with the network toast and a
        // page rollback.
        if (data.equals("1") || data.equals("2") || data.equals("3")) {
        	Log.d(TAG, "[notifyUserActivity] error! = " + data);
        	showToast(getString(SystemUtils.getStringResourceId(R.string.network_broken)));
        	undoLoadMore(mode);
        } else {
        	try {
	        	JSONObject json = new JSONObject(data);
	            
	            String retCode = json.getString("code");
	            if (retCode.equals("200")) {
	            	// A message of "success" stores the file path and opens the update dialog with
	            	// the new version and its notes; any other message shows the up-to-date
	            	// dialog.
	            	if (mode == MAIN_CHECK_VERSION) {	// 检测更新
	            		if (json.getString("message").equals("success")) {
		            		mUpdateUrl = json.getString("file_path");
		            		
		            		Bundle bundle = new Bundle();
		            		bundle.putString("newVersion", json.getString("new_version"));
		            		bundle.putString("versionMessage", json.getString("version_message"));
		            		showDialog(DIALOG_UPDATE_YES, bundle);
		            	} else {
		            		showDialog(DIALOG_UPDATE_NO, null);
		            	}
	            	} else {
		                JSONObject jdata = json.getJSONObject("data");
		            	// Every data reply must carry data.uploadUrl, which is stored in
		            	// CommonData before the sections are read; without it the JSONException
		            	// skips every section.
		            	CommonData.mUploadUrl = jdata.getString("uploadUrl");
		                // Only sections whose comp flags were set for this request are read.
		                // resetComp runs after this loop, so clearing flags earlier would skip
		                // those sections of the reply.
		                for (int i = 0; i < comp.length; i++) {
		                	if (comp[i] != 0) {
		                		switch (i) {
		                		case INDEX_MAIN_DATA:
		                			dealWithMainData(jdata.getJSONObject("index"), mode);
		                			break;
		                			
		                		case INDEX_NEW_TASK:
		                			dealWithNewTaskData(jdata.getJSONObject("freshmanMission"));
		                			break;
		                			
		                		case INDEX_MSG_TIP:
		                			dealWithMsgTip(jdata.getJSONObject("msgRemind"));
		                			break;
		                			
		                		case INDEX_HOST_REC:
		                			dealWithHostRec(jdata.getJSONObject("revGift"));
		                			break;
		                			
		                		case INDEX_ACCOUNT:
		                			dealWithUserAccount(jdata.getJSONObject("account"));
		                			break;
		                			
		                		default:
		                			break;
		                		}
		                	}
		                }
	            	}
	            } else {
	            	// Codes 501 and 701 show a fixed network message; any other failure code shows
	            	// the server's own message.
	            	if (retCode.equals("501") || retCode.equals("701")) {
	            		showToast(getString(SystemUtils.getStringResourceId(R.string.network_broken_other)));
	            	} else {
	            		showToast(json.getString("message"));
	            	}
	            }
        	} catch (JSONException e) {
        		Log.d(TAG, "[notifyUserActivity] json exception!");
        		e.printStackTrace();
        	}
        }
        
        // Runs for every outcome, parse failures included: both refresh indicators stop, the
        // waiting dialog closes and the flags clear.
        mPullRefreshView.onHeaderRefreshComplete();
		mPullRefreshView.onFooterRefreshComplete();
		dismissAlertDialog();
		resetComp();
    }
    
    /**
     * Created while the activity is constructed on the main thread, so messages from both worker
     * threads are handled on that thread, where views may be changed.
     */
    private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// A request's own flag copy replaces comp before the reply is read. Version-check
			// messages carry none, so comp is left as it is.
			int[] reqComp = msg.getData().getIntArray("comp");
			if (reqComp != null) {
				comp = reqComp;
			}
			switch (msg.what) {
			case 0:
				showToast(getString(SystemUtils.getStringResourceId(R.string.network_broken)));
				undoLoadMore(msg.arg1);
				mPullRefreshView.onHeaderRefreshComplete();
				mPullRefreshView.onFooterRefreshComplete();
				dismissAlertDialog();
				resetComp();
				break;
				
			case 1:
				startGiftService();
				String result = (String)msg.obj;
				Log.d(TAG, "result = " + result);
				notifyUserActivity(result, msg.arg1);
				break;
				
			default:
				break;
			}
		}
	};
    
    private void infoReq() {
    	if (HttpTools.getNetworkStatus(mContext) == 0) {
    		showToast(getString(SystemUtils.getStringResourceId(R.string.network_broken)));
    		// When offline, the page counter is rolled back as for a failed load and the refresh
    		// indicators stop without sending a request.
    		undoLoadMore(mPageNum > 1 ? MAIN_INFO_UPDATE_REQ_ARG1 : MAIN_INFO_REQ_ARG1);
    		mPullRefreshView.onHeaderRefreshComplete();
    		mPullRefreshView.onFooterRefreshComplete();
    	} else {
    		final UserInfo userInfo = CommonData.getUserInfo(mContext);
    		// When logged out, only main data is requested. If main data is not flagged, as on
    		// resumes after the first, no request is made at all.
    		if (userInfo.uid <= 0) {
    			// 未登录时只请求主页数据
    			if (comp[INDEX_MAIN_DATA] != 1) {
    				return;
    			}
    			resetComp();
    			comp[INDEX_MAIN_DATA] = 1;
    		}
		    showWaitingDialog();
		    // The copy travels with the request and comes back in the message, so a later change
		    // to comp does not alter which sections this reply is read for.
		    final int[] reqComp = comp.clone();
		    new Thread(new Runnable() {
	            
	            @Override
	            public void run() {
	            	Message msg = new Message();
	            	Bundle data = new Bundle();
	            	data.putIntArray("comp", reqComp);
	            	msg.setData(data);
	            	if (mPageNum == 1) {
	            		msg.arg1 = MAIN_INFO_REQ_ARG1;		// 首次请求
	            	} else {
	            		msg.arg1 = MAIN_INFO_UPDATE_REQ_ARG1;
	            	}
	            	int uid;
	            	if (userInfo.uid > 0) {
	            		uid = userInfo.uid;
	            	} else {
	            		uid = -1;
	            	}
	                // mPageNum is read here on the worker thread, after infoReq has returned; the
	                // flags are the copy taken in infoReq.
	                JSONObject json = ProtocolUtils.getMain3JsonObject(uid, mPageNum, reqComp);
	                Log.d(TAG, "json = " + json);
	                
	                String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_MAINPAGE3), json.toString(), userInfo.sessionId);
	                // A null or empty reply becomes what 0, which the handler treats as a network
	                // failure.
	                if (result != null && !result.equals("")) {
	                	msg.what = 1;
	                	msg.obj = result;
	                    handler.sendMessage(msg);
	                } else {
	                	msg.what = 0;
	                    handler.sendMessage(msg);
	                }
	            }
	        }).start();
    	}
    }
    
    /**
     * Closes any earlier dialog first, so alertDialog tracks at most one. The custom layout is set
     * after show, once the dialog's window exists.
     */
    private void showWaitingDialog() {
    	dismissAlertDialog();
    	alertDialog = new AlertDialog.Builder(this).create();  
    	alertDialog.show();  
    	alertDialog.getWindow().setContentView(R.layout.a_progress_dialog_layout);
	}
	
	private void dismissAlertDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		alertDialog = null;
	}
	
	/**
	 * Rolls back only a failed next-page load that asked for main data. If the counter went to 3
	 * and the load failed, it returns to 2, so the next pull-up asks for 3 again.
	 */
	private void undoLoadMore(int mode) {
		if (mode == MAIN_INFO_UPDATE_REQ_ARG1 && comp[INDEX_MAIN_DATA] != 0 && mPageNum > 1) {
			mPageNum--;
		}
	}

	
	/**
	 * Both menus are built once, with their badges hidden; resetRightMenu then shows the one that
	 * matches the stored login state.
	 */
	private void initRightMenu() {
		initUnloginMenu();
		initLoginMenu();
		ivDynamicMsgTips = (ImageView) rootView.findViewWithTag("ivDynamicMsgTips");
		ivDynamicMsgTips.setVisibility(View.GONE);
		ivBtnMsgTips = (ImageView) rootView.findViewWithTag("ivBtnMsgTips");
		ivBtnMsgTips.setVisibility(View.GONE);
		resetRightMenu();
	}
	
	/**
	 * Called at setup, on every resume and after logout, so the menu follows login state changes
	 * made on other screens.
	 */
	private void resetRightMenu() {
		UserInfo userInfo = CommonData.getUserInfo(mContext);
		if (userInfo.uid > 0) {
			unloginLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			setLoginRightMenu();
		} else {
			unloginLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
		}
	}
	
	private void initUnloginMenu() {
		unloginLayout = (RelativeLayout) rootView.findViewWithTag("unloginLayout");
		unloginInfo = (RelativeLayout) rootView.findViewWithTag("unloginInfo");
		unloginInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_login", MobclickAgentEvent.getParam(mContext));
				
				// The tap is treated as one on btnLogin, which slides the right panel closed
				// before the login screen opens.
				mClickedView = btnLogin;
				doAutoScroll();
				
				Intent it = new Intent(mContext, IvpUserLoginActivity.class);
    			mContext.startActivity(it);
			}
		});
		
		listMenuUnLogin = (LinearLayout) rootView.findViewWithTag("listMenuUnLogin");
		// Items are tagged from UNLOGIN_ITEM_OFFSET, and login items from LOGIN_ITEM_OFFSET, so
		// the one click listener in addListItem can tell the two menus apart.
		for (int i = 0; i < mUnloginMenu.length; i++) {
			addListItem(listMenuUnLogin, mUnloginMenu[i], UNLOGIN_ITEM_OFFSET + i);
		}
	}
	
	private void initLoginMenu() {
		loginLayout = (RelativeLayout) rootView.findViewWithTag("loginLayout");
		userInfo = (RelativeLayout) rootView.findViewWithTag("userInfo");
		userInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_photo", MobclickAgentEvent.getParam(mContext));
				
				startActivity(new Intent(IvpMain3Activity.this, IvpMyProfileActivity.class));
			}
		});
		ivUserIcon = (ImageView) rootView.findViewWithTag("ivUserIcon");
		tvUserName = (TextView) rootView.findViewWithTag("tvUserName");
		ivUserLevel = (ImageView) rootView.findViewWithTag("ivUserLevel");
		ivUserVip = (ImageView) rootView.findViewWithTag("ivUserVip");
		tvUserAccount = (TextView) rootView.findViewWithTag("tvUserAccount");
		btnCharge = (Button) rootView.findViewWithTag("btnCharge");
		btnCharge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_charge", MobclickAgentEvent.getParam(mContext));
				startActivity(new Intent(IvpMain3Activity.this, IvpChoosePayWayActivity.class));
			}
		});
		
		blockPlay = (RelativeLayout) rootView.findViewWithTag("blockPlay");
		blockPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IvpMain3Activity.this, IvpMyActivity.class));
			}
		});
		
		blockDynamic = (RelativeLayout) rootView.findViewWithTag("blockDynamic");
		blockDynamic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_wall", MobclickAgentEvent.getParam(mContext));
				
				changeDynamicOrMsgStatus(0, 1);
				Intent it = new Intent(IvpMain3Activity.this, IvpDynamicActivity.class);
				startActivity(it);
			}
		});
		
		blockSettings = (RelativeLayout) rootView.findViewWithTag("blockSettings");
		blockSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_set", MobclickAgentEvent.getParam(mContext));
				
				Intent it = new Intent(IvpMain3Activity.this, IvpMoreSettingActivity.class);
				startActivity(it);
			}
		});
		
		sendDynamic = (LinearLayout) rootView.findViewWithTag("sendDynamic");
		// The send-dynamic entry opens the dialog supplied by StartCamera.
		sendDynamic.setOnClickListener(mStartCamera.mShowDialogListener);
		
		listMenu = (LinearLayout) rootView.findViewWithTag("listMenu");
		for (int i = 0; i < mLoginMenu.length; i++) {
			addListItem(listMenu, mLoginMenu[i], LOGIN_ITEM_OFFSET + i);
		}
	}
	
	private void setLoginRightMenu() {
		UserInfo user = CommonData.getUserInfo(mContext);
		
		// Relies on listMenu holding exactly the mLoginMenu items in order, because mHostMenu is
		// indexed by child position.
		for (int i = 0; i < listMenu.getChildCount(); i++) {
			View child = listMenu.getChildAt(i);
			if (mHostMenu[i] == 1 && user.isAuthenticated == 0) {
				child.setVisibility(View.GONE);
			} else {
				child.setVisibility(View.VISIBLE);
			}
		}
		
		if (user.isAuthenticated == 0) {
			sendDynamic.setVisibility(View.GONE);
		} else {
			sendDynamic.setVisibility(View.VISIBLE);
			// Authenticated users see the send-dynamic entry, and their message badge on the menu
			// item is cleared.
			changeHostMsgStatus(false);
		}
		
		// The avatar uses tag 32767, just below UNLOGIN_ITEM_OFFSET, so its download lands on this
		// view.
		setImageViewBg(ivUserIcon, user.avatarUrl, 32767, R.drawable.a_unlogin_user_icon);
		tvUserName.setText(user.nickName);
		ivUserLevel.setImageResource(UserLevelUtils.getRichLevelDrawableID(user.richLevel));
		
		if (user.vip > 0) {
			ivUserVip.setImageResource(UserLevelUtils.getVipLevelDrawableID(user.vip));
			ivUserVip.setVisibility(View.VISIBLE);
		} else {
			ivUserVip.setVisibility(View.GONE);
		}
		
		tvUserAccount.setText("" + user.money);
	}
	
	private void changeHostMsgStatus(boolean flag) {
		// Child 1 of listMenu is the messages item.
		ImageView itemMsgTips = (ImageView) listMenu.getChildAt(1).findViewWithTag("itemMsgTips");
		if (flag) {
			itemMsgTips.setVisibility(View.VISIBLE);
		} else {
			itemMsgTips.setVisibility(View.GONE);
		}
	}
	
	private void changeDynamicOrMsgStatus(int dynamic, int msg) {
		// A 0 clears the matching badge and a 1 leaves it. The top badge goes off only when both
		// item badges are off. Opening the wall passes (0, 1) and opening messages passes (1, 0).
		ImageView itemMsgTips = (ImageView) listMenu.getChildAt(1).findViewWithTag("itemMsgTips");
		if (dynamic == 0) {
			ivDynamicMsgTips.setVisibility(View.GONE);
		}
		if (msg == 0) {
			itemMsgTips.setVisibility(View.GONE);
		}
		
		if (ivDynamicMsgTips.getVisibility() != View.VISIBLE
				&& itemMsgTips.getVisibility() != View.VISIBLE) {
			ivBtnMsgTips.setVisibility(View.GONE);
		}
	}
	
	private void setHostReceives(String rec) {
		// Child 4 of listMenu is the today's gifts item, whose number starts hidden and is shown
		// on the first update.
		TextView itemNumber = (TextView) listMenu.getChildAt(4).findViewWithTag("itemNumber");
		itemNumber.setText(rec);
		if (itemNumber.getVisibility() != View.VISIBLE) {
			itemNumber.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Inflates one menu row, hides its number and badge, and tags the clickable layout with the
	 * offset index.
	 */
	private void addListItem(ViewGroup viewGroup, String name, int index) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.a_mainmenu_list_item, null);
		RelativeLayout itemLayout = (RelativeLayout) v.findViewWithTag("itemLayout");
		TextView itemName = (TextView) v.findViewWithTag("itemName");
		itemName.setText(name);
		TextView itemNumber = (TextView) v.findViewWithTag("itemNumber");
		itemNumber.setVisibility(View.GONE);
		
		itemLayout.setTag(index);
		ImageView itemMsgTips = (ImageView) v.findViewWithTag("itemMsgTips");
		itemMsgTips.setVisibility(View.GONE);
		
		itemLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag range picks the menu and its offset is subtracted: login tag 36867
				// becomes index 3, upgrade VIP.
				int tag = (Integer) v.getTag();
				if (tag >= UNLOGIN_ITEM_OFFSET && tag < LOGIN_ITEM_OFFSET) {
					doUnloginItemClick(tag - UNLOGIN_ITEM_OFFSET);
				} else if (tag >= LOGIN_ITEM_OFFSET) {
					doLoginItemClick(tag - LOGIN_ITEM_OFFSET);
				}
			}
		});
		
		viewGroup.addView(v);
	}
	
	private void doUnloginItemClick(int index) {
		Log.d(TAG, "doUnloginItemClick = " + index);
		// Case numbers follow the order of mUnloginMenu.
		switch (index) {
		case 0:	// 签到
			startActivity(new Intent(this, IvpSignInActivity.class));
			break;
			
		case 1:	// 升级VIP
			MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_vip", MobclickAgentEvent.getParam(mContext));
			// This menu is only shown while logged out, yet this entry still checks the uid and
			// sends logged-out users to login.
			if (CommonData.getUserInfo(mContext).uid > 0) {
				Intent it = new Intent(this, IvpBuyVipActivity.class);
				startActivity(it);
			} else {
				Intent it = new Intent(mContext, IvpUserLoginActivity.class);
    			mContext.startActivity(it);
			}
			break;
			
		case 2:	// 检测更新
			MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_upgrate", MobclickAgentEvent.getParam(mContext));
			
			checkNewVersion();
			break;
			
		case 3:	// 关于艾米范
			MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_aboutme", MobclickAgentEvent.getParam(mContext));
			startActivity(new Intent(this, IvpAboutActivity.class));
			break;
			
		default:
			break;
		}
	}
	
	private void doLoginItemClick(int index) {
		Log.d(TAG, "doLoginItemClick = " + index);
		// Case numbers follow the order of mLoginMenu.
		switch (index) {
		case 0:	// 我的空间
			MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_myzone", MobclickAgentEvent.getParam(mContext));
			
			startActivity(new Intent(this, IvpHostZoneActivity.class));
			break;
			
		case 1:	// 消息
			MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_news", MobclickAgentEvent.getParam(mContext));
			
			changeDynamicOrMsgStatus(1, 0);
			startActivity(new Intent(this, IvpMsgCenterActivity.class));
			break;
			
		case 2:	// 签到
			MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_signin", MobclickAgentEvent.getParam(mContext));
			
			startActivity(new Intent(this, IvpSignInActivity.class));
			break;
			
		case 3:	// 升级VIP
			MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_vip", MobclickAgentEvent.getParam(mContext));
			Intent it = new Intent(this, IvpBuyVipActivity.class);
			startActivity(it);
			break;
			
		case 4:	// 今日收礼
			MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_gift", MobclickAgentEvent.getParam(mContext));
			
			startActivity(new Intent(this, IvpDayFansActivity.class));
			break;
			
		case 5:	// 退出登录
			MobclickAgent.onEvent(mContext, "ivp_m_rig_cli_logout", MobclickAgentEvent.getParam(mContext));
			exitCurrentAccount();
			break;
			
		default:
			break;
		}
	}
	
	private void exitCurrentAccount() {
		// Clears the stored session, uid, password, balance and rich level, and switches off all
		// message badges.
		CommonData.setUserInfoSessionId(this, "");
		CommonData.setUserInfoUid(this, -1);
		CommonData.setUserInfoPassword(this, "");
		CommonData.setUserInfoMoney(this, 0L);
		CommonData.setUserInfoRichLevel(this, 0);
		ivBtnMsgTips.setVisibility(View.GONE);
		ivDynamicMsgTips.setVisibility(View.GONE);
		
		changeHostMsgStatus(false);
		
		// Treating this as a btnLogin tap slides the open right panel back to 0 before the menu
		// switches to the logged-out list.
		mClickedView = btnLogin;
		doAutoScroll();
		changeUserLoginStatus(false);
		resetRightMenu();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_UPDATE_NO:	// 无需升级
			dialog = new AlertDialog.Builder(this)
				.setTitle(SystemUtils.getStringResourceId(R.string.version_of_up_to_date))
				.setMessage(SystemUtils.getStringResourceId(R.string.no_need_to_update_version))
				.setPositiveButton(SystemUtils.getStringResourceId(R.string.confirm), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    removeDialog(DIALOG_UPDATE_NO);
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	removeDialog(DIALOG_UPDATE_NO);
	                }
	            })
				.create();
			break;
			
		case DIALOG_UPDATE_YES:	// 升级
			dialog = new AlertDialog.Builder(this)
				.setTitle(getString(SystemUtils.getStringResourceId(R.string.version_has_update), args.getString("newVersion")))
				.setMessage(getString(SystemUtils.getStringResourceId(R.string.version_update_info), args.getString("versionMessage")))
				.setPositiveButton(SystemUtils.getStringResourceId(R.string.update_now), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    removeDialog(DIALOG_UPDATE_YES);
	                    SystemUtils.updateVersion(IvpMain3Activity.this, mUpdateUrl);
	                }
	            })
	            .setNegativeButton(SystemUtils.getStringResourceId(R.string.update_next), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	removeDialog(DIALOG_UPDATE_YES);
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	removeDialog(DIALOG_UPDATE_YES);
	                }
	            })
				.create();
			break;
			
		default:
			break;
		}
		
		return dialog;
	}
	
    /**
     * Passed as both array arguments to the StartCamera constructor in onCreate.
     */
    private int[] firstParam = {23, 21, 690, 630};
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	Log.d(TAG, "requestCode>>"+requestCode+"resultCode>>"+resultCode);
        switch (requestCode) {
    	case ACTION_TAKE_PHOTO_HOST:	// 拍照
    		if (resultCode == Activity.RESULT_OK) {
    			// Marks the photo as taken by camera, which lets a cancelled crop return to the
    			// camera, then opens crop.
    			StartCamera.mTakePhoto = true;
    			mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST_CROP);
    		}
    		break;
    		
    	case ACTION_TAKE_PHOTO_HOST_CROP:	// 剪切
    		if (resultCode == Activity.RESULT_OK) {
    			// Passes the photo path, the source flag, and the user's id and nickname to the
    			// upload screen, then clears the shared static photo fields.
    			Intent intent = new Intent(mContext, IvpHostZoneAudioActivity.class);
    			intent.putExtra("photoPath", StartCamera.mCurrentPhotoPath);
    			intent.putExtra("takePhoto", StartCamera.mTakePhoto);
    			intent.putExtra("hostId", CommonData.getUserInfo(mContext).uid);
    			intent.putExtra("nickName", CommonData.getUserInfo(mContext).nickName);
    			startActivityForResult(intent, ACTION_TAKE_PHOTO_RESULT);
    			
    			StartCamera.mCurrentPhotoUri = null;
    			StartCamera.mCurrentPhotoPath = null;
    		} else if (resultCode == Activity.RESULT_CANCELED && StartCamera.mTakePhoto) {
    			// 拍照后点击取消返回至拍照页面
    			mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST);
    		}
    		
    		break;
    	
    	case ACTION_TAKE_PHOTO_HOST_PICK:	// 选择
    		if (resultCode == Activity.RESULT_OK) {
    			StartCamera.mTakePhoto = false;
    			StartCamera.mCurrentPhotoUri = data.getData();
    			// Content URIs are resolved to a file path through StartCamera; any other URI uses
    			// its string as the path. Crop opens only when both the URI and the path are set.
    			if (data.getData().toString().substring(0, 7).equals("content")) {
        			StartCamera.mCurrentPhotoPath = mStartCamera.getRealPathFromURI(StartCamera.mCurrentPhotoUri);
    			} else {
    				StartCamera.mCurrentPhotoPath = data.getData().toString();
    			}
    			
    			if (StartCamera.mCurrentPhotoUri != null && StartCamera.mCurrentPhotoPath != null) {
    				mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST_CROP);
				}
    		}
    		break;
    		
    	case ACTION_TAKE_PHOTO_RESULT:	// 上传返回值判定
    		if (resultCode == Activity.RESULT_OK) {
    			startActivity(new Intent(this, IvpHostZoneActivity.class));
    		} else if (resultCode == ACTION_RESTART_CAMERA) {		// 拍摄后未确认返回拍照
    			mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST);
    		}
    		break;

    	default:
    		break;
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }
  
}
