package com.weibo.sdk.android;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Sina Weibo SDK users API: show answers, later on the main thread, the user with
 * that uid and the name from the system property ivp.weibo.name; an invalid token is refused.
 */
public class UsersAPI {
	private final Oauth2AccessToken token;

	public UsersAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	public void show(final long uid, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!token.isSessionValid()) {
					listener.onError(new WeiboException("invalid access token"));
					return;
				}
				JSONObject user = new JSONObject();
				try {
					user.put("id", uid);
					user.put("name", System.getProperty("ivp.weibo.name", "微博用户"));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				listener.onComplete(user.toString());
			}
		});
	}
}
