/*
 * Keeps process-wide static state for the native side of the app and mirrors most of it into
 * SharedPreferences files so it survives a restart. Login JSON fills a lazily created UserInfo and
 * is written under the UserInfoProfile keys, and getUserInfo rebuilds the object from those keys
 * when the static is still null. Home-page host lists, picture lists and banners follow a set/get
 * pair: set parses a JSONArray into cached objects and saves the raw JSON string, and get reloads
 * from that string when the cache is empty. Gift data goes through initGift, getGifts and
 * disPatchSwf in that order, and disPatchSwf sends comma-joined gift fields to the AIR context as
 * a status event, as enterChatroom does before it starts the room activity.
 */
package com.welvidor.natives.ivp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.welvidor.natives.ivp.chatroom.GiftInfo;
import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.chatroom.SaxGiftService;
import com.welvidor.natives.ivp.entity.HostInfo;
import com.welvidor.natives.ivp.util.FilesUtil;
import com.welvidor.natives.ivp.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share one copy of this state, with no
 * locking.
 */
public class CommonData {
	
	private static final String TAG			= "AppIvpNatives";
	
	/**
	 * Display values start at 0, and nothing in this class sets or reads them.
	 */
	public static int	mStringIdOffset		= 0;
	public static int 	mCurWidthPixels		= 0;
	public static int 	mCurHeightPixels	= 0;
	public static float mCurDensity			= 0;
	
	public static String appVersion			= "3.0.0";
	public static String	mUploadUrl		= "";// 图像上传URL
	/**
	 * Two slots, both null until something fills them; this class never reads or writes them.
	 */
	public static String[] guest			= new String[2];// 游客登录
	
	/**
	 * No initializer, so these are null until assigned; neither is used in this class.
	 */
	public static String PNG_DIR;
	public static String SWF_DIR;
	
	/**
	 * Shared profile cache for the current user. Only setUserInfo and getUserInfo create it.
	 * updateUserInfo writes into it without creating it, so one of those two must run first; the
	 * single-field setters skip the memory update while it is null.
	 */
	private static UserInfo userInfo = null;
	
	/**
	 * Key names inside the UserInfoProfile preferences file. getUserInfo reads back the same keys,
	 * so renaming one leaves values already saved under the old name unread.
	 */
	private static final String PREFS_USERINFO_PROFILE 	= "UserInfoProfile"; 		// 保存的用户信息文件名
	private static final String PREFS_USERINFO_OPENID 	= "openid"; 				// 用户openid
	private static final String PREFS_USERINFO_EMAIL 	= "email"; 					// 用户邮箱名
	private static final String PREFS_USERINFO_PASSWORD 	= "password"; 			// 用户邮箱密码
	private static final String PREFS_USERINFO_UID 		= "uid"; 					// 用户uid
	private static final String PREFS_USERINFO_NICKNAME	= "nickName";				// 用户昵称
	private static final String PREFS_USERINFO_SESSIONID	= "sessionId";				// 用户seesionId
	private static final String PREFS_USERINFO_AVATARURL	= "avatarUrl";				// 用户头像URL
	private static final String PREFS_USERINFO_LIVEHOSTNUM	= "liveHostNum";			// 用户房间号
	private static final String PREFS_USERINFO_FOLLOWERUSER	= "followerUser";			// 用户关注用户数
	private static final String PREFS_USERINFO_TASK			= "taskFinished";			// 任务完成
	private static final String PREFS_USERINFO_RICHLEVEL	= "richlevel";				// 财富等级
	private static final String PREFS_USERINFO_LEVEL		= "level";					// 用户等级
	private static final String PREFS_USERINFO_MONEY		= "money";					// 钻石
	private static final String PREFS_USERINFO_VIP			= "vip";					// 守护
	private static final String PREFS_USERINFO_AUTHEN		= "authen";					// 认证状态	

	/**
	 * Keys inside the MainPageInfoProfile file; getStarPreference maps the list type codes below
	 * onto the first five.
	 */
	private static final String PREFS_MAINPAGE_PROFILE 		= "MainPageInfoProfile";	// 保存的首页信息文件名
	private static final String PREFS_MAINPAGE_POP			= "popBlock";				// 人气之星
	private static final String PREFS_MAINPAGE_STAR			= "starBlock";				// 偶像之星
	private static final String PREFS_MAINPAGE_NEW			= "newBlock";				// 新人主播
	private static final String PREFS_MAINPAGE_BIG			= "bigBlock";				// 主播大海报
	private static final String PREFS_MAINPAGE_SMALL		= "smallBlock";				// 主播小海报
	private static final String PREFS_MAINPAGE_BANNER		= "bannerBlock";			// 首页滑动条
	private static final String PREFS_MAINPAGE_NEW_BANNER	= "newBannerBlock";			// 新首页滑动条
	
	/**
	 * Public names for home-page JSON sections; none of them is read inside this class.
	 */
	public static final String BANNERLIST 		= "bannerList";   				// 首页横幅滚动
	public static final String NEW_BANNER_LIST 	= "bannerList";   				// 新首页横幅滚动
	public static final String ROOKIELIST 		= "rookieList"; 				// 新人主播
	public static final String STARLIST			= "starList"; 					// 明星主播
	public static final String RECOMMENDLIST	= "recommendList"; 				// 推荐主播
	public static final String BIGLIST			= "bigList"; 					// 主播大海报
	public static final String SMALLLIST		= "smallList"; 					// 主播小海报
	/**
	 * Type codes 0 to 2 index starListMgr directly. Codes 4 and 5 index picListMgr after
	 * PIC_LIST_BIG is subtracted, so 4 maps to slot 0 and 5 to slot 1. STARTLIST_OFFSET is not
	 * used in this class.
	 */
	public static final int	STARLIST_POP		= 0;
	public static final int	STARLIST_STAR		= 1;
	public static final int	STARLIST_NEW		= 2;
	public static final int	STARTLIST_OFFSET	= 3;
	public static final int	PIC_LIST_BIG		= 4;
	public static final int	PIC_LIST_SMALL		= 5;
	/**
	 * Six managers, indexed by type code. Only slots 0 to 2 are persisted and reloaded; slots 3 to
	 * 5 hold only what setStarList adds during the current process.
	 */
	private static StarListManager[] starListMgr = null;
	/**
	 * Two managers: slot 0 for big posters, slot 1 for small ones.
	 */
	private static StarListManager[] picListMgr = null;
	
	/**
	 * Separate preferences files for the notification switch and the video quality level, each
	 * holding a single int.
	 */
	private static final String PREFS_NOTIFICATION_NAME 	= "MessageTypeSettings";    // 保存的通知设置文件名
	private static final String PREFS_NOTIFICATION_KEY_BOOK = "MsgBook"; 				// 开关设置
	
