/*
 * Builds and drives a native chat-room interface over the host activity when the AIR runtime calls
 * it, and turns taps into events sent back to that runtime. call measures the screen, layers a
 * padded root layout over the current content, then wires the bottom button bar, a three-page
 * message flow (public and private chat WebViews plus a fans ranking list), a hidden input toolbar
 * with emoji pages, dialogs and popups. Overlay panels for color bars, gifts, members, more
 * options and songs are inflated on first use, and showPopView hides the others before showing
 * one. Outgoing chat, mic and exit actions leave as dispatchStatusEventAsync events. List and
 * balance data come from HTTP posts on worker threads and return through Handlers, which parse
 * results and update views on the main thread. Many views and dialogs are also stored in
 * RoomCommonData static fields, so call must have run before any listener here fires.
 */
package com.welvidor.natives.ivp.chatroom;

import air.ivp.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.IvpChoosePayWayActivity;
import com.welvidor.natives.ivp.IvpUserLoginActivity;
import com.welvidor.natives.ivp.chatroom.ViewFlow.ChgCircleFlowIndicator;
import com.welvidor.natives.ivp.chatroom.ViewFlow.ViewFlow;
import com.welvidor.natives.ivp.chatroom.adapter.BodyAdapter;
import com.welvidor.natives.ivp.chatroom.adapter.ColorBarAdapter;
import com.welvidor.natives.ivp.chatroom.adapter.CtxMenuChoiceListAdapter;
import com.welvidor.natives.ivp.chatroom.adapter.DiffAdapter;
import com.welvidor.natives.ivp.chatroom.adapter.EmotionAdapter;
import com.welvidor.natives.ivp.chatroom.adapter.FansListAdapter;
import com.welvidor.natives.ivp.chatroom.adapter.MsgDiffAdapter;
import com.welvidor.natives.ivp.chatroom.adapter.SongsListAdapter;
import com.welvidor.natives.ivp.chatroom.adapter.UserListAdapter;
import com.welvidor.natives.ivp.ui.PopMenu;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is the click listener for every tagged button in the bar, toolbar, more panel and
 * songs panel, and onClick picks the action by tag string. It also implements showRoomPopListener:
 * it passes itself to UserListAdapter and SongsListAdapter, so rows in those lists can open the
 * login popup, the balance dialog or the gift panel.
 */
