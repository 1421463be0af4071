/*
 * Builds the pieces of requests to a remote JSON API. getProtocolUrl forms the endpoint URL from
 * an integer action code. Each builder returns a JSONObject whose "requeststamp" is a fresh
 * getTimestamp value and, except in getMainJsonObject, whose nested "data" object carries the
 * arguments under fixed key names. The class keeps no mutable state: BASE_URL is fixed when the
 * class initializes and the PROTOCOL_MSG_ID constants are plain integer codes. Builders catch
 * JSONException themselves (three catch any Exception), so a failed put yields a partly filled
 * object, or null in the two photo-comment builders.
 */
package com.welvidor.natives.ivp.util;

import com.welvidor.natives.ivp.CommonData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the builders share nothing but immutable constants, so each call is
 * independent of earlier ones.
 */
public class ProtocolUtils
{
	/**
	 * Log tag used by getProtocolUrl and by the three builders that log a caught Exception instead
	 * of printing its stack trace.
	 */
	private static final String TAG = "ProtocolUtils";

	/**
	 * The codes are not contiguous (1010 is followed by 1013), and from 1059 on they are not
	 * declared in numeric order (1073, 1074, 1072, 1070...), so a new code must be checked against
	 * the whole list to stay unique.
	 */
	public static final int PROTOCOL_MSG_ID_REGISTER = 1001;
	public static final int PROTOCOL_MSG_ID_LOGIN = 1002;
	public static final int PROTOCOL_MSG_ID_MAINPAGE = 1003;
	public static final int PROTOCOL_MSG_ID_ENTER_LIVE = 1004;
	public static final int PROTOCOL_MSG_ID_USER_PROFILE = 1005;
	public static final int PROTOCOL_MSG_ID_SEND_PRESENT = 1006;
	public static final int PROTOCOL_MSG_ID_MEMBER_LIST = 1007;
	public static final int PROTOCOL_MSG_ID_EDIT_USER_INFO = 1008;
	public static final int PROTOCOL_MSG_ID_CHECK_VERSION = 1009;
	public static final int PROTOCOL_MSG_ID_ACTIVE_START_TIPS = 1010;
	public static final int PROTOCOL_MSG_ID_ACTIVE = 1013;
	public static final int PROTOCOL_MSG_ID_ACTIVE_DETAILS = 1014;
	public static final int PROTOCOL_MSG_ID_ACTIVE_BOOK = 1015;
	public static final int PROTOCOL_MSG_ID_ACTIVE_BOOK_DENY = 1016;
	public static final int PROTOCOL_MSG_ID_LIST_FANS_ATTENSION = 1017;
	public static final int PROTOCOL_MSG_ID_CORPORATION_PAGE = 1018;
	public static final int PROTOCOL_MSG_ID_STAR_POP_NEW = 1019;
	public static final int PROTOCOL_MSG_ID_VIEW_MY_PROFILE = 1020;
	public static final int PROTOCOL_MSG_ID_VIEW_HOST_PHOTO = 1021;
	public static final int PROTOCOL_MSG_ID_MY_HISTORY = 1022;
	public static final int PROTOCOL_MSG_ID_MY_LIVE = 1023;
	public static final int PROTOCOL_MSG_ID_MY_ACTIVE = 1024;
	public static final int PROTOCOL_MSG_ID_ATTENSION = 1025;
	public static final int PROTOCOL_MSG_ID_ATTENSION_DENY = 1026;
	public static final int PROTOCOL_MSG_ID_PAY_SZF = 1029;
	public static final int PROTOCOL_MSG_ID_PAY_ZFB = 1030;
	public static final int PROTOCOL_MSG_ID_PAY_REMAIN_AMOUNT = 1033;
	public static final int PROTOCOL_MSG_ID_UPDATE_USER_INFO = 1034;
	public static final int PROTOCOL_MSG_ID_DAILY_GOLD = 1036;
	public static final int PROTOCOL_MSG_ID_TASK_LIST = 1037;
	public static final int PROTOCOL_MSG_ID_TASK_GETGOLDS = 1038;
	public static final int PROTOCOL_MSG_ID_THIRD_LOGIN = 1040;
	public static final int PROTOCOL_MSG_ID_REQUSET_VIP_PRICE = 1042;
	public static final int PROTOCOL_MSG_ID_VIP_BUY = 1043;
	public static final int PROTOCOL_MSG_ID_SIGIN_LIST = 1045;
	public static final int PROTOCOL_MSG_ID_SIGIN_SOMEDAY = 1046;
	public static final int PROTOCOL_MSG_ID_SIGIN_TOTAL = 1047;
	public static final int PROTOCOL_MSG_ID_RANKLIST = 1048;
	public static final int PROTOCOL_MSG_ID_SONGS_LIST = 1049;
	public static final int PROTOCOL_MSG_ID_REQUEST_SONG = 1050;// 点歌
	public static final int PROTOCOL_MSG_ID_ROOM_FANS_RANK = 1052;// 房间富豪榜
	public static final int PROTOCOL_MSG_ID_GET_GIFTNUM = 1053;// 获取背包信息
	public static final int PROTOCOL_MSG_ID_MAINPAGE2 = 1054;// 主界面2
	public static final int PROTOCOL_MSG_ID_TASK_RESULT = 1055;// 任务结果
	public static final int PROTOCOL_MSG_ID_MSGTIP = 1056;// 消息小红点
	public static final int PROTOCOL_MSG_ID_MSG_CENTER = 1057;// 消息中心
	public static final int PROTOCOL_MSG_ID_EXCHANGE = 1058;// 飞豆兑换飞币
	public static final int PROTOCOL_MSG_ID_COMMENTAPICTURE = 1059;
	public static final int PROTOCOL_MSG_ID_LISTCOMMENTS = 1060;
	public static final int PROTOCOL_MSG_ID_LISTHOSTPHOTOES = 1061;
	public static final int PROTOCOL_MSG_ID_LISTGIFTS = 1062;// 礼物列表
	public static final int PROTOCOL_MSG_ID_MODIFY_PSW = 1063;// 修改密码
	public static final int PROTOCOL_MSG_ID_HOST_ZONE = 1073;// 主播空间
	public static final int PROTOCOL_MSG_ID_MSG_CENTER1 = 1074;// 消息中心(已读最新未接)
	public static final int PROTOCOL_MSG_ID_FEEDBACK = 1072;// 意见反馈
	public static final int PROTOCOL_MSG_ID_FLOWERS = 1070;// 鲜花记录
	public static final int PROTOCOL_MSG_ID_DYNAMIC = 1069;// 主播动态
	public static final int PROTOCOL_MSG_ID_PHOTO_LOVE = 1067;
	public static final int PROTOCOL_MSG_ID_PHOTO_ROSE = 1068;
	public static final int PROTOCOL_MSG_ID_MAINPAGE3 = 1075;
	public static final int PROTOCOL_MSG_ID_PHOTO_DETAIL = 1071;