	private static final String PREFS_VIDEOMODE_NAME 		= "videoModeSetting";  		// 保存的视频画质等级文件名
	private static final String PREFS_VIDEOMODE_KEY_TYPE 	= "videoModeType"; 			// 画质等级
	
	/**
	 * Cached home-page banners and activities. The two banner lists are backed by preferences;
	 * actList lives only in memory.
	 */
	private static List<BannerList> bannerList = null;
	private static List<NewBannerList> nbanList = null;
	private static List<ActiveList> actList = null;
	
	/**
	 * Wall-clock milliseconds, set by enterChatroom right after it asks the system to start the
	 * room activity.
	 */
	public static long enterRoomTimeStampt = 0;
	
	/**
	 * Refreshes the profile fields of an existing userInfo from server JSON and saves them. It
	 * leaves sessionId, openid, email, password and the task count alone. If any key is missing,
	 * the fields read before it keep their new values in memory, but nothing is written to
	 * preferences.
	 */
	public static void updateUserInfo(Context context, JSONObject userJson) {
		Log.d(TAG, "userJson = "+ userJson);
		// Becomes false only when all ten fields parsed without a JSONException.
		boolean bResetUserInfo = true; // 是否重置UserInfo信息
		
		// 设置userInfo
		if( userJson != null ) {
			try {
				CommonData.userInfo.uid 			= userJson.getInt("uid");
				CommonData.userInfo.nickName  		= userJson.getString("nickName");
				CommonData.userInfo.avatarUrl 		= userJson.getString("avatarUrl");
				CommonData.userInfo.liveHostNum 	= userJson.getString("liveHostNum");
				CommonData.userInfo.followerUser 	= userJson.getString("followerUser");
				CommonData.userInfo.richLevel 		= userJson.getInt("richLevel");
				// The server's virtualCurrency value is kept as money, a long, and saved under the
				// money key.
				CommonData.userInfo.money 			= userJson.getLong("virtualCurrency");
				CommonData.userInfo.vip				= userJson.getInt("vip");
				CommonData.userInfo.level			= userJson.getInt("level");
				CommonData.userInfo.isAuthenticated	= userJson.getInt("isAuthenticated");
				bResetUserInfo = false; // 更新用户数据
			} catch( JSONException e ) {			
				e.printStackTrace();
			}	
		} 
		// Only a fully parsed object is persisted; a null or incomplete JSON leaves the saved
		// profile as it was.
		if( !bResetUserInfo ) {			
			SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt(PREFS_USERINFO_UID, CommonData.userInfo.uid);
			editor.putString(PREFS_USERINFO_NICKNAME, CommonData.userInfo.nickName);		
			editor.putString(PREFS_USERINFO_AVATARURL, CommonData.userInfo.avatarUrl);
			editor.putString(PREFS_USERINFO_LIVEHOSTNUM, CommonData.userInfo.liveHostNum);
			editor.putString(PREFS_USERINFO_FOLLOWERUSER, CommonData.userInfo.followerUser);
			editor.putInt(PREFS_USERINFO_RICHLEVEL, CommonData.userInfo.richLevel);
			editor.putInt(PREFS_USERINFO_LEVEL, CommonData.userInfo.level);
			editor.putLong(PREFS_USERINFO_MONEY, CommonData.userInfo.money);
			editor.putInt(PREFS_USERINFO_VIP, CommonData.userInfo.vip);
			editor.putInt(PREFS_USERINFO_AUTHEN, CommonData.userInfo.isAuthenticated);


			// commit writes synchronously on the calling thread, and its boolean result is ignored
			// here.
			editor.commit();
		}
	}
	
	/**
	 * Login entry point. It fills the cache from JSON, or resets it to logged-out defaults when
	 * the JSON is null or any field fails, and then writes every profile key plus the openid,
	 * email and pwd passed in. For example, JSON missing only vip first sets uid, nickName and the
	 * others, and the reset block then overwrites all of them. The in-memory openid, email and pwd
	 * fields are not set here.
	 */
	public static void setUserInfo(Context context, JSONObject userJson, String email, String pwd, String openid) {
		if( CommonData.userInfo == null ) {
			CommonData.userInfo = new UserInfo();
		}

		// Stays true when JSON is null or parsing threw, which selects the reset block below.
		boolean bResetUserInfo = true; // 是否重置UserInfo信息

		// 设置userInfo
		if( userJson != null ) {
			try {
				CommonData.userInfo.uid 			= userJson.getInt("uid");
				CommonData.userInfo.nickName  		= userJson.getString("nickName");
				CommonData.userInfo.sessionId 		= userJson.getString("sessionId");
				CommonData.userInfo.avatarUrl 		= userJson.getString("avatarUrl");
				CommonData.userInfo.liveHostNum 	= userJson.getString("liveHostNum");
				CommonData.userInfo.followerUser 	= userJson.getString("followerUser");
				CommonData.userInfo.richLevel 		= userJson.getInt("richLevel");
				// PREFS_USERINFO_LEVEL doubles as the JSON key, since both are "level".
				CommonData.userInfo.level 			= userJson.getInt(PREFS_USERINFO_LEVEL);
				CommonData.userInfo.money 			= userJson.getLong("virtualCurrency");
				CommonData.userInfo.vip				= userJson.getInt("vip");
				CommonData.userInfo.isAuthenticated	= userJson.getInt("isAuthenticated");
				bResetUserInfo = false; // 更新用户数据
			} catch( JSONException e ) {			
				e.printStackTrace();
			}	
		} 
		// uid -1 is the same default that getUserInfo uses for a missing key, so a reset profile
		// and an empty preferences file read back alike.
		if( bResetUserInfo ) {
			CommonData.userInfo.uid 			= -1;
			CommonData.userInfo.nickName  		= "";
			CommonData.userInfo.sessionId 		= "";
			CommonData.userInfo.avatarUrl 		= "";
			CommonData.userInfo.liveHostNum 	= "";
			CommonData.userInfo.followerUser 	= "";
			CommonData.userInfo.richLevel 		= 0;
			CommonData.userInfo.level 			= 0;
			CommonData.userInfo.money 			= 0;
			CommonData.userInfo.vip 			= 0;
			CommonData.userInfo.isAuthenticated	= 0;
			
		}
		// The finished-task count is zeroed on every call, whether the profile parsed or was
		// reset.
		CommonData.userInfo.tfinished = 0;

		SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// These three values come from the arguments, not from userInfo, so they are saved even on
		// the reset path.
		editor.putString(PREFS_USERINFO_OPENID, openid);
		editor.putString(PREFS_USERINFO_EMAIL, email);
		editor.putString(PREFS_USERINFO_PASSWORD, pwd);
		editor.putInt(PREFS_USERINFO_UID, CommonData.userInfo.uid);
		editor.putString(PREFS_USERINFO_NICKNAME, CommonData.userInfo.nickName);
		editor.putString(PREFS_USERINFO_SESSIONID, CommonData.userInfo.sessionId);
		editor.putString(PREFS_USERINFO_AVATARURL, CommonData.userInfo.avatarUrl);
		editor.putString(PREFS_USERINFO_LIVEHOSTNUM, CommonData.userInfo.liveHostNum);
		editor.putString(PREFS_USERINFO_FOLLOWERUSER, CommonData.userInfo.followerUser);
		editor.putInt(PREFS_USERINFO_TASK, CommonData.userInfo.tfinished);
		editor.putInt(PREFS_USERINFO_RICHLEVEL, CommonData.userInfo.richLevel);
		editor.putInt(PREFS_USERINFO_LEVEL, CommonData.userInfo.level);
		editor.putLong(PREFS_USERINFO_MONEY, CommonData.userInfo.money);
		editor.putInt(PREFS_USERINFO_VIP, CommonData.userInfo.vip);
		editor.putInt(PREFS_USERINFO_AUTHEN, CommonData.userInfo.isAuthenticated);
	
		editor.commit();
	}
	
