/*
 * Provides a blocking JSON POST that turns every failure into a short status string, plus a
 * connectivity check that post uses to fail fast when offline.
 */
package com.welvidor.natives.ivp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class HttpTools {
	private static final String TAG = "HttpTools";

	/** 请求失败时 post 返回的结果 */
	private static final String TIME_OUT = "1";
	private static final String SERVER_ERR = "2";
	private static final String NETWORK_NOT_AVAILABLE = "3";

	private static final int TIMEOUT_MS = 15000;

	/**
	 * 网络状态：0 无网络，1 Wi-Fi，2 移动网络
	 */
	public static int getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than Wi-Fi, including Ethernet, is reported as 2.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		return 2;
	}

	/**
	 * 以 POST 发送 JSON 请求体（阻塞），返回服务器回复的文本。
	 * sessionId 不为空时作为 URL 参数 sessionId 附加。
	 * 失败时返回 TIME_OUT（超时）、SERVER_ERR（服务器错误）或 NETWORK_NOT_AVAILABLE（无网络），不返回 null。
	 */
	public static String post(Context context, String url, String jsonBody, String sessionId) {
		if (getNetworkStatus(context) == 0) {
			return NETWORK_NOT_AVAILABLE;
		}
		HttpURLConnection conn = null;
		try {
			if (sessionId != null && sessionId.length() > 0) {
				// A url without '?' gets '?sessionId=' appended, and one that already has a query
				// gets '&sessionId='; the value is URL-encoded as UTF-8.
				url += (url.indexOf('?') < 0 ? "?" : "&") + "sessionId=" + URLEncoder.encode(sessionId, "UTF-8");
			}
			Log.d(TAG, "post " + url + " " + jsonBody);
			byte[] body = jsonBody.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// The fixed length is the UTF-8 byte count, not the character count: a body of two
			// Chinese characters is 6 bytes.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// Any status other than 200, including other 2xx codes, is reported as SERVER_ERR.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "post: http " + conn.getResponseCode());
				return SERVER_ERR;
			}
			return readText(conn.getInputStream());
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "post: " + e);
			return TIME_OUT;
		} catch (IOException e) {
			Log.d(TAG, "post: " + e);
			return SERVER_ERR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readText(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		is.close();
		// Decoding once after all bytes are read keeps a multi-byte character split across two
		// 4096-byte reads intact.
		return out.toString("UTF-8");
	}
}
