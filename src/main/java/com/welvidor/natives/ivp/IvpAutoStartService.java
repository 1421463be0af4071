/*
 * Starts the tip service once the device finishes booting; broadcasts with any other action are
 * ignored.
 */
package com.welvidor.natives.ivp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvidor.natives.ivp.util.Log;

public class IvpAutoStartService extends BroadcastReceiver {
	private static final String TAG = "ChrisIvpNatives";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "[AndroidAneBootApp] onReceive");
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d(TAG, "android.intent.action.BOOT_COMPLETED");
			// setClass makes the intent explicit, while the action string still travels with it.
			Intent service = new Intent("com.welvidor.natives.ivp.IvpMsgTipService").setClass(context, IvpMsgTipService.class);
			context.startService(service);
		}
	}
	
}
