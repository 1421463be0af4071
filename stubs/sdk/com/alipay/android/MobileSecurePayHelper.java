package com.alipay.android;

import android.content.Context;

/**
 * Stand-in for the Alipay secure-pay helper: reports the secure-pay service as present, so the pay
 * call goes to MobileSecurePayer (which answers unpaid).
 */
public class MobileSecurePayHelper {
	public MobileSecurePayHelper(Context context) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
