package com.alipay.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Stand-in for the Alipay secure-pay client (billing): nothing is ever paid. pay posts RESULT to the
 * caller's handler under the caller's what; RESULT is the "cancelled by the user" answer (status
 * 6001). Only a test may set RESULT to another answer.
 */
public class MobileSecurePayer {
	public static final String UNPAID = "resultStatus={6001};memo={操作已经取消。};result={}";
	public static String RESULT = UNPAID;

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		Message msg = callback.obtainMessage(what, RESULT);
		callback.sendMessage(msg);
		return true;
	}
}
