/*
 * Turns each JSON chat-room message passed in from the AIR runtime into chat-list HTML, toasts,
 * shared room-state changes or status events sent back to the runtime. call stores the context and
 * activity, then hands the string to decodeMsg. decodeMsg routes messages with a positive code to
 * doAction and all others, by their type field, to one handler per kind. Handlers assemble HTML
 * fragments through JavaScriptHelper and post them to the public or private list held in
 * RoomCommonData, whose ids (USER_ID, HOST_ID) decide which list and which markup apply. One Toast
 * instance is reused for every popup.
 */
package com.welvidor.natives.ivp.chatroom;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RecvMsgFunction implements FREFunction {

	/**
	 * Activity of the latest call; used for gift file lookups, default shared preferences,
	 * CommonData writes and the toast.
	 */
	private Activity acti = null;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Both fields are overwritten on every call and must be set before decodeMsg runs, because
		// handlers reach mContext and acti only through these fields.
		mContext = context;
		acti = context.getActivity();
		try {
			// The first argument must be a string FREObject; a type mismatch, invalid object or
			// wrong-thread error is only logged, and the runtime always gets null back.
			String jsonMsg = args[0].getAsString();
			decodeMsg(jsonMsg);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Used to send "Chatroom_JDDisplay" and "Chatroom_Keyback" status events back to the runtime.
	 */
	private FREContext mContext;
	private static final String TAG = "RecvMsgFunction";
	/**
	 * Created lazily by showToast and then reused, so a new popup replaces the text of the
	 * previous one.
	 */
	private Toast toast = null;
	/**
	 * 解码并根据消息类型来显示到界面上
	 * @param jsonString
	 */
	public void decodeMsg(String jsonString){
		int action = 0;
		try {
			
			Log.d(TAG, jsonString);
			// The keys act, code, msg, fn and fi are required for every message; a missing key or
			// bad JSON throws JSONException, which is logged and drops the whole message.
			JSONObject jso = new JSONObject(jsonString);
			int msgType = -1;
			action = jso.getInt("act");
			int code = jso.getInt("code");
			
			// The one-argument URLDecoder.decode uses the platform default charset and turns '+'
			// into a space, so every handler receives already-decoded text.
			String msg = URLDecoder.decode(jso.getString("msg"));
			Log.d(TAG, "DECODE MSG = "+msg);
			String fn = jso.getString("fn");
			
			int fi = jso.getInt("fi");
			
			// code 大于 0 时为动作消息
			if(code > 0){
				// Action messages also require tn and ti; type is not read on this path.
				String tn = jso.getString("tn");
				int ti = jso.getInt("ti");
				doAction(code, action, fi, fn, ti, tn, 10000L, msg);
			}else{
				// type is read only when code is 0 or below; any type outside 0–8 falls to default
				// and is ignored.
				msgType = jso.getInt("type");
				switch(msgType){
					case 0:{
						// 系统消息
						String tn = jso.getString("tn");//目标user的name
						int ti = jso.getInt("ti");//目标user的ID
						String info = jso.getString("info");//info 为 0 表示富豪升级，1 表示主播升级
						
						doSysMsg(fi, fn, ti, tn, msg, action, info);
						break;
					}
					case 1:{	//进入/离开房间 信息
						doUserEnterMsg(msg, action, fn, fi);
						break ;
					}
					case 2: //公聊消息
					{
						// In public chat tn is optional and stays empty when absent, while ti is
						// still required and its absence aborts through the outer catch.
						int ti = -1;
						String tn = "";
						try{
							tn = jso.getString("tn");
						}catch( Exception e ){}
						ti = jso.getInt("ti");
						doPubMsg(msg, action, fi, fn, ti, tn);
						break;
					}
					case 3: {// 私人聊天消息
						String tn = jso.getString("tn");
	                    int ti = jso.getInt("ti");
	                    
	                    // Private chat is rendered only when the local user is at either end, so
	                    // whispers between other users are dropped here.
	                    if (RoomCommonData.USER_ID == fi || RoomCommonData.USER_ID == ti) {
	                    	doPriMsg(msg, action, fi, fn, ti, tn);
	                    }
						break ;
					}
					case 4:{ 
						//4 赠送礼物信息 0=这个房间有人送礼物 1=给你一个热吻 2=喜报
						String tn = jso.getString("tn"); //目标用户的nickName
	                    int ti = jso.getInt("ti"); //目标用户的ID
	                    String moneyStr = jso.getString("info");
	                    String roomId = jso.getString("roomId");
	                    
						doGiftNoteMsg(roomId, msg, action, fi, fn, ti, tn, moneyStr);						
						break ;
					}
					case 5:{	//投票消息
						doVoteMsg(msg, action);
						break;
					}
					case 6:{	//房间直播状态
						doRoomLiveMsg(msg, action);
						break ;
					}
					case 7:{	//服务器返回断开连接
						doLiveDisConnMsg(msg, action);
						break ;
					}
					case 8:{ //房间公告
						doRoomNoticeMsg(msg, action);
						break;
					}
					default:break;
				}//end inner switch
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	// 系统告示,有人升级了等等
	private void doSysMsg(int fi, String fn, int ti, String tn, String msg, int act, String info) {
		// info "0" and "1" treat msg as an integer level; a non-numeric msg throws
		// NumberFormatException, which no catch here handles, so it leaves call.
		String richMsg = "";
		String categoryName = "系统公告";
		richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
		richMsg += " ";
		
		if (info.equals("0")) { //如果是 富豪升级
			richMsg += getRichLevelUpgradePrompt(Integer.parseInt(msg), ti, tn);
			addSysMsgToList(richMsg);
		} else if (info.equals("1")){
			richMsg += getHostLevelUpgradePrompt(Integer.parseInt(msg), ti, tn);
			addSysMsgToList(richMsg);
		} else {
			// Any other system text has every tag stripped by the regex; act 0 then posts it to
			// the public list, any other act to the private list with the indicator check.
			String ssMsg = msg.replaceAll("<[^>]*>", ""); // 先过滤html
			richMsg += ssMsg;
			
			if (act == 0) {
				addSysMsgToList(richMsg);
			} else {
				addPriSysMsgToList(richMsg);
			}
		}
	}
	
	/**
	 * Always passes false as the third flag, unlike addMsgToList, which passes whether the fi id
	 * is the host.
	 */
	private void addSysMsgToList(String richMsg) {
		JavaScriptHelper.callLocalJavascript(
				RoomCommonData.PubMsgList, richMsg,
				false);
	}
	
	private void addPriSysMsgToList(String richMsg) {
		JavaScriptHelper.callLocalJavascript(
				RoomCommonData.PriMsgList, richMsg,
				false);
		
		// With currentScroll at 0 and no animation running, showFadeCircle starts; at any other
		// scroll position isDoing is reset to false so a later message can start it again.
		if(RoomCommonData.MsgIndic.currentScroll == 0){
			if(!RoomCommonData.MsgIndic.isDoing){
				RoomCommonData.MsgIndic.showFadeCircle();
			}
		}else{
			RoomCommonData.MsgIndic.isDoing = false;
		}
	}
    
	/**
	 * Every message goes to the public list; a second copy goes to the private list only when a
	 * positive fi or ti equals USER_ID, and only a matching ti triggers the indicator. Callers
	 * pass fi 0 to make this depend on ti alone: with USER_ID 42, hanKick passing (msg, 0, 42)
	 * posts to both lists and shows the indicator.
	 */
	private void addMsgToList(String richMsg, int fi, int ti) {
		JavaScriptHelper.callLocalJavascript(
				RoomCommonData.PubMsgList,
				richMsg, fi == RoomCommonData.HOST_ID);
		
		if ((fi > 0 && fi == RoomCommonData.USER_ID)
				|| (ti > 0 && ti == RoomCommonData.USER_ID)) {
			JavaScriptHelper.callLocalJavascript(
					RoomCommonData.PriMsgList,
					richMsg, fi == RoomCommonData.HOST_ID);
			if(ti == RoomCommonData.USER_ID){
				if(RoomCommonData.MsgIndic.currentScroll == 0){
					if(!RoomCommonData.MsgIndic.isDoing){
						RoomCommonData.MsgIndic.showFadeCircle();
					}
				}else{
					RoomCommonData.MsgIndic.isDoing = false;
				}
			}
		}
	}


	/**
	 * 当有用户进入了房间的时候，向所有人发布消息，如果有用户离开房间，也向所有人发布消息
	 * @param msg
	 * @param act 1 进入房间，其他为离开房间
	 * @param fn
	 * @param fi
	 */
	private void doUserEnterMsg(String msg, int act, String fn, int fi) {
		String richMsg = "";
		String categoryName = "系统公告";
		richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
		richMsg += " ";
		
		// act 1 means entering; any other act is a leave notice, which is skipped when fi is 0 or
		// negative.
		if( act == 1 ){ //进入房间
			String str = "欢迎 " + getUserHtml( fi , fn) + " 进入房间!";
			richMsg += str;
			
		}else{	//离开房间
			if( fi <= 0 ){
				return ;
			}
			String str = getUserHtml( fi , fn ) + " 离开房间!";
			richMsg += str;
		}
		
		addSysMsgToList(richMsg);
	}
	
	
	
	
	/**
	 * 根据用户ID和name来判断是否是主播，然后解析出信息
	 * @param uid
	 * @param name
	 * @return
	 */
	private String getUserHtml( int uid, String name )
	{
		// Host markup is chosen only when uid equals HOST_ID; every other id, including 0 or -1,
		// gets ordinary user markup.
		if( RoomCommonData.HOST_ID == uid )
		{
			return JavaScriptHelper.doHostChatHtml(name, uid);
		}else{
			return JavaScriptHelper.doUserChatHtml(name, uid);
		}
	}
	
	/**
	 * Only host content is wrapped; other content is returned unchanged, so callers must encode it
	 * themselves where needed.
	 */
	private String getMsgHtml( int uid, String content )
	{
		if( RoomCommonData.HOST_ID == uid )
		{
			return JavaScriptHelper.doHostMsgHtml(content);
		}else{
			return content;
		}
	}
	
	
	/**
	 * 根据 act 构建公聊消息文本，并加入公聊列表，与自己相关的同时加入私聊列表
	 *  
	 * @param msg
	 * @param act 
	 * @param fi 发送用户ID
	 * @param fn 发送用户Name
	 * @param ti 目标用户ID
	 * @param tn 目标用户Name
	 */
	private void doPubMsg(String msg, int act, int fi, String fn, int ti, String tn){
		Log.d(TAG, "doPubMsg ti = " + ti + ":tn = " + tn + ":fi = "
                + fi + ":fn = " + fn + ":msg = " + msg + ":act = " + act);
		
		String richValue = "";	//聊天消息富文本结果值
		
		// Header by act: 0 shows the fi user alone, 1 and 2 (and any negative act) show "fi 对 ti",
		// and 3 or above shows fi alone, with 3 and 4 setting ti to -1 so addMsgToList never
		// copies them to the private list through ti.
		if (act == 0) {
		    richValue += getUserHtml(fi, fn);
		}
		else if (act <= 2) {
		    richValue += getUserHtml(fi, fn);
		    richValue += " 对 ";
		    richValue += getUserHtml(ti, tn);
		}
		else {
		    richValue += getUserHtml(fi, fn);
		    if (act == 4 || act == 3) {
		        ti = -1;
		    }
		}
		
		richValue += " 说: ";
		// Body by act: below 2 converts emotion text, exactly 2 parses the gift format, and above
		// 2 renders msg as a colour-bar gif name.
		if (act < 2) {
		    richValue += getMsgHtml(fi, ChatEmotion.string2Symbol(msg));
		}
		else if (act <= 2) {
            // 消息格式为 内容|礼物ID|礼物名，内容中的 %U3 替换为礼物图片
            int giftidx1 = msg.lastIndexOf(124);
            // 124 is the code of '|'. Example: msg "hi%U3!|15|Rose" gives the last '|' before
            // "Rose", tempMsg "hi%U3!|15", giftId 15, delMsg "hi%U3!" and giftName "Rose". The
            // loop emits encoded "hi", then the gift image (or "Rose" if no file is known), then
            // delMsg becomes "!", which is appended after the loop. With fewer than two '|',
            // substring throws StringIndexOutOfBoundsException.
            String tempMsg = msg.substring(0, giftidx1);
            int giftidx2 = tempMsg.lastIndexOf(124);
            int giftId = Integer.parseInt(tempMsg.substring(giftidx2 + 1));
            String delMsg = msg.substring(0, giftidx2);
            String giftName = msg.substring(giftidx1+1);
            for (int u3idx = delMsg.indexOf("%U3"); u3idx >= 0; ) {
                // A placeholder at index 0 has no text before it, so nothing is emitted ahead of
                // the gift.
                if (u3idx > 0) {
                    richValue += getMsgHtml(fi, TextUtils.htmlEncode(delMsg.subSequence(0, u3idx).toString()));
                }
                String fileName = ChatEmotion.giftId2FileName(acti, giftId);
                if (fileName == null) {
                    richValue += TextUtils.htmlEncode(giftName);
                } else {
                    richValue += JavaScriptHelper.doGiftHtml(fileName);
                }
                delMsg = delMsg.substring(u3idx+3);
                u3idx = delMsg.indexOf("%U3");
            }
            
            richValue += getMsgHtml(fi, TextUtils.htmlEncode(delMsg));
        } else {
			richValue += JavaScriptHelper.doColorBarHtml(TextUtils.htmlEncode(msg)+".gif");
		}
		
		// ti may have been set to -1 above, which keeps act 3 and 4 out of the private list unless
		// fi is the local user.
		addMsgToList(richValue, fi, ti);
		
	}
	
	
	/**
	 * 私聊消息处理逻辑
	 * @param msg
	 * @param act 0 悄悄话
	 * @param fi
	 * @param fn
	 * @param ti
	 * @param tn
	 */
	private void doPriMsg(String msg, int act, int fi, String fn, int ti, String tn){
		// Only act 0 (whisper) is rendered; any other act produces nothing.
		String richValue = "";
		
		if( act == 0 ){ //悄悄话
			richValue += getUserHtml(fi, fn);
			richValue += " 对 " ;
			richValue += getUserHtml(ti, tn);
			richValue += " 悄悄说: ";
			richValue += getMsgHtml(fi, ChatEmotion.string2Symbol(msg));
			addMsgToList(richValue, fi, ti);
		}
	}
	
	
	/**
	 * 处理赠送礼物的信息
	 * @param roomId
	 * @param msg
	 * @param act
	 * @param fi
	 * @param fn
	 * @param ti
	 * @param tn
	 * @param info
	 */
	private void doGiftNoteMsg(String roomId, String msg, int act,
			int fi, String fn, int ti, String tn, String info) {
		String richMsg = "";
		
		switch (act) {
		case 0:	// 普通礼物消息
			// 来自其他房间的礼物消息不显示用户链接
			boolean iframe = true;
			// A roomId of '*' followed by a different room id marks a gift from another room, so
			// names are shown as plain encoded text instead of user links; a roomId without '*'
			// counts as this room.
			if(roomId.startsWith("*")){
				if(!roomId.substring(1).equals(RoomCommonData.ROOM_ID)){
					iframe = false;
				}
			}
			// msg needs at least four '|' fields or nothing is shown: [0] starts with the gift id
			// before its first '.', [1] is the highlighted count and [2] the text after the names.
			// Example "12.x|3|Rose|…" shows "Rose", gift 12's image and 3. A [0] without '.' makes
			// substring throw.
			String[] gifts = msg.split("\\|");
			String g1;
			if( gifts != null && gifts.length >= 4 ){
				if ( iframe ) {
					richMsg += getUserHtml(fi, fn);
					richMsg += " 送给 ";
					richMsg += getUserHtml(ti, tn);
					richMsg += " ";
				}else{
					richMsg += TextUtils.htmlEncode(fn);
					richMsg += " 送给 ";
					richMsg += TextUtils.htmlEncode(tn);
					richMsg += " ";
				}
				g1 = gifts[2];
				richMsg += g1;
				richMsg += " ";
				g1 = gifts[1];
				String giftstr = gifts[0];
				int dotidx = giftstr.indexOf(".");
				String fileName = ChatEmotion.giftId2FileName(acti, Integer.parseInt(giftstr.substring(0, dotidx)));
				if (fileName != null) {
					richMsg += JavaScriptHelper.doGiftHtml(fileName);
				}
				richMsg += " ";
				richMsg += JavaScriptHelper.doHighlightNumberHtml(g1);
				richMsg += " 个";
				
				addSysMsgToList(richMsg);
			}
			break;
		case 1:	// 热吻信息
			// The confession text is HTML-encoded and goes through addMsgToList, so it also
			// reaches the private list when the local user is either party.
			richMsg += getUserHtml( fi, fn);
			richMsg += " 向 ";
			richMsg += getUserHtml(ti, tn);
			richMsg += " 告白:";
			richMsg += TextUtils.htmlEncode(msg);
			
			addMsgToList(richMsg, fi, ti);
			break;
		case 2:
			// 喜报
			String[] giftst = msg.split("\\|");
			int giftid;
			// '|' fields: [0] amount won, [1] gift id, [2] count, [3] compared with HOST_ID, [4]
			// room name. The local sender sees its own result and triggers the win animation event
			// with the amount.
			if (fi == RoomCommonData.USER_ID) {
				String categoryName = "喜报"; 
				richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
				richMsg += " 你送出 "; 
				giftid = Integer.parseInt(giftst[1]);
				String fileName = ChatEmotion.giftId2FileName(acti, giftid);
				if (fileName == null) {
					richMsg += "礼物";
				} else {
					richMsg += JavaScriptHelper.doGiftHtml(fileName);
				}
				richMsg += " 后，中了";
				richMsg += JavaScriptHelper.doHighlightNumberHtml(giftst[0]);
				richMsg += JavaScriptHelper.doEmotionHtml("gold.png");
				addSysMsgToList(richMsg);
				
				//送礼物中奖动画
				mContext.dispatchStatusEventAsync("Chatroom_JDDisplay", giftst[0]);
				
			} else {
				// When [3] equals HOST_ID the notice appears only for amounts of 500 or more;
				// otherwise it always appears and names the room from [4].
				if(Integer.parseInt(giftst[3]) == RoomCommonData.HOST_ID) {
					if(Integer.parseInt(giftst[0]) >= 500) {
						String categoryName = "喜报";
						richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
						richMsg += " ";
						richMsg += getUserHtml(fi ,fn );
						richMsg += " 人品爆发，送出";
						giftid = Integer.parseInt(giftst[1]);
						String fileName = ChatEmotion.giftId2FileName(acti, giftid);
						if (fileName == null) {
							richMsg += "礼物";
						} else {
							richMsg += JavaScriptHelper.doGiftHtml(fileName);
						}
						richMsg += " 后，获得";
						richMsg += JavaScriptHelper.doHighlightNumberHtml(giftst[0]);
						richMsg += JavaScriptHelper.doEmotionHtml("gold.png");
						
						addSysMsgToList(richMsg);
					}
				} else {
					String categoryName = "喜报";
					richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
					richMsg += " ";
					richMsg += TextUtils.htmlEncode(fn);
					richMsg += " 在 ";
					richMsg += TextUtils.htmlEncode(giftst[4]);
					richMsg += " 房间人品爆发，送出";
					richMsg += JavaScriptHelper.doHighlightNumberHtml(giftst[2]);
					richMsg += "个";
					giftid = Integer.parseInt(giftst[1]);
					String fileName = ChatEmotion.giftId2FileName(acti, giftid);
					if (fileName == null) {
						richMsg += "礼物";
					} else {
						richMsg += JavaScriptHelper.doGiftHtml(fileName);
					}
					richMsg += " 后，获得";
					richMsg += JavaScriptHelper.doHighlightNumberHtml(giftst[0]);
					richMsg += JavaScriptHelper.doEmotionHtml("gold.png");
					addSysMsgToList(richMsg);
				}
				
			}
			break;
		case 3:
			// 向房间前若干名用户赠送金币
			String categoryName = "系统提示";
			richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
			richMsg += " ";
			richMsg += getUserHtml( fi, fn );
			// msg is a comma-separated id list and info the amount per person. Example: "7,42,9"
			// with info "100" shows 3 and 100, and if USER_ID is 42 the loop credits 100 once.
			String numMem[] = msg.split(",");
			richMsg += " 向房间前 ";
			richMsg += JavaScriptHelper.doHighlightNumberHtml(numMem.length+"");
			richMsg += " 名每人赠送了";
			richMsg += JavaScriptHelper.doHighlightNumberHtml(info);
			richMsg += JavaScriptHelper.doEmotionHtml("gold.png");
			richMsg += "，大家对TA表示一下感谢吧!";
            addSysMsgToList(richMsg);
            Log.d(TAG, "numMem.length" + numMem.length);
            String userId = RoomCommonData.USER_ID+"";
            // The break after the first match applies the credit at most once even if the id
            // repeats; an empty info shows the notice but credits nothing.
            for (int i = 0; i < numMem.length; i++) {
                Log.d(TAG, i + ": " + numMem[i].toString());
                if (numMem[i].toString().equals(userId)) {
                    Log.d(TAG, "userId" + userId + "equals" + numMem[i].toString());
                    if (!info.equals("")) {
                        Log.d(TAG, "Integer.parseInt(info)" + Integer.parseInt(info));
                        RoomLayoutInitFunction.modifyGiftMoney(Integer.parseInt(info));
                    }
                    break;
                }
            }
			break;
		}
	}
	
	
	/**
	 * 发布一个投票消息
	 * @param msg
	 * @param act
	 * @return
	 */
	private SpannableString  doVoteMsg(String msg, int act) {
		SpannableString sp = null;

		return sp;

	}
	
	/**
	 * 房间直播状态，以提示框显示
	 * 0 表示结束， 1表示开始
	 * @param msg
	 * @param act
	 * @return
	 */
	private SpannableString  doRoomLiveMsg(String msg, int act) {
		// act 0 means live ended; any other value is reported as started.
		if( act == 0 ){
			showToast("本房间结束直播!");
		}else{
			showToast("本房间开始直播!");
		}
		
		return null;
	}
	
	/**
	 * 服务器断开连接时弹出提示
	 * @param msg
	 * @param act
	 * @return
	 */
	private SpannableString  doLiveDisConnMsg(String msg, int act) {
		showToast("与服务器断开连接!");
		
		return null;
	}
	
	/**
	 * 房间公告
	 * msg 由公聊部分和私聊部分组成，以 |#| 分隔
	 * @param msg
	 * @param act
	 */
	private void doRoomNoticeMsg(String msg, int act) {
        Log.d(TAG, "doRoomNoticeMsg msg = " + msg);
		
		String pubNode = "";
		String pubLink = "";
		String priNode = "";
		String priLink = "";
		
		// idx is the position of the first "|#|". Java's split drops trailing empty parts, so 1, 3
		// or more than 4 parts show nothing. With exactly 2 parts, idx 0 (msg begins with the
		// separator) sends them to the private slots, otherwise to the public ones.
		int idx = msg.indexOf("|#|");
		String[] msgs = msg.split("\\|#\\|");
        Log.d(TAG, "doRoomNoticeMsg len = " + msgs.length);
		
		
		if(msgs.length < 2 ){
			return ;
		}
		
		if( msgs.length == 4 ){
			pubNode = msgs[0];
			pubLink = msgs[1];
			
			priNode = msgs[2];
			priLink = msgs[3];
		}else if( msgs.length == 2 ){
			if( idx != 0 ){
				pubNode = msgs[0];
				pubLink = msgs[1];
			}else{
				priNode = msgs[0];
				priLink = msgs[1];
			}
		}else{
			return ;
		}

        Log.d(TAG, "msg::" + msg + ">>>" + pubNode + ">>>"
                + pubLink + ">>>" + priNode + ">>>" + priLink);
		

		String richMsg = "";
		String categoryName = "房间公告";
		richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
		richMsg += " ";
		// An empty public part falls back to a welcome line naming HOST_NICK, so this public
		// notice is posted whenever parsing succeeded.
		if ("".equals(pubNode)) {
			String str = "欢迎来到 " + RoomCommonData.HOST_NICK + " 的直播间!";
			richMsg += str;
		} else {
			richMsg += pubNode;
		}
		
		addSysMsgToList(richMsg);
		
		
		//处理私聊消息
		if( !priNode.equals("") ){
			// Reached only when the private part is non-empty; it reuses the same label and goes
			// through the indicator check.
			String priHtml = "";
			priHtml +=JavaScriptHelper.doPromotionHtml(categoryName);
			priHtml += " ";
			priHtml +=priNode;
			addPriSysMsgToList(priHtml);
		}
		
	}
	

	/**
	 * 处理来自服务器的动作消息, 根据code具体分开到各个函数里面去
	 * 2：踢人出房间 3：禁言 4：修改房间权限 5：设置管理员 22：点歌 26：盖章 28：活动取消 29：排麦设置 32：系统踢人
	 * @param code
	 * @param act
	 * @param fi
	 * @param fn
	 * @param ti
	 * @param tn
	 * @param stoTime
	 * @param msg
	 */
	private void doAction(int code, int act,  int fi, String fn, int ti, String tn, long stoTime, String msg){
		// code selects the action and act its variant; codes not listed are ignored.
		switch(code){
		case 1: {
			if( act == 0 )
			{
				int uid = RoomCommonData.USER_ID;
			}
			break ;
		}
		case 2:
			//踢人出房间
			hanKick(ti, tn, fi, fn);
			break;
            
		case 3: //被禁言
			hasShutUp(act, ti, tn, fn, fi);
			break;
		case 4: //房间权限
			hanRoomSet(act);
			break;
		case 5: //设置管理员
			hanSetAdmin(act, ti, tn);
			break;
		case 22: //点歌
            Log.d(TAG, "msg::" + msg + ">>>" + tn + ">>>" + fn + ">>>");
			hanSong(act, ti, tn, fi, fn, msg);
			break;
		case 26: //盖章
			// Sealing is shown only to the local user and only for act 1.
			if (ti != RoomCommonData.USER_ID) {
				break;
			}
            if (act == 1) {
                hanSeal(fi, fn);
            }
			break;
		case 28:
			// msg fields are separated by "`#`"; only a first field of "14" opens the shared
			// dialog builder.
			String[] parts = msg.split("`#`");
			if ( parts[0].equals("14")) {
				RoomCommonData.VIDEOEXITDlgBuilder.setMessage("你参加活动临时取消，你的报名费已退还!").create().show();
			}
			break;
		case 29:  //修改房间排麦信息
			if( act == 1)
			{
				// hasMIC is updated before the notice is posted, so the shared flag already
				// matches when the notice appears.
				RoomCommonData.hasMIC = true;
				addMicMsg(true);
			}
			else
			{
				RoomCommonData.hasMIC = false;
				addMicMsg(false);
			}
			break;
		case 32:
			//系统T人
			hanSysKick(ti, tn, fi, fn);
			break;
		
		default:break;
		}
	}
	
	
	private void hanSeal(int fi, String fn) {
		String richMsg = "";
		String categoryName = "系统提示";
		richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
		richMsg += " ";
		richMsg += "您被 ";
		richMsg += getUserHtml( fi, fn );
		richMsg += " 盖章,可以登录www.chatroom.example查看!";
		
		// fi 0 makes the private copy depend on ti alone, and doAction has already checked ti
		// equals USER_ID.
		addMsgToList(richMsg, 0, RoomCommonData.USER_ID);
	}
	
	
	/**
	 * 处理踢人的消息
	 * @param ti
	 * @param tn
	 * @param fi
	 * @param fn
	 */
	private void hanKick(int ti, String tn, int fi, String fn) {
		String richMsg = "";
		richMsg += getUserHtml( ti, tn );
		richMsg += " 被 ";
		richMsg += getUserHtml( fi, fn );
		richMsg += "踢出房间一小时!";
		
		// Posted publicly for everyone and privately when the kicked user is local; the local user
		// then gets a toast, an analytics pause and the "Chatroom_Keyback" event.
		addMsgToList(richMsg, 0, ti);
		
		if( RoomCommonData.USER_ID == ti ){
			showToast("您被"+SystemUtils.decodeUnicode(fn)+"踢出房间一小时。");
			MobclickAgent.onPause(mContext.getActivity());
			mContext.dispatchStatusEventAsync("Chatroom_Keyback", "");
		}
	}
    
    
	/**
	 * 处理系统T人的消息
	 * @param ti
	 * @param tn
	 * @param fi
	 * @param fn
	 */
	private void hanSysKick(int ti, String tn, int fi, String fn) {
		// Only the targeted local user is affected: stored session id, password, money and rich
		// level are cleared and uid set to -1 before leaving. Nothing is posted to the chat lists.
		if( RoomCommonData.USER_ID == ti ){
            CommonData.setUserInfoSessionId(acti, "");
            CommonData.setUserInfoUid(acti, -1);
            CommonData.setUserInfoPassword(acti, "");
            CommonData.setUserInfoMoney(acti, 0L);
            CommonData.setUserInfoRichLevel(acti, 0);
			
			showToast("由于发布恶意言论，你已被系统强制登出。");
			MobclickAgent.onPause(mContext.getActivity());
			mContext.dispatchStatusEventAsync("Chatroom_Keyback", "");
		}
	}

	/**
	 * 处理禁言的消息
	 * @param ti 目标user的ID
	 * @param tn 目标user的nickName
	 * @param fi 发送用户ID
	 * @param fn 发送用户nickName
	 */
	private void hasShutUp(int act , int ti, String tn, String fn, int fi){
		String richMsg = "";
		/* 禁言 */
		if( act == 0 ){
			// The ban start time is kept in BANTMR and persisted under HOST_STR with a synchronous
			// commit, so it survives past this message.
			if( RoomCommonData.USER_ID == ti ){
				RoomCommonData.isShutUp = true;
				RoomCommonData.BANTMR = System.currentTimeMillis();
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(acti);
				sp.edit().putLong(RoomCommonData.HOST_STR, RoomCommonData.BANTMR).commit();
				
				showToast("您被"+SystemUtils.decodeUnicode(fn)+"禁言5分钟。");
			}
			
			richMsg += getUserHtml( ti, tn );
			richMsg += " 被 ";
			richMsg += getUserHtml( fi, fn );
			String str = "禁言5分钟!";
			richMsg += str;
		}else if( act == 1 ){//恢复发言
			// Unban only acts locally if a ban is currently recorded, then removes the stored
			// time.
			if( RoomCommonData.isShutUp && RoomCommonData.USER_ID == ti){
				RoomCommonData.isShutUp = false;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(acti);
				sp.edit().remove(RoomCommonData.HOST_STR).commit();
				showToast("您已经恢复发言。");
			}
			
			richMsg += getUserHtml( ti, tn );
			richMsg += " 被 ";
			richMsg += getUserHtml( fi, fn );
			richMsg += "恢复发言!";
		}
		
		// For an act other than 0 or 1 richMsg stays empty and an empty string is still posted.
		addMsgToList(richMsg, 0,ti);
	}
	
	private void hanRoomSet( int act){
		String richMsg = "";
		String categoryName = "系统提示";
		richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
		richMsg += " ";
		
		// Only act 1 and 2 add text; any other act posts just the label.
		if( act == 1 ){
			richMsg += "本房间仅限管理员公聊！";
		}else if( act == 2 ){ // 限制新进来的朋友的发言长度
			richMsg += "新进来的朋友每次发言不能超过10个字哦！";
		}
		
		addSysMsgToList(richMsg);
	}

	/**
	 * 设置管理员
	 * @param act 0 取消管理员 1设置管理员
	 * @param ti 
	 * @param tn 
	 */
	private void hanSetAdmin(int act , int ti , String tn ){
		String richMsg = "";
		String categoryName = "系统提示";
		richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
		richMsg += " ";
		
		// Only act 0 and 1 add text; any other act posts just the label.
		if( act == 0 ){ // 取消
			richMsg += getUserHtml( ti, tn );
			String str = "被撤销管理员身份!";
			richMsg += str;
			
			if( RoomCommonData.USER_ID == ti ){
				
			}
		}else if( act == 1 ){ //设置
			richMsg += getUserHtml( ti, tn );
			String str = "现在是管理员身份!";
			richMsg += str;
			if(RoomCommonData.USER_ID == ti ){
					
			}
		}
		
		addSysMsgToList(richMsg);
	}
	
	
	/**
	 * 设置确定取消点歌
	 * @param act 0 收到点歌，1 主播接受点歌，2 主播挂了点歌   
	 * @param ti 
	 * @param tn 
	 */
	private void hanSong(int act , int ti , String tn, int fi, String fn, String msg){
		// Request: only the requesting local user sees a private note; msg must have at least
		// three '|' fields, with [2] as the song text.
		if( act == 0 ){ // 点歌请求
			if (RoomCommonData.USER_ID == fi) {
				String richMsg = "";
				String categoryName = "系统提示";
				richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
				richMsg += " ";
				String str = "我刚向 ";
				richMsg += str;
				richMsg += getUserHtml( RoomCommonData.HOST_ID, RoomCommonData.HOST_NICK);
				str =" 点了首歌曲  ";
				richMsg += str;
				String[] msgst = msg.split("\\|");
				richMsg += msgst[2];
				str = ",等待主播接受中...";
				richMsg += str;
				addPriSysMsgToList(richMsg);
			}
		}else if( act == 1 ){ //主播接受点歌
			// The local user whose request was accepted has hostSongPrice deducted through a
			// negative amount; the public announcement below is posted for everyone.
			if (RoomCommonData.USER_ID == ti) {
				//扣除点歌费用
				RoomLayoutInitFunction.modifyGiftMoney(RoomCommonData.hostSongPrice * -1);
				String richMsg = "";
				String categoryName = "系统提示";
				richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
				richMsg += " ";
				richMsg += getUserHtml( RoomCommonData.HOST_ID, RoomCommonData.HOST_NICK);
				richMsg += " 接受了我的点歌。";
				addPriSysMsgToList(richMsg);
			}
			String richMsg = "";
			String categoryName = "系统公告";
			richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
			richMsg += " ";
			richMsg += getUserHtml( ti, tn);
			String str = " 向 ";
			richMsg += str;
			richMsg += getUserHtml( RoomCommonData.HOST_ID, RoomCommonData.HOST_NICK);
			str =" 点了首歌曲  ";
			richMsg += str;
			String[] msgst = msg.split("\\|");
			richMsg += msgst[2];
			str ="。";
			richMsg += str;
			addSysMsgToList(richMsg);
		}else if( act == 2 ){//主播不接受点歌
			// A refusal is shown only to the user it concerns, privately.
			if (RoomCommonData.USER_ID != ti) {
				return;
			}
			String richMsg = "";
			String categoryName = "系统提示";
			richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
			richMsg += " ";
			richMsg += getUserHtml( RoomCommonData.HOST_ID, RoomCommonData.HOST_NICK);
			String str = " 没有接受你的点歌。";
			richMsg += str;
			addPriSysMsgToList(richMsg);
		}
	}
	
	
	/**
	 * 房间排麦设置变化时发布系统提示
	 * @param canSay 是否允许排麦
	 */
	private void addMicMsg( boolean canSay ){
		String richMsg = "";
		String categoryName = "系统提示";
		richMsg += JavaScriptHelper.doPromotionHtml(categoryName);
		richMsg += " ";
		String st ;
		if( canSay )
		{
			st = "该聊天室允许排麦!";
			richMsg += st;
		}else
		{
			st = "该聊天室禁止排麦!";
			richMsg += st;
		}
		addSysMsgToList(richMsg);
	}
	
	/** 富豪升级消息 */
	public String getRichLevelUpgradePrompt(int lvl, int uid, String name) {
		String userHtml = getUserHtml(uid, name);
		String lvlNum = JavaScriptHelper.doHighlightNumberHtml("" + lvl);
		String str = "";
		// Level bands: below 10, 10–14, 15–21, 22–26, then 27 and up; for example level 12 gets
		// the second line.
		if (lvl < 10) {
			str = "快出来看啊，" + userHtml + " 等级升为" + lvlNum + "级啦。 ";
		} else if (lvl < 15) {
			str = "不是每个小官都可以获得提拔，恭喜 " + userHtml + " 荣升为" + lvlNum + "级。";
		} else if (lvl < 22) {
			str = "恭喜 " + userHtml + "，荣升" + lvlNum + "级，大人一到，本房间顿时蓬荜生辉。";
		} else if (lvl < 27) {
			str = "恭喜 " + userHtml + " 贺喜 " + userHtml + " 等级升为" + lvlNum + "级，"
					+ "从今以后便可俯视群臣。";
		} else {
			str = "恭喜 " + userHtml + " 晋升仙界，等级升为" + lvlNum + "级，尔等还不快来膜拜。";
		}
		return str;
	}
	
	/** 主播升级公告 */
	public String getHostLevelUpgradePrompt(int lvl, int uid, String name) {
		String userHtml = getUserHtml(uid, name);
		String lvlNum = JavaScriptHelper.doHighlightNumberHtml("" + lvl);
		String str = "";
		// Host bands: below 10, 10–18, then 19 and up.
		if (lvl < 10) {
			str = "恭喜 " + userHtml + " 主播等级荣升" + lvlNum + "级，"
					+ "您现在是家喻户晓的一枝花了。";
		} else if (lvl < 19) {
			str = userHtml + " 的事业如火如荼，主播等级已升为" + lvlNum
					+ "级，如今在艾米已经艳压群芳。";
		} else {
			str = userHtml + " 主播等级荣升" + lvlNum + "级，新一代人气实力偶像"
					+ "巨星就是您！";
		}
		return str;
	}
	
	/** 弹出提示消息 */
	private void showToast(String text) {
		// The toast is built with the activity current at first use; later calls only replace its
		// text and show it again.
		if (toast == null) {
			toast = Toast.makeText(acti, text, Toast.LENGTH_SHORT);
		}
		else {
			toast.setText(text);
		}
		toast.show();
	}

}
