/*
 * Holds the chat room's process-wide state as static fields: session, host and user identity
 * values, references to the room's views, dialogs and popups, and integer message codes.
 * RoomStartActivityFunction fills the identity and ban fields when a room starts. init() hides
 * panels, dismisses showing popups and dialogs, and resets most fields when leaving. setCTalkUser
 * reads inputEdit and currentUser without null checks, so both must be set before it is called.
 * proDenLength and isNotAllow are pure helpers that read only static values and their argument.
 */
package com.welvidor.natives.ivp.chatroom;

import air.ivp.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.welvidor.natives.ivp.chatroom.ViewFlow.ChgCircleFlowIndicator;
import com.welvidor.natives.ivp.util.Log;

public class RoomCommonData {
	/**
	 * proDenLength divides by defaultDensity and multiplies by density, so while density is 0
	 * every scaled length comes out as 0.
	 */
	public static float defaultDensity = 1.5f;
	public static float density = 0.0f;
	public static boolean isInChatroom = false;

	public static String JS_KEY_CODE = "code";
	public static String JS_KEY_MESSAGE = "";

	// ----加号面版
	public static View moreView;
	// -----弹出点播界面
	public static View songsView;

	//浮层处理
	public static RelativeLayout relLayout;
    public static View toolbar_relLayout;
	public static boolean isEmoShow = false;
	public static int OFFY = 0;

	public static Activity ACTIVITY;

	public final static String TIME_OUT = "";

	public final static String SERVER_ERR = "";

	public final static String NETWORK_NOT_AVAILABLE = "";

	/**
	 * All the message codes below hold distinct values, so one switch can tell them apart; related
	 * codes share a high hex digit, such as 0x1x for the mic and 0x2x for exit.
	 */
	public final static int ROOM_EXIT_REMOVE_VIEW = 0x01;
	public final static int ROOM_DEACTIVE = 0x70;

	public final static int FMS_INIT_OK = 0x00;
	public final static int SHOW_TOAST = 0x40;
	public final static int CHANGE_GIFTUID = 0x60;
	
	public final static int CHANGE_CHATROOM = 0x41;
	// / 上麦
	public final static int UP_MIC = 0x11;
	// / 下麦
	public final static int DOWN_MIC = 0x12;
	public final static int ORDER_MIC = 0x10;
	public final static int ENABLE_MIC = 0x13;

	// ---主播信息
	public final static int HOST_PROFILE = 0x02;
	// ---分享节目页
	public final static int HOST_SHARE = 0x03;
	// ---分享节目页消失
	public final static int HOST_SHARE_GONE = 0x04;

	// ---- 用户掉线
	public final static int ACCOUNT_RECONN = 0x32;

	// ---- 主播下线
	public final static int HOST_OFFLINE = 0x30;

	// ---- 大屏视频观看界面关闭事件
	public final static int VIDEOAREA_CLICK = 0x71;

	public final static int NETWORK_CONN_ERROR = 0x33;

	public final static int KEY_BACK = 0x21;
	public final static int ACTIONBAR_EXIT = 0x20;

	public final static int LIVEROOM_FINISH = 0x31;

	// ---- 自定义的软件版本号
	public final static int APP_VERSION = 0x50;
	
	public static int hostSongPrice;

	//是否登录
	public static boolean isLogin = false;
	//用户id
	public static int USER_ID = 0;
	public static String USERNICKNAME = "";
	public static String SESSIONID = "";

	//房间Context
	public static FREContext mCtx;
	
	//礼物对象Btn
	public static Button GiftBtn;
	
	public static int isGiftFlipView = 0;

	
	public static boolean isShutUp = false; 
	public static String shutUpRoomId = ""; 
	//----禁言解禁时间(5分钟)
	public static Long BANDONTIMER = 300000L;
	//----禁言发生时间
	public static Long BANTMR = 0L;
	/**
	 * HOST_STR is the host id as text; detectShutup sets it and uses it as the SharedPreferences
	 * key to match ban times against.
	 */
	public static String HOST_STR = null;
	
	// ----当前主播信息
	public static int HOST_ID = 0;
	public static String HOST_NICK = "";
	public static String ROOM_ID = "";
	
	public static boolean isMIC = false;
	public static boolean isFMSConnected = false;

	public static View userlistView;
	public static int HOSTLEVEL = 0;
	public static int ROOMTYPE = 1;
	
