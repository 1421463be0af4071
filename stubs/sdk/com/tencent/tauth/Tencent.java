package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the QQ (Tencent Open) SDK entry class: QQ sign-in answered locally. login completes
 * with the token, openid and expiry from the system properties ivp.qq.token, ivp.qq.openid and
 * ivp.qq.expires; "user/get_simple_userinfo" answers ret 0 and ivp.qq.nickname. Any other API
 * request (a share) is recorded in POSTS and answered ret 0. Results arrive later on the main thread.
 */
public class Tencent {
	/** Every request other than the user info, in order: its parameters plus "graphPath". */
	public static final List<Bundle> POSTS = new ArrayList<Bundle>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean sessionValid;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject values = new JSONObject();
				try {
					values.put("access_token", System.getProperty("ivp.qq.token", "qq-token-7d0c2b"));
					values.put("openid", System.getProperty("ivp.qq.openid", "8F3A61C0D2B94E57A1C6F0B3D9E2A475"));
					values.put("expires_in", System.getProperty("ivp.qq.expires", "7776000"));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				sessionValid = true;
				listener.onComplete(values);
			}
		});
		return 0;
	}

	public int reAuth(Activity activity, String scope, IUiListener listener) {
		return login(activity, scope, listener);
	}

	public void requestAsync(final String graphPath, Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			if ("user/get_simple_userinfo".equals(graphPath)) {
				response.put("nickname", System.getProperty("ivp.qq.nickname", "QQ用户"));
			} else {
				Bundle post = params == null ? new Bundle() : new Bundle(params);
				post.putString("graphPath", graphPath);
				POSTS.add(post);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response, state);
			}
		});
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