	/**
	 * Never returns null. On the first call it builds the cache from preferences, using uid -1,
	 * empty strings and zeros for missing keys. Later calls return the same object, so changes
	 * made by a caller are seen by everyone.
	 */
	public static UserInfo getUserInfo(Context context) {
		if( CommonData.userInfo == null ) {
			CommonData.userInfo = new UserInfo();
			
			SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
			CommonData.userInfo.openid = settings.getString(PREFS_USERINFO_OPENID, "");
			CommonData.userInfo.email = settings.getString(PREFS_USERINFO_EMAIL, "");
			CommonData.userInfo.pwd = settings.getString(PREFS_USERINFO_PASSWORD, "");
			CommonData.userInfo.uid = settings.getInt(PREFS_USERINFO_UID, -1);
			CommonData.userInfo.nickName = settings.getString(PREFS_USERINFO_NICKNAME, "");
			CommonData.userInfo.sessionId = settings.getString(PREFS_USERINFO_SESSIONID, "");
			CommonData.userInfo.avatarUrl = settings.getString(PREFS_USERINFO_AVATARURL, "");
			CommonData.userInfo.liveHostNum = settings.getString(PREFS_USERINFO_LIVEHOSTNUM, "");
			CommonData.userInfo.followerUser =  settings.getString(PREFS_USERINFO_FOLLOWERUSER, "");
			CommonData.userInfo.tfinished = settings.getInt(PREFS_USERINFO_TASK, 0);
			CommonData.userInfo.richLevel = settings.getInt(PREFS_USERINFO_RICHLEVEL, 0);
			CommonData.userInfo.level = settings.getInt(PREFS_USERINFO_LEVEL, 0);
			CommonData.userInfo.money = settings.getLong(PREFS_USERINFO_MONEY, 0);
			CommonData.userInfo.vip = settings.getInt(PREFS_USERINFO_VIP, 0);
			CommonData.userInfo.isAuthenticated = settings.getInt(PREFS_USERINFO_AUTHEN, 0);
		} else {
			SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
			CommonData.userInfo.email = settings.getString(PREFS_USERINFO_EMAIL, "");
		}	
		return CommonData.userInfo;
	}
	
	/**
	 * The single-field setters below share one pattern: update the cache if it exists, then always
	 * persist, so the value is restored by getUserInfo in a later process even when no cache was
	 * loaded.
	 */
	public static void setUserInfoNickname(Context context, String nickName) {
		if( CommonData.userInfo != null ) {
			CommonData.userInfo.nickName = nickName;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_USERINFO_NICKNAME, nickName);
		editor.commit();
	}
	
	public static void setUserInfoOpenid(Context context, String openid) {
		if( CommonData.userInfo != null ) {
			CommonData.userInfo.openid = openid;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_USERINFO_OPENID, openid);
		editor.commit();
	}
	
	public static void setUserInfoPassword(Context context, String psw) {
		if( CommonData.userInfo != null ) {
			CommonData.userInfo.pwd = psw;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_USERINFO_PASSWORD, psw);
		editor.commit();
	}
	
	public static void setUserInfoUid(Context context, int uid) {
		if( CommonData.userInfo != null ) {
			CommonData.userInfo.uid = uid;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFS_USERINFO_UID, uid);
		editor.commit();
	}
	
	/**
	 * Updates memory only, with no preferences write, so after a restart money comes back as the
	 * value last saved by setUserInfo or updateUserInfo.
	 */
	public static void setUserInfoMoney(Context context, long money) {
		if( CommonData.userInfo != null ) {
			CommonData.userInfo.money = money;
		}
	}
	
	/**
	 * Memory only as well; the saved richlevel changes only through setUserInfo or updateUserInfo.
	 */
	public static void setUserInfoRichLevel(Context context, int richLevel) {
		if( CommonData.userInfo != null ) {
			CommonData.userInfo.richLevel = richLevel;
		}
	}
	
	public static void setUserInfoSessionId(Context context, String sessionId) {
		if( CommonData.userInfo != null ) {
			CommonData.userInfo.sessionId = sessionId;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_USERINFO_SESSIONID, sessionId);
		editor.commit();
	}
	
	public static void setUserInfoImgUrl(Context context, String imgUrl) {
		if( CommonData.userInfo != null ) {
			CommonData.userInfo.avatarUrl = imgUrl;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_USERINFO_AVATARURL, imgUrl);
		editor.commit();
	}
	
	/**
	 * Saves the finished-task count. setUserInfo resets it to 0 on every login.
	 */
	public static void setUserInfoTask(Context context, int tfinished) {
		if( CommonData.userInfo != null ) {
			CommonData.userInfo.tfinished = tfinished;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_USERINFO_PROFILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFS_USERINFO_TASK, tfinished);
		editor.commit();
	}

	/**
	 * Maps a list type code to its preferences key. Any other code, such as STARTLIST_OFFSET (3),
	 * falls to default and returns "".
	 */
	private static String getStarPreference(int type) {
		String pref;
		
		pref = "";
		switch(type) {
			case CommonData.STARLIST_POP:
				pref = PREFS_MAINPAGE_POP;
				break;
			case CommonData.STARLIST_STAR:
				pref = PREFS_MAINPAGE_STAR;
				break;
			case CommonData.STARLIST_NEW:
				pref = PREFS_MAINPAGE_NEW;
				break;
			case CommonData.PIC_LIST_BIG:
				pref = PREFS_MAINPAGE_BIG;
				break;
			case CommonData.PIC_LIST_SMALL:
				pref = PREFS_MAINPAGE_SMALL;
				break;
			default:
				break;
		}
		return pref;
	}
	