	// ----用户信息
	public static int JUID = 0;
	public static String JNICKNAME = "";
	public static int JLEVEL = 0;
	public static int JRICHLEVEL = 0;
	public static boolean JAUTHEN = false;
	public static long AMOUNT = 0;
	
	// ----管理员
	public static String[] popMenuItems = { "1", "5", "10",
			"99", "520", "999", "1314", "3344" };

	// ----聊天对象信息
	public static boolean is_whisper = false; // ----是否是私信对象
	public static EditText inputEdit;
	public static boolean hasMIC = true;
	
	public static String privNotice = "";

	public static LinearLayout giftFlipView;
	public static int emo_current_page;
	public static int gift_current_page = 0;
	
	public static View giftView;

	// ----工具栏文字和图标
	public static TextView micBtn;

	// ----表情按钮
	public static ImageButton chat_smile_button;
	public static ImageButton chat_key_icon_button;

	public static ImageButton chat_mic_btn;

	public static int currentGiftUser;
	public static View colorbarView;
	// ----表情输出框对应视图
	public static LinearLayout emoFlipView;

	// ----聊天输出视图
	public static WebView PubMsgList;

	// 悬浮消息数目
	public static int MSGCNT = 0;

	// ---- 工具栏拦
	public static LinearLayout btnLinear;
	public static LinearLayout input_view;
	public static LinearLayout btmBtnBar;

	// 上下文菜单
	public static PopupWindow CtxMenuPop;
	
	public static RoomUserInfo currentUser;

	// 退出警告对话框
	public static Dialog EXITDlg;
	public static AlertDialog.Builder VIDEOEXITDlgBuilder;
	public static Dialog VIDEOEXITDlg;
	public static TextView EXITYPETEXT;
	//抱上麦警告对话框
	public static Dialog MICDlg;

	public static Dialog BalanceDlg;
	// 弹出登录
	public static PopupWindow LoginPop;
	
	// 弹出用户列表
	public static Dialog UserListDlg;

	/**
	 * roomCurrent* is filled by RoomStartActivityFunction from ROOM_ID, HOST_NICK and HOSTLEVEL,
	 * with the pub id fixed to "0"; init() resets neither group.
	 */
	public static String roomChangeRoomId = "";
	public static String roomChangeNickname = "";
	public static String roomChangePubId = "";
	public static int roomChangeLevel = 0;
	
	public static int roomCurrentHostId = 0;
	public static String roomCurrentRoomId = "";
	public static String roomCurrentNickname = "";
	public static String roomCurrentPubId = "";
	public static int roomCurrentLevel = 0;

	// ---私信
	public static int priMsgCnt = 0;
	// ---- 私信内容输出视图
	public static WebView PriMsgList = null;
	// ---- 私信提示对象
	public static ChgCircleFlowIndicator MsgIndic = null;

	// ------设置聊天对象
	public static void setCTalkUser(int whisp) {
		// Throws NullPointerException if inputEdit or currentUser is null, which is the case right
		// after init().
		inputEdit.setText("");
		Log.d("", "" + currentUser.getNickname());
		// Only 0 selects public chat; any other value, negatives included, sets is_whisper.
		if (whisp == 0) {
			is_whisper = false;
			inputEdit.setHint("" + currentUser.getNickname()
					+ "");
		} else {
			is_whisper = true;
			inputEdit.setHint("" + currentUser.getNickname()
					+ "");
		}
	}

