/*
 * Builds a home screen with a pull-to-refresh waterfall list of hosts, a banner carousel as the
 * list header, a title bar with a drop-down panel and login and message icons, and a gift-task
 * entry. infoReq posts a page request on a worker thread, and the handler passes the reply to
 * notifyUserActivity. That method stores the parsed banners and host lists in CommonData,
 * refreshes the adapters, and then fires msgTipReq. ListAdapter and BannerAdapter read CommonData
 * on every call, so CommonData is the shared state between the network path and the views. Images
 * go through setImageViewBg, which tags each ImageView with its position plus an offset; the async
 * loader's callback later finds the view by that tag.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.chatroom.DownGiftPngService;
import com.welvidor.natives.ivp.entity.HostInfo;
import com.welvidor.natives.ivp.ui.BannerGallery;
import com.welvidor.natives.ivp.ui.PageControlView;
import com.welvidor.natives.ivp.ui.PullToRefreshView;
import com.welvidor.natives.ivp.ui.WaterFlowView;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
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
 * 首页-2
 * 
 * 瀑布流布局的首页
 * 
 */
public class IvpMain2Activity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	private final static String TAG = "ChrisIvpNatives";
	/**
	 * Added to a banner position to form the tag the image loader uses to find the view. The
	 * banner at position 0 gets tag 8192, while the first list image gets 4096 from the offset
	 * below.
	 */
	private static final int BANNER_IMAGEVIEW_OFFSET = 8192;
	private static final int IMAGEVIEW_OFFSET = 4096;	
	/**
	 * These values travel in Message.arg1 as the request type. The first two also serve as
	 * Message.what: 0 means no reply arrived, and 1 means a reply string is in obj.
	 */
	private static final int MAIN_INFO_REQ_ARG1 = 0;
	private static final int MAIN_INFO_UPDATE_REQ_ARG1 = 1;//瀑布流上拉加载（下一页）主播列表
	private static final int MAIN_INFO_TASK_REQ_ARG1 = 2;//任务请求
	private static final int MAIN_INFO_MSG_TIP_ARG1 = 3;//消息提醒请求
	
	//xml中控件
	private View rootView = null;
	private Button btnFloatLayout;
	private RelativeLayout presentLayout;
	private PullToRefreshView mPullRefreshView;
	private RelativeLayout floatColumnSign;
	private RelativeLayout floatColumnBest;	
	private RelativeLayout floatColumnIncharge;
	private RelativeLayout floatColumnMsg;
	private ImageView ivBtnMsgTips;
	private ImageView ivMsgTips;
	private Button btnLogin;
	private ImageView ivLoginStatus;
	private ImageView ivUnLoginStatus;
	private WaterFlowView mWaterFlowView;//瀑布流listview自动换行控件
	private RelativeLayout mHeaderLayout = null;
	
	//banner
	private int iHeaderHeight = 0;//banner区域高度
	private BannerGallery mGallery = null;
	private int animationDurationMillis = 1500;
	
	private Context mContext = null;	
	/**
	 * These are static, so they outlive one activity instance; onCreate resets the two counters.
	 */
	private static PageControlView page = null;
	private static int mTotalPages = 0;      // 总页数
	private static int mCurrentPage = 0;     // 当前页面(第一页)
	private AsyncImageLoader mImageLoad = null;
	/**
	 * setImageViewBg appends every URL it is given, and the loader callback applies a bitmap only
	 * when its URL is in this list.
	 */
	private List<String> mImageUrls;// 缓存所有要在banner区或列表加载的图片地址
	/**
	 * Page 1 reloads everything, and higher values append one more page. Every failure path steps
	 * it back by one so the same page is asked for again.
	 */
	private int mPageNum = 1;//滚动加载到底部时，请求服务器的页数 瀑布流只加载下一页
	/**
	 * Time of the last back press. A second press within 2000 ms of it leaves the screen.
	 */
	private long exitTimeStampt = 0; //连续点两次返回键，退出应用程序
	
	//listview相关 
	private ListAdapter mListAdapter = null;//每3个主播一组
	
	//瀑布流相关
	private int totalCount = 0; //总的数据条数
	/**
	 * Set to first visible index plus visible count, and compared with totalCount to detect that
	 * the list end is visible.
	 */
	private int lastVisibleIndex = 0; //最后一个可看见的item的索引值
	
	// toast
	private Toast toast = null;
	
	/**
	 * Runs on the main thread. what 0 is the no-reply path and what 1 carries a reply, while arg1
	 * says which request it answers.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case MAIN_INFO_REQ_ARG1:
				// Rolls a failed next-page request back. If page 3 fails, mPageNum returns to 2,
				// so the next footer pull asks for 3 again.
				if (msg.arg1 == MAIN_INFO_UPDATE_REQ_ARG1 && mPageNum > 1) mPageNum--;
				// The message comes from a string resource looked up through SystemUtils. The same
				// resource is used for every network failure in this class.
				showToast(getString(SystemUtils.getStringResourceId(2131165366)));
				mPullRefreshView.onHeaderRefreshComplete();
				mPullRefreshView.onFooterRefreshComplete();
				dismissAlertDialog();
				break;             
			case MAIN_INFO_UPDATE_REQ_ARG1:
				// Called on every reply, including task and message replies. startGiftService
				// guards against starting the service twice.
				startGiftService(); // 启动礼物下载服务
				String result = (String)msg.obj;
				Log.d(TAG, "result = " + result);
				// Passes the request type so the reply is parsed for the right request.
				notifyUserActivity(result, msg.arg1);
				break;
			default:break;
			}
		}
	};
	
	private AlertDialog alertDialog = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"ivp main oncreate!");
		super.onCreate(savedInstanceState);
		
		// Loads NativeANEActivity explicitly. If it loads but its freContext is null, the activity
		// finishes, and the return skips all further setup.
		try {
			Class.forName("com.welvidor.natives.ivp.NativeANEActivity");
			// NativeANEActivity上下文不存在时直接关闭
			if(NativeANEActivity.freContext == null){
				finish();
				return;
			}
		} catch (ClassNotFoundException e1) {
			Log.d(TAG,"ClassNotFoundException");
			e1.printStackTrace();
		}
		
		// 获取系统分辨率信息
        getSystemPixelsAndDensity();
		// Android requires window features to be requested before setContentView, so this order
		// cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题		
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_main_waterflow, null);
		setContentView(rootView);//自己写的xml布局替代默认的		
		mContext = this;		
		// Resets the static banner counters, which may still hold values from an earlier instance.
		mCurrentPage = 0;                // 当前页面(第一页)
		mTotalPages = 0;                 // 总页数;
		// The loader must exist before initWaterFlowView, whose adapters call setImageViewBg.
		// infoReq must come last because it uses mPullRefreshView.
		initAsycImageLoader(); // 初始化异步加载图片
		initTitlebarLeftAndRightButton(); // 初始化标题栏左右按钮		
	    initWaterFlowView();	//使用瀑布流布局	    
	    initPresentTask(); // 礼物任务	    
	    mPageNum = 1;
		infoReq();
		
		// Defaults the PNG directory to the app's files directory with a trailing slash.
		if (CommonData.PNG_DIR == null || CommonData.PNG_DIR.equals("")) {
			CommonData.PNG_DIR = mContext.getFilesDir().getAbsolutePath() + "/";
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On finger lift, the carousel timer is restarted, but only if the banner header is
		// attached.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mWaterFlowView.getHeaderViewsCount() > 0 && mGallery != null) {
				mGallery.startBannerTimer();
			}
		}        
      return super.onTouchEvent(event);
	}

	/** 捕捉返回按键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG,"onKeyDown");
		boolean ret = false;
		
		// When NativeANEActivity can't be loaded, back just finishes. Otherwise the first press
		// shows a hint and stamps the time, and a second press within 2000 ms exits. Presses at 0
		// ms and 1500 ms exit, while presses at 0 ms and 2500 ms show the hint twice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG,"onKeyDown -> KeyEvent.KEYCODE_BACK");
			try {
				Class.forName("com.welvidor.natives.ivp.NativeANEActivity");
			} catch (ClassNotFoundException e) {
				Log.d(TAG,"ClassNotFoundException");
				e.printStackTrace();
				finish();
				return true;
			}
			
			if ((System.currentTimeMillis() - exitTimeStampt) > 2000) {
				showToast(getString(SystemUtils.getStringResourceId(2131165389)));
				exitTimeStampt = System.currentTimeMillis();
			} else {
				if(NativeANEActivity.freContext != null){
					CommonData.UserInfo userInfo = CommonData.getUserInfo(mContext);
					// Clears the stored uid and session on exit, so the next start is logged out.
					if (userInfo.uid > 0) {
						CommonData.setUserInfoUid(mContext, -1);
						CommonData.setUserInfoSessionId(mContext, "");
					}
					// Stops the analytics session, then tells the native extension context that
					// back was pressed.
					MobclickAgent.onPause(this);
					NativeANEActivity.freContext.dispatchStatusEventAsync("KEYCODE_BACK", "");
				}
			}
			// Returns true so the back key is consumed and the default finish never runs.
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	/**
	 * 获取系统分辨率信息
	 */
    private void getSystemPixelsAndDensity() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        CommonData.mCurWidthPixels = dm.widthPixels;
        CommonData.mCurHeightPixels = dm.heightPixels;
        CommonData.mCurDensity = dm.density;
	}

	/**
	 * 初始化异步线程
	 */
	private void initAsycImageLoader(){
		mImageUrls = new ArrayList<String>();
		// The callback runs when a download completes. It looks up the view under rootView by the
		// integer tag set in setImageViewBg, and skips null or recycled bitmaps.
		mImageLoad = new AsyncImageLoader(new OnImageLoadListener() {

			@Override
			public void ImageLoadFinished(Bitmap b, String imgUrl, int index) {
				if (mImageUrls.contains(imgUrl)) {
					ImageView iv = (ImageView)rootView.findViewWithTag(index);
					if (iv != null && b != null && !b.isRecycled()) {
						iv.setImageBitmap(b);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);						
					}
				}
			}
		});
	}

	/**
	 * 设置背景图片
	 * @param iv ImageView控件
	 * @param imgUrl 图片地址
	 * @param position id
	 */
	private void setImageViewBg(ImageView iv, String imgUrl, int position, int defaultResImg) {
		// A cache hit is shown at once. On a miss, the default image is shown and a load starts,
		// keyed by the same position number the callback uses to find the view.
		Bitmap b = mImageLoad.loadBitmapFromCache(imgUrl);
		// The tag is reassigned on every bind. A late callback for a view's earlier position
		// therefore no longer finds it.
		iv.setTag(position);
		mImageUrls.add(imgUrl);
		if (b != null && !b.isRecycled()) {
			iv.setImageBitmap(b);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {			
			iv.setImageResource(defaultResImg);
			mImageLoad.loadBitmap(imgUrl, position); // 无缓存图片，开启异步加载
		}
	}

	/**
	 * 初始化礼物任务
	 */
	private void initPresentTask() {
		// Logged-in users go to the task screen with a slide animation, and others go to login.
		presentLayout = (RelativeLayout)rootView.findViewWithTag("presentLayout");
		presentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonData.UserInfo userInfo = CommonData.getUserInfo(mContext);
				if (userInfo.uid > 0) {
					Intent it = new Intent(mContext, IvpTaskActivity.class);
					mContext.startActivity(it);
					
					// 左右移入效果
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				} else {
					Intent it = new Intent(mContext, IvpUserLoginActivity.class);
					mContext.startActivity(it);
				}
			}
		});
	}
	
	/**
	 * 初始化标题栏左右按钮
	 */
	private void initTitlebarLeftAndRightButton() {
		/* 初始化标题栏左边按钮 */
		btnFloatLayout = (Button)rootView.findViewWithTag("btnFloatLayout");
		btnFloatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "btnFloatLayout click");
				// 友盟统计
				MobclickAgent.onEvent(mContext, "ivp_click_more", MobclickAgentEvent.getParam(mContext));
				
				// Clicking opens the drop-down panel if it is closed and closes it if it is open.
				changeFloatLayoutStatus();
			}
		});

		// 初始化标题栏下拉筐
		initFolatLayoutCtrls();

		// 初始化标题栏右边按钮
		ivBtnMsgTips = (ImageView)rootView.findViewWithTag("ivBtnMsgTips");
		ivMsgTips = (ImageView)rootView.findViewWithTag("ivMsgTips");
		ivLoginStatus = (ImageView)rootView.findViewWithTag("ivLoginStatus");
		ivUnLoginStatus = (ImageView)rootView.findViewWithTag("ivUnLoginStatus");
		// Both badges start hidden. Only a message-tip reply with a non-zero count shows them.
		changeMsgIconStatus(false);
		btnLogin = (Button)rootView.findViewWithTag("btnLogin");
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "btnLogin click");

				CommonData.UserInfo userInfo = CommonData.getUserInfo(mContext);
				// uid > 0 is the logged-in test used throughout this class.
				if (userInfo.uid > 0) {
					// 进入“用户基本信息”页面
					MobclickAgent.onEvent(mContext, "ivp_m_cli_myinfo", MobclickAgentEvent.getParam(mContext));
					Intent it = new Intent(mContext, IvpMyActivity.class);
					mContext.startActivity(it);
				} else {
					// 进入登陆页面
					Intent it = new Intent(mContext, IvpUserLoginActivity.class);
					mContext.startActivity(it);
				}				
			}
		});
	}
	
	/**
	 * 改变消息提示状态
	 * @param bStatus 显示or隐藏
	 */ 
	private void changeMsgIconStatus(boolean bStatus) {
		// true shows both message badge views and false removes them from layout with GONE.
		if (bStatus) {
			// 显示
			ivBtnMsgTips.setVisibility(View.VISIBLE);
			ivMsgTips.setVisibility(View.VISIBLE);
		} else {
			ivBtnMsgTips.setVisibility(View.GONE);
			ivMsgTips.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 改变用户登录状态
	 * @param bStatus 登录or注销
	 */ 
	private void changeUserLoginStatus(boolean bStatus) {
		// The two status icons are kept mutually exclusive: exactly one of them is visible.
		if (bStatus) {
			// 显示
			ivLoginStatus.setVisibility(View.VISIBLE);
			ivUnLoginStatus.setVisibility(View.GONE);
		} else {
			ivLoginStatus.setVisibility(View.GONE);
			ivUnLoginStatus.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化标题栏下拉筐
	 */
	private void initFolatLayoutCtrls() {
		// 初始化签到
		floatColumnSign = (RelativeLayout)rootView.findViewWithTag("floatColumnSign");
		// Each panel entry opens its screen and then toggles the panel closed.
		floatColumnSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 友盟统计
				MobclickAgent.onEvent(mContext, "ivp_click_signin", MobclickAgentEvent.getParam(mContext));
								
				startActivity(new Intent(IvpMain2Activity.this, IvpSignInActivity.class));
				changeFloatLayoutStatus();
			}
		});

		// 初始化排行榜
		floatColumnBest = (RelativeLayout)rootView.findViewWithTag("floatColumnBest");
		floatColumnBest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 友盟统计
				MobclickAgent.onEvent(mContext, "ivp_click_top", MobclickAgentEvent.getParam(mContext));
				
				startActivity(new Intent(IvpMain2Activity.this, IvpRankingListActivity.class));
				changeFloatLayoutStatus();
			}
		});

		// 初始化充值
		floatColumnIncharge = (RelativeLayout)rootView.findViewWithTag("floatColumnIncharge");
		floatColumnIncharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 友盟统计
				MobclickAgent.onEvent(mContext, "ivp_click_charge", MobclickAgentEvent.getParam(mContext));
				
				CommonData.UserInfo userInfo = CommonData.getUserInfo(mContext);
				// When the user is logged out, charge sends them to login and leaves the panel
				// open. Only the logged-in branch closes it.
				if (userInfo.uid <= 0) {
					Intent it = new Intent(mContext, IvpUserLoginActivity.class);
					startActivity(it);
				} else {
					Intent it = new Intent(mContext, IvpChoosePayWayActivity.class);
					startActivity(it);
					changeFloatLayoutStatus();
				}
			}
		});
				
		// 初始化消息
		floatColumnMsg = (RelativeLayout)rootView.findViewWithTag("floatColumnMsg");
		floatColumnMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {		
				// The message entry toggles the panel first, whichever branch follows.
				changeFloatLayoutStatus();
				CommonData.UserInfo userInfo = CommonData.getUserInfo(mContext);
				if (userInfo.uid <= 0) {
					Intent it = new Intent(mContext, IvpUserLoginActivity.class);
					startActivity(it);
				} else {
					// Opening the message center hides the badge straight away.
					changeMsgIconStatus(false);
        			Intent it = new Intent(mContext, IvpMsgCenterActivity.class);
        			startActivity(it);

		        	// 友盟统计
		        	MobclickAgent.onEvent(mContext, "ivp_m_cli_news", MobclickAgentEvent.getParam(mContext));
				}
			}
		});				
	}
	
	/**
	 * 改变筐状态
	 */
	private void changeFloatLayoutStatus() {//改变浮动层显示状态
		// The panel is looked up by tag on every call and flipped between VISIBLE and GONE.
		RelativeLayout floatLayout = (RelativeLayout)rootView.findViewWithTag("floatLayout");
		if (floatLayout.getVisibility() == View.VISIBLE) {
			floatLayout.setVisibility(View.GONE);
		} else {
			floatLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 重写onResume()主要是处理各种界面转跳后要处理的业务
	 */
    protected void onResume() {
		super.onResume();
		
		// 友盟统计
		MobclickAgent.setDebugMode(false);
		// Lets an analytics session continue for 30000000 ms across pauses.
		MobclickAgent.setSessionContinueMillis(30000000L);  		
		MobclickAgent.onResume(this);

		// 重新登录首页，统计退出直播间
		if (CommonData.enterRoomTimeStampt > 0) {
			ReportRoomResidenceTime();
		}
		
		CommonData.UserInfo userInfo = CommonData.getUserInfo(mContext);
		if (userInfo.uid > 0) {
			changeUserLoginStatus(true);
			// Logged-in users with tfinished 0 get a task query. The reply decides whether the
			// gift entry shows.
			if (userInfo.tfinished == 0) {
				taskReq();
			}
		} else {
			changeMsgIconStatus(false);
			changeUserLoginStatus(false);
			// Logged-out users always see the gift entry, and clicking it leads to login.
			presentLayout.setVisibility(View.VISIBLE);
		}
		
		// The carousel is restarted here and stopped in onPause, so it only runs while the screen
		// is in front.
		if (mWaterFlowView.getHeaderViewsCount() > 0 && mGallery != null) {
			mGallery.startBannerTimer();
		}
	}
    
    /**
	 * 重写onPause()，暂停统计并停止轮播
	 */
    protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
		
		if (mWaterFlowView.getHeaderViewsCount() > 0 && mGallery != null) {
			mGallery.stopBannerTimer();
		}
	}
    
 // 上报在直播间停留的时长
    private void ReportRoomResidenceTime(){       
        // 时间差
        long residenceTimeMinute = (System.currentTimeMillis() - CommonData.enterRoomTimeStampt)/(60*1000l);
        	
    	// Values of 11 to 59 round down to a step of 5. For 37 the remainder is 7, giving 30 + 5 =
    	// 35, and 34 gives 30. Values of 10 or less and exactly 60 are left as they are, and
    	// values above 60 drop to a multiple of 10, so 67 becomes 60.
    	if((residenceTimeMinute < 60) && (residenceTimeMinute > 10)){// 10到60分钟之间，按5分钟取整
    		long remainder = residenceTimeMinute % 10;  // 除以10的余数
    		long fifthMinute = residenceTimeMinute/10*10; // 取整到10分钟
    		if(remainder >= 5){            			
    			fifthMinute += 5;
    		}
    		residenceTimeMinute = fifthMinute;
    	}else if(residenceTimeMinute > 60){
    		residenceTimeMinute = residenceTimeMinute/10*10; // 取整到10分钟
    	}
    			
    	// 统计数据    			
    	Map<String, String> param = MobclickAgentEvent.getParam(this);
    	param.put("ResidenceTimeMinute", String.valueOf(residenceTimeMinute));
    	MobclickAgent.onEvent(this, "ivp_room_residence_time", param);

      	// 清除时间差
    	CommonData.enterRoomTimeStampt = 0;
    }

    /**
	 * 使用瀑布流布局
	 */
    private void initWaterFlowView() {
    	mPullRefreshView = (PullToRefreshView)rootView.findViewWithTag("pull_refresh_view");
        // The activity handles both pulls: the header pull reloads page 1, and the footer pull
        // loads the next page.
        mPullRefreshView.setOnHeaderRefreshListener(this);
        mPullRefreshView.setOnFooterRefreshListener(this);
        
        mWaterFlowView = (WaterFlowView)rootView.findViewWithTag("lvWaterFlow");
        // The banner header is built here before the adapter is set.
        addBanner();
        mListAdapter = new ListAdapter();
	    mWaterFlowView.setAdapter(mListAdapter);
	    
	    mWaterFlowView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleIndex, int visibleItemCount, int totalCount) {
				// totalCount includes the header view. With first index 3, 5 visible and a total
				// of 8, lastVisibleIndex is 8, which means the end is reached.
				IvpMain2Activity.this.totalCount = totalCount;
				IvpMain2Activity.this.lastVisibleIndex = firstVisibleIndex + visibleItemCount;				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d(TAG, "scrollState = " + scrollState);
				// State 0 is the idle state. The footer load is only triggered once scrolling
				// stops with the last row on screen.
				if(scrollState == 0 && lastVisibleIndex == totalCount){
					Log.d(TAG, "can load more");
					mPullRefreshView.footerRefreshing();
				}				
			}
	    });
    }
  
    /**
     * 添加轮播
     */
	private void addBanner() {
		// initBanner creates mHeaderLayout, which addGallery and addPageControl attach into.
		// resetBanner needs both page and mGallery, so it has to run last.
		initBanner();
	      
        addGallery();
		addPageControl();		  		  
		resetBanner();
	}
	      
	/**
	 * 重置轮播
	 */
    private void resetBanner() {
    	// An empty stored banner list hides the whole header. Otherwise the dot count is set to
    	// the banner count, the dots reset to the first, and the timer restarts.
    	List<CommonData.NewBannerList> banList = CommonData.getNewBannerList(mContext);
    	Log.d(TAG, "ban size = " + banList.size());
		if (banList.size() <= 0) {
			mHeaderLayout.setVisibility(View.GONE);
		} else {
			mHeaderLayout.setVisibility(View.VISIBLE);
			mTotalPages = banList.size();
			mCurrentPage = 0; // 重置	    
			page.addPagePoint(mTotalPages, mCurrentPage); // 先显示一点焦点	    
			if (mGallery != null) {		
				mGallery.startBannerTimer();
			}
		}
	}

    /**
     * 初始化轮播区域
     */
    private void initBanner() {
    	// Scales a 184-pixel-high design meant for a 480-wide screen. With width 720 and density
    	// 2, this gives 720/480*184 = 276, then 276*2/1.5 = 368.
    	iHeaderHeight = (int) (CommonData.mCurWidthPixels/480f*184 * CommonData.mCurDensity/1.5f);
	    
	    /**添加一个相对布局列表的头*/
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
		RelativeLayout rl = new RelativeLayout(this);
		rl.setLayoutParams(params);
		// The wrapper RelativeLayout is the actual list header, and the sized banner area sits
		// inside it.
		mWaterFlowView.addHeaderView(rl);	//设置成头，才能滑动区滑动

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, iHeaderHeight);
		mHeaderLayout = new RelativeLayout(this);
		mHeaderLayout.setLayoutParams(lp);		
		mHeaderLayout.setBackgroundResource(R.drawable.a_main2_banner_bg);
		rl.addView(mHeaderLayout);
	}
	      
	/**
	 * 加入轮播滚动
	 */
	private void addGallery() {
		mGallery = new BannerGallery(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mGallery.setLayoutParams(params);
		// Spacing of -1 lets adjacent banners overlap by one pixel. Fading edges and click sounds
		// are turned off.
		mGallery.setSpacing(-1);
		mGallery.setHorizontalFadingEdgeEnabled(false);
		mGallery.setSoundEffectsEnabled(false);
		mGallery.setAnimationDuration(animationDurationMillis);
		mHeaderLayout.addView(mGallery);
	      
		mGallery.setAdapter(new BannerAdapter());
		// The adapter reports an endless count, so the dot is the position modulo the banner
		// count. With 5 banners, position 12 lights dot 2.
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				List<CommonData.NewBannerList> banList = CommonData.getNewBannerList(mContext);	        		
				if (banList.size() == 0) {
					page.toPagePoint(0);
				} else {
					page.toPagePoint(position % banList.size());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<CommonData.NewBannerList> banList = CommonData.getNewBannerList(mContext);	        		
				// The position is mapped with the same modulo to find the banner entry.
				int index = position%banList.size();
				CommonData.NewBannerList bl = banList.get(index);
				CommonData.UserInfo user = CommonData.getUserInfo(mContext);
				MobclickAgent.onEvent(mContext, "ivp_m_click_ban", MobclickAgentEvent.getParam(mContext));
				// Banner type 1 is a host. If the host is live, the chat room opens with bl.url as
				// the room; if not, a hint is shown and the host's profile opens. Any other type
				// opens IvpBannerActivity with the banner title and url.
				if(bl.type == 1){ // 点击直播
					if(bl.isLive.equals("1")) {
						CommonData.enterChatroom(mContext, user.uid, bl.url, bl.zNickName, bl.pubId, user.sessionId, bl.level);
					} else {// 未开播时跳转主播资料页
						String notice = getResources().getString(SystemUtils.getStringResourceId(2131165383), bl.zNickName);
						Toast.makeText(mContext, notice, Toast.LENGTH_SHORT).show();
						Intent it = new Intent(mContext, IvpProfileActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("uid", bl.uid);
						bundle.putString("nickname", bl.zNickName);
						it.putExtras(bundle);
						mContext.startActivity(it);
					}
				}else{
					Intent it = new Intent(IvpMain2Activity.this, IvpBannerActivity.class);
					it.putExtra("activeName", bl.title);
					it.putExtra("url", bl.url);
					mContext.startActivity(it);
				}
			}
		});
	}  
		  
	/** 
	 * 圆点定位
	 */
	private void addPageControl() {
		page = new PageControlView(this);  
		// The dots' top margin uses the same scaling as the header height, starting from 155. With
		// width 720 and density 2, that is 310 of the 368 pixels.
		int top = (int) (CommonData.mCurWidthPixels/480f*155 * CommonData.mCurDensity/1.5f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = top;
		page.setLayoutParams(params);
		// mTotalPages is still 0 here after onCreate's reset, so the dots only appear once
		// resetBanner runs.
		page.addPagePoint(mTotalPages, mCurrentPage);
		mHeaderLayout.addView(page);
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {//下拉刷新（重新加载第1页）
		// A header pull restarts at page 1. Its reply replaces the banners and both host lists.
		mPageNum = 1;
		infoReq();		
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {//上拉加载（下一页）
		// The page number is incremented before the request goes out. Every failure path
		// decrements it again.
		mPageNum++;
		infoReq();		
	}
	
	/**
	 * 显示消息提示
	 * @param text
	 */
	private void showToast(String text){
		// One Toast is reused, so a new message replaces the text on screen instead of queueing
		// behind it.
		if(toast == null){
			toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		}else{
			toast.setText(text);
		}
		toast.show();
	}
		
	/**
	 * 启动礼物相关服务
	 */
	private void startGiftService() {
		// The service is started only if neither named service is running and the CommonData flag
		// is unset. The flag is set before starting, so within one process this happens at most
		// once.
		if (!(isServiceRunning(mContext, "com.welvidor.natives.ivp.chatroom.DownGiftSwfService")
			|| isServiceRunning(mContext, "com.welvidor.natives.ivp.chatroom.DownGiftPngService"))) {// 服务未启动
			if (!CommonData.isStartGiftService) {
				CommonData.isStartGiftService = true;
				Intent intent = new Intent(mContext, DownGiftPngService.class);
				mContext.startService(intent);
				Log.d(TAG, "DownGiftSwfService started");
			}// else 服务已经启动过
		} // else 服务正在运行中
	}
	
	/**
	 * 判断某个服务是否正在运行的方法
	 * @param mContext
	 * @param serviceName
	 *              是包名+服务的类名
	 * @return true代表正在运行，false代表服务没有正在运行
	 */
	public static boolean isServiceRunning(Context mContext,String serviceName){  
	    boolean isRunning = false;  
	    // Asks for all running services and compares each class name with serviceName. It returns
	    // false when the list is empty or has no match.
	    ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);  
	    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);  
	  
	    if(!(serviceList.size()>0)){  
	        return false;  
	    }  
	    for(int i=0; i<serviceList.size(); i++){  
	        if(serviceList.get(i).service.getClassName().equals(serviceName) == true){  
	            isRunning = true;  
	            break;  
	        }  
	    }  
	    return isRunning;  
	}  
	
	/**
	 * 请求消息到来后，更新消息提醒状态	
	 * @param data 服务端返回报文
	 * @param reqType 请求类型
	 */
	private void notifyUserActivity(String data, int reqType) {
		// The bare replies "1", "2" and "3" are handled like a network failure: the page is rolled
		// back and the failure hint is shown.
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			Log.d(TAG, "[notifyUserActivity] error! = " + data);
			if (reqType == MAIN_INFO_UPDATE_REQ_ARG1 && mPageNum > 1) mPageNum--;
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		} else {
			try {				
				JSONObject json = new JSONObject(data);
				String retCode = json.getString("code");				
				// Only code "200" is parsed further, and the request type picks which fields are
				// read.
				if (retCode.equals("200")) {
					if (reqType == MAIN_INFO_REQ_ARG1 || reqType == MAIN_INFO_UPDATE_REQ_ARG1) {
						JSONObject jdata = json.getJSONObject("data");
						// The three lists arrive as strings holding JSON arrays, so they are read
						// with getString and then parsed.
						JSONArray jsonBannerList = new JSONArray(jdata.getString("bannerList"));
						JSONArray jsonBigList = new JSONArray(jdata.getString("bigList"));
						JSONArray jsonSmallList = new JSONArray(jdata.getString("smallList"));
						// Page 1 stores the banners and the lists 4 and 5 with the flag true, then
						// rebuilds the banner dots. Later pages store only list 5 with the flag
						// false.
						if (reqType == MAIN_INFO_REQ_ARG1) {
							CommonData.setNewBannerList(jsonBannerList, mContext);
						    CommonData.setPicList(4, jsonBigList, true, mContext);
						    CommonData.setPicList(5, jsonSmallList, true, mContext);
						    resetBanner();
						    mListAdapter.notifyDataSetChanged();
						} else if (reqType == MAIN_INFO_UPDATE_REQ_ARG1) {								    
						    CommonData.setPicList(5, jsonSmallList, false, mContext);
						    mListAdapter.notifyDataSetChanged();
						    
						    // 新加载的数据超过一行时往下滑动底部加载区域的高度
						    CommonData.StarListManager list[] = CommonData.getPicList(mContext);
						    // cnt is only logged. count is the number of new three-host rows: 9
						    // new hosts give 3 rows and a scroll, while 5 give 1 row and no
						    // scroll.
						    int cnt = (list[1].starList.size()/3);
						    int count = jsonSmallList.length()/3;
						    Log.d(TAG, "cnt = " + cnt + ", count = " + count);
						    if(count > 1){
						    	mWaterFlowView.scrollBy(0, mPullRefreshView.getFooterViewHeight());
						    }
						}						
					} else if (reqType == MAIN_INFO_TASK_REQ_ARG1) {
						// A msgstatus of "0" shows the gift entry. Any other value hides it and
						// records the task state in the stored user info.
						if (json.getString("msgstatus").equals("0")) {
					        presentLayout.setVisibility(View.VISIBLE);
						} else {
							presentLayout.setVisibility(View.GONE);
							CommonData.setUserInfoTask(mContext, 1);
						}
					} else if (reqType == MAIN_INFO_MSG_TIP_ARG1) {
						JSONObject jdata = json.getJSONObject("data");
						String num = jdata.getString("msgNum");
						// A msgNum of "0" hides the badges, and any other value shows them.
						if (num.equals("0")) {
							changeMsgIconStatus(false);
						} else {
							changeMsgIconStatus(true);
						}
					}
				} else if (retCode.equals("501") || retCode.equals("701")) { 
					showToast(getString(SystemUtils.getStringResourceId(2131165367))); // sessionId过期
				} else {
					showToast(json.getString("message"));
				}
			} catch (JSONException e) {
		    	Log.d(TAG, "[notifyUserActivity] json exception!");
				e.printStackTrace();
			}
		}
		
		// Both pull indicators end after every reply. The dialog is dismissed and msgTipReq fired
		// only for page requests, so task and message replies never chain another request.
		mPullRefreshView.onHeaderRefreshComplete();
	    mPullRefreshView.onFooterRefreshComplete();		    
		if (reqType == MAIN_INFO_REQ_ARG1 || reqType == MAIN_INFO_UPDATE_REQ_ARG1) {
	    	dismissAlertDialog();	    
			msgTipReq(); // 请求是否有消息到来
		}
	}
	    
	/**
	 * 请求主播资料
	 */
	private void infoReq() {
		// With no network, the page is rolled back, a hint is shown and both pulls end. No dialog
		// or thread is started.
		if (HttpTools.getNetworkStatus(mContext) == 0) {
			if (mPageNum > 1) mPageNum--;
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
			mPullRefreshView.onHeaderRefreshComplete();
			mPullRefreshView.onFooterRefreshComplete();
			return;
		}

		// A new waiting dialog is opened per request. Both handler branches dismiss it.
		showWaitingDialog();
	
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				// The request type is decided on the worker thread from the mPageNum value at that
				// moment.
				if(mPageNum == 1){
					msg.arg1 = MAIN_INFO_REQ_ARG1;
				}else{
					msg.arg1 = MAIN_INFO_UPDATE_REQ_ARG1;
				}
				JSONObject json = ProtocolUtils.getMain2JsonObject(mPageNum);
				Log.d(TAG, "json = " + json);
				String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_MAINPAGE2), json.toString(), "");
				// A null or empty reply is sent as what 0, which the handler treats as failure.
				if (result == null || result.equals("")) {
					msg.what = MAIN_INFO_REQ_ARG1;
				} else {
					msg.what = MAIN_INFO_UPDATE_REQ_ARG1;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	    
	/**
	 * 请求任务
	 */
    private void taskReq() {
	    if (HttpTools.getNetworkStatus(mContext) == 0) {
	    	showToast(getString(SystemUtils.getStringResourceId(2131165366)));
	    	return;
	    }
	    
	    // Made final so the worker thread can read the uid and session.
	    final CommonData.UserInfo userInfo = CommonData.getUserInfo(mContext);
	    if (userInfo.uid <= 0) {
	    	Log.d(TAG, "taskReq uid <= 0");
	    	return;
	    }
	    
	    new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = MAIN_INFO_TASK_REQ_ARG1;
				JSONObject json = ProtocolUtils.getTaskResult(userInfo.uid);
				Log.d(TAG, "json = " + json);
				// Unlike the page request, this request sends the user's sessionId.
				String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_TASK_RESULT), json.toString(), userInfo.sessionId);
				if (result == null || result.equals("")) {
					msg.what = MAIN_INFO_REQ_ARG1;
				} else {
					msg.what = MAIN_INFO_UPDATE_REQ_ARG1;
				    msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		}).start();
	 }
	    
    /**
	 * 消息提醒请求
	 */
    private void msgTipReq() {
	    if (HttpTools.getNetworkStatus(mContext) == 0) {
	    	showToast(getString(SystemUtils.getStringResourceId(2131165366)));
	    	return;
	    }
	    
	    final CommonData.UserInfo userInfo = CommonData.getUserInfo(mContext);
	    if (userInfo.uid <= 0) {
	    	Log.d(TAG, "msgTipReq uid <= 0");
	    	return;
	    }
	    
	    new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = MAIN_INFO_MSG_TIP_ARG1;
				JSONObject json = ProtocolUtils.getMsgTipJsonObject(userInfo.uid);
				Log.d(TAG, "json = " + json);
				// This reply comes back with arg1 set to the message-tip type, and
				// notifyUserActivity uses it to update the badges.
				String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_MSGTIP), json.toString(), userInfo.sessionId);
				if (result == null || result.equals("")) {
					msg.what = MAIN_INFO_REQ_ARG1;
				} else {
					msg.what = MAIN_INFO_UPDATE_REQ_ARG1;
				    msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	    
    /**
     * 显示等待提示框
     */
    private void showWaitingDialog() {           
        // The dialog is shown first and its content replaced afterwards, so its window shows the
        // progress layout in place of a default dialog body.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.getWindow().setContentView(R.layout.a_progress_dialog_layout);
    }
    
    /**
     * 隐藏对话框
     */
    private void dismissAlertDialog() {
    	// The field is nulled after dismissing, so a second call does nothing.
    	if (alertDialog != null) {
    		alertDialog.dismiss();
    	}
    	alertDialog = null;
    }

    /*ListView*/
	public class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is one row per three small-list hosts plus one big-image row. Ten hosts
			// give 3 + 1 = 4 rows, with the tenth host not shown, and fewer than three give 0
			// rows.
			CommonData.StarListManager list = CommonData.getPicList(mContext)[1];	//小图列表中的主播
			int iCnt = list.starList.size()/3;			//主播都要按3列显示			
			if (iCnt > 0) {
				iCnt += 1;//第一行为大图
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
         * 获取布局
         * @return 主播布局
         */
        private View getLayout() {
        	// Each host cell keeps its ViewHolder as its tag. The position stays -1 until getView
        	// binds it.
        	View v = LayoutInflater.from(mContext).inflate(R.layout.a_star_image_layout, null);
        	ViewHolder holder = new ViewHolder();
        	holder.setBg((ImageView)v.findViewWithTag("imageStar"));
        	holder.setHostname((TextView)v.findViewWithTag("textHostName"));
        	holder.setLevel((ImageView)v.findViewWithTag("imageLevels"));
        	holder.setLives((ImageView)v.findViewWithTag("imageLives"));
        	holder.setPosition(-1);
        	v.setTag(holder);
        	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			v.setLayoutParams(params);
			
			return v;
        }
    	    			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			View v = null;
			
			if (getCount() == 0) {
				return v;
			}
			
			// 获取图片大小
    		int halfWidth = (CommonData.mCurWidthPixels - 12)/2;// 两图有3个留白
    		int halfHeight = (int) (halfWidth/234f * 211);
    		int thirdWidth = (CommonData.mCurWidthPixels - 16)/3;// 三图有4个留白
    		int thirdHeight = (int) (thirdWidth/154f * 167);
    		
    		// Every row view is built with three cells, so a recycled view can serve both the
    		// two-image first row and the three-image rows.
    		int iMaxChildCount = 3;// 第一行两个大图，但按三个算			
			if (convertView == null) {
				v = new RelativeLayout(mContext);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT);
				v.setPadding(0, 4, 4, 4);
				v.setLayoutParams(params);
		    	for (int i = 0; i < iMaxChildCount; i++) {
		    		View view = getLayout();
		    		((RelativeLayout)v).addView(view, i);
		    	}
			} else {
				v = convertView;
			}
	    	    		    	
	    	int width = thirdWidth;
	    	int height = thirdHeight;
	        CommonData.StarListManager[] list = CommonData.getPicList(mContext);
	        
	        int ipos = position;
	        CommonData.StarListManager picList;	        
	        // Row 0 shows the big list at half size. Any later row shows the small list shifted up
	        // by one, so row 2 uses ipos 1 and small entries 3, 4 and 5.
	        if (position == 0) {
				width = halfWidth;
				height = halfHeight;
				picList = list[0];
			} else {
				ipos -= 1;
				picList = list[1];
			}
	        for (int j = 0; j < iMaxChildCount; j++) {
	        	View child = ((RelativeLayout)v).getChildAt(j);		        	
	    		// Row 0's third cell is hidden, and the break skips binding it.
	    		if (position == 0 && j == 2) {// 第一行第三张图要隐藏掉
	    			child.setVisibility(View.GONE);
	    			break;
	    		} else {
	    			child.setVisibility(View.VISIBLE);
	    		}
	    		
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();
	    		lp.width = width;
	    		lp.height = height;
	    		// Cells sit side by side with 4-pixel gaps. With width 234, the left margins are
	    		// 4, 242 and 480.
	    		lp.setMargins((width + 4) * j + 4, 0, 0, 0);
	    		child.setLayoutParams(lp); 
	    				    		
	    		ViewHolder holder = (ViewHolder)child.getTag();
	    		// Row 0 reads big-list entries 0 and 1, and each later row reads three small-list
	    		// entries, so the lists must hold that many.
	    		HostInfo info = picList.starList.get(ipos*3 + j);	    		
				// Flattens row and column into one number: row 0 gives 0 and 1, and row 2 gives 6,
				// 7 and 8. hostClick reverses this, and adding 4096 forms the image tag.
				holder.setPosition(position * 3 + j);
				ImageView ivBg = holder.getBg();				
				setImageViewBg(ivBg, info.getImgUrl(), holder.getPosition() + IMAGEVIEW_OFFSET, R.drawable.a_loading_default_imagebackground_138);
				ivBg.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				
				TextView hostname = holder.getHostname();
				hostname.setText(info.getzNickName());
				
				ImageView level = holder.level;
				level.setBackgroundResource(UserLevelUtils.getHostLevelDrawableID(info.getLevel()));
				
				ImageView lives = holder.getLives();
	    		if (info.getIsLive().equals("1")) {
	    			lives.setVisibility(View.VISIBLE);
	    		} else {
	    			lives.setVisibility(View.GONE);
	    		}
				
	    		// 注册单击事件
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder)v.getTag();
						hostClick(holder.getPosition());
					}				
				});
	        }
			
			return v;
		}
		
		/**
		 * 主播单击事件
		 * @param ipos在3列中的位置 初始状态从0开始
		 */
		private void hostClick(int ipos) {
			Log.d(TAG, "item pos = " + ipos);
	        CommonData.StarListManager[] list = CommonData.getPicList(mContext);
	        HostInfo item = null;
	        // Positions 0 and 1 are the big row. Any other position maps back to the small list by
	        // subtracting the first row's 3 slots, so 6 becomes small entry 3.
	        if (ipos >= 0 && ipos <= 1) {
	        	item = list[0].starList.get(ipos);
	        } else {
	        	item = list[1].starList.get(ipos - 3);
	        }		
			Log.d(TAG, "name = " + item.getzNickName() + ", uid = " + item.getUid());
			CommonData.UserInfo user = CommonData.getUserInfo(mContext);
			if(item.getIsLive().equals("1")) { // 进入聊天室
				CommonData.enterChatroom(mContext, user.uid, item.getRoomId(), item.getzNickName(), item.getPubId(), user.sessionId, item.getLevel());
			}  else {// 未开播时跳转主播资料页
				String notice = getResources().getString(SystemUtils.getStringResourceId(2131165383), item.getzNickName());
				Toast.makeText(mContext, notice, Toast.LENGTH_SHORT).show();
				
				Intent it = new Intent(mContext, IvpProfileActivity.class);
				Bundle bundle = new Bundle();
				// The uid is stored as a string and parsed here. A non-numeric value makes
				// Integer.parseInt throw NumberFormatException.
				bundle.putInt("uid", Integer.parseInt(item.getUid()));
				bundle.putString("nickname", item.getzNickName());
				it.putExtras(bundle);
				mContext.startActivity(it);	
			}
		}
	}
	
	/**
	 * Holds one host cell's views together with the flattened position used for its click and its
	 * image tag.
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
	
	/* banner adapter*/
	public class BannerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Integer.MAX_VALUE makes the gallery scroll on without end. Each method maps a
			// position to a real banner with a modulo.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			List<CommonData.NewBannerList> banList = CommonData.getNewBannerList(mContext);	        		
			// With 5 banners, position 7 returns banner 2.
			return banList.get(position%banList.size());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = null;
			if (getCount() == 0) {
				return layout;
			}
			
			// A new layout is built on every call, so convertView is never reused here.
			layout = new RelativeLayout(mContext);
			layout.setLayoutParams(new Gallery.LayoutParams(
			        Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			layout.setPadding(4, 7, 4, 7);
			ImageView iv = new ImageView(mContext);

			List<CommonData.NewBannerList> banList = CommonData.getNewBannerList(mContext);	        		
			CommonData.NewBannerList bl = banList.get(position%banList.size());
			// The image tag is the position plus 8192, which the loader callback uses to find this
			// view.
			setImageViewBg(iv, bl.imgUrl, position + BANNER_IMAGEVIEW_OFFSET, R.drawable.a_loading_default_imagebackground_banner);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			layout.addView(iv);
			
			// Live banners get a live badge in the bottom-right corner, 10 pixels in from each
			// edge.
			if (bl.isLive.equals("1")) {
				ImageView ivLive = new ImageView(mContext);
				ivLive.setBackgroundResource(R.drawable.a_image_live);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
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
	
}
