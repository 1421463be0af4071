package com.adobe.fre;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Adobe AIR runtime class of the same name: the extension's context. The host
 * Activity (air.ivp.AppEntry) binds itself with bindHost; status events go to it on the main looper,
 * as the AIR runtime delivers StatusEvents to the ActionScript side.
 */
public abstract class FREContext {
	private static final String TAG = "FREContext";

	/** The host side that receives the status events (the ActionScript side of the AIR app). */
	public interface StatusListener {
		void onStatusEvent(String code, String level);
	}

	private Activity activity;
	private StatusListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** Called by the host Activity once it has created this context. */
	public void bindHost(Activity host, StatusListener statusListener) {
		activity = host;
		listener = statusListener;
	}

	public Activity getActivity() {
		return activity;
	}

	/** "type.name", e.g. "string.a_main_activity_title"; 0 when there is no such resource. */
	public int getResourceId(String typeAndName) {
		int dot = typeAndName.indexOf('.');
		return activity.getResources().getIdentifier(typeAndName.substring(dot + 1),
				typeAndName.substring(0, dot), activity.getPackageName());
	}

	/** Thread-safe; the event reaches the host later, on the main looper. */
	public void dispatchStatusEventAsync(final String code, final String level) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					Log.d(TAG, "no host for status event " + code);
					return;
				}
				listener.onStatusEvent(code, level);
			}
		});
	}
}
