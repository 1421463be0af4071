package com.weibo.sdk.android;

import android.os.Bundle;

/**
 * Stand-in for the Sina Weibo SDK interface of the same name: the result of authorize.
 */
public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onCancel();

	void onError(WeiboDialogError e);

	void onWeiboException(WeiboException e);
}
