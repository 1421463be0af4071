/*
 * Builds HTML fragments for chat lines, such as emoticon, gift and color-bar images and user or
 * host links, and passes them to a WebView page through its JavaScript functions appendSeed and
 * clear. Callers put the fragments together with the do*Html methods. callLocalJavascript then
 * adds a host or user indicator image and escapes the text so it fits in a single-quoted
 * JavaScript literal.
 */
package com.welvidor.natives.ivp.chatroom;

import android.text.TextUtils;
import android.webkit.WebView;

import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.util.Log;

public class JavaScriptHelper {
	public static final String TAG = "JavaScriptHelper";

	/**
	 * isFromHost is unboxed, so it must not be null. The indicator markup has only double quotes
	 * and is inserted unescaped, while strHtml is escaped; for example, it's becomes it\'s inside
	 * appendSeed('...').
	 */
	public static void callLocalJavascript(WebView webView, String strHtml,
			Boolean isFromHost) {
		Log.d(TAG, strHtml);
		String str = "";
		if (isFromHost)
			str = "<img class=\"indicator\" src=\"file:///android_asset/META-INF/AIR/extensions/com.welvidor.natives.ivp/META-INF/ANE/Android-ARM/assets/img/hostmsgtype.png\" alt=\"\" />";
		else
			str = "<img class=\"indicator\" src=\"file:///android_asset/META-INF/AIR/extensions/com.welvidor.natives.ivp/META-INF/ANE/Android-ARM/assets/img/usermsgtype.png\" alt=\"\" />";
		webView.loadUrl("javascript:appendSeed('" + str + escapeJsString(strHtml) + "')");
	}

	// Escapes text for use inside a single-quoted JavaScript string literal
	private static String escapeJsString(String text) {
		if (text == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again. If it ran later, a'b would become a\\'b, and the quote would end the
		// literal.
		return text.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	public static void callLocalJavascriptClear(WebView webView) {
		webView.loadUrl("javascript:clear()");
	}

	public static String doEmotionHtml(String emoticonName) {
		return "<img class=\"emotion\" src=\"file:///android_asset/META-INF/AIR/extensions/com.welvidor.natives.ivp/META-INF/ANE/Android-ARM/assets/img/emo/"
				+ emoticonName + "\" alt=\"\" />";
	}
	
	public static String doGiftHtml(String giftId) {
		// Without a PNG_DIR, an empty fragment is returned so no broken image is added. giftId is
		// appended as given, so it must name a file inside that directory.
		if (CommonData.PNG_DIR == null || CommonData.PNG_DIR.equals("")) {
			return "";
		}
		return "<img class=\"gift\" src=\""
				+ CommonData.PNG_DIR
				+ giftId + "\" alt=\"\" />";
	}
	
	public static String doColorBarHtml(String index) {
		return "<img class=\"colorBar\" src=\"file:///android_asset/META-INF/AIR/extensions/com.welvidor.natives.ivp/META-INF/ANE/Android-ARM/assets/img/colorBar/"
				+ index + "\" alt=\"\" />";
	}

	public static String doUserChatHtml(String username, int uid) {
		// Only the user name is HTML-encoded; uid is an int and cannot carry markup.
		return "<a class=\"person\" uid=\"" + uid + "\">" + escapeHtml(username) + "</a>";
	}

	public static String doHostChatHtml(String username, int uid) {
		return "<a class=\"host\" uid=\"" + uid + "\">" + escapeHtml(username) + "</a>";
	}

	// Encodes plain text for use as HTML content
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// htmlEncode escapes <, >, &, and quote characters. A null name returns null, which the
		// string concatenation prints as "null".
		return TextUtils.htmlEncode(text);
	}

	/**
	 * The text is inserted as is; only the user and host name builders encode their input.
	 */
	public static String doHighlightNumberHtml(String number) {
		return "<a class=\"number\">" + number + "</a>";
	}
	
	public static String doHostMsgHtml(String msg){
		return "<a class=\"hostmsg\">" + msg + "</a>";
	}

	public static String doPromotionHtml(String promotionName) {
		return "<a class=\"promotion\">" + promotionName + "</a>";
	}
	
	public static String doUserLoginHtml(String loginTip){
		return "<a class=\"login\">" + loginTip + "</a>";
	}
}
