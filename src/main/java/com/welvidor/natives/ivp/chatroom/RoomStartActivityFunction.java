/*
 * Implements an AIR native extension function that copies 17 positional arguments from the host
 * into RoomCommonData's static fields, in a fixed order. If every read succeeds, it also mirrors
 * the room id, host nickname and host level into the roomCurrent fields. It then scans the stored
 * ban timestamps, restores a still-active mute for this host and deletes stale entries. Both
 * call() and detectShutup() share the activity kept in acti.
 */
package com.welvidor.natives.ivp.chatroom;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.welvidor.natives.ivp.util.Log;

import java.util.Map;
import java.util.Set;

public class RoomStartActivityFunction implements FREFunction
{
	private static final String TAG = "RoomActivityInitFunction";
	
    public FREContext mContext = null;
    public Activity acti = null;

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		mContext = context;
		acti = context.getActivity();
		try {
		Log.d(TAG, "arg[0]");
        Log.d(TAG, "arg[1]");
        // Fields are assigned in order. If a getAs call throws, because of a wrong type or too few
        // args, the exception is logged and the remaining fields keep their old values. For
        // example, a bad args[3] leaves HOST_ID and everything after it unchanged, while ROOM_ID
        // and SESSIONID are already overwritten.
        RoomCommonData.isLogin = args[0].getAsBool();
        Log.d(TAG, "arg[2]");
        RoomCommonData.ROOM_ID = args[1].getAsString();
        Log.d(TAG, "arg[3]");
        RoomCommonData.SESSIONID = args[2].getAsString();
        Log.d(TAG, "arg[4]");
        RoomCommonData.HOST_ID = args[3].getAsInt();
        Log.d(TAG, "arg[5]");
        RoomCommonData.HOST_NICK = args[4].getAsString();
        Log.d(TAG, "arg[6]");
        RoomCommonData.HOSTLEVEL = args[5].getAsInt();
        Log.d(TAG, "arg[7]");
        RoomCommonData.USER_ID = args[6].getAsInt();
        Log.d(TAG, "arg[8]");
        RoomCommonData.USERNICKNAME = args[7].getAsString();
        Log.d(TAG, "arg[9]");
        RoomCommonData.ROOMTYPE = args[8].getAsInt();
        Log.d(TAG, "arg10]");
        RoomCommonData.JUID = args[9].getAsInt();
        Log.d(TAG, "arg[11]");
        RoomCommonData.JNICKNAME = args[10].getAsString();
        Log.d(TAG, "arg[12]");
        RoomCommonData.JLEVEL = args[11].getAsInt();
        Log.d(TAG, "arg[13]");
        RoomCommonData.JRICHLEVEL = args[12].getAsInt();
        Log.d(TAG, "arg[14]");
        RoomCommonData.JAUTHEN = args[13].getAsBool();
        Log.d(TAG, "arg[15]");
        // AMOUNT is a long, but it is read as an int and widened.
        RoomCommonData.AMOUNT = args[14].getAsInt();
        Log.d(TAG, "arg[16]");
        RoomCommonData.hasMIC = args[15].getAsBool(); 
        Log.d(TAG, "arg[17]");
        RoomCommonData.privNotice = args[16].getAsString(); 
		
        // This runs only when all 17 reads succeeded, since it is inside the try.
        RoomCommonData.roomCurrentRoomId = RoomCommonData.ROOM_ID;
        RoomCommonData.roomCurrentNickname = RoomCommonData.HOST_NICK;
        RoomCommonData.roomCurrentPubId = "0";
        RoomCommonData.roomCurrentLevel = RoomCommonData.HOSTLEVEL;
       
		} catch (Exception e) {
			Log.i(TAG, "" + e);
		}
        // Runs even after a failed read, using whatever HOST_ID holds at that point.
        detectShutup();
		return null;
	}
	
	/**
	 * Treats every entry in the default SharedPreferences as a ban time in ms, keyed by host id.
	 * An entry is kept only if it is in the past and less than BANDONTIMER old: stored 1000 at now
	 * 200000 gives a difference of 199000, which is kept, while at now 400000 it gives 399000,
	 * which is removed. A value that is not a Long throws ClassCastException out of call().
	 * isShutUp is only ever set to true here, never cleared.
	 */
	private void detectShutup() {
		RoomCommonData.HOST_STR = RoomCommonData.HOST_ID + "";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(acti);
		Map<String, ?> map = sp.getAll();
		Set<String> keys = map.keySet();
		
		if (keys.size() <= 0) return;
		
		for (String key : keys) {
			Long currentTmr = System.currentTimeMillis();
			Long bantmr = (Long) map.get(key);
			// 过期和无效数据删除
			if (currentTmr > bantmr && 
					(currentTmr - bantmr) < RoomCommonData.BANDONTIMER) {
				if(key.equals(RoomCommonData.HOST_STR)){
					RoomCommonData.BANTMR = bantmr;
					RoomCommonData.isShutUp = true;
				}
			} else {
				// Timestamps in the future also land here and are removed; commit() writes each
				// removal synchronously.
				sp.edit().remove(key).commit();
			}
		}
	}
}
