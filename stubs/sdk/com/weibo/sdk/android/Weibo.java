package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Sina Weibo SDK entry class: authorize completes locally, later on the main
 * thread, with the token, uid and expiry from the system properties ivp.weibo.token,
 * ivp.weibo.uid (a number) and ivp.weibo.expires.
 */
public class Weibo {
	private Weibo() {
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return new Weibo();
	}

	public void authorize(Context context, final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString("access_token", System.getProperty("ivp.weibo.token", "weibo-token-52e9a1"));
				values.putString("uid", System.getProperty("ivp.weibo.uid", "2718281828"));
				values.putString("expires_in", System.getProperty("ivp.weibo.expires", "157679999"));
				listener.onComplete(values);
			}
		});
	}
}