public class RoomLayoutInitFunction implements FREFunction,OnClickListener,OnKeyListener,showRoomPopListener{
	/**
	 * Both mContext and acti are set at the start of call; everything else here depends on them,
	 * including status events and every inflate.
	 */
	public FREContext mContext = null;
	public Activity acti = null;
	private View acti_root_view;//房间生成相关
	private View acti_root_toolbar_view;//输入栏
	public LinearLayout.LayoutParams layout = null;
	/**
	 * Top padding in pixels for the room layout, scaled in call from the caller's first argument
	 * and mirrored into RoomCommonData.OFFY.
	 */
	private int offY = 0;
	/**
	 * Physical screen height from DisplayMetrics. It positions the gift panel and sets the
	 * one-tenth-of-screen threshold polled in sendMsgHdl.
	 */
	private int screenHgt;//手机屏幕高度
	private LinearLayout emoFlipView;
	private ViewFlow input_emo_viewflow;
	private ChgCircleFlowIndicator input_emo_viewflowindic;
	/**
	 * Time-of-day stamp placed in each outgoing chat and color bar JSON.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	private InputMethodManager imm;
	private TextView tvGiftNum;
	/**
	 * Static so that the static modifyGiftMoney can refresh the balance label. It stays null until
	 * the gift panel is first built.
	 */
	private static TextView tvGiftMoney;
	/**
	 * One adapter per gift page. Static so that notifyGiftDataChanged can refresh every page from
	 * elsewhere.
	 */
	public static BodyAdapter[] giftAdapters;
	/**
	 * The overlay panels below stay null until first shown and are inflated only once per call,
	 * because initNullView clears them at the start of call.
	 */
	private View ctxGiftView = null;
	public View ctxColorBarView = null;
	private View ctxUserListView = null;
	private View ctxMoreView = null;
	private View ctxSongsView = null;
	private PopMenu popMenu;
	LinearLayout btmBtnBar;
	private LinearLayout input_view;
	private Button chat_send_button;
	private EditText message_input;
	private ImageButton chat_smile_button;
	private ImageButton chatmessage_del;
	private Button btnCharge;
	private Integer typeId=0;
	private ViewFlow msgListViewFlow;
	public ChgCircleFlowIndicator msgindic;
	/**
	 * Row order matters: onItemClick in initListContextMenuPopWindow treats position 0 as public
	 * talk to the user, 1 as whisper and 2 as gift.
	 */
	private static final String[] listProArray= { "对Ta说","对Ta私聊", "对Ta送礼"};
	private ListView ctxMenuList;
	private PopupWindow ctxMenuPop;
	public WebView pubMsgList;
	public WebView priMsgList;
	public TextView priMsgText;
	public ListView fansRankList;
	public ArrayList<RoomUserInfo> fansRankArray;
	private ListView tempuserlv;
	private ListView ctxColorBarList;
	/**
	 * Items per emoji page; used both to split ChatEmotion.EMO_IMAGES into pages and to turn a
	 * clicked grid position back into a symbol index.
	 */
	public static int pageEmoNum=18;
	/**
	 * Gifts per page; used the same way for item_gift in showGiftView and in the gift click
	 * handler.
	 */
	public static int pageGiftNum=12;
	private List<GiftInfo> item_gift;
	private List<View> fEmoViewList;
	private List<View> fGiftViewList;
	private Dialog exitDialog;//退出至客户端Dialog
	private Dialog micDialog;//连麦Dialog
	private Dialog balanceDialog;//充值Dialog
	private Dialog redBagDialog;
	private TextView ctxMenuTitle;
	private Button btnChange;
	private ViewFlow gift_vf;
	private ChgCircleFlowIndicator giftFlowInd;
	private Button colorBtn;
	private Button giftBtn;
	private Button userlistBtn;
	private Button moreBtn;
	private Button giftDisBtn;
	private Button msgBtn;
	private UserListAdapter tempuserlistadapter;
	public MsgDiffAdapter msgDfadapter;
	public FansListAdapter fansApt;
	private ColorBarAdapter ctxColorBarApt;
	private ImageView footerImagev;
	private TextView micView;
	private LinearLayout footLinear;
	private View listFooter;
	private TextView guestNumTextView;
	private PopupWindow loginPop;
	private LinearLayout bottomBtnBar;
	private JSONObject fansObj;
	/**
	 * Top of the visible display frame measured in call. showGiftView subtracts it when it
	 * computes the gift panel's top margin.
	 */
	private int titleBar_H;
	private Button btnSongsChange;
	private ImageButton btnSongsBack;
	/**
	 * Each Handler below has its own small set of what codes. The values repeat (0, 1, 2) without
	 * clashing because every handler only reads its own messages.
	 */
	private static final int USERWHAT = 0;
	private static final int USERSUCCESS = 1;
	private static final int USERERROR = 2;
	private static final int FANSWHAT=0;
	private static final int FANSSUCCESS=1;
	private static final int FANSERROR=2;
	private static final int BLANCEUPDATE=0;
	private static final int SONGSWHAT=0;
	private static final int SONGSSUCCESS=1;
	private static final int SONGSERROR=2;
	/**
	 * Fans ranking loader. FANSWHAT starts a worker thread that posts the room ranking request.
	 * That thread sends FANSSUCCESS carrying the raw response string, or FANSERROR when the
	 * response is null or empty. Parsing and list updates then run in handleMessage on the
	 * handler's thread, not on the worker.
	 */
	Handler curfanshandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			    case FANSWHAT:
			    	new Thread(new Runnable() 
				    {
				    	public void run() {
				    		fansObj = ProtocolUtils.getRoomFansRankObject(RoomCommonData.ROOM_ID, 0);
				    		Log.d(TAG, "getFansList post>>>obj::"+fansObj.toString());
					    	// This post carries an empty session string, unlike the balance and
					    	// gift posts, which send the user's sessionId.
					    	String result = HttpTools.post(acti, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_ROOM_FANS_RANK), fansObj.toString(),"");
					    	if(result == null || "".equals(result))
						    {
						    	curfanshandler.sendEmptyMessage(FANSERROR);
						    	return;
						    }
						    Message m = new Message();
						    m.what = FANSSUCCESS;
						    m.obj = result;
						    curfanshandler.sendMessage(m);
				    	}
				    }).start();
			    break;
			    case FANSSUCCESS:
			    	Log.d(TAG, "getFansList success");
			    	String res = (String) msg.obj;
			    	proFansListResult(res);
			    	break;
			    case FANSERROR:
			    	Log.d(TAG, "getFansList fail...");
			    	showToast("粉丝列表获取失败!");
			        break;
			}
		}
	};
	/**
	 * userItems holds the member rows shown in tempuserlv. The fields below track its paging: obj
	 * is the request for the next page and begin is that page index.
	 */
	private ArrayList<RoomUserInfo> userItems;
	private JSONObject obj;
	/**
	 * Member page index: reset to 0 by createUserPopWindow and incremented by decodeUserlist after
	 * each page that parses with code 200.
	 */
	private int begin=0;
	/**
	 * Set while a scroll-triggered member request is in flight so that idle scroll events do not
	 * start a second one; cleared in both the success and the error branch.
	 */
	private boolean isUserConnecting=false;
	/**
	 * Copied from the isSignState field of each member page. When it is 1, scrolling to the end
	 * loads another page. When it is 0, the footer shows the guest count instead.
	 */
	private int isMore=0;
	/**
	 * Created on the thread that builds this object, so onWebViewClick can move JavaScript bridge
	 * callbacks onto that thread before touching views.
	 */
	private Handler webViewHandler=new Handler();
	private ArrayList<SongsInfo> songsItems;
	private SongsListAdapter songsListAdapter;
	private TextView moreBalanceView;
	private TextView songBalanceView;
	private TextView songsCostValue;
	public int priMsgCnt = 0;
	public boolean isGiftNumDlgShow = false;
	public int backnum = 0;
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		mContext = context;
		acti = context.getActivity();
		RoomCommonData.ACTIVITY = acti;
		RoomCommonData.mCtx = mContext;
		
		// frame.top is the height taken above the visible window area. titleBar_H keeps it for the
		// gift panel position.
		Rect frame=new Rect();
		acti.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		titleBar_H=frame.top;
		Log.i(TAG,"titleBar_H = "+titleBar_H);	
		
		DisplayMetrics metric = new DisplayMetrics();
        acti.getWindowManager().getDefaultDisplay().getMetrics(metric); 
        int width = metric.widthPixels;  // 屏幕宽度（像素）
        screenHgt = metric.heightPixels; // 屏幕高度（像素）
        float density=metric.density;    // 屏幕密度
        RoomCommonData.density=density;
        Log.i(TAG,"wdh = "+width+"\thgt = "+ screenHgt+ " density = "+density);
        // Any exception from reading the argument or building views is only printed. isInChatroom
        // is still set to true afterwards and the function returns null either way.
        try {
     	   Log.d(TAG, "arg[0]");
     	   offY = (int)(args[0].getAsInt()*density/RoomCommonData.defaultDensity);
     	   RoomCommonData.OFFY=offY;
     	   Log.d(TAG, "offY::"+offY);
        	Log.d(TAG, "arg[1]");
        	initNullView();
     	   proView();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        RoomCommonData.isInChatroom=true;
		return null;
	}
	private static final String TAG = "RoomLayoutInitFunction";
	/**
	 * Clears the cached overlays and dialogs so that the show methods inflate fresh panels for the
	 * current activity instead of reusing views from an earlier call.
	 */
	private void initNullView() {
		ctxGiftView=null;
		ctxColorBarView=null;
		ctxUserListView=null;
		ctxMoreView=null;
		ctxSongsView=null;
		loginPop=null;
		exitDialog=null;
		micDialog=null;
		balanceDialog=null;
		typeId=0;
	}
	/**
	 * Order matters. The root layout must be inflated and attached before the finders that search
	 * acti_root_view. getMsgListViewFlow creates fansApt before its page-switch listener can use
	 * it. The bar and toolbar fields must exist before initToolBar and the popups use them.
	 * createGiftView fills popMenu and item_gift before any showGiftView.
	 */
	private void proView() {
 	   Log.d(TAG, "proView>>>");
	   RelativeLayout l = new RelativeLayout(acti);
	   RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
			   ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	   l.setLayoutParams(layout);
	   // Shifts the whole room layout down by offY pixels while it still fills the window.
	   l.setPadding(0, offY, 0, 0);
	   LayoutInflater mInflater = 
				(LayoutInflater) acti.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   acti_root_view = mInflater.inflate( R.layout.a_chatroom_windows, null );
	   l.addView(acti_root_view);
	   // addContentView layers the room on top of the activity's existing content instead of
	   // replacing it.
	   acti.addContentView(l, layout);
	   RoomCommonData.relLayout=l;
	   
	   imm = (InputMethodManager)acti.getSystemService(Context.INPUT_METHOD_SERVICE);
	   getMsgListViewFlow();
	   createBtmBarView();
	   initView();
	   createDialog();
	   findToolBarView();
	   initToolBar();
	   createGiftView();
	   initListContextMenuPopWindow();
	   initLoginPop();
	}
	/**
	 * Binds the gift panel's controls. Tapping the count label opens popMenu under it, the charge
	 * button leads to payment, and tvGiftMoney points at the balance label.
	 */
	private void registGiftListener(View v) {
		tvGiftNum = (TextView)v.findViewWithTag("tv_giftNum");//发送个数
		tvGiftNum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(acti, "ivp_room_cli_private_login",MobclickAgentEvent.getParam(acti));
				popMenu.showAsDropDown(v);
			}
		});
		btnCharge = (Button)v.findViewWithTag("charge");//充值按钮
		btnCharge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(acti, "ivp_room_gift_click_charge",MobclickAgentEvent.getParam(acti));
				// When not logged in, the panel is hidden and the bar icon reset before the login
				// popup appears, so the popup is not drawn under the panel.
				if(!RoomCommonData.isLogin){
					ctxGiftView.setVisibility(View.INVISIBLE);
					giftBtn.setBackgroundResource(R.drawable.a_chatgift);
					showLoginPop();
				}else{
					// Marks the balance as stale: after the payment screen returns, the next
					// showGiftView calls getMoney.
					isGetMoney=true;
					if(ctxGiftView!=null && ctxGiftView.getVisibility()==View.VISIBLE){
						ctxGiftView.setVisibility(View.INVISIBLE);
						giftBtn.setBackgroundResource(R.drawable.a_chatgift);
					}
					Intent intent = new Intent(acti, IvpChoosePayWayActivity.class);
					acti.startActivity(intent);
				}
			}
		});
		tvGiftMoney = (TextView)v.findViewWithTag("tv_money");//余额
	}
	/**
	 * Builds the gift panel on first use, then on every call shows it, selects page 0, resets the
	 * count label to the first popMenu item, shows the cached balance and refreshes it from the
	 * server if isGetMoney is set.
	 */
	public void showGiftView(){
		if(ctxGiftView == null)
	    {
			ctxGiftView = LayoutInflater.from(acti).inflate(R.layout.a_chatroom_gift,null);
			RoomCommonData.giftView=ctxGiftView;
			registGiftListener(ctxGiftView);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// The panel's bottom edge sits on top of the bottom bar. If screenHgt is 1920, the bar
			// 150, the panel 600 and titleBar_H 60, then topMargin = 1920 - 150 - 600 - 60 = 1110.
			lp.height=RoomCommonData.proDenLength(405);
			lp.topMargin=screenHgt-bottomBtnBar.getHeight()-lp.height-titleBar_H;
			// CENTER_HORIZONTAL and TOP use disjoint bits, so XOR here yields the same flags as
			// OR.
			lp.gravity=Gravity.CENTER_HORIZONTAL^Gravity.TOP;
			acti.addContentView(ctxGiftView, lp);
			
			gift_vf=(ViewFlow)ctxGiftView.findViewWithTag("gift_viewflow");
			giftFlowInd = (ChgCircleFlowIndicator)ctxGiftView.findViewWithTag("gift_viewflowindic");
			giftFlowInd.setSmallPoint();
			// Rounds the page count up. With 30 gifts and 12 per page: 30 / 12 = 2 with remainder
			// 6, so there are 3 pages.
			int giftPage = item_gift.size()/pageGiftNum;
			if(item_gift.size()%pageGiftNum != 0)
			{
				giftPage ++;
			}
			gift_vf.setmSideBuffer(giftPage);
			giftFlowInd.PAGECNT=giftPage;
			gift_vf.setFlowIndicator(giftFlowInd);
			fGiftViewList = new ArrayList<View>();
			giftAdapters=new BodyAdapter[giftPage];
			for(int i=0;i<giftPage;i++)
			{
				// Each grid's click handler reads RoomCommonData.gift_current_page when tapped,
				// not this loop's i, so the gift index depends on the value that shared field
				// holds at that moment.
				RoomCommonData.gift_current_page = i;
				List<GiftInfo> giftpList = new ArrayList<GiftInfo>();
				// Items on this page: a full page, or what is left. Page 2 of 30 gifts gets 30 -
				// 24 = 6.
				int giftimgl = item_gift.size() - RoomCommonData.gift_current_page*pageGiftNum >= pageGiftNum ? pageGiftNum : item_gift.size()-RoomCommonData.gift_current_page*pageGiftNum;
				for (int j = 0; j < giftimgl; j++) {
					giftpList.add(item_gift.get(RoomCommonData.gift_current_page*pageGiftNum+j));
				}
				View fGiftView = LayoutInflater.from(acti).inflate(R.layout.a_gift_view, null);
				final GridView giftgView = (GridView)fGiftView.findViewWithTag("fView_gift_window");
				giftAdapters[i]=new BodyAdapter(giftgView,acti,giftpList);
				giftgView.setAdapter(giftAdapters[i]);
				giftgView.setSelector(R.drawable.a_chat_giftview_select_selected);
				// Returning true for ACTION_MOVE keeps move events from the grid, so a drag does
				// not scroll it. Other actions fall through to normal grid handling.
				giftgView.setOnTouchListener(new OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return event.getAction()==MotionEvent.ACTION_MOVE;
					}
					
				});
			    giftgView.setOnItemClickListener(new OnItemClickListener()
			    {
					public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
						MobclickAgent.onEvent(acti, "ivp_room_click_gift",MobclickAgentEvent.getParam(acti));
						if(!RoomCommonData.isLogin){
							ctxGiftView.setVisibility(View.INVISIBLE);
							giftBtn.setBackgroundResource(R.drawable.a_chatgift);
							showLoginPop();
						}else {
							// Id 0 is the "everyone" target set by initView and the chat buttons,
							// so any id of 0 or below asks the user to pick a recipient first.
							int ti= RoomCommonData.currentUser.getId();
							if(ti<=0){
								showToast("请先选择送礼对象!");
							}else{
								int ID=position+RoomCommonData.gift_current_page*pageGiftNum;
								// The count comes from the label text, which is set only from
								// RoomCommonData.popMenuItems in showGiftView and in the popMenu
								// click handler.
								int sendNum=Integer.parseInt(tvGiftNum.getText().toString());
								Log.d(TAG, "item_gift.get(ID).getGiftId()>>" + item_gift.get(ID).getGiftId());
								Log.d(TAG, "ti>>" + ti);
								Log.d(TAG, "sendNum>>" + sendNum);
								// The last argument 1 is passed to sendGift as giftType.
								sendGift(item_gift.get(ID).getGiftId(),ti,sendNum,1);
							}
						}
					}			    			
			    });
			    // Menu and back close the panel. The listener returns true for both down and up
			    // events of these keys, so neither reaches other listeners.
			    giftgView.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean isKeyUsed=false;
						Log.d(TAG, "showGiftPopWin>>>key:"+keyCode+"\tevent = "+event.getAction());
						switch(keyCode){
						  case KeyEvent.KEYCODE_MENU: 
						  case KeyEvent.KEYCODE_BACK:
						    	if(ctxGiftView.getVisibility()==View.VISIBLE){
						    		ctxGiftView.setVisibility(View.INVISIBLE);
						    		giftBtn.setBackgroundResource(R.drawable.a_chatgift);
						    	}
								isKeyUsed=true;
							break;
						}
						return isKeyUsed;
					}
				});
			    fGiftViewList.add(fGiftView);
			}
		    DiffAdapter myAdapter = new DiffAdapter(acti,fGiftViewList);
		    gift_vf.setAdapter(myAdapter);
	    }
		ctxGiftView.setVisibility(View.VISIBLE);
		// showInput sets this back to 0 when the chat input opens.
		RoomCommonData.isGiftFlipView=1;
		giftBtn.setBackgroundResource(R.drawable.a_chatgift_click);
		gift_vf.setSelection(0);
		if(tvGiftNum!=null){
			tvGiftNum.setText(RoomCommonData.popMenuItems[0].toString());//初始数量
		}
		if(tvGiftMoney!=null){
			tvGiftMoney.setText(new StringBuilder(String.valueOf(RoomCommonData.AMOUNT)).toString());
		}//余额
		if(isGetMoney){
			getMoney();
		}
	}
	/**
	 * Set by the charge button and by the balance dialog's confirm action; cleared only when
	 * updateGiftBalancehandler writes a fetched balance into an existing label.
	 */
	private boolean isGetMoney=false;
	/**
	 * Runs on the main thread after getMoney stores a fresh AMOUNT, and copies it into the gift
	 * panel's balance label.
	 */
	private Handler updateGiftBalancehandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			   case BLANCEUPDATE:
				    if(tvGiftMoney!=null){
				    	tvGiftMoney.setText(new StringBuilder(String.valueOf(RoomCommonData.AMOUNT)).toString());
					    isGetMoney=false;	
				    }
			   break;
			}
		}
	};
	/**
	 * Posts the remaining-amount request with the user's sessionId on a worker thread. Only code
	 * 200 stores the jdnumber value into RoomCommonData.AMOUNT and notifies the handler. An empty
	 * response, another code or a parse error leaves AMOUNT and isGetMoney unchanged, so the next
	 * showGiftView asks again.
	 */
	private void getMoney(){
		new Thread(new Runnable() 
	    {
	    	public void run() {
	    		JSONObject getRemainObj = ProtocolUtils.getRemainAmountJsonObeject(RoomCommonData.USER_ID);
	    		Log.d(TAG, "getRemain post>>>obj::"+getRemainObj.toString());
		    	String result = HttpTools.post(acti, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_PAY_REMAIN_AMOUNT), getRemainObj.toString(),CommonData.getUserInfo(acti).sessionId);
		    	if(result == null || "".equals(result)){
		    		return;
		    	}
	    		try {
	    			JSONObject obj = new JSONObject(result);
	        		int code = obj.getInt("code");
		    	    switch(code){
		    	       case 200:
		    	    	   RoomCommonData.AMOUNT=obj.getLong("jdnumber");
		    	    	   updateGiftBalancehandler.sendEmptyMessage(BLANCEUPDATE);
		    	       break;
		    	    }
	    		} catch (JSONException e1) {
					e1.printStackTrace();
				}
	    	}
	    }).start();
	}
	/**
	 * Sets up the swipeable message area with MsgCnt pages: public chat, private chat and the fans
	 * ranking. The field initializer for MsgCnt has already run when this executes.
	 */
	private void getMsgListViewFlow() {
		Log.d(TAG, "getMsgListViewFlow>>>");
		msgListViewFlow = (ViewFlow)acti_root_view.findViewWithTag("msglistvf");
		msgDfadapter=new MsgDiffAdapter(acti,MsgCnt);
		msgListViewFlow.setAdapter(msgDfadapter);		
		msgListViewFlow.setmSideBuffer(MsgCnt);
		msgListViewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				MobclickAgent.onEvent(acti, "ivp_room_slide_chatlog");
				// Page 2 is the fans ranking. Every swipe onto it starts a fresh ranking fetch
				// through curfanshandler. Page 1 only records an analytics event.
				if(position==2){
					fansApt.notifyDataSetChanged();
					curfanshandler.sendEmptyMessage(FANSWHAT);
					MobclickAgent.onEvent(acti, "ivp_room_slide_ranking");
				}else if(position==1){
					MobclickAgent.onEvent(acti, "ivp_room_slide_private");
				}
			}
		});
		msgindic = (ChgCircleFlowIndicator)acti_root_view.findViewWithTag("msglistvfindic");
		msgindic.PAGECNT=MsgCnt;
		msgListViewFlow.setFlowIndicator(msgindic);
		pubMsgList = (WebView)acti_root_view.findViewWithTag("pubmsglist");
        pubMsgList.getSettings().setJavaScriptEnabled(true);
        pubMsgList.getSettings().setDefaultTextEncodingName("utf-8");
        // Both chat WebViews load the same bundled chat.html. addJavascriptInterface exposes this
        // object's public methods, onWebViewClick among them, to page script under the name
        // "android".
        pubMsgList.loadUrl("file:///android_asset/META-INF/AIR/extensions/com.welvidor.natives.ivp/META-INF/ANE/Android-ARM/assets/chat.html");
        pubMsgList.addJavascriptInterface(this, "android");
        pubMsgList.setFocusable(false);
        priMsgList = (WebView)acti_root_view.findViewWithTag("primsglist");
        priMsgList.getSettings().setJavaScriptEnabled(true);
        priMsgList.getSettings().setDefaultTextEncodingName("utf-8");
        priMsgList.loadUrl("file:///android_asset/META-INF/AIR/extensions/com.welvidor.natives.ivp/META-INF/ANE/Android-ARM/assets/chat.html");
        priMsgList.addJavascriptInterface(this, "android");
        priMsgList.setFocusable(false);
        RoomCommonData.PubMsgList=pubMsgList;
        RoomCommonData.PriMsgList=priMsgList;
        RoomCommonData.MsgIndic=msgindic;
        RoomCommonData.priMsgCnt=0;
		fansRankArray=new ArrayList<RoomUserInfo>();
		fansApt=new FansListAdapter(acti,R.layout.a_room_fans_rank_item,fansRankArray);
		fansRankList=(ListView)acti_root_view.findViewWithTag("curfanslist");
		fansRankList.setAdapter(fansApt);
		LinearLayout fansempty=(LinearLayout)acti_root_view.findViewWithTag("curempty");
		fansRankList.setEmptyView(fansempty);
	}
	/**
	 * Called by page script, which on Android runs on a WebView thread, so all work is posted to
	 * webViewHandler. A "imifun_seed:nick|uid" string opens the talk menu for that user, unless
	 * the uid is 0 or lower or is the current user. A "imifun_login:" string shows the login
	 * popup, or a toast if the user is already logged in.
	 */
	public void onWebViewClick(final String str){
		webViewHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, str);
				MobclickAgent.onEvent(RoomCommonData.mCtx.getActivity(), "ivp_room_click_nick",MobclickAgentEvent.getParam(RoomCommonData.mCtx.getActivity()));
				if(str.startsWith("imifun_seed:")){
					// The pipe is escaped because split takes a regular expression:
					// "imifun_seed:Tom|42" gives ["Tom", "42"].
					String[] value = str.substring(
							"imifun_seed:".length()).split("\\|");
					Log.d(TAG, "value0:" + value[0]);
					Log.d(TAG, "value1:" + value[1]);
					int fi=Integer.valueOf(value[1]);
					if(fi>0 && fi != RoomCommonData.USER_ID)
					{
					    // Selecting a nickname makes that user the current target, which the
					    // menu's talk, whisper and gift actions then use.
					    RoomCommonData.currentUser.setId(fi);
					    RoomCommonData.currentUser.setNickname(value[0]);
					    ctxMenuTitle.setText(value[0]);
					    RoomCommonData.CtxMenuPop.setFocusable(true);
						RoomCommonData.CtxMenuPop.showAtLocation(pubMsgList, Gravity.CENTER, 0, 0);								
					}	
				}else if(str.startsWith("imifun_login:")){
					MobclickAgent.onEvent(acti, "ivp_room_cli_private_login",MobclickAgentEvent.getParam(acti));
					if(RoomCommonData.isLogin){
						showToast("亲，您已经登录了哦~");
					}else{
						showLoginPop();	
					}
				}
			}
		});
	}
	/**
	 * Page count of the message ViewFlow and its indicator; position 2 in the switch listener
	 * relies on there being at least three pages.
	 */
	public int MsgCnt=3;
	/**
	 * Inflates the input toolbar, pinned to the bottom and hidden, and publishes its parts through
	 * RoomCommonData. It then splits the emoji images into pages of pageEmoNum, in the same way as
	 * the gift pages, and closes the toolbar on the back key.
	 */
	private void findToolBarView(){
		Log.d(TAG, "findToolBarView>>>");
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    acti_root_toolbar_view=LayoutInflater.from(acti).inflate(R.layout.a_chatroom_toolbar, null);
		    acti.addContentView(acti_root_toolbar_view, lp);
		    RoomCommonData.toolbar_relLayout = acti_root_toolbar_view;
		    acti_root_toolbar_view.setVisibility(View.INVISIBLE);
		input_view = (LinearLayout)acti_root_toolbar_view.findViewWithTag("inputtoolview");
		RoomCommonData.input_view=input_view;
		chat_send_button = (Button)acti_root_toolbar_view.findViewWithTag("input_chat_send_button");
		message_input = (EditText)acti_root_toolbar_view.findViewWithTag("inputedit");
		RoomCommonData.inputEdit=message_input;
		RoomCommonData.setCTalkUser(0);
		chatmessage_del = (ImageButton)acti_root_toolbar_view.findViewWithTag("input_chatmessage_del");
		chat_smile_button = (ImageButton)acti_root_toolbar_view.findViewWithTag("inputsmilebtn");
		RoomCommonData.chat_key_icon_button=chat_smile_button;
		RoomCommonData.chat_smile_button=chat_smile_button;
		emoFlipView = (LinearLayout)acti_root_toolbar_view.findViewWithTag("input_emo_show_flip_view");
		RoomCommonData.emoFlipView=emoFlipView;
		input_emo_viewflow=(ViewFlow)acti_root_toolbar_view.findViewWithTag("input_emo_viewflow");
		input_emo_viewflowindic = (ChgCircleFlowIndicator)acti_root_toolbar_view.findViewWithTag("input_emo_viewflowindic");
		input_emo_viewflowindic.setSmallPoint();
		// Rounds the page count up: 40 images at 18 per page give 2 full pages plus 4 left over,
		// so 3 pages.
		int emoPage = ChatEmotion.EMO_IMAGES.length/pageEmoNum;
		if(ChatEmotion.EMO_IMAGES.length%pageEmoNum != 0)
		{
			emoPage++;
		}
		Log.d(TAG, "findToolBarView>>>emoPage::"+emoPage);
		input_emo_viewflow.setmSideBuffer(emoPage);
		input_emo_viewflowindic.PAGECNT=emoPage;
		input_emo_viewflow.setFlowIndicator(input_emo_viewflowindic);
		fEmoViewList = new ArrayList<View>();
		
		for(int i=0;i<emoPage;i++)
		{
			RoomCommonData.emo_current_page = i;
			List<Integer> emopList = new ArrayList<Integer>();
			int emoimgl = ChatEmotion.EMO_IMAGES.length - RoomCommonData.emo_current_page*pageEmoNum >= pageEmoNum ? pageEmoNum : ChatEmotion.EMO_IMAGES.length-RoomCommonData.emo_current_page*pageEmoNum;
			for (int j = 0; j < emoimgl; j++) {
				emopList.add(ChatEmotion.EMO_IMAGES[RoomCommonData.emo_current_page*pageEmoNum+j]);
			}
			View fEmoView = LayoutInflater.from(acti).inflate(R.layout.a_diff_view1, null);
			GridView emogView = (GridView)fEmoView.findViewWithTag("fView_emo_window");
			emogView.setAdapter(new EmotionAdapter(acti,emopList));
			emogView.setSelector(R.drawable.a_chat_emotion_select);
			emogView.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return event.getAction()==MotionEvent.ACTION_MOVE;
				}
				
			});

			emogView.setOnItemClickListener(new OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					Log.d(TAG, "RoomCommonData.emo_current_page::"+RoomCommonData.emo_current_page);
					// Inserts the symbol at the cursor. The index uses
					// RoomCommonData.emo_current_page as it stands when the item is tapped, times
					// pageEmoNum, plus the grid position.
					int curPos = message_input.getSelectionStart();
					message_input.getText().insert(curPos,
							ChatEmotion.EMO_SYMBOLS_IVP[RoomCommonData.emo_current_page*pageEmoNum+position]);
				}
			});
			fEmoViewList.add(fEmoView);
		}
		DiffAdapter adapter = new DiffAdapter(acti,fEmoViewList);
		input_emo_viewflow.setAdapter(adapter);
		message_input.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isKeyUsed=false;
				// Only ACTION_DOWN is handled. The toolbar hides and the bottom bar returns, and
				// the up event of the same key passes on unconsumed.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					Log.d(TAG, "onKey...");
					input_view.setVisibility(View.INVISIBLE);
					acti_root_toolbar_view.setVisibility(View.INVISIBLE);
					bottomBtnBar.setVisibility(View.VISIBLE);
					isKeyUsed=true;
				}
				return isKeyUsed;
			}
		});
	}
	/**
	 * Routes the toolbar controls to onClick. The toolbar is hidden again here, so it stays hidden
	 * until showInput runs.
	 */
	private void initToolBar(){
		Log.d(TAG, "initToolBar>>>");
		message_input.setOnClickListener(this);
		chat_send_button.setOnClickListener(this);
		chat_smile_button.setOnClickListener(this);
		chatmessage_del.setOnClickListener(this);
		input_view.setVisibility(View.INVISIBLE);
		acti_root_toolbar_view.setVisibility(View.INVISIBLE);
	}
	/**
	 * Builds the room dialogs and stores each in RoomCommonData. Confirming exit sends
	 * "Chatroom_Keyback". Accepting the mic invitation sends Mic_State "1". Refusing it clears
	 * isMIC, resets the mic button and sends "2". The offline notice is stored only as a
	 * non-cancelable builder, so other code creates and shows it.
	 */
	private void createDialog() {
		Log.d(TAG, "createDialog>>>");
		//退出Dialog
		exitDialog=new AlertDialog.Builder(acti)
		.setTitle("提示")
		.setMessage("是否确定退出聊天室?")
		.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exitDialog.dismiss();
				mContext.dispatchStatusEventAsync("Chatroom_Keyback","");
			}
		}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exitDialog.dismiss();
			}
		}).setCancelable(true)
		.create();
		
		RoomCommonData.EXITDlg=exitDialog;
		//上麦邀请Dialog
		micDialog=new AlertDialog.Builder(acti)
		.setTitle("提示")
		.setMessage("主持人已同意你上麦，是否接受邀请?")
		.setPositiveButton("接受",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.dispatchStatusEventAsync("Mic_State","1");
				micDialog.dismiss();
			}
		}).setNegativeButton("拒绝",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RoomCommonData.isMIC=false;
				if(RoomCommonData.micBtn!=null){
				   RoomCommonData.micBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_room_mic_off, 0, 0);
                   RoomCommonData.micBtn.setText("排麦");
				}
				mContext.dispatchStatusEventAsync("Mic_State","2");
				micDialog.dismiss();
			}
		}).setCancelable(true)
		.create();
		RoomCommonData.MICDlg=micDialog;
		//直播下线Dialog
		AlertDialog.Builder exitvideobuilder = new AlertDialog.Builder(acti).setTitle("提示").setMessage("当前主播不在线！")
				.setCancelable(false).setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mContext.dispatchStatusEventAsync("Chatroom_Keyback","");
						dialog.dismiss();
					}
				});
		RoomCommonData.VIDEOEXITDlgBuilder=exitvideobuilder;
		//余额不足Dialog
		balanceDialog=new AlertDialog.Builder(acti)
		.setTitle("提示")
		.setMessage("余额不足, 请充值")
		.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			// Confirming the low-balance dialog flags the balance for refresh, closes the gift
			// panel if it is open and starts the payment activity.
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(acti, "ivp_room_charge_confirm",MobclickAgentEvent.getParam(acti));
				balanceDialog.dismiss();
				isGetMoney=true;
				if(ctxGiftView!=null && ctxGiftView.getVisibility()==View.VISIBLE){
					ctxGiftView.setVisibility(View.INVISIBLE);
					giftBtn.setBackgroundResource(R.drawable.a_chatgift);
				}
				Intent intent = new Intent(acti, IvpChoosePayWayActivity.class);
				acti.startActivity(intent);
			}
		}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(acti, "ivp_room_charge_cancel",MobclickAgentEvent.getParam(acti));
				balanceDialog.dismiss();
			}
		}).setCancelable(true)
		.create();
		RoomCommonData.BalanceDlg=balanceDialog;
	}
	/**
	 * Builds the talk menu popup that opens when a nickname is tapped. Its three rows set the talk
	 * mode or open gifts for RoomCommonData.currentUser, which onWebViewClick set just before.
	 */
	private void initListContextMenuPopWindow() {
		Log.d(TAG, "initListContextMenuPopWindow 1");
		LayoutInflater mInflater = 
				(LayoutInflater) acti.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ctxMenuView = mInflater.inflate( R.layout.a_chatroom_talk_menu, null );
		ctxMenuList=(ListView)ctxMenuView.findViewWithTag("talkmenulist");
		ctxMenuTitle=(TextView)ctxMenuView.findViewWithTag("talkmenutitle");
		Log.d(TAG, "initListContextMenuPopWindow 2");
		CtxMenuChoiceListAdapter adpter = new CtxMenuChoiceListAdapter(acti,R.layout.a_chatroom_msglist_pop_item, listProArray);
		ctxMenuList.setAdapter(adpter);		
		ctxMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "ctxMenuPop, onItemClick 2");
				// The popup is made unfocusable before it is dismissed. onWebViewClick makes it
				// focusable just before each show.
				ctxMenuPop.setFocusable(false);
				ctxMenuPop.dismiss();
				switch(position){
				  case 0:
					  MobclickAgent.onEvent(acti, "ivp_room_nickopts_chat",MobclickAgentEvent.getParam(acti));
					  if(!RoomCommonData.isLogin){
						  showLoginPop();
					  }else{
						  // setCTalkUser(0) selects public talk and 1 selects whisper. Message 1
						  // then opens the input with the keyboard and forces the keyboard again
						  // 100 ms later through message 2.
						  RoomCommonData.setCTalkUser(0);
						  sendMsgHdl.sendEmptyMessageDelayed(1, 0);
					  }
				  break;
				  case 1:
					  MobclickAgent.onEvent(acti,"ivp_room_nickopts_whisper",MobclickAgentEvent.getParam(acti));
					  if(!RoomCommonData.isLogin){
						  showLoginPop();
					  }else{
						  RoomCommonData.setCTalkUser(1);
						  sendMsgHdl.sendEmptyMessageDelayed(1, 0);
					  }
				  break;
				  case 2:
					  MobclickAgent.onEvent(acti,"ivp_room_nickopts_gift",MobclickAgentEvent.getParam(acti));
					  // When the input toolbar is open it is collapsed first, so the gift panel
					  // appears above the bottom bar.
					  if(acti_root_toolbar_view.getVisibility()==View.VISIBLE){
							input_view.setVisibility(View.GONE);
							acti_root_toolbar_view.setVisibility(View.GONE);
							bottomBtnBar.setVisibility(View.VISIBLE);
					  }
					  showGiftPopWin();
				  break;
				}
			}
		});
		ctxMenuList.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isKeyUsed=false;
				Log.d(TAG, "ctxMenuList>>>key:"+keyCode+"\tevent = "+event.getAction());
				switch(keyCode){
				  case KeyEvent.KEYCODE_MENU: 
				  case KeyEvent.KEYCODE_BACK:
						if(ctxMenuPop!=null && ctxMenuPop.isShowing()){
							ctxMenuPop.setFocusable(false);
			            	ctxMenuPop.dismiss();
						}
						isKeyUsed=true;
					break;
				}
				return isKeyUsed;
			}
		});
		ctxMenuPop = new PopupWindow(ctxMenuView,RoomCommonData.proDenLength(277),RoomCommonData.proDenLength(254));
		ctxMenuPop.setOutsideTouchable(false);
		// A touch that reaches this listener dismisses the popup. It returns false, so the event
		// is left unconsumed.
		ctxMenuPop.getContentView().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
            	ctxMenuPop.setFocusable(false);
            	ctxMenuPop.dismiss();
				return false;
			}
		});
		RoomCommonData.CtxMenuPop=ctxMenuPop;
		Log.d(TAG, "ctxMenuPop, init ok");
	}
	/**
	 * Builds the bottom login prompt once. Its button closes the prompt and opens the login
	 * activity. The popup closes on outside touches and does not take focus.
	 */
	private void initLoginPop() {
		LayoutInflater mInflater = 
				(LayoutInflater) acti.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loginview=mInflater.inflate(R.layout.a_bottomloginbar, null);
		View regLogin=loginview.findViewWithTag("userRegisterLogin");
		regLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(acti, "ivp_room_click_login",MobclickAgentEvent.getParam(acti));
				loginPop.dismiss();
				Intent intent = new Intent(acti, IvpUserLoginActivity.class);
				acti.startActivity(intent);
			}
		});
		loginPop = new PopupWindow(loginview,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		loginPop.setBackgroundDrawable(acti.getResources().getDrawable(R.drawable.a_btmbtnbg));
		loginPop.setOutsideTouchable(true);
		loginPop.setAnimationStyle(2131296273);
		loginPop.update();
		loginPop.setFocusable(false);
		RoomCommonData.LoginPop=loginPop;
	}
	/**
	 * Shows only when the popup exists and is not already up, anchored to the bottom-left of the
	 * window that holds the bottom bar.
	 */
	protected void showLoginPop() {
		if (loginPop != null && !loginPop.isShowing()) {
			loginPop.showAtLocation(bottomBtnBar, Gravity.BOTTOM | Gravity.LEFT, 0,0);
		}
	}
	/**
	 * Builds the color bar list once, sized like the other panels and placed just above the bottom
	 * bar, then makes it visible. A tapped row hides the panel and sends color bar number position
	 * + 1, or shows the login prompt if the user is not logged in.
	 */
	private void showColorBarView(){
		if(ctxColorBarView == null)
	    {
		    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    	ctxColorBarView = ((LayoutInflater)acti.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.a_color_bar_view, null);
	    	RoomCommonData.colorbarView=ctxColorBarView;
	    	lp.bottomMargin=bottomBtnBar.getHeight();
	    	lp.height=RoomCommonData.proDenLength(405);
	    	lp.gravity=Gravity.CENTER_HORIZONTAL^Gravity.BOTTOM;
		    acti.addContentView(ctxColorBarView, lp);
		    ctxColorBarView.setVisibility(View.INVISIBLE);
		    ctxColorBarList=(ListView)ctxColorBarView.findViewWithTag("colorlist");
		    ctxColorBarApt=new ColorBarAdapter(acti);
		    ctxColorBarList.setAdapter(ctxColorBarApt);
		    ctxColorBarList.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					MobclickAgent.onEvent(acti, "ivp_room_send_shortcut",MobclickAgentEvent.getParam(acti));
					ctxColorBarView.setVisibility(View.INVISIBLE);
					if(RoomCommonData.isLogin){
						// Positions are shifted to start at 1, so the first row sends 1.
						sendColorBar(position+1);
					}else{
						showLoginPop();
					}
				}
		    });
		    ctxColorBarList.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean isKeyUsed=false;
					Log.d(TAG, "ctxMenuList>>>key:"+keyCode+"\tevent = "+event.getAction());
					switch(keyCode){
					  case KeyEvent.KEYCODE_MENU: 
					  case KeyEvent.KEYCODE_BACK:
						    if(ctxColorBarView.getVisibility()==View.VISIBLE){
						    	ctxColorBarView.setVisibility(View.INVISIBLE);
						    }
							isKeyUsed=true;
						break;
					}
					return isKeyUsed;
				}
			});
	    }
		ctxColorBarView.setVisibility(View.VISIBLE);
	}
	/**
	 * Finds the bottom bar buttons by tag and sends all five to onClick; the bar and gift button
	 * are also shared through RoomCommonData.
	 */
	public void createBtmBarView() {
		Log.d(TAG, "createBtmBarView>>>");
		LinearLayout linear=(LinearLayout)acti_root_view.findViewWithTag("chatwindowRoot");
		Log.d(TAG, "linear = "+linear);
		bottomBtnBar=(LinearLayout)acti_root_view.findViewWithTag("roombottombar");
		Log.d(TAG, "bottomBtnBar = "+bottomBtnBar);
		msgBtn=(Button)acti_root_view.findViewWithTag("btmmsg");
		Log.d(TAG, "bottomBtnBar 1");
		msgBtn=(Button)acti_root_view.findViewWithTag("btmmsg");
		colorBtn=(Button)acti_root_view.findViewWithTag("btmcolorbar");
		giftBtn=(Button)acti_root_view.findViewWithTag("btmgift");
		userlistBtn=(Button)acti_root_view.findViewWithTag("btmuserlist");
		moreBtn=(Button)acti_root_view.findViewWithTag("btmmore");
		msgBtn.setOnClickListener(this);
		colorBtn.setOnClickListener(this);
		giftBtn.setOnClickListener(this);
		userlistBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		RoomCommonData.btmBtnBar=bottomBtnBar;
		RoomCommonData.GiftBtn=giftBtn;
	}
	/**
	 * Swaps the bottom bar for the input toolbar with the emoji panel closed. needIMM decides
	 * whether the soft keyboard is forced open or hidden. The message button passes showPopView's
	 * result, so the keyboard opens only if no overlay was open before the tap.
	 */
	private void showInput(boolean needIMM) {
		  RoomCommonData.isGiftFlipView = 0;
		  RoomCommonData.isEmoShow = false;
		  chat_smile_button.setBackgroundResource(R.drawable.a_chaticonbtn);
		  bottomBtnBar.setVisibility(View.INVISIBLE);
		  acti_root_toolbar_view.setVisibility(View.VISIBLE);
		  input_view.setVisibility(View.VISIBLE);
		  emoFlipView.setVisibility(View.GONE);
		  message_input.requestFocus();
		  if(needIMM){
			  imm.showSoftInput(message_input, InputMethodManager.SHOW_FORCED);  
		  }else{
			  imm.hideSoftInputFromWindow(acti.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		  }
	}
	/**
	 * Cycles the mic state. If the room takes no mic requests, a toast names the host. If the user
	 * holds the mic, a local system line is written, isMIC is cleared, the button is reset and
	 * Mic_State "2" is sent. Otherwise the button switches to its leave label and Mic_State "0" is
	 * sent.
	 */
	private void getMic(View v) {
		MobclickAgent.onEvent(acti,"ivp_room_click_apply_speak",MobclickAgentEvent.getParam(acti));
		if(!RoomCommonData.hasMIC){
			showToast(new StringBuilder(String.valueOf(RoomCommonData.HOST_NICK)).append(" 暂不接受排麦").toString());
		}else if(RoomCommonData.isMIC){
			String html="";
			html=html+JavaScriptHelper.doPromotionHtml("系统提示");
			html=html+" ";
			html=html+"你已下麦";
			JavaScriptHelper.callLocalJavascript(RoomCommonData.PubMsgList, html,false);
			RoomCommonData.isMIC=false;
			if(v!=null){
				((TextView)v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_room_mic_off, 0, 0);
				((TextView)v).setText("排麦");
			}
			mContext.dispatchStatusEventAsync("Mic_State","2");
		}else{
			if(RoomCommonData.micBtn!=null){
				  RoomCommonData.micBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a_room_mic_on, 0, 0);
                  RoomCommonData.micBtn.setText("下麦");
			}
			mContext.dispatchStatusEventAsync("Mic_State","0");
		}
	}
	/**
	 * Starts with target id 0 under the "everyone" nickname; later code treats id 0 as a public
	 * message and as "no gift recipient".
	 */
	private void initView() {
		Log.d(TAG, "initView>>>");
		RoomCommonData.currentUser=new RoomUserInfo();
		RoomCommonData.currentUser.setId(0);
		RoomCommonData.currentUser.setNickname("所有人");
	}
	
	/**
	 * Checks run in this order: server connection, guest (fi below 0), empty text, active mute,
	 * talking to oneself. Whisper mode sends type 3 with act 0. Public messages send type 2, with
	 * act 1 only when addressed to a user id above 0. The JSON goes to the AIR side as a
	 * "Data_Send" event.
	 */
	private void sendMsg(String msg,int ti,String tn,int fi,String fn){
		if(!RoomCommonData.isFMSConnected){
			showToast("正在连接服务器，请稍候!");
		}else{
			if(fi<0){
				showToast("游客不能发言!");
			}else{
				if("".equals(msg))
				{
					showToast("聊天消息不能为空!");
				}
				else 
				{
					if(RoomCommonData.isShutUp){
						boolean isShutUP=proShutUp();
						if(isShutUP){
							showToast("您被禁言5分钟!");
							return;
						}
					}
					if(ti==fi){
						showToast("不能对自己说话！");
					}else{
						int act=0,type;
			     		if(RoomCommonData.is_whisper){
			     			type=3;
			     			act=0;
			     		}else{
			     			type=2;
			     			if(ti>0){
			     				act=1;
			     			}else{
			     				act=0;
			     			}
			     		}
			     			// 每10条消息附带一次来源信息
			     			RoomCommonData.MSGCNT++;
			     			if(RoomCommonData.MSGCNT%10==1){
			     				msg = new StringBuilder(String.valueOf(msg)).append("(来自android客户端：http://app.example)").toString();
			     			}
							JSONObject json = new JSONObject();
							
							try {
								json.put("type", type);
								json.put("act", act);
								// The text is URL-encoded and the nicknames pass through
								// SystemUtils.string2Unicode before they go into the JSON.
								json.put("msg", URLEncoder.encode(msg));
								json.put("timestamp", sdf.format(new Date()));
								json.put("ti", ti);
								json.put("tn", SystemUtils.string2Unicode(tn));
								json.put("fi", fi);
								json.put("fn", SystemUtils.string2Unicode(fn));
								json.put("code", 0);
								json.put("info", "");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							String sMsg=json.toString();
							Log.d(TAG, sMsg);
							mContext.dispatchStatusEventAsync("Data_Send", sMsg);	
					}					
				}
			}
		}
	}
	/**
	 * Sends a color bar as a type 2, act 3 message to target 0 after the same connection and mute
	 * checks as sendMsg. The code is zero-padded to three digits: pos 3 gives "c003" and pos 12
	 * gives "c012".
	 */
	private void sendColorBar(int pos){
		if(!RoomCommonData.isFMSConnected){
			showToast("正在连接服务器，请稍候!");
		}else{
			if(RoomCommonData.isShutUp){
				boolean isShutUP=proShutUp();
				if(isShutUP){
					showToast("您被禁言5分钟!");
					return;
				}
			}
				int act=3,type=2;
				String msg;
				if(pos>9)
				{
					msg="c0"+pos;
				}
				else
				{
					msg="c00"+pos;
				}
					JSONObject json = new JSONObject();
					
					try {
						json.put("type", type);
						json.put("act", act);
						json.put("msg", URLEncoder.encode(msg));
						json.put("timestamp", sdf.format(new Date()));
						json.put("ti", 0);
						json.put("tn", "");
						json.put("fi", RoomCommonData.USER_ID);
						json.put("fn", RoomCommonData.USERNICKNAME);
						json.put("code", 0);
						json.put("info", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String sMsg=json.toString();
					Log.d(TAG, sMsg);
					mContext.dispatchStatusEventAsync("Data_Send", sMsg);	
		}
	}
	/**
	 * Returns true while less than BANDONTIMER milliseconds have passed since BANTMR. Once that
	 * time has passed, it removes the preference stored under HOST_STR, clears isShutUp and
	 * returns false, so the caller lets the message through.
	 */
	private boolean proShutUp(){
		boolean shut=false;
		if(System.currentTimeMillis()-RoomCommonData.BANTMR<RoomCommonData.BANDONTIMER){
			shut=true;
		}else{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(acti);
			sp.edit().remove(RoomCommonData.HOST_STR).commit();
			RoomCommonData.isShutUp=false;
		}
		return shut;
	}
	/**
	 * Refreshes every gift page adapter; it does nothing before the gift panel has been built.
	 */
	public static void notifyGiftDataChanged(){
		if(giftAdapters!=null && giftAdapters.length>0){
			for (BodyAdapter adapter : giftAdapters) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Posts the present request with the user's sessionId on a worker thread, passing giftType in
	 * two parameter slots. giftHan receives what 1 with the response string, or 0 when the
	 * response is null or empty.
	 */
	private void sendGift(final int giftId,final int ti,final int num,final int giftType){
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject obj=ProtocolUtils.getGiftJsonObj(RoomCommonData.USER_ID, RoomCommonData.ROOM_ID, 
						giftId, ti, giftType, num, giftType);
				Log.d(TAG, "sendGift>>obj" + obj.toString());
				String result = HttpTools.post(acti, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_SEND_PRESENT), obj.toString(),CommonData.getUserInfo(acti).sessionId);
				Log.d(TAG, "sendGift success>>>result::"+result);
				if(result == null || "".equals(result)){
					giftHan.sendEmptyMessage(0);
					return;
				}
				Message m = new Message();
				m.what = 1;
				m.obj = result;
				giftHan.sendMessage(m);
			}
		}).start();
	}
	 /**
	  * Main-thread side of sendGift: 0 shows a failure toast and 1 passes the response to
	  * proResult.
	  */
	 private Handler giftHan=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				   case 0:
					   showToast("礼物发送失败!");
				   break;
				   case 1:
					   String res = (String) msg.obj;
			    	   proResult(res);
			    	   break;
				}
			}
	 };
	 /**
	  * Bare responses "1", "2" and "3" are ignored without parsing; any other string is decoded as
	  * the gift result JSON.
	  */
	 public void proResult(String result) {
		if (!result.equals("1") && !result.equals("2") && !result.equals("3")) {
			giftResultHan(result);
		}
	}
	/**
	 * Reads the code field as a string and converts it to an int. Code 200 stores the new amount
	 * and shows it on the gift panel. Code 10062 opens the low-balance dialog, 10064 and 401 show
	 * their own toasts, and other codes show a general failure toast. A JSON error is only
	 * printed.
	 */
	private void giftResultHan(String result) {
		try {
			JSONObject jsonStr = new JSONObject(result);
			int code = Integer.valueOf(jsonStr
					.getString(RoomCommonData.JS_KEY_CODE));
			switch(code){
			case 200:
				RoomCommonData.AMOUNT = jsonStr.getLong("amount");
				tvGiftMoney.setText(new StringBuilder(String.valueOf(RoomCommonData.AMOUNT)).toString());
				break;
			case 10062:
				balanceDialog.show();
				break;
			case 10064:
				showToast("礼物不能送给自己哦!");
				break;
			case 401:
				showToast("登陆信息已失效,请重新登陆");
				break;
			default:
				showToast("发送礼物失败!");
				break;
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Adds num to the cached balance; a negative num lowers it. The label is updated only once it
	 * exists and already shows text.
	 */
	public static void modifyGiftMoney(int num){
		RoomCommonData.AMOUNT+=num;
		if(tvGiftMoney!=null && !"".equals(tvGiftMoney.getText().toString())){
			tvGiftMoney.setText(new StringBuilder(String.valueOf(RoomCommonData.AMOUNT)).toString());			
		}
	}
	/**
	 * Dispatches on the tag set in the layouts. Toggle buttons close their panel through
	 * showPopView(0) when it is visible; otherwise they build or show it and then call showPopView
	 * with that panel's type.
	 */
	@Override
	public void onClick(View v) {
		if("btmmsg".equals((String)v.getTag())){
			Log.d(TAG, "btmmsgbtn msgdic top = "+RoomCommonData.MsgIndic.getTop());
			// Closes any open overlay before the checks below. The result is true only if none was
			// open, and it becomes showInput's keyboard choice.
			boolean isShowView=showPopView(0);
			if(!RoomCommonData.isFMSConnected){
				showToast("正在连接服务器，请稍候!");
			}else if(!RoomCommonData.isLogin){
				showLoginPop();
			}else{
				MobclickAgent.onEvent(acti, "ivp_room_click_chatbtn",MobclickAgentEvent.getParam(acti));
				RoomCommonData.currentUser.setId(0);
			    RoomCommonData.currentUser.setNickname("所有人");
				Log.d(TAG, "btmmsgbtn nickname = "+RoomCommonData.currentUser.getNickname());
				RoomCommonData.setCTalkUser(0);
				showInput(isShowView);
			    Log.d(TAG, "btmmsgbtn 2 msgdic top = "+RoomCommonData.MsgIndic.getTop());
			}
		}else if("btmcolorbar".equals((String)v.getTag())){
			Log.d(TAG, "btmcolorbtn");
			MobclickAgent.onEvent(acti, "ivp_room_click_shortcut",MobclickAgentEvent.getParam(acti));
			RoomCommonData.currentUser.setId(0);
		    RoomCommonData.currentUser.setNickname("所有人");
		    if(ctxColorBarView!=null && ctxColorBarView.getVisibility()==View.VISIBLE){
				showPopView(0);
			}else{
			    showColorBarView();
			    showPopView(1);
		    }
		}else if("btmgift".equals((String)v.getTag())){
			// The gift button sets the recipient to RoomCommonData.currentGiftUser with the host's
			// nickname before the panel opens.
			RoomCommonData.currentUser.setId(RoomCommonData.currentGiftUser);
		    RoomCommonData.currentUser.setNickname(RoomCommonData.HOST_NICK);
			MobclickAgent.onEvent(acti, "ivp_room_click_giftbox",MobclickAgentEvent.getParam(acti));
			if(ctxGiftView!=null && ctxGiftView.getVisibility()==View.VISIBLE){
				showPopView(0);
			}else{
				showPopView(2);
			}
		}else if("btmuserlist".equals((String)v.getTag())){
			Log.d(TAG, "btmuserlistbtn");
		    if(ctxUserListView!=null && ctxUserListView.getVisibility()==View.VISIBLE){
				showPopView(0);
		    }else{
		    	MobclickAgent.onEvent(acti, "ivp_room_click_memlist",MobclickAgentEvent.getParam(acti));
		    	// showPopView(3) first hides the panel that createUserPopWindow just made visible,
		    	// then shows it again, so the other overlays close while the member list stays up.
		    	createUserPopWindow();
		    	showPopView(3);
		    }
		}else if("btmmore".equals((String)v.getTag())){
			Log.d(TAG, "btmmore");
			MobclickAgent.onEvent(acti, "ivp_room_click_more",MobclickAgentEvent.getParam(acti));
			if(ctxMoreView!=null && ctxMoreView.getVisibility()==View.VISIBLE){
				showPopView(0);
		    }else{
		    	showMoreView();
		    	showPopView(4);
		    }
		}else 
		if("inputsmilebtn".equals((String)v.getTag()))
           {
	        	// Opening emoji hides the keyboard and starts message 3, which waits until the
	        	// public list has grown back past a tenth of the screen before showing the emoji
	        	// pages. Closing emoji returns focus and the keyboard to the text field.
	        	RoomCommonData.isEmoShow=!RoomCommonData.isEmoShow;
	        	if(RoomCommonData.isEmoShow)
	        	{
	        		chat_smile_button.setBackgroundResource(R.drawable.a_chatkeybtn);
					imm.hideSoftInputFromWindow(message_input.getWindowToken(), 0);
	        		sendMsgHdl.sendEmptyMessage(3);
	        	}
	        	else
	        	{
	        		chat_smile_button.setBackgroundResource(R.drawable.a_chaticonbtn);
	        		emoFlipView.setVisibility(View.GONE);		    		
					message_input.requestFocus();
					imm.showSoftInput(message_input, 0);
	        	}
	       }
           else if("input_chat_send_button".equals((String)v.getTag()))
           {
        	   // The text is trimmed, refused if empty or if isNotAllow rejects it, then cleared
        	   // from the field and sent through filterKeyWord to sendMsg. The target is whatever
        	   // RoomCommonData.currentUser holds at this moment.
        	   final String cMsg=message_input.getText().toString().trim();
        	   if ("".equals(cMsg)) {
   				showToast("聊天消息不能为空!");
   			}else{
   			   MobclickAgent.onEvent(acti, "ivp_room_click_sendbtn",MobclickAgentEvent.getParam(acti));
   				imm.hideSoftInputFromWindow(message_input.getWindowToken(), 0);
    			int ti= RoomCommonData.currentUser.getId();
    			String tn= RoomCommonData.currentUser.getNickname();
    			if(RoomCommonData.isNotAllow(cMsg)){
    				showToast("你的发言包括过多字母和数字!");
    			}else{
    				message_input.setText("");
    				sendMsg(RoomCommonData.filterKeyWord(cMsg),ti,tn,RoomCommonData.USER_ID,RoomCommonData.USERNICKNAME);
    				// After sending, message 0 polls every 100 ms and hides the toolbar once the
    				// message list is tall again.
    				sendMsgHdl.sendEmptyMessageDelayed(0, 100);
    			}
   			}
           }
           else if("inputedit".equals((String)v.getTag()))
           {
	        	// Tapping the text field closes the emoji panel and brings back the keyboard.
	        	if(RoomCommonData.isEmoShow)
	        	{
		        	RoomCommonData.isEmoShow=false;
		        	chat_smile_button.setBackgroundResource(R.drawable.a_chaticonbtn);
		        	emoFlipView.setVisibility(View.GONE);	
	        	}
	        	Log.d(TAG, "inputedit");
	        	message_input.setFocusable(true);
				imm.showSoftInput(message_input, 0);
           }
           else if("input_chatmessage_del".equals((String)v.getTag()))
           {
	        	// The clear-target button resets the recipient to everyone and public mode, but
	        	// only while connected.
	        	if(!RoomCommonData.isFMSConnected){
	    			showToast("正在连接服务器，请稍候!");
	    		}else{
		            RoomCommonData.currentUser.setId(0);
				    RoomCommonData.currentUser.setNickname("所有人");
		        	RoomCommonData.setCTalkUser(0);
	    		}
           }else if("btmmic".equals((String)v.getTag())){
				Log.d(TAG, "btmmicbtn");
				if(!RoomCommonData.isLogin){
					// The mic button lives inside the more panel, so ctxMoreView is already built
					// when this tag arrives.
					ctxMoreView.setVisibility(View.INVISIBLE);
					showLoginPop();
				}else{
					getMic(v);
				}
			}else if("btncharge".equals((String)v.getTag())){
				Log.d(TAG, "btncharge");
				MobclickAgent.onEvent(acti, "ivp_room_click_more_chager",MobclickAgentEvent.getParam(acti));
				// The "btncharge" tag is used in both the more and the songs panel, so a tap in
				// either closes every overlay before the login or payment step.
				showPopView(0);
				if(!RoomCommonData.isLogin){
					showLoginPop();
				}else{
					Intent intent = new Intent(acti, IvpChoosePayWayActivity.class);
					acti.startActivity(intent);
				}
			}else if("btnsongs".equals((String)v.getTag())){
				MobclickAgent.onEvent(acti, "ivp_room_click_more_song",MobclickAgentEvent.getParam(acti));
				Log.d(TAG, "btnsongs");
				// showPopView(5) skips hiding the more panel, so the songs panel opens on top of
				// it; the back button hides only the songs panel.
				if(ctxSongsView==null || ctxSongsView.getVisibility()!=View.VISIBLE){
					showSongsView();
					showPopView(5);
				}
			}else if("btnsongsback".equals((String)v.getTag())){
				Log.d(TAG, "btnsongsback");
				if(ctxSongsView!=null){
					ctxSongsView.setVisibility(View.INVISIBLE);
				}
			}
	}
	/**
	 * UI timing helper. Code 0 polls until the input can be closed, 1 opens the input and
	 * schedules 2, 2 forces the keyboard, and 3 polls until the emoji pages can be shown.
	 */
	private Handler sendMsgHdl=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			    case 0:
			    // The public list is treated as restored when it is taller than a tenth of the
			    // screen, which is 192 px on a 1920 px screen. Until then the check repeats every
			    // 100 ms.
			    int LISTHGT=pubMsgList.getHeight();
			    if(LISTHGT > screenHgt/10){
				    input_view.setVisibility(View.GONE);
				    acti_root_toolbar_view.setVisibility(View.GONE);
				    bottomBtnBar.setVisibility(View.VISIBLE);
				    return;
				}else{
					sendMsgHdl.sendEmptyMessageDelayed(0, 100);
				}
			    break;
			    case 1:
			    showInput(true);			    
			    sendMsgHdl.sendEmptyMessageDelayed(2, 100);
			    break;
			    case 2:
			    imm.showSoftInput(message_input, InputMethodManager.SHOW_FORCED);
			    break;
			    case 3:
			    int publisthgt=pubMsgList.getHeight();
			    if(publisthgt > screenHgt/10){
			        emoFlipView.setVisibility(View.VISIBLE);
					input_emo_viewflow.setSelection(0);	
				}else{
					sendMsgHdl.sendEmptyMessageDelayed(3, 100);
				}
			    break;
			}
		}
	};
	/**
	 * Creates the gift count menu 60 dp wide. Indexes 0 to 7 record an analytics event and copy
	 * the chosen popMenuItems entry into the count label, while any other index returns without
	 * changing it. It then loads the gift lists if they are empty and shares them with
	 * ChatEmotion.
	 */
	private void createGiftView() {
		Log.d(TAG, "createGiftView>>>");
		DisplayMetrics dm = new DisplayMetrics();
		dm = acti.getResources().getDisplayMetrics();
		float density = dm.density;
		
		//礼物数量选择弹窗
		int width = (int)(60*density);
		popMenu = new PopMenu(acti,width);
		popMenu.addItems(RoomCommonData.popMenuItems);
		popMenu.setOnPopItemClickListener(new PopMenu.OnPopItemClickListener() {
			@Override
			public void onItemClick(int index) {
				MobclickAgent.onEvent(acti, "ivp_room_cli_amount",MobclickAgentEvent.getParam(acti));
				switch(index){
				 case 0:
					 MobclickAgent.onEvent(acti, "ivp_room_cli_amount_1",MobclickAgentEvent.getParam(acti));
				 break;
				 case 1:
					 MobclickAgent.onEvent(acti, "ivp_room_cli_amount_5",MobclickAgentEvent.getParam(acti));
				 break;
				 case 2:
					 MobclickAgent.onEvent(acti, "ivp_room_cli_amount_10",MobclickAgentEvent.getParam(acti));
				 break;
				 case 3:
					 MobclickAgent.onEvent(acti, "ivp_room_cli_amount_99",MobclickAgentEvent.getParam(acti));
				 break;
				 case 4:
					 MobclickAgent.onEvent(acti, "ivp_room_cli_amount_520",MobclickAgentEvent.getParam(acti));
				 break;
				 case 5:
					 MobclickAgent.onEvent(acti, "ivp_room_cli_amount_999",MobclickAgentEvent.getParam(acti));
				 break;
				 case 6:
					 MobclickAgent.onEvent(acti, "ivp_room_cli_amount_1314",MobclickAgentEvent.getParam(acti));
				 break;
				 case 7:
					 MobclickAgent.onEvent(acti, "ivp_room_cli_amount_3344",MobclickAgentEvent.getParam(acti));
				 break;
				 default:
					 return;
				}
				tvGiftNum.setText(RoomCommonData.popMenuItems[index].toString());
			}
		});
		
		// Gift data is initialized only when the display list is missing or empty. In that case
		// the PNG and SWF folders are set and DownGiftPngService starts loading images.
		if (CommonData.giftDisplayList == null
				|| CommonData.giftDisplayList.size() == 0) {
			CommonData.PNG_DIR = acti.getFilesDir().getAbsolutePath() + "/";
			CommonData.SWF_DIR = Environment.getExternalStorageDirectory()
					+ "/imifun/";
			CommonData.initGifts(acti);
			DownGiftPngService dgs = new DownGiftPngService();
			DownGiftPngService.mContext = acti;
			dgs.loadGift();
		}
		// item_gift refers to the same list object as CommonData.giftDisplayList; showGiftView
		// pages through it.
		item_gift = CommonData.giftDisplayList;
		// Both the displayed and the non-displayed gifts are appended to ChatEmotion.giftList on
		// each run.
		ChatEmotion.giftList.addAll(item_gift);
		ChatEmotion.giftList.addAll(CommonData.giftNoDisplayList);
	}
	/**
	 * Copies the array into a new list in the same order.
	 */
	private List<Integer> addItems(Integer[] values){
		List<Integer> list=new ArrayList<Integer>();
		for(Integer i:values){
			list.add(i);
		}
		return list;
	}
	/**
	 * On a back key down, closes every overlay and shows the exit confirmation; other keys and the
	 * up event pass on unconsumed.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.i(TAG,"key:"+keyCode+"\tevent = "+event.getAction());
		boolean isKeyUsed=false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			Log.d(TAG, "onKey...");
            showPopView(0);//隐藏其它层级较高的弹窗
            exitDialog.show();
            isKeyUsed=true;
        }
		return isKeyUsed;
	}
	/**
	 * Opens the member panel, empties the list, resets paging to page 0 and starts the first
	 * member request.
	 */
	private void createUserPopWindow() {
		showUserListView();
		userItems.clear();
		tempuserlistadapter.notifyDataSetChanged();
		begin=0;
		obj = ProtocolUtils.getUserlistJsonObj(RoomCommonData.USER_ID,
				RoomCommonData.ROOM_ID, begin);
		userlisthandler.sendEmptyMessage(USERWHAT);
	}
	/**
	 * Builds the member panel once. The footer row holds a loading animation, a "more" area and a
	 * guest count label. A scroll listener loads the next page when more pages exist, no request
	 * is running, scrolling has stopped and the last row is visible. Each show then removes the
	 * footer and resets its labels.
	 */
	private void showUserListView(){
		if(ctxUserListView == null)
	    {
			ctxUserListView = LayoutInflater.from(acti).inflate(R.layout.a_chatroom_member_list_rel,null);
			RoomCommonData.userlistView=ctxUserListView;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin=bottomBtnBar.getHeight();
			lp.height=RoomCommonData.proDenLength(390);
			lp.gravity=Gravity.CENTER_HORIZONTAL^Gravity.BOTTOM;
			acti.addContentView(ctxUserListView, lp);
			listFooter = LayoutInflater.from(acti).inflate(R.layout.a_chatroom_member_list2_foot, null);
			footerImagev=(ImageView)listFooter.findViewWithTag("userlist_foot_wait");				
			footLinear=(LinearLayout)listFooter.findViewWithTag("moreview");
			guestNumTextView=(TextView)listFooter.findViewWithTag("footGuestNum");
			userItems=new ArrayList<RoomUserInfo>();
			tempuserlv=(ListView)ctxUserListView.findViewWithTag("userlistv");
			tempuserlistadapter=new UserListAdapter(acti,R.layout.a_chatroom_member_item,userItems,imm,this);
			tempuserlv.addFooterView(listFooter);
			tempuserlv.setAdapter(tempuserlistadapter);
			LinearLayout empty=(LinearLayout)ctxUserListView.findViewWithTag("curempty");
			tempuserlv.setEmptyView(empty);
			tempuserlv.setOnScrollListener(new OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if(isMore==1){
						if(!isUserConnecting && scrollState == OnScrollListener.SCROLL_STATE_IDLE){
							Log.d(TAG, view.getLastVisiblePosition()+"==="+view.getCount());
							if (view.getLastVisiblePosition() == view.getCount() - 1){
								Log.d(TAG, "Refresh>>>totalItemCount::"+view.getCount());
								isUserConnecting = true;
								// The footer is added back so the loading animation shows at the
								// end of the list during the request.
								tempuserlv.addFooterView(listFooter);
								startLoading();
								obj = ProtocolUtils.getUserlistJsonObj(RoomCommonData.USER_ID,
										RoomCommonData.ROOM_ID, begin);
								userlisthandler.sendEmptyMessage(USERWHAT);
							}
						}
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
			tempuserlv.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean isKeyUsed=false;
					Log.d(TAG, "userlist pop>>>key:"+keyCode+"\tevent = "+event.getAction());
					switch(keyCode){
					  case KeyEvent.KEYCODE_MENU: 
					  case KeyEvent.KEYCODE_BACK:
							if(ctxUserListView.getVisibility()==View.VISIBLE){
								ctxUserListView.setVisibility(View.INVISIBLE);
							}
							isKeyUsed=true;
						break;
					}
					return isKeyUsed;
				}
			});
	    }
		// stopLoading also removes the footer, so a freshly opened panel starts without it until a
		// page result arrives.
		stopLoading();
		footLinear.setVisibility(View.VISIBLE);
		guestNumTextView.setVisibility(View.GONE);
		ctxUserListView.setVisibility(View.VISIBLE);
	}
	/**
	 * Assumes the footer image's background is an AnimationDrawable; any other drawable makes the
	 * cast throw.
	 */
	public void startLoading() {
		AnimationDrawable animator = (AnimationDrawable) footerImagev.getBackground();
		animator.start();
	}
	public void stopLoading() {
		AnimationDrawable animator = (AnimationDrawable) footerImagev.getBackground();
		animator.stop();
		tempuserlv.removeFooterView(listFooter);
	}
	/**
	 * Member list loader, with the same worker thread and message pattern as the fans handler. On
	 * success it clears the in-flight flag and stops the loading footer. It parses the response
	 * only if the panel is still visible, so results that arrive after it was closed are dropped.
	 */
	private Handler userlisthandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case USERWHAT:
			    new Thread(new Runnable() 
			    {
			    	public void run() {
			    		Log.d(TAG, "getUserList post>>>obj::"+obj.toString());
				    	String result = HttpTools.post(acti, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_MEMBER_LIST), obj.toString(),"");
				    	if(result == null || "".equals(result))
					    {
					    	userlisthandler.sendEmptyMessage(USERERROR);
					    	return;
					    }
					    Message m = new Message();
					    m.what = USERSUCCESS;
					    m.obj = result;
					    userlisthandler.sendMessage(m);
			    	}
			    }).start();
				break;
			case USERSUCCESS:
		    	Log.d(TAG, "getUserList success");
		    	isUserConnecting=false;
		    	stopLoading();
		    	if(ctxUserListView.getVisibility() == View.VISIBLE)
			    {
			    	String res = (String) msg.obj;
			    	Log.d(TAG, "getUserList success>>>res::"+res);
			    	proUserListResult(res);
			    }
			    break;
		   case USERERROR:
			    Log.d(TAG, "getUserList fail...");
			    isUserConnecting=false;
			    stopLoading();
			    showToast("成员列表获取失败!");
		        break;
			}
		}
	};
	/**
	 * As with gifts, bare "1", "2" or "3" responses are skipped and anything else is parsed.
	 */
	public void proUserListResult(String result) {
		if (!result.equals("1") && !result.equals("2") && !result.equals("3")) {
			decodeUserlist(result);
		}
	}
	/**
	 * On code 200, stores isSignState in isMore, moves begin to the next page and appends one row
	 * per infoList entry. The flags isAuthentication and isMick become booleans when they equal 1.
	 * If any entry lacks a field, the JSONException stops the loop: rows already added stay, but
	 * the adapter is not notified.
	 */
	private void decodeUserlist(String restr) {
		Log.d(TAG, "decodeUserlist>>>");
		try {
			JSONObject result = new JSONObject(restr);
			if (Integer.valueOf(result.getString(RoomCommonData.JS_KEY_CODE)).intValue() == 200) {
				JSONObject jsonObjData = result.getJSONObject("data");
				isMore=result.getInt("isSignState");
				Log.d(TAG, "isMore::"+isMore);
				
				JSONArray jsonObjs = new JSONArray(jsonObjData.getString("infoList"));// 解析"infoList"数组对象
				int jLength = jsonObjs.length();
				begin++;
				Log.d(TAG, "jLength::" + jLength);
				for (int i = 0; i < jLength; i++) {
					JSONObject jsonObj = jsonObjs.getJSONObject(i); // 得到 每个对象
					RoomUserInfo tempUser=new RoomUserInfo();
					tempUser.setId(jsonObj.getInt("uid"));
					tempUser.setVip(jsonObj.getInt("vip"));
					tempUser.setNickname(jsonObj.getString("nickName"));
					if(jsonObj.getInt("isAuthentication")==1){
						tempUser.setHasAuthen(true);
					}else{
						tempUser.setHasAuthen(false);
					}
					tempUser.setLevel(jsonObj.getInt("level"));
					tempUser.setRichLevel(jsonObj.getInt("levelName"));
					if(jsonObj.getInt("isMick")==1){
						tempUser.setHasMic(true);
					}else{
						tempUser.setHasMic(false);
					}
					userItems.add(tempUser);
				}
				// On the last page the footer shows "游客: N 人" (guests: N) with the roomTotal value
				// instead of the more area, and is added back under the list.
				if (isMore==0) {
					footLinear.setVisibility(View.GONE);
					guestNumTextView.setVisibility(View.VISIBLE);
					String numStr = "游客: " + result.getInt("roomTotal") + " 人";
					guestNumTextView.setText(numStr);
					tempuserlv.addFooterView(listFooter);
				}
				tempuserlistadapter.notifyDataSetChanged();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    public void proFansListResult(String result) {
        if (!result.equals("1") && !result.equals("2") && !result.equals("3")) {
        	decodeFanslist(result);
        }
    }
	/**
	 * On code 200, replaces the ranking with the weekFanList entries: score is stored as consume
	 * and level as the rich level. The list is cleared only after the data object and array parse,
	 * so an early JSON error keeps the old ranking.
	 */
	private void decodeFanslist(String restr){
		Log.d(TAG,"decodeFanslist>>>"+restr);
		try {
			JSONObject result =new JSONObject(restr);
    		if(Integer.valueOf(result.getString(RoomCommonData.JS_KEY_CODE)).intValue()==200){
    			JSONObject jsonObjData = result.getJSONObject("data");
				JSONArray jsonObjs = new JSONArray(
						jsonObjData.getString("weekFanList"));// 解析"weekFanList"数组对象
				int jLength = jsonObjs.length();
				Log.d(TAG, "jLength::" + jLength);
				fansRankArray.clear();
				for (int i = 0; i < jLength; i++) {
					JSONObject jsonObj = jsonObjs.getJSONObject(i); // 得到 每个对象
					RoomUserInfo tempUser=new RoomUserInfo();
					tempUser.setVip(jsonObj.getInt("vip"));
					tempUser.setConsume(jsonObj.getInt("score"));
					tempUser.setId(jsonObj.getInt("userId"));
					tempUser.setNickname(jsonObj.getString("nickName"));
					tempUser.setRichLevel(jsonObj.getInt("level"));
					fansRankArray.add(tempUser);
				}
				fansApt.notifyDataSetChanged();
    		}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the more panel once and hooks up its mic, charge and songs buttons. Each time it is
	 * shown for a logged-in user, a worker thread fetches the balance, stores it on code 200 and
	 * lets updateBalancehandler refresh the labels. The label first shows the cached AMOUNT.
	 */
	private void showMoreView(){
		if(ctxMoreView == null)
	    {
			ctxMoreView = LayoutInflater.from(acti).inflate(R.layout.a_room_more_view,null);
			RoomCommonData.moreView=ctxMoreView;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin=bottomBtnBar.getHeight();
			lp.height=RoomCommonData.proDenLength(390);
			lp.gravity=Gravity.CENTER_HORIZONTAL^Gravity.BOTTOM;
			acti.addContentView(ctxMoreView, lp);
			micView=(TextView)ctxMoreView.findViewWithTag("btmmic");
			micView.setOnClickListener(this);
			RoomCommonData.micBtn=micView;
			btnChange=(Button)ctxMoreView.findViewWithTag("btncharge");
			btnChange.setOnClickListener(this);
			moreBalanceView=(TextView)ctxMoreView.findViewWithTag("txt_balance");
			moreBalanceView.setText(new StringBuilder(String.valueOf(RoomCommonData.AMOUNT)).toString());
			SongsView=(TextView)ctxMoreView.findViewWithTag("btnsongs");
			SongsView.setOnClickListener(this);
	    }
		ctxMoreView.setVisibility(View.VISIBLE);
		if(RoomCommonData.isLogin){
			new Thread(new Runnable() 
		    {
		    	public void run() {
		    		JSONObject getRemainObj = ProtocolUtils.getRemainAmountJsonObeject(RoomCommonData.USER_ID);
		    		Log.d(TAG, "getRemain post>>>obj::"+getRemainObj.toString());
			    	String result = HttpTools.post(acti, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_PAY_REMAIN_AMOUNT), getRemainObj.toString(),CommonData.getUserInfo(acti).sessionId);
			    	if(result == null || "".equals(result)){
			    		return;
			    	}
		    		try {
		    			JSONObject obj = new JSONObject(result);
		        		int code = obj.getInt("code");
			    	    switch(code){
			    	       case 200:
			    	    	   RoomCommonData.AMOUNT=obj.getLong("jdnumber");
			    	    	   updateBalancehandler.sendEmptyMessage(BLANCEUPDATE);
			    	       break;
			    	    }
		    		} catch (JSONException e1) {
						e1.printStackTrace();
					}
		    	}
		    }).start();
		}
	}
	private TextView SongsView;
	/**
	 * Copies the cached balance into the more and songs panel labels, whichever of them exist.
	 */
	private Handler updateBalancehandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			   case BLANCEUPDATE:
				    if(moreBalanceView!=null){
				    	moreBalanceView.setText(new StringBuilder(String.valueOf(RoomCommonData.AMOUNT)).toString());			    	
				    }
				    if(songBalanceView!=null){
				    	songBalanceView.setText(new StringBuilder(String.valueOf(RoomCommonData.AMOUNT)).toString());			    	
				    }
			   break;
			}
		}
	};
	/**
	 * Builds the songs panel once. The song list is requested only while songsItems is empty, so
	 * later opens reuse the loaded list. The balance label shows the cached AMOUNT on each open.
	 */
	private void showSongsView(){
		if(ctxSongsView == null)
	    {
			ctxSongsView = LayoutInflater.from(acti).inflate(R.layout.a_room_songs_view,null);
			RoomCommonData.songsView=ctxSongsView;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin=bottomBtnBar.getHeight();
			lp.height=RoomCommonData.proDenLength(390);
			lp.gravity=Gravity.CENTER_HORIZONTAL^Gravity.BOTTOM;
			acti.addContentView(ctxSongsView, lp);
			songBalanceView=(TextView)ctxSongsView.findViewWithTag("txt_balance");
			btnSongsChange=(Button)ctxSongsView.findViewWithTag("btncharge");
			btnSongsChange.setOnClickListener(this);
			btnSongsBack=(ImageButton)ctxSongsView.findViewWithTag("btnsongsback");
			btnSongsBack.setOnClickListener(this);
			songsCostValue=(TextView)ctxSongsView.findViewWithTag("songs_cost_value");
			songsList=(ListView)ctxSongsView.findViewWithTag("songslistv");
			songsItems=new ArrayList<SongsInfo>();
			songsListAdapter=new SongsListAdapter(acti,R.layout.a_room_songs_list_item,songsItems,this);
			songsList.setAdapter(songsListAdapter);
			LinearLayout empty=(LinearLayout)ctxSongsView.findViewWithTag("curempty");
			songsList.setEmptyView(empty);	
			songsList.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean isKeyUsed=false;
					Log.d(TAG, "songsList pop>>>key:"+keyCode+"\tevent = "+event.getAction());
					switch(keyCode){
					  case KeyEvent.KEYCODE_MENU: 
					  case KeyEvent.KEYCODE_BACK:
							if(ctxSongsView.getVisibility()==View.VISIBLE){
								ctxSongsView.setVisibility(View.INVISIBLE);
							}
							isKeyUsed=true;
						break;
					}
					return isKeyUsed;
				}
			});
	    }
		if(songsItems.size()==0){
			songslisthandler.sendEmptyMessage(SONGSWHAT);
		}
		songBalanceView.setText(new StringBuilder(String.valueOf(RoomCommonData.AMOUNT)).toString());
		ctxSongsView.setVisibility(View.VISIBLE);
	}
	private ListView songsList;
	/**
	 * Song list loader with the same pattern as the member loader. On success it parses only while
	 * the songs panel is visible, and failures show a toast.
	 */
	private Handler songslisthandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SONGSWHAT:
			    new Thread(new Runnable() 
			    {
			    	public void run() {
			    		JSONObject songsObj = ProtocolUtils.getSongsListObject(RoomCommonData.HOST_ID, 1, 200);
			    		Log.d(TAG, "getSongsList post>>>obj::"+songsObj.toString());
				    	String result = HttpTools.post(acti, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_SONGS_LIST), songsObj.toString(),"");
				    	if(result == null || "".equals(result))
					    {
					    	songslisthandler.sendEmptyMessage(SONGSERROR);
					    	return;
					    }
					    Message m = new Message();
					    m.what = SONGSSUCCESS;
					    m.obj = result;
					    songslisthandler.sendMessage(m);
			    	}
			    }).start();
				break;
			case SONGSSUCCESS:
		    	Log.d(TAG, "getSongsList success");
		    	if(ctxSongsView.getVisibility() == View.VISIBLE)
			    {
			    	String res = (String) msg.obj;
			    	Log.d(TAG, "getSongsList success>>>res::"+res);
			    	proSongsListResult(res);
			    }
			    break;
		   case SONGSERROR:
			    Log.d(TAG, "getSongsList fail...");
			    showToast("点歌列表获取失败!");
		        break;
			}
		}
	};
	public void proSongsListResult(String result) {
		if (!result.equals("1") && !result.equals("2") && !result.equals("3")) {
			decodeSongslist(result);
		}
	}
	/**
	 * On code 200, stores the host's song price, shows it, and replaces the song rows with the
	 * songList entries (id and name). A JSON error leaves the previous rows in place.
	 */
	private void decodeSongslist(String restr) {
		Log.d(TAG, "decodeSongslist>>>");
		try {
			JSONObject result = new JSONObject(restr);
			if (Integer.valueOf(result.getString(RoomCommonData.JS_KEY_CODE)).intValue() == 200) {
				JSONObject jsonObjData = result.getJSONObject("data");
				RoomCommonData.hostSongPrice=jsonObjData.getInt("price");
				songsCostValue.setText(new StringBuilder(String.valueOf(RoomCommonData.hostSongPrice)).toString());
				JSONArray jsonObjs = new JSONArray(jsonObjData.getString("songList"));// 解析"songList"数组对象
				int jLength = jsonObjs.length();
				Log.d(TAG, "jLength::" + jLength);
				songsItems.clear();
				for (int i = 0; i < jLength; i++) {
					JSONObject jsonObj = jsonObjs.getJSONObject(i); // 得到 每个对象
					SongsInfo tempSongs=new SongsInfo();
					tempSongs.setSongId(jsonObj.getInt("songId"));
					tempSongs.setSongName(jsonObj.getString("songName"));
					songsItems.add(tempSongs);
				}
				songsListAdapter.notifyDataSetChanged();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Listener callbacks used by the list adapters that received this object.
	 */
	@Override
	public void showLoginPopWin() {
		showLoginPop();
	}
	@Override
	public void showBalanceDialog() {
		balanceDialog.show();
	}
	/**
	 * Hides every visible overlay, except the more panel when type is 5, and remembers whether any
	 * was visible. It then shows the requested one: 1 color bar, 2 gift (through showGiftView,
	 * which builds it if needed), 3 members, 4 more, 5 songs. 0 or any other value only closes.
	 * Types 1, 3, 4 and 5 expect their panel to exist already. Returns true only if nothing was
	 * visible.
	 */
	public boolean showPopView(int type){
		boolean isShowingPopView=true;
		if(ctxColorBarView != null && ctxColorBarView.getVisibility()==View.VISIBLE){
			isShowingPopView=false;
		    ctxColorBarView.setVisibility(View.INVISIBLE);
		}
		if(ctxGiftView!=null && ctxGiftView.getVisibility()==View.VISIBLE){
			isShowingPopView=false;
	    	ctxGiftView.setVisibility(View.INVISIBLE);
	    	giftBtn.setBackgroundResource(R.drawable.a_chatgift);
		}
		if(ctxUserListView!=null && ctxUserListView.getVisibility()==View.VISIBLE){
			isShowingPopView=false;
			ctxUserListView.setVisibility(View.INVISIBLE);
		}
		if(ctxMoreView!=null && ctxMoreView.getVisibility()==View.VISIBLE && type !=5){
			isShowingPopView=false;
		    ctxMoreView.setVisibility(View.INVISIBLE);
		}
		if(ctxSongsView!=null && ctxSongsView.getVisibility()==View.VISIBLE){
			isShowingPopView=false;
			ctxSongsView.setVisibility(View.INVISIBLE);
		}
		switch(type){
		   case 1:
			   ctxColorBarView.setVisibility(View.VISIBLE);
		   break;
		   case 2:
			   showGiftPopWin();
		   break;
		   case 3:
			   ctxUserListView.setVisibility(View.VISIBLE);
		   break;
		   case 4:
			   ctxMoreView.setVisibility(View.VISIBLE);
			   break;
		   case 5:
			   ctxSongsView.setVisibility(View.VISIBLE);
			   break;
		   default:break;
		}
		return isShowingPopView;
	}
	@Override
	public void showGiftPopWin() {
		showGiftView();
	}
	/**
	 * One Toast is reused: a new message replaces the text of the current one instead of queueing
	 * another toast.
	 */
	private Toast toast=null;
	private void showToast(String text) {
		if(toast==null){
			toast=Toast.makeText(acti, text, Toast.LENGTH_SHORT);
		}else{
			toast.setText(text);
		}
		toast.show();
	}

}
