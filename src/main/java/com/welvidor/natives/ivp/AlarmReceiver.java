/*
 * Polls the server for live-start tips once per alarm broadcast and may post a status-bar
 * notification. onReceive keeps the context and checks network state, user id and the Saturday
 * 20:30–20:40 window. A worker thread then builds and posts the request. The reply goes through
 * activityHandler to notifyUserActivity, which either clears an expired session or joins the
 * messages into one notification.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.ProtocolUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver{
	
	private static final String TAG = "ChrisIvpNatives";
	private static final String TipMessageList = "messageList";
	
	/**
	 * Fixed id passed to notify, so a new tip replaces the one already shown instead of stacking.
	 */
	private final int NotifyID =  0x12345678;
	private Context mContext =  null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "[AndroidAneAlarmService] OnReceive");
		mContext = context;
		startRequestActivityFromServer();
	}
	
	private String getSystemTimeHour() {
		SimpleDateFormat sdf=new SimpleDateFormat("HH",Locale.getDefault());
    	String hour = sdf.format(new Date());
    	Log.d(TAG, "current hour = " + hour);
    	return hour;
	}
	
	/**
	 * True only on a Saturday (getDay returns 6) from 20:30 to 20:40 inclusive, local time; for
	 * example 20:35 passes and 20:41 fails.
	 */
	private boolean isSaturdayNight() {
		Date curDate = new Date();
		Log.d(TAG, "current day = " + curDate.getDay());
		if (6 != curDate.getDay()) {
			return false;
		}
		if (!getSystemTimeHour().equals("20")) {
			return false;
		}
		int mins = curDate.getMinutes();
		Log.d(TAG, "current mins = " + mins);
		return (mins >= 30 && mins <= 40);
	}
	
	private void startRequestActivityFromServer() {
		Log.d(TAG, "startRequestActivityFromServer");		
		// Status 0 means no network and 1 means Wi-Fi. A logged-out uid (0 or less) is only polled
		// inside the Saturday window. Other users are only polled on Wi-Fi.
		if (0 == HttpTools.getNetworkStatus(mContext)) {
			Log.d(TAG, "NETWORK_STATUS_NOT_AVAILABLE");
			return;
		} else {
			if (0 >= CommonData.getUserInfo(mContext).uid) {
				if (!isSaturdayNight()) {
					return;
				}
			} else {
				if (1 != HttpTools.getNetworkStatus(mContext)) {
					Log.d(TAG, "Network Available, But not WIFI");
					return;
				}
			}
		}
		
		// The network post runs off the receiver's thread and the reply returns through
		// activityHandler; a null body from msgJsonObject ends the poll silently.
		new Thread(new Runnable() {
			public void run() {
				JSONObject msgJsonObject = msgJsonObject();
				if (null != msgJsonObject) {
					Log.d(TAG, "msgJsonObject = " + msgJsonObject.toString());
					String result = HttpTools.post(mContext, 
												   ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_ACTIVE_START_TIPS), 
												   msgJsonObject.toString(), 
												   CommonData.getUserInfo(mContext).sessionId);
					Log.d(TAG, "result = " + result);
					 
					// An empty or null reply sends what=0, which is only logged; otherwise the raw
					// text travels as msg.obj with what=1.
					if (null == result || result.isEmpty()) {
						activityHandler.sendEmptyMessage(0);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						activityHandler.sendMessage(msg);
					}					
				}				
			}
		}).start();		
	}
	
	/**
	 * Created along with the receiver, so it handles messages on the looper of the thread that
	 * constructs this receiver.
	 */
	private Handler activityHandler = new Handler(){
  		 @Override
  		 public void handleMessage(Message msg) {
  			 switch(msg.what) {
  			 case 0:
  				Log.d(TAG, "failed..");
  			 	break;
  			 case 1:
  				String result = (String)msg.obj;
  				notifyUserActivity(result);
  			 	break;
  			 default:
  				break;
  			 }
  		 }
  	};
  	
  	private void notifyUserActivity(String data) {
  		// Bare replies of 1, 2 or 3 are logged as errors and never parsed as JSON.
  		if (data.equals("1") || data.equals("2") || data.equals("3")) {
  			Log.d(TAG, "[notifyUserActivity] error! = " + data);
  		} else {
  			try {
  				JSONObject json = new JSONObject(data);
  				Log.d(TAG, "json = " + json.toString());
  				String retCode = json.getString("code");
  				if (retCode.equals("200")) {
  					// A stored setting of 0 turns tips off, so a successful reply then shows
  					// nothing.
  					int notificationBook = CommonData.getNotificationBook(mContext);
  					if (0 == notificationBook) {
						return;
					}
  					
  					String strList = "";
  					JSONObject objMsgList = json.getJSONObject("data");
  					// messageList is read with getString and parsed again as a JSON array, so it
  					// may arrive as JSON text.
  					JSONArray jsonList = new JSONArray(objMsgList.getString(TipMessageList));
  					for (int index = 0; index < jsonList.length(); ++index) {
  						JSONObject jsonMsg = jsonList.getJSONObject(index);
  						int type = jsonMsg.getInt("type");
  						String msgStr = jsonMsg.getString("message");
  						// Every entry starts a new line; types 0 and 1 add their own fixed wording
  						// around message, other types add only the line break.
  						strList += "\r\n";
  						if (0 == type) {
  							strList += msgStr + "开始啦~赶快进入房间!";
						}  else if (1 == type) {
							strList += "主持人" + msgStr +"开始直播了!快去看看吧!";
						}
  					}
  					
  					if (strList != "" && strList.length() > 0) {
  						showNotification(strList); 						
  					}					
  				} else if (retCode.equals("401") || retCode.equals("10032")) {
  					// Codes 401 and 10032 clear the session id both in the cached user info and in
  					// storage, so later requests go without the expired id.
  					Log.d(TAG, "session timeout! reset session id");
  						CommonData.getUserInfo(mContext).sessionId = "";
  					CommonData.setUserInfoSessionId(mContext, "");
  				} else {
  					Log.d(TAG, "server request faild.");
  				}
  			} catch (JSONException e) {
  				Log.d(TAG, "[notifyUserActivity] json exception!");
  				e.printStackTrace();
  			}
  		}
  	}
  	
  	private void showNotification(String strList) {
  		String contentStr = "开播提醒:" + strList;
		// 创建一个NotificationManager的引用
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// 配置Notification对象
		Notification n = new Notification(R.drawable.a_app_icon, contentStr, System.currentTimeMillis());
		// The notification is removed when tapped and plays the default sound.
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.defaults = Notification.DEFAULT_SOUND;
		
		Intent it = new Intent();
		try {
			// If the entry activity class cannot be loaded, the empty Intent created above is
			// kept.
			it = new Intent(mContext, Class.forName("air.ivp.AppEntry"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// contents.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(mContext, "艾米范", contentStr, pi);
		
		// 发送该Notification,NotifyID为当前提醒的唯一ID
		nm.notify(NotifyID, n);
	}
  	
  	/**
  	 * Returns null, cancelling the poll, off Wi-Fi outside the Saturday window, and on Wi-Fi
  	 * outside it for uid 0 or less. Type is 0 for a logged-in Wi-Fi user outside the window;
  	 * inside it, 2 for a logged-in Wi-Fi user and 1 otherwise.
  	 */
  	private JSONObject msgJsonObject() {
    	JSONObject obj = new JSONObject();
    	try {
    		obj.put("requeststamp", ProtocolUtils.getTimestamp());
			JSONObject data = new JSONObject();
			CommonData.UserInfo userInfo = CommonData.getUserInfo(mContext);
			data.put("uid", userInfo.uid);
			
			// Network status is read again here, so it may differ from the check made before the
			// thread started.
			int networkStat = HttpTools.getNetworkStatus(mContext);
			if (1 != networkStat) {
				if (!isSaturdayNight()) {
					return null;
				}
				data.put("type", "1");
			} else {
				if (isSaturdayNight()) {
					if (userInfo.uid <= 0) {
						data.put("type", "1");
					} else {		
						data.put("type", "2");
					}
				} else {
					if (userInfo.uid <= 0) {
						return null;
					} else {
						data.put("type", "0");
					}
				}
			}
			
			obj.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
    }
	
}