	/**
	 * Builds a HostInfo from one home-page entry. It returns null if any of the eight keys is
	 * missing or if level is not an int. uid is kept as a string and parsed as an int later, in
	 * setStarList.
	 */
	private static HostInfo addJsonToStarList(JSONObject objItem) {
		HostInfo sl = null;
		sl = new HostInfo();
		try {
			sl.setUid(objItem.getString("uid"));
			sl.setzNickName(objItem.getString("zNickName"));
			sl.setLevel(objItem.getInt("level"));
			sl.setImgUrl(objItem.getString("imgUrl"));
			sl.setIsLive(objItem.getString("isLive"));
			sl.setType(objItem.getString("type"));
			sl.setPubId(objItem.getString("pubId"));
			sl.setRoomId(objItem.getString("roomId"));
		} catch (JSONException e) {
			e.printStackTrace();
			sl = null;
		}
		return sl;
	}
	
	/**
	 * type must be PIC_LIST_BIG or PIC_LIST_SMALL, because the slot is type minus 4. On the first
	 * call the array is created empty, so bClearList has no effect then. Entries that fail to
	 * parse are skipped. The whole raw array is still saved, so a reload sees the skipped entries
	 * again.
	 */
	public static void setPicList(int type, JSONArray json, boolean bClearList, Context context) {
		
		if( CommonData.picListMgr == null ) {
			CommonData.picListMgr = new StarListManager[2];
			for( int i = 0; i < 2; i ++ ) {
				CommonData.picListMgr[i] = new StarListManager();
				CommonData.picListMgr[i].starList = new ArrayList<HostInfo>();
			}
		} else {
			if( bClearList ) {
				// Without clearing, new entries are appended after the existing ones, with no
				// duplicate check.
				CommonData.picListMgr[type - CommonData.PIC_LIST_BIG].starList.clear();
			}
		}
		
		if( json != null ) {
			try {
				JSONObject objItem;
				HostInfo sl;
				// A non-object element throws a JSONException here, which stops the loop and skips
				// the save below; entries added before it stay.
				for( int i = 0; i < json.length(); i++ ) {
					objItem = json.getJSONObject(i);
					sl = addJsonToStarList(objItem);
					if( sl != null ) {
						CommonData.picListMgr[type - CommonData.PIC_LIST_BIG].starList.add(sl);
					}
				}
				
				// This repeats the 4..5 range needed by the slot arithmetic, so any type that
				// reaches here passes.
				if( type >= CommonData.PIC_LIST_BIG && type <= CommonData.PIC_LIST_SMALL ) {
					SharedPreferences settings = context.getSharedPreferences(CommonData.PREFS_MAINPAGE_PROFILE, Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(getStarPreference(type), json.toString());
					editor.commit();
				}
				
			} catch( JSONException e ) {			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends host entries to starListMgr[type] for types 0 to 5, skipping hosts whose uid is
	 * already in the list. Only types 0 to 2 are saved. The duplicate check looks only at entries
	 * present before this call. For example, with uids 7 and 9 cached and incoming uids [9, 12,
	 * 12], 9 is skipped and 12 is added twice.
	 */
	public static void setStarList(int type, JSONArray json, boolean bClearList, Context context) {
		
		if( CommonData.starListMgr == null ) {
			CommonData.starListMgr = new StarListManager[6];
			for( int i = 0; i < 6; i ++ ) {
				CommonData.starListMgr[i] = new StarListManager();
				CommonData.starListMgr[i].starList = new ArrayList<HostInfo>();
			}
		} else {
			if( bClearList ) {
				CommonData.starListMgr[type].starList.clear();
			}
		}
		
		// Captured before the loop, so entries added during this call are outside the duplicate
		// scan.
		int nTotal = CommonData.starListMgr[type].starList.size();
		if( json != null ) {
			try {
				JSONObject objItem;
				
				HostInfo item1;
				HostInfo item2;
				int j;
				int k;
				for( int i = 0; i < json.length(); i++ ) {
					k = i;
					// The star list is read back to front: an array [a, b, c] is appended as c, b,
					// a.
					if( type == CommonData.STARLIST_STAR ) {
						k = json.length() - i - 1;
					}
					objItem = json.getJSONObject(k);
					item1 = addJsonToStarList(objItem);
					for( j = 0; j < nTotal; j ++ ) {
						item2 = CommonData.starListMgr[type].starList.get(j);
						// uids are compared as integers, so "007" and "7" count as the same host.
						if ( Integer.parseInt(item2.getUid()) == Integer.parseInt(item1.getUid()) ) {
							break;
						}
					}
					if( j == nTotal ) {
						CommonData.starListMgr[type].starList.add(item1);
					}
				}
				
				// Types 3 to 5 stay in memory only, because getStarPreference has no key for them.
				if( type >= CommonData.STARLIST_POP && type <= CommonData.STARLIST_NEW ) {
					SharedPreferences settings = context.getSharedPreferences(CommonData.PREFS_MAINPAGE_PROFILE, Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(getStarPreference(type), json.toString());
					editor.commit();
				}
				
			} catch( JSONException e ) {			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends the saved picture array for type 4 or 5 to its slot. It is called by getPicList only
	 * when that slot is empty and after picListMgr exists, and it does no duplicate check.
	 */
	private static void reloadPicList(int type, Context context) {
		SharedPreferences setting = context.getSharedPreferences(PREFS_MAINPAGE_PROFILE, Activity.MODE_PRIVATE);
		String json_string = setting.getString(getStarPreference(type), "");
		
		if( json_string != "") {
			try {
				JSONArray json = new JSONArray(json_string);
				JSONObject objItem;
				HostInfo sl;
				for( int i = 0; i < json.length(); i++ ) {
					objItem = json.getJSONObject(i);
					sl = addJsonToStarList(objItem);
					if( sl != null ) {
						CommonData.picListMgr[type - CommonData.PIC_LIST_BIG].starList.add(sl);
					}
				}
			} catch( JSONException e ) {			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds a star slot from its saved JSON, using the same reversed order for STARLIST_STAR so
	 * the result matches the order setStarList produced. There is no uid check, since the slot is
	 * empty when getStarList calls this.
	 */
	private static void reloadStarList(int type, Context context) {
		SharedPreferences setting = context.getSharedPreferences(PREFS_MAINPAGE_PROFILE, Activity.MODE_PRIVATE);
		String json_string = setting.getString(getStarPreference(type), "");
		
		if( json_string != "") {
			try {
				JSONArray json = new JSONArray(json_string);
				JSONObject objItem;
				HostInfo sl;
				int k;
				for( int i = 0; i < json.length(); i++ ) {
					k = i;
					if( type == CommonData.STARLIST_STAR ) {
						k = json.length() - i - 1;
					}
					objItem = json.getJSONObject(k);
					sl = addJsonToStarList(objItem);
					CommonData.starListMgr[type].starList.add(sl);
				}
			} catch( JSONException e ) {			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the shared array itself, so callers see and affect the same lists. Each empty slot
	 * is refilled from preferences on every call, so a slot cleared by a caller reloads from the
	 * last saved JSON.
	 */
	public static StarListManager[] getPicList(Context context) {
		if( CommonData.picListMgr == null ) {
			CommonData.picListMgr = new StarListManager[2];
			for( int i = 0; i < 2; i ++ ) {
				CommonData.picListMgr[i] = new StarListManager();
				CommonData.picListMgr[i].starList = new ArrayList<HostInfo>();
			}
		}
		if( CommonData.picListMgr[0].starList.size() == 0 ) {
			reloadPicList(CommonData.PIC_LIST_BIG, context);
		}
		if( CommonData.picListMgr[1].starList.size() == 0 ) {
			reloadPicList(CommonData.PIC_LIST_SMALL, context);
		}
		
		return CommonData.picListMgr;
	}
	
	/**
	 * Reloads only slots 0 to 2 from preferences; slots 3 to 5 stay as setStarList left them.
	 */
	public static StarListManager[] getStarList(Context context) {
		
		if( CommonData.starListMgr == null ) {
			CommonData.starListMgr = new StarListManager[6];
			for( int i = 0; i < 6; i ++ ) {
				CommonData.starListMgr[i] = new StarListManager();
				CommonData.starListMgr[i].starList = new ArrayList<HostInfo>();
			}
		} 
		
		if( CommonData.starListMgr[0].starList.size() == 0 ) {
			reloadStarList(CommonData.STARLIST_POP, context);
		}
		if( CommonData.starListMgr[1].starList.size() == 0 ) {
			reloadStarList(CommonData.STARLIST_STAR, context);
		}
		if( CommonData.starListMgr[2].starList.size() == 0 ) {
			reloadStarList(CommonData.STARLIST_NEW, context);
		}
		
		return CommonData.starListMgr;
	}
	
	/**
	 * Builds one banner entry; any missing key or a non-int level makes it return null.
	 */
	private static BannerList addJsonToBannerList(JSONObject objItem) {
		BannerList bl = null;
		bl = new BannerList();
		try {
			bl.title = objItem.getString("title");
			bl.tipName = objItem.getString("tipName");
			bl.imgUrl = objItem.getString("imgUrl");
			bl.isLive = objItem.getString("isLive");
			bl.pubId = objItem.getString("pubId");
			bl.roomId = objItem.getString("roomId");
			bl.level = objItem.getInt("level");
			bl.zNickName = objItem.getString("zNickName");
		} catch (JSONException e) {
			e.printStackTrace();
			bl = null;
		}
		return bl;
	}
	
	/**
	 * Replaces the banner cache on every call, unlike setStarList, which appends. A null JSON
	 * clears memory but keeps the saved string, so the next getBannerList sees an empty list and
	 * reloads the old banners from preferences.
	 */
	public static void setBannerList(JSONArray json, Context context) {

		if( CommonData.bannerList == null ) {
			Log.d(TAG, "setBannerList");
			CommonData.bannerList = new ArrayList<BannerList>();
		} else {
			CommonData.bannerList.clear();
		}
		if( json != null ) {
			try {
				JSONObject objItem;
				BannerList bl;
				for( int i = 0; i < json.length(); i++ ) {
					objItem = json.getJSONObject(i);
					bl = addJsonToBannerList(objItem);
					CommonData.bannerList.add(bl);
				}
				SharedPreferences settings = context.getSharedPreferences(CommonData.PREFS_MAINPAGE_PROFILE, Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(CommonData.PREFS_MAINPAGE_BANNER, json.toString());
				editor.commit();
				
			} catch( JSONException e ) {			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends the saved banners to bannerList, which getBannerList creates before calling this.
	 */
	private static void reloadBannerList(Context context) {
		SharedPreferences setting = context.getSharedPreferences(PREFS_MAINPAGE_PROFILE, Activity.MODE_PRIVATE);
		String json_string = setting.getString(PREFS_MAINPAGE_BANNER, "");
		
		if( json_string != "") {
			try {
				JSONArray json = new JSONArray(json_string);
				BannerList bl;
				JSONObject objItem;
				for( int i = 0; i < json.length(); i++ ) {
					objItem = json.getJSONObject(i);
					bl = addJsonToBannerList(objItem);
					CommonData.bannerList.add(bl);
				}
			} catch( JSONException e ) {			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Lazily creates the list and refills it from preferences whenever it is empty, then returns
	 * the shared list.
	 */
	public static List<BannerList> getBannerList(Context context) {
		if( CommonData.bannerList == null ) {
			CommonData.bannerList = new ArrayList<BannerList>();
		} 
		
		if( CommonData.bannerList.size() == 0 ) {
			reloadBannerList(context);
		}
		
		return CommonData.bannerList;
	}
	
	/**
	 * Same as addJsonToBannerList, but it also reads type and url, and it takes uid from the
	 * emceeId key.
	 */
	private static NewBannerList addJsonToNewBannerList(JSONObject objItem) {
		NewBannerList bl = null;
		bl = new NewBannerList();
		try {
			bl.title = objItem.getString("title");
			bl.tipName = objItem.getString("tipName");
			bl.type = objItem.getInt("type");
			bl.imgUrl = objItem.getString("imgUrl");
			bl.isLive = objItem.getString("isLive");
			bl.pubId = objItem.getString("pubId");
			bl.url = objItem.getString("url");
			bl.uid = objItem.getInt("emceeId");
			bl.level = objItem.getInt("level");
			bl.zNickName = objItem.getString("zNickName");
		} catch (JSONException e) {
			e.printStackTrace();
			bl = null;
		}
		return bl;
	}
	
	/**
	 * Works like setBannerList, but uses nbanList and the newBannerBlock key.
	 */
	public static void setNewBannerList(JSONArray json, Context context) {

		if( CommonData.nbanList == null ) {
			Log.d(TAG, "setNewBannerList");
			CommonData.nbanList = new ArrayList<NewBannerList>();
		} else {
			CommonData.nbanList.clear();
		}
		if( json != null ) {
			try {
				JSONObject objItem;
				NewBannerList bl;
				for( int i = 0; i < json.length(); i++ ) {
					objItem = json.getJSONObject(i);
					bl = addJsonToNewBannerList(objItem);
					CommonData.nbanList.add(bl);
				}
				SharedPreferences settings = context.getSharedPreferences(CommonData.PREFS_MAINPAGE_PROFILE, Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(CommonData.PREFS_MAINPAGE_NEW_BANNER, json.toString());
				editor.commit();
				
			} catch( JSONException e ) {			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends the saved new-style banners; getNewBannerList ensures nbanList exists first.
	 */
	private static void reloadNewBannerList(Context context) {
		SharedPreferences setting = context.getSharedPreferences(PREFS_MAINPAGE_PROFILE, Activity.MODE_PRIVATE);
		String json_string = setting.getString(PREFS_MAINPAGE_NEW_BANNER, "");
		
		if( json_string != "") {
			try {
				JSONArray json = new JSONArray(json_string);
				NewBannerList bl;
				JSONObject objItem;
				for( int i = 0; i < json.length(); i++ ) {
					objItem = json.getJSONObject(i);
					bl = addJsonToNewBannerList(objItem);
					CommonData.nbanList.add(bl);
				}
			} catch( JSONException e ) {			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Lazily creates nbanList and reloads it from preferences when empty.
	 */
	public static List<NewBannerList> getNewBannerList(Context context) {
		if( CommonData.nbanList == null ) {
			CommonData.nbanList = new ArrayList<NewBannerList>();
		} 
		
		if( CommonData.nbanList.size() == 0 ) {
			reloadNewBannerList(context);
		}
		
		return CommonData.nbanList;
	}
	
	/**
	 * Appends activities with no persistence and no clearing. It skips any pubId already cached,
	 * compared as integers, and only entries present before the call are checked. The JSON key
	 * coverImgUrl is stored as coverImageUrl. A JSONException part way through keeps the
	 * activities added so far.
	 */
	public static void setActiveList(JSONArray json) {
		
		if( CommonData.actList == null ) {
			CommonData.actList = new ArrayList<ActiveList>();
		}
		
		int nTotal = CommonData.actList.size();
		Log.d(TAG, "nTotal = " + nTotal);
		try {
			if( json != null ) {
				
				ActiveList al, al_i;
				JSONObject item;
				int j;
				for( int i = 0; i < json.length(); i++ ) {
					al = new ActiveList();
					item = json.getJSONObject(i);
					al.pubId = item.getString("pubId");
					al.theme = item.getString("theme");
					al.eventsTime = item.getString("eventsTime");
					al.coverImageUrl = item.getString("coverImgUrl");
					
					for( j = 0; j < nTotal; j ++ ) {
						al_i = CommonData.actList.get(j);
						if ( Integer.parseInt(al_i.pubId) == Integer.parseInt(al.pubId) ) {
							break;
						}
					}
					if( j == nTotal ) {
						CommonData.actList.add(al);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null until setActiveList has run once, and the shared live list after that.
	 */
	public static List<ActiveList> getActiveList() {
		if( CommonData.actList != null ) {
			return CommonData.actList;
		}
		return null;
	}
	
	/**
	 * Holder for one host list. Its field is package-private and is set by whoever creates the
	 * manager.
	 */
	public static class StarListManager {
		List<HostInfo> starList;
	}
	
	/**
	 * Parsed banner entry; its fields are package-private, so only code in this package reads
	 * them.
	 */
	public static class BannerList {
		String title;
		String tipName;
		String imgUrl;
		String isLive;
		String pubId;
		String roomId;
		int level;
		String zNickName;
	}
	
	/**
	 * New-style banner entry; uid holds the emceeId value and type is an int taken from the JSON.
	 */
	public static class NewBannerList {
		String title;
		String tipName;
		int type;
		String imgUrl;
		String isLive;
		String pubId;
		String url;
		int uid;
		int level;
		String zNickName;
	}
	
	/**
	 * Activity entry; pubId must hold an integer string for the duplicate check in setActiveList.
	 */
	public static class ActiveList {
		String pubId;
		String theme;
		String eventsTime;
		String coverImageUrl;
	}
	
	/**
	 * Public mutable profile shared through the static cache. uid -1 marks a reset or never-saved
	 * profile, and tfinished is the finished-task count.
	 */
	public static class UserInfo {
		public String openid;
		public String email;
		public String pwd;
		public int uid;
		public String nickName;
		public int richLevel;
		public String sessionId;
		public String avatarUrl;
		public String liveHostNum;
		public String followerUser;
		public long money;
		public int tfinished;
		public int level;
		public int vip;
		public int isAuthenticated;	
		
	}
	
	/**
	 * Stores the notification switch as an int.
	 */
	public static void setNotificationBook(Context context, int flag) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NOTIFICATION_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFS_NOTIFICATION_KEY_BOOK, flag);
		editor.commit();
	}
	
	/**
	 * Returns 1 when no value has been saved.
	 */
	public static int getNotificationBook(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NOTIFICATION_NAME, Activity.MODE_PRIVATE);
		int flag = settings.getInt(PREFS_NOTIFICATION_KEY_BOOK, 1);
		
		return flag;
	}
	
	// 视频画质等级
	public static void setVideoMode(Context context, int type) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_VIDEOMODE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFS_VIDEOMODE_KEY_TYPE, type);
		editor.commit();
	}
	
	/**
	 * Returns level 0 when no video mode has been saved.
	 */
	public static int getVideoMode(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_VIDEOMODE_NAME, Activity.MODE_PRIVATE);
		int type = settings.getInt(PREFS_VIDEOMODE_KEY_TYPE, 0);
		
		return type;
	}
	
	/**
	 * Prepares room entry. It builds a JSON with the user and room fields, updates the
	 * RoomCommonData statics, dispatches GOTO_CHATROOM to the AIR context, and then starts the
	 * activity class loaded by name. It returns without starting anything if the JSON fails, if
	 * the class cannot be loaded, or if freContext is null; in the null case the statics are
	 * already updated.
	 */
	public static void enterChatroom(Context mCtx, int uid, String livehostnum, String nickName, String pubId, String sessionId, int level) {
		
		Class<?> roomActClass = null;
		try {
			roomActClass = Class.forName("air.ivp.AppEntry");
			JSONObject roomInfo = new JSONObject();
			try {
				roomInfo.put("userId", uid);
				roomInfo.put("roomId", livehostnum);
				roomInfo.put("nickname", nickName);
				roomInfo.put("pubId", pubId);
				roomInfo.put("sessionId", sessionId);
				roomInfo.put("level", level);
				Log.d(TAG, "enterChatroom roomId ="+livehostnum);
			} catch( JSONException e ) {
				e.printStackTrace();
				Log.d(TAG, "enterChatroom json error!");
				return;
			}
			// 设置房间数据
			if (uid>0){
				RoomCommonData.isLogin=true;
			} else {
				RoomCommonData.isLogin=false;
			}
			// The part before the first "-" must be an integer: "123-4" gives host id 123, a
			// string with no "-" is parsed whole, and a non-numeric prefix throws
			// NumberFormatException out of this method.
			String[] temp = livehostnum.split("-");
			RoomCommonData.roomCurrentHostId = Integer.parseInt(temp[0]);
			RoomCommonData.roomCurrentRoomId = livehostnum;
			RoomCommonData.roomCurrentNickname = nickName;
			RoomCommonData.roomCurrentPubId = pubId;
			RoomCommonData.roomCurrentLevel = level;
			// The gift recipient defaults to the host of the room just entered.
			RoomCommonData.currentGiftUser = RoomCommonData.roomCurrentHostId;
	
			if (NativeANEActivity.freContext == null){
				Log.d(TAG, "enterChatroom NativeANEActivity.freContext = null");
				return;
			} else {
				NativeANEActivity.freContext.dispatchStatusEventAsync("GOTO_CHATROOM", roomInfo.toString());
			}
		} catch (ClassNotFoundException e) {
			Log.d(TAG, "ClassNotFoundException");
			e.printStackTrace();
			return;
		}

		Intent intent = new Intent(mCtx, roomActClass);
		mCtx.startActivity(intent);
		// Recorded only when the activity launch was requested, after all early returns.
		enterRoomTimeStampt = System.currentTimeMillis();
	}

	/**
	 * AIR_ASSET_PATH is the relative asset path used with the gift XML and the image copy below;
	 * the two file URL forms are not used in this class.
	 */
	public static final String AIR_ASSET_FILE_PATH = "file:///android_asset/META-INF/AIR/extensions/com.welvidor.natives.ivp/META-INF/ANE/Android-ARM/assets/";
	public static final String AIR_ASSET_IMG_FILE_PATH = "file:///android_asset/META-INF/AIR/extensions/com.welvidor.natives.ivp/META-INF/ANE/Android-ARM/assets/img/";
	public static final String AIR_ASSET_PATH = "META-INF/AIR/extensions/com.welvidor.natives.ivp/META-INF/ANE/Android-ARM/assets/";
	/**
	 * The giftList preferences file holds the version, the png and swf paths, the limit, one entry
	 * per gift id and the ids list.
	 */
	public static void setGiftVersion(Context context, String version) {
		SharedPreferences sp = context.getSharedPreferences("giftList", Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("version", version);
		editor.commit();
	}
	
	/**
	 * Returns "0" when no gift version has been saved.
	 */
	public static String getGiftVersion(Context context){
		SharedPreferences sp = context.getSharedPreferences("giftList", Activity.MODE_PRIVATE);
		return sp.getString("version", "0");
	}
	
	public static void setPngFilePath(Context context, String pngPath){
		SharedPreferences sp = context.getSharedPreferences("giftList", Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("pngFilePath", pngPath);
		editor.commit();
	}
	
	public static void setSwfFilePath(Context context, String swfPath){
		SharedPreferences sp = context.getSharedPreferences("giftList", Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("swfFilePath", swfPath);
		editor.commit();
	}
	
	public static void setSwfLimitNum(Context context, String swfLimitNum){
		SharedPreferences sp = context.getSharedPreferences("giftList", Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("swfLimitNum", swfLimitNum);
		editor.commit();
	}
	
	/**
	 * Saves each gift under its giftSn as "name,price,type,display", then saves the comma-joined
	 * ids under "ids". For gifts 5 and 8, ids becomes "5,8". If a JSONException occurs part way
	 * through, the gifts already committed stay, but ids keeps its old value, so getGifts still
	 * reads the old set.
	 */
	public static void setGifts(Context context, JSONArray jsons){
		SharedPreferences sp = context.getSharedPreferences("giftList", Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < jsons.length(); i++) {
				String id = jsons.getJSONObject(i).getString("giftSn");
				String name = jsons.getJSONObject(i).getString("giftName");
				String price = jsons.getJSONObject(i).getString("giftSenderCurrency");
				String type = jsons.getJSONObject(i).getString("lotteryType");
				String display = jsons.getJSONObject(i).getString("displayType");
				String value = name + "," + price + "," + type +","+display;
				editor.putString(id, value);
				editor.commit();
				sb.append(id+",");
			}
			// Drops the trailing comma left by the loop.
			sb.deleteCharAt(sb.length()-1);
			editor.putString("ids", sb.toString());
			editor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created or cleared by initGift; getGifts adds to them and getLocalGifts replaces them.
	 */
	public static List<GiftInfo> giftNoDisplayList;
	public static List<GiftInfo> giftDisplayList;
	/**
	 * Loads the saved gifts into the two lists, splitting on display: 0 goes to giftNoDisplayList,
	 * any other value to giftDisplayList. The lists must already exist and are appended to, so
	 * initGift runs first. If no ids are saved, it parses the bundled gift.xml, but only while
	 * giftDisplayList is empty.
	 */
	public static void getGifts(Context context){
		SharedPreferences sp = context.getSharedPreferences("giftList", Activity.MODE_PRIVATE);
		String ids = sp.getString("ids", "");
		if(!ids.equals("")){
			String[] idsArray = ids.split(",");
			String[] giftValues;
			for (int i = 0; i < idsArray.length; i++) {
				                                      
				// The limit -1 keeps trailing empty fields: "Kiss,10,,0" splits into four parts,
				// and its empty type then falls back to 0.
				giftValues = sp.getString(idsArray[i], "").split(",", -1);
				// Entries with fewer than four fields, including ids with no saved entry, are
				// skipped.
				if(giftValues.length < 4){
					continue;
				}

				
				int id = 0;
				// An empty id, as in an ids value like "5,,8", becomes gift id 0.
				if(!idsArray[i].equals("")){
					id = Integer.parseInt(idsArray[i]);
				}
				
				String name = giftValues[0];
			
				int price = 0;
				// Empty numeric fields default to 0; non-numeric ones throw NumberFormatException
				// out of this method.
				if(giftValues[1]!=null&&!giftValues[1].equals("")){
					price = Integer.parseInt(giftValues[1]);
				}
				
				int type = 0;
				if(giftValues[2]!=null&&!giftValues[2].equals("")){
					type = Integer.parseInt(giftValues[2]);
				}
				
				int display = 0;
				if(giftValues[3]!=null&&!giftValues[3].equals("")){
					display = Integer.parseInt(giftValues[3]);
				}
				
				GiftInfo gift = new GiftInfo();
				gift.setGiftId(id);
				gift.setGiftPrice(price);
				gift.setGiftLocalType(type);
				gift.setGiftName(name);
				gift.setDisplayType(display);
				if(display==0){
					giftNoDisplayList.add(gift);
				}else{
					giftDisplayList.add(gift);
				}
			}
		}else{//存储列表为空，解析内置xml文件
			if (giftDisplayList.size()==0){
				getLocalGifts(context);
			}
		}
		Log.d(TagG,"giftDisplayList.size()>>"+giftDisplayList.size());
		Log.d(TagG,"giftNoDisplayList.size()>>"+giftNoDisplayList.size());
	}
	
	/**
	 * Parses the bundled gift.xml and replaces both list references with the parser's own lists
	 * instead of appending to them.
	 */
	public static void getLocalGifts(Context context){
		SaxGiftService sgs = new SaxGiftService(context, CommonData.AIR_ASSET_PATH +"gift.xml");
		sgs.resolveGifts();
		giftDisplayList = sgs.getGifts();
		giftNoDisplayList = sgs.getGiftOthers();
		Log.d(TagG, "giftDisplayList.size()==0,解析内置gift.xml文件");
	}
	
	/**
	 * Comma-joined results of the last disPatchSwf call.
	 */
	private static String swfids;
	private static String swfNames;
	public static String swfLimitNum;
	private static String swfLimits;
	// 设置礼物初始化数据
	public static void disPatchSwf(Context mContext){
		try {
			// If this class cannot be loaded, nothing is built or dispatched.
			Class.forName("air.ivp.AppEntry");
			StringBuilder sbIds =new StringBuilder();
			StringBuilder sbNames =new StringBuilder();
			StringBuilder sbLimits =new StringBuilder();
			for(int i =0;i<giftDisplayList.size();i++){
				sbIds.append(giftDisplayList.get(i).getGiftId()+",");
				sbNames.append(giftDisplayList.get(i).getGiftName()+",");
				if(giftDisplayList.get(i).getGiftLocalType()==1&&giftDisplayList.get(i).getGiftId()!=1212){
					sbLimits.append(swfLimitNum+",");
				}else{
					sbLimits.append("1,");
				}
			}
			// Trims the trailing commas; an empty list leaves all three strings empty.
			if(sbIds.length() > 0){
				sbIds.deleteCharAt(sbIds.length()-1);
				sbNames.deleteCharAt(sbNames.length()-1);
				sbLimits.deleteCharAt(sbLimits.length()-1);
			}
			
			swfids = sbIds.toString();
			swfNames = sbNames.toString();
			swfLimits = sbLimits.toString();

			
			JSONObject swfData = new JSONObject();
			try {
				swfData.put("swfids", swfids);
				swfData.put("swfNames", swfNames);
				swfData.put("swfLimits", swfLimits);
				Log.d(TagG, "disPatchSwf json ="+swfData.toString());
			} catch( JSONException e ) {
				e.printStackTrace();
				Log.d(TagG, "disPatchSwf json error!");
				return;
			}
			// Without an AIR context the strings are still stored in the statics but are not sent.
			if (NativeANEActivity.freContext != null) {
				NativeANEActivity.freContext.dispatchStatusEventAsync("Gift_Swf_Init", swfData.toString());
			} else {
				Log.d(TagG, "disPatchSwf NativeANEActivity.freContext = null");
			}
		
		} catch (ClassNotFoundException e) {

			Log.d(TAG, "ClassNotFoundException");
			e.printStackTrace();
			return;
		}	
	}
	/**
	 * Not read or written in this class.
	 */
	public static int finishedNum = 0;
	/**
	 * The order matters. initGift creates the lists and loads swfLimitNum, getGifts needs those
	 * lists, and disPatchSwf sends what getGifts produced. The gift images are copied from assets
	 * last.
	 */
	public static void initGifts(Context mContext){
		initGift(mContext);
		CommonData.getGifts(mContext);	
		CommonData.disPatchSwf(mContext);
		String imgFilePath =CommonData.AIR_ASSET_PATH+"img/gift";	
		FilesUtil.copyAssets(mContext, imgFilePath);
	}

	/**
	 * Log tag for the gift methods; the other methods use TAG.
	 */
	private static String TagG = "DownGiftSwfService";
	/**
	 * Not read or written in this class.
	 */
	public static boolean isStartGiftService = false;
	/**
	 * Defaults for the gift image bases; initGift overwrites them with saved values or applies
	 * these same defaults again.
	 */
	public static String pngFilePath ="http://static.ivp.example/ivp/images/gift_show_mobile/png/";
	public static String swfFilePath ="http://static.ivp.example/ivp/images/gift_show_mobile/swf/";
	/**
	 * Resets the two gift lists, then loads the png path, the swf path and the limit from the
	 * giftList file; any empty or missing value falls back to its default, with "10" for the
	 * limit. Mode 0 is the value of MODE_PRIVATE, so this opens the same file as the setters
	 * above.
	 */
	public static void initGift(Context context){

		if(giftDisplayList==null){
			   giftDisplayList = new ArrayList<GiftInfo>();
		}else{
			   giftDisplayList.clear();
		}
		if(giftNoDisplayList==null){
			giftNoDisplayList = new ArrayList<GiftInfo>();
		}else{
			giftNoDisplayList.clear();
		}
		
		SharedPreferences sharedata = context.getSharedPreferences("giftList", 0);
		if(!sharedata.getString("pngFilePath", "").equals("")){
			pngFilePath = sharedata.getString("pngFilePath", "");
		}else{
			pngFilePath = "http://static.ivp.example/ivp/images/gift_show_mobile/png/";
		}
		if(!sharedata.getString("swfFilePath", "").equals("")){
			swfFilePath = sharedata.getString("swfFilePath", "");
		}else{
			swfFilePath = "http://static.ivp.example/ivp/images/gift_show_mobile/swf/";
		}
		if(!sharedata.getString("swfLimitNum", "").equals("")){
			swfLimitNum = sharedata.getString("swfLimitNum", "");
		}else{
			swfLimitNum = "10";
		}
		Log.d(TagG,"pngFilePath>>"+pngFilePath);
		Log.d(TagG,"swfFilePath>>"+swfFilePath);
		Log.d(TagG,"swfLimitNum>>"+swfLimitNum);
		
	}
}
