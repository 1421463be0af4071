/*
 * Routes debug, error and info messages to android.util.Log under the given tag, adding only the
 * null-to-text conversion.
 */
package com.welvidor.natives.ivp.util;

/**
 * 日志输出，包装 android.util.Log。消息为 null 时输出 "null"。
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}
}
