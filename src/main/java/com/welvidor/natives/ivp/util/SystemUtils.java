/*
 * Groups small stateless helpers for resources, versions, formatting, the soft keyboard and
 * backslash-u escapes.
 */
package com.welvidor.natives.ivp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.welvidor.natives.ivp.CommonData;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SystemUtils {
	private static final String TAG = "SystemUtils";

	/**
	 * 编译时的字符串 id 加上运行时偏移量（由 startNativeWindow 设置）得到运行时 id
	 */
	public static int getStringResourceId(int id) {
		return id + CommonData.mStringIdOffset;
	}

	/**
	 * 当前安装包的版本名，取不到时为 ""
	 */
	public static String getPackageVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Log.e(TAG, "getPackageVersion: " + e);
			return "";
		}
	}

	/**
	 * 交给系统打开（下载）新版本安装包
	 */
	public static void updateVersion(Context context, String apkUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
		// NEW_TASK lets a non-Activity context start the viewer; if no app handles the url, the
		// error is only logged.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "updateVersion: " + e);
		}
	}

	/**
	 * 金额加千位分隔符，如 12345 → "12,345"
	 */
	public static String fomartMoney(long money) {
		// DecimalFormat uses the default locale's symbols, so the separator may not be a comma.
		return new DecimalFormat(",##0").format(money);
	}

	/**
	 * 服务器时间（yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd）距今的天数：今天、昨天、N天前；无法解析时原样返回
	 */
	public static String getGapDaysString(String addTime) {
		Date date;
		try {
			// parse reads only the leading date and ignores the time part of a full timestamp, so
			// both formats land on local midnight.
			date = new SimpleDateFormat("yyyy-MM-dd").parse(addTime);
		} catch (ParseException e) {
			return addTime;
		}
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// Both instants are midnights, and the extra 12 hours rounds to the nearest day so a
		// daylight-saving hour cannot drop the count: one day back gives (24 + 12) / 24 = 1,
		// yesterday.
		long days = (today.getTimeInMillis() - date.getTime() + 12 * 3600 * 1000L) / (24 * 3600 * 1000L);
		// A future date gives zero or less, for example tomorrow gives -12 / 24 = 0, and shows as
		// today.
		if (days <= 0) {
			return "今天";
		} else if (days == 1) {
			return "昨天";
		}
		return days + "天前";
	}

	public static void hideKeyBord(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void showKeyBord(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 每个字符转为 \\uXXXX
	 */
	public static String string2Unicode(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			// Each UTF-16 unit is written with four lowercase hex digits, so a character outside
			// the basic plane becomes two escapes.
			sb.append(String.format("\\u%04x", (int) str.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * 把 \\uXXXX 还原为字符，其余文字原样保留
	 */
	public static String decodeUnicode(String str) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			// Six characters must remain for a backslash, u and four digits; a shorter tail or a
			// failed parse leaves the backslash as text, and scanning goes on from the next
			// character.
			if (c == '\\' && i + 6 <= str.length() && str.charAt(i + 1) == 'u') {
				try {
					sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				} catch (NumberFormatException e) {
					// 不是转义，按原文输出
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