	// --- 将所有变量置空
	public static void init() {
		isInChatroom = false;
		MSGCNT = 0;
		// Each view is hidden and each showing popup dismissed before its reference is nulled
		// below, because after nulling there is no handle left to close it.
		if (userlistView != null) {
			userlistView.setVisibility(View.INVISIBLE);
		}
		if (giftView != null) {
			giftView.setVisibility(View.INVISIBLE);
			// GiftBtn is used without a null check, so it must be set whenever giftView is.
			GiftBtn.setBackgroundResource(R.drawable.a_chatgift);
		}
		if (colorbarView != null) {
			colorbarView.setVisibility(View.INVISIBLE);
		}
		if (moreView != null) {
			moreView.setVisibility(View.INVISIBLE);
		}
		if (songsView != null) {
			songsView.setVisibility(View.INVISIBLE);
		}
		if (CtxMenuPop != null && CtxMenuPop.isShowing()) {
			CtxMenuPop.dismiss();
		}
		if(LoginPop != null && LoginPop.isShowing()){
			LoginPop.dismiss();
		}
		userlistView = null;
		giftView = null;
		colorbarView = null;
		moreView = null;
		songsView = null;
		CtxMenuPop = null;
		LoginPop = null;
		if (toolbar_relLayout != null) {
			toolbar_relLayout.setVisibility(View.INVISIBLE);
			toolbar_relLayout = null;
		}
		
	    relLayout = null;
		// The dialogs are only dismissed; unlike the views, their fields keep their references.
		doExitDlg(EXITDlg);
		doExitDlg(VIDEOEXITDlg);
		doExitDlg(MICDlg);
		doExitDlg(BalanceDlg);
		VIDEOEXITDlgBuilder = null;
		chat_mic_btn = null;
		HOST_ID = 0;
		HOST_NICK = "";
		ROOM_ID = "";
		HOST_STR = null;
		isMIC = false;
		inputEdit = null;
		currentUser = null;
		is_whisper = false;
		isGiftFlipView = 0;
		emo_current_page = 0;
		gift_current_page = 0;
		isShutUp = false;
		isFMSConnected = false;
		HOSTLEVEL = 0;
		ROOMTYPE = 1;
		JUID = 0;
		JNICKNAME = "";
		JLEVEL = 0;
		JRICHLEVEL = 0;
		JAUTHEN = false;
		AMOUNT = 0;
		isEmoShow = false;
		btnLinear = null;
		input_view = null;
		emoFlipView = null;
		giftFlipView = null;
		chat_smile_button = null;
		chat_key_icon_button = null;
		micBtn = null;
		GiftBtn = null;
		EXITYPETEXT = null;

		priMsgCnt = 0;
		PriMsgList = null;
		PubMsgList = null;
		MsgIndic = null;
		// USER_ID, USERNICKNAME, SESSIONID, BANTMR, hasMIC, privNotice, density and the
		// roomCurrent and roomChange fields are not reset and keep their values across rooms.
		isLogin = false;
	}

	public static void proSessionTimeOut() {
	}

	public static int proDenLength(float len) {
		// Scales a length against the 1.5 baseline: density 3.0 and len 10 give 3.0*10/1.5 = 20,
		// and the int cast truncates, so density 2.0 and len 1 give 1.33, which becomes 1.
		return (int) (density * len / defaultDensity);
	}

	private static void doExitDlg(Dialog dlg) {
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
		}
	}

	/**
	 * Counts the characters of str that appear in letter, which covers ASCII and full-width Latin
	 * letters plus dot-like characters. More than 7 such characters always returns true, so
	 * "abcdefgh" with 8 is rejected. An empty str skips the loop and returns false, and a null str
	 * throws.
	 */
	public static boolean isNotAllow(String str) {
		String letter = "./．点。"
				+ "abcdefghigklmnopqrstuvwxyz"
				+ "ABCDEFGHIGKLMNOPQRSTUVWXYZ"
				+ "ａｂｃｄｅｆｇｈｉｇｋｌｍｎｏｐｑｒｓｔｕｖｗｘｙｚ"
				+ "ＡＢＣＤＥＦＧＨＩＧＫＬＭＮＯＰＱＲＳＴＵＶＷＸＹＺ";
		int match_num = 0;
		int letter_num = 0;
		boolean ret = false;
		int strlen = str.length();
		for (int i = 0; i < strlen; i++) {
			// A hit here stops the scan at once; a hit in the next check uses continue, so that
			// character is never also counted as a letter.
			if ("".indexOf(str.charAt(i)) > -1) {
				ret = true;
				break;
			}
			if ("".indexOf(str.charAt(i)) > -1) {
				match_num++;
				continue;
			}
			if (letter.indexOf(str.charAt(i)) > -1) {
				letter_num++;
			}
		}
		if (ret || match_num > 6 || letter_num > 7) {
			return true; // ----包含违规数据
		}
		return false;
	}
	
	
	private class FilterStr {
		   public static final String number = "";
		   public static final String dots = "";
		   public static final String letter = "./．点。" + "abcdefghigklmnopqrstuvwxyz" 
				                                  + "ABCDEFGHIGKLMNOPQRSTUVWXYZ" 
				                                  + "ａｂｃｄｅｆｇｈｉｇｋｌｍｎｏｐｑｒｓｔｕｖｗｘｙｚ" 
				                                  + "ＡＢＣＤＥＦＧＨＩＧＫＬＭＮＯＰＱＲＳＴＵＶＷＸＹＺ";
      }
	
      // ----替换关键字
	public static String filterKeyWord(String str) {
		str = str.replaceAll("", "");
		str = str.replaceAll("", "");
		return str;
	}

}