	/**
	 * Read once, when the class initializes: setting the "ivp.api" system property later has no
	 * effect. The value ends in "?", which is why getProtocolUrl can append "ACID=" with no
	 * separator.
	 */
	public static final String BASE_URL = System.getProperty("ivp.api", "http://api.service.example:27/app/open/open.do?");

	public static String getProtocolUrl(int acid)
	{
		// For acid 1002 the result is BASE_URL followed by "ACID=1002&VERS=" and the current
		// CommonData.appVersion, which is read on every call rather than cached.
		String url = BASE_URL + "ACID=" + acid + "&VERS=" + CommonData.appVersion;
		// Every built URL is logged, so each request leaves a debug line under TAG.
		Log.d(TAG, url);
		return url;
	}

	/**
	 * 获取时间戳
	 */
	public static String getTimestamp()
	{
		// The pattern gives 17 digits (4 year, 2 each for month, day, hour, minute, second, 3 for
		// milliseconds). A new formatter is created per call.
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
		String reqTimestamp = mFormat.format(new Date());
		// 后加三位随机整数
		Random r = new Random();
		// Appends exactly three digits in 0..9, so the stamp is always 17 + 3 = 20 characters. Two
		// stamps made in the same millisecond differ only in this suffix, which has 1000 possible
		// values.
		for (int i = 0; i < 3; i++)
		{
			int n = r.nextInt(10);
			reqTimestamp = reqTimestamp + n;
		}

		return reqTimestamp;
	}

