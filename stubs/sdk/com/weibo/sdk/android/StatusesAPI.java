package com.weibo.sdk.android;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Sina Weibo SDK statuses API: update (a share) is recorded in POSTS and answered,
 * later on the main thread, with the new status; an invalid token is refused.
 */
public class StatusesAPI {
	/** The text of every status posted, in order. */
	public static final List<String> POSTS = new ArrayList<String>();

	private final Oauth2AccessToken token;

	public StatusesAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	public void update(final String content, String lat, String lon, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!token.isSessionValid()) {
					listener.onError(new WeiboException("invalid access token"));
					return;
				}
				POSTS.add(content);
				JSONObject status = new JSONObject();
				try {
					status.put("id", POSTS.size());
					status.put("text", content);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				listener.onComplete(status.toString());
			}
		});
	}
}
