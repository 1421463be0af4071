/*
 * Keeps a repeating wake-up alarm that broadcasts to AlarmReceiver every ten minutes while the
 * service runs. Each lifecycle method builds an identical PendingIntent (this context, request
 * code 0, AlarmReceiver target), so the cancels in onCreate and onDestroy match the alarm
 * registered in onStart.
 */
package com.welvidor.natives.ivp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welvidor.natives.ivp.util.Log;

public class IvpMsgTipService extends Service {

	private static final String TAG = "ChrisIvpNatives";
	/**
	 * 1000 * 60 * 10 = 600000 ms, ten minutes, used as both the first delay and the repeat period.
	 */
	private final int timeInterval = 1000 * 60 * 10;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only works when started.
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "OnCreate");

		Intent it = new Intent(this, AlarmReceiver.class);
		PendingIntent piAlarm = PendingIntent.getBroadcast(this, 0, it, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Drops any alarm left by an earlier instance before onStart registers a new one.
		am.cancel(piAlarm);

		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "AndroidAneBackgroundService -- start");

		Intent it = new Intent(this, AlarmReceiver.class);
		PendingIntent piAlarm = PendingIntent.getBroadcast(this, 0, it, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Setting an alarm for an equal PendingIntent replaces the existing one, so repeated
		// starts never stack alarms.
		am.setRepeating(
		        AlarmManager.RTC_WAKEUP,
		        System.currentTimeMillis() + timeInterval,
		        timeInterval, piAlarm);
		super.onStart(intent, startId);

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "AndroidAneBackgroundService -- stop");
		Intent it = new Intent(this, AlarmReceiver.class);
		PendingIntent piAlarm = PendingIntent.getBroadcast(this, 0, it, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(piAlarm);
		super.onDestroy();
	}
}