	public static JSONObject getMainJsonObject()
	{
		// The only builder with no "data" key: the body is just the timestamp.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getMsgTipJsonObject(int uid)
	{
		// Wraps the single uid as {"requeststamp": ..., "data": {"uid": uid}}, the shape several
		// builders below repeat.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getMain2JsonObject(int pagenum)
	{
		// pagenum is the only data field; no uid is sent.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("pagenum", pagenum);
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getMain3JsonObject(int uid, int pagenum,
			int[] comp)
	{
		// Sends uid, pagenum and a "flag" string derived from comp.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			String flag = "";
			// Each element is appended in decimal with no separator, so {1, 0, 1} gives "101" and
			// an element 12 adds two characters. A null comp throws NullPointerException, which
			// the JSONException handler does not catch, so it reaches the caller.
			for (int i : comp)
			{
				flag += i;
			}
			// Three zeros always follow, so comp {1, 0, 1} becomes "101000" and an empty array
			// becomes "000".
			flag += "000";
			data.put("flag", flag);
			data.put("pagenum", pagenum);
			data.put("uid", uid);
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getFeedbackJsonObject(int uid, String propose)
	{
		// propose is sent as given; with org.json a null value removes the key rather than storing
		// null.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("propose", propose);
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getRegisterJsonObject(String nickname,
			String password, String email)
	{
		// Sends the three credentials plus a constant "regTerm".
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("nickname", nickname);
			data.put("password", password);
			data.put("email", email);
			// Sent as the string "3", not the number 3; getLoginJsonObject and get3rdJsonObject
			// put the same literal.
			data.put("regTerm", "3");
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getLoginJsonObject(String password, String email)
	{
		// Same shape as registration without a nickname; the password goes into the body as passed
		// in.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("password", password);
			data.put("email", email);
			data.put("regTerm", "3");
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取第三方登录参数
	 * 
	 * @param token
	 * @param openId
	 * @param expiresIn
	 * @param nickname
	 * @param type
	 *            1:新浪，2：qq,3:微信
	 */
	public static JSONObject get3rdJsonObject(String token, String openId,
			String expiresIn, String nickname, String type)
	{
		// Every argument is a String and is put unchanged, including expiresIn, so the server
		// receives string values rather than numbers.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("token", token);
			data.put("openId", openId);
			data.put("expiresIn", expiresIn);
			data.put("nickname", nickname);
			data.put("type", type);
			data.put("regTerm", "3");
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getUserJsonObject(int uid)
	{
		// getDailyGold, getTaskList, getTaskResult, getRemainAmountJsonObeject,
		// getMyProfileJsonObject, getMyHistoryJsonObject, getMyLiveJsonObject, getMyActJsonObject
		// and getRequestVipPriceObject build the same {"uid": uid} body, so the body alone does
		// not tell these requests apart.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getDailyGold(int uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getTaskList(int uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getTaskGolds(int uid, int missionId)
	{
		// Adds the mission id beside the uid.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("missionId", missionId);
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getTaskResult(int uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getGiftJsonObj(int uid, String roomId, int giftId,
			int receiveUID, int type, int preNum, int level)
	{
		// Argument names and keys differ: receiveUID goes to "receiveUid", preNum to "giftNum",
		// level to "giftLevel".
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject dataObj = new JSONObject();
			dataObj.put("uid", uid);
			dataObj.put("giftId", giftId);
			dataObj.put("receiveUid", receiveUID);
			dataObj.put("roomId", roomId);
			dataObj.put("type", type);
			dataObj.put("giftNum", preNum);
			dataObj.put("giftLevel", level);

			// "fromType" is a fixed 3, not taken from the arguments.
			dataObj.put("fromType", 3);
			obj.put("data", dataObj);
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString());
		}

		return obj;
	}

	public static JSONObject getUserlistJsonObj(int uid, String roomId,
			int begidx)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject dataObj = new JSONObject();
			dataObj.put("uid", uid);
			dataObj.put("roomId", roomId);
			// begidx is sent under the key "begin".
			dataObj.put("begin", begidx);
			obj.put("data", dataObj);
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString());
		}

		return obj;
	}

	public static JSONObject getCheckUpdateJsonObject(int uid, String curVersion)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			// curVersion is sent as "oldVersion", beside a fixed numeric type of 3 (a number here,
			// unlike the string regTerm).
			data.put("oldVersion", curVersion);
			data.put("type", 3);
			obj.put("data", data);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getActJsonObject(int begin, int limit)
	{
		JSONObject obj = new JSONObject();
		try
		{
			// Plain paging body: begin and limit pass through unchanged.
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("begin", begin);
			data.put("limit", limit);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取活动详情
	 * 
	 * @param pubId
	 *            活动id
	 * @param uId
	 *            会员id
	 * 
	 * @return JSONObject
	 * */
	public static JSONObject getActDetailJsonObject(String pubId, String uId)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("pubId", pubId);
			// Both ids are Strings here and the uid key is spelled "uId"; keys are literals, so a
			// spelling change changes what is sent.
			data.put("uId", uId);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getActBookJsonObject(String uid, String pubId,
			String price)
	{
		// uid, pubId and price all go out as JSON strings.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("pubId", pubId);
			data.put("price", price);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getFollowingObject(int uid, int followingUid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			// Sends the acting uid and the followed user's id.
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("followingUid", followingUid);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getAttentionObject(int uid, int targetUid,
			int type, int begin, int limit)
	{
		JSONObject obj = new JSONObject();
		try
		{
			// Combines target, a type selector and paging (begin, limit) in one body.
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("targetUid", targetUid);
			data.put("type", type);
			data.put("begin", begin);
			data.put("limit", limit);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * @param myUid
	 *            my uid
	 * @param userId
	 *            other's uid
	 */
	public static JSONObject getUserInfoObject(int myUid, int userId)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			// Uses "uId" for the caller and "zUserId" for the viewed user, not the "uid" key most
			// builders use.
			data.put("uId", myUid);
			data.put("zUserId", userId);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 新星粉丝团
	 * */
	public static JSONObject getStarJsonObject(int begin, int limit, int type)
	{
		JSONObject obj = new JSONObject();
		try
		{
			// Paging plus type, with no user id.
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("begin", begin);
			data.put("limit", limit);
			data.put("type", type);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getSocietiesJsonObject(int sId)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			// sId is sent under the key "massId".
			data.put("massId", sId);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getRemainAmountJsonObeject(int uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * get sheng fu tong pay param
	 * 
	 * @param uid
	 * @param cardType
	 * @param payMoney
	 * @param cardSN
	 * @param cardPassword
	 * @param cardMoney
	 */
	public static JSONObject getSZFPayparamJsonObeject(int uid, int cardType,
			int payMoney, String cardSN, String cardPassword, int cardMoney)
	{
		JSONObject obj = new JSONObject();
		try
		{
			// Key renames: cardType becomes "cardTypeCombine" and cardSN becomes "sn". The card
			// password is placed in the body as passed in.
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("cardTypeCombine", cardType);
			data.put("payMoney", payMoney);
			data.put("sn", cardSN);
			data.put("password", cardPassword);
			data.put("cardMoney", cardMoney);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getZFBPayparamJsonObeject(int uid, String subject,
			String totalFee)
	{
		JSONObject obj = new JSONObject();
		try
		{
			// totalFee is a String, so the amount travels as text, unlike the int amounts of the
			// card builder above.
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("subject", subject);
			data.put("totalFee", totalFee);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取修改信息JSONObject
	 * 
	 * @param uid
	 * @param info
	 * @param type
	 *            : 1.昵称 2.描述 3.出生日期 4.头像 5.坐骑 6.个人风采
	 */
	public static JSONObject getModifyProfileJsonObject(int uid, Object info,
			int type)
	{
		// info is put as an arbitrary Object, so its JSON form depends on its runtime type; type
		// tells the receiver how to read it.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("info", info);
			data.put("type", type);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取我的信息
	 * */
	public static JSONObject getMyProfileJsonObject(int uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取观看历史
	 * */
	public static JSONObject getMyHistoryJsonObject(int uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取我的直播
	 * */
	public static JSONObject getMyLiveJsonObject(int uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取我的活动
	 * */
	public static JSONObject getMyActJsonObject(int uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getRoomFansRankObject(String roomId, int type)
	{
		JSONObject obj = new JSONObject();
		try
		{
			// roomId is a String here, as in the other room builders.
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("roomId", roomId);
			data.put("type", type);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取歌曲列表
	 * 
	 * @param emceeId
	 *            主播id
	 * @param pageNo
	 *            页码
	 * @param perCount
	 *            每页个数
	 * @return JSONObject对象
	 */
	public static JSONObject getSongsListObject(int emceeId, int pageNo,
			int perCount)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("emceeId", emceeId);
			data.put("pageNo", pageNo);
			data.put("perCount", perCount);
			// "uid" is always -1; no caller-supplied user id reaches this body.
			data.put("uid", -1);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 点歌
	 * 
	 * @param uid
	 *            用户id
	 * @param nickname
	 *            用户昵称
	 * @param roomId
	 *            主播id
	 * @param songId
	 *            歌曲id
	 * @return JSONObject
	 */
	public static JSONObject getRequestSongObject(int uid, String nickname,
			String roomId, int songId)
	{
		JSONObject obj = new JSONObject();
		try
		{
			// nickname travels alongside uid, and roomId is a String while songId is an int.
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("nickname", nickname);
			data.put("roomId", roomId);
			data.put("songId", songId);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * vip 价格
	 * 
	 * @param uid
	 *            用户id
	 * */
	public static JSONObject getRequestVipPriceObject(int uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getGiftStoreJsonObj(int uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			// Same {"uid": uid} body as the plain uid builders, but it catches any Exception and
			// logs it instead of printing a stack trace.
			obj.put("requeststamp", getTimestamp());
			JSONObject dataObj = new JSONObject();
			dataObj.put("uid", uid);
			obj.put("data", dataObj);
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString());
		}

		return obj;
	}

	public static JSONObject getBuyVipObject(int uid, String vipId)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			// vipId is sent under the key "propsId" and stays a String.
			data.put("propsId", vipId);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * @param : type 1：日排行榜 2：周排行榜 3：月排行榜 4：总排行榜
	 */
	public static JSONObject getRankListJsonObject(String type)
	{
		JSONObject obj = new JSONObject();
		try
		{
			// Storing the stamp in a local first changes nothing; the result matches the inline
			// style of the other builders.
			String timestamp = getTimestamp();
			obj.put("requeststamp", timestamp);
			JSONObject dtobj = new JSONObject();
			dtobj.put("type", type);
			obj.put("data", dtobj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * @param uid
	 *            :用户ID
	 */
	public static JSONObject getSiginListJsonObject(String uid)
	{
		JSONObject obj = new JSONObject();
		try
		{
			String timestamp = getTimestamp();
			obj.put("requeststamp", timestamp);
			JSONObject dtobj = new JSONObject();
			// uid is a String in the sign-in builders, so the JSON holds "42" rather than 42.
			dtobj.put("uid", uid);
			obj.put("data", dtobj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getSiginJsonObject(String uid, String targetDate)
	{
		JSONObject obj = new JSONObject();
		try
		{
			String timestamp = getTimestamp();
			obj.put("requeststamp", timestamp);
			JSONObject dtobj = new JSONObject();
			dtobj.put("uid", uid);
			// targetDate is passed through as text; no date parsing or formatting happens here.
			dtobj.put("targetDate", targetDate);
			obj.put("data", dtobj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getAddSiginJsonObject(String uid, String rank)
	{
		JSONObject obj = new JSONObject();
		try
		{
			String timestamp = getTimestamp();
			obj.put("requeststamp", timestamp);
			JSONObject dtobj = new JSONObject();
			dtobj.put("uid", uid);
			// rank is a String and is sent unchanged.
			dtobj.put("rank", rank);
			obj.put("data", dtobj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/*
	 * 个人照片评论列表
	 * 
	 * @param uid:用户ID
	 * 
	 * @param pictureId:照片ID
	 * 
	 * @param start:起始值
	 * 
	 * @param maxNumber:最大个数
	 */
	public static JSONObject getPictureCommentsObject(int uid, int pictureId,
			int start, int maxNumber)
	{
		// Fills the data object first and creates the wrapper only inside the try block.
		JSONObject dataset = new JSONObject();
		JSONObject resultObj;
		try
		{
			dataset.put("uid", uid);
			dataset.put("photoId", pictureId);
			dataset.put("begin", start);
			dataset.put("limit", maxNumber);
			resultObj = new JSONObject();
			resultObj.put("requeststamp", getTimestamp());
			resultObj.put("data", dataset);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// On JSONException this returns null instead of a partial object, so callers must
			// check for null.
			resultObj = null;
		}

		return resultObj;
	}

	/**
	 * 
	 * @param uid
	 *            :uid
	 * @param pictureId
	 *            :照片id
	 * @param photoHost
	 *            :照片主人id
	 * @param comments
	 *            :评论内容
	 */
	public static JSONObject getCommentPictureObject(int uid, int pictureId,
			int photoHost, String comments)
	{
		JSONObject dataset = new JSONObject();
		JSONObject res;
		try
		{
			dataset.put("uid", uid);
			dataset.put("photoId", pictureId);
			dataset.put("photoUid", photoHost);
			// The argument comments is sent under the singular key "comment", and photoHost under
			// "photoUid".
			dataset.put("comment", comments);

			res = new JSONObject();
			// Puts "data" before "requeststamp", the reverse of the other builders; both keys end
			// up in the same object either way.
			res.put("data", dataset);
			res.put("requeststamp", getTimestamp());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// As in getPictureCommentsObject, a JSONException yields null rather than a partial
			// object.
			res = null;
		}

		return res;
	}

	/**
	 * 兑换
	 * */
	public static JSONObject getExchangeObject(int uid, long integral)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			// integral is a long, so values beyond the int range are kept in the body.
			data.put("integral", integral);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getMsgCenterObject(int uid, int begin)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("begin", begin);
			// The page size is fixed at 10 while begin comes from the caller.
			data.put("limit", 10);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取主播照片
	 * */
	public static JSONObject getHostPhotoListObject(int uid, int hostId)
	{
		// Despite its name, dataset is the outer wrapper here, and hostId is sent as "zUserId".
		JSONObject dataset = new JSONObject();
		try
		{
			dataset.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("zUserId", hostId);
			dataset.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return dataset;
	}

	/**
	 * 获取礼物列表
	 * 
	 * @param version
	 *            版本号
	 * */
	public static JSONObject getGiftListObject(String version)
	{
		JSONObject dataset = new JSONObject();
		try
		{
			dataset.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			// The version string is the only data field.
			data.put("version", version);
			dataset.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return dataset;
	}

	/**
	 * 修改密码
	 * 
	 * @param uid
	 * @param oldpwd
	 * @param newpwd
	 */
	public static JSONObject getModifyPasswordJsonObject(int uid,
			String oldpwd, String newpwd)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			// Both the old and the new password go into the body as passed in.
			data.put("uid", uid);
			data.put("oldpwd", oldpwd);
			data.put("newpwd", newpwd);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 主播空间信息
	 * */
	public static JSONObject getHostZoneInfoObject(int hostId, int uid,
			int photoBegin, int photoLimit, int commentBegin, int commentLimit)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			// hostId is sent as "emceeId" and uid as "userId", not "uid"; photos and comments each
			// get their own begin and limit.
			data.put("emceeId", hostId);
			data.put("userId", uid);
			data.put("photoBegin", photoBegin);
			data.put("photoLimit", photoLimit);
			data.put("commentBegin", commentBegin);
			data.put("commentLimit", commentLimit);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getFlowersRecordObject(int photoId, int start,
			int pageNum)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("photoId", photoId);
			// The offset key is "start" here rather than "begin", and pageNum is sent as "limit".
			data.put("start", start);
			data.put("limit", pageNum);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getDynamicJsonObject(int uid, int photoBegin,
			int photoLimit, int commentBegin, int commentLimit)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			// Same paging fields as getHostZoneInfoObject but keyed by "uid" with no host id.
			data.put("uid", uid);
			data.put("photoBegin", photoBegin);
			data.put("photoLimit", photoLimit);
			data.put("commentBegin", commentBegin);
			data.put("commentLimit", commentLimit);

			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getPhotoLoveJsonObject(int uid, int photoId,
			int status)// status:0否，1是
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("photoId", photoId);
			// status passes through unchanged; nothing here restricts it to the 0 or 1 noted on
			// the signature.
			data.put("status", status);

			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getPhotoRoseJsonObject(int uid, int photoId,
			int rosenum)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("photoId", photoId);
			// rosenum passes through with no range check, so zero or negative counts reach the
			// body.
			data.put("rosenum", rosenum);

			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getPhotoDetailJsonObject(int photoId, int uid,
			int begin, int limit)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requeststamp", getTimestamp());
			JSONObject data = new JSONObject();
			data.put("photoId", photoId);
			// uid is sent as "userId", with begin and limit paging.
			data.put("userId", uid);
			data.put("begin", begin);
			data.put("limit", limit);
			obj.put("data", data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}
}
