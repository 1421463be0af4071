package com.weibo.sdk.android;

import java.io.IOException;

/**
 * Stand-in for the Sina Weibo SDK interface of the same name: the answer of an API call.
 */
public interface RequestListener {
	void onComplete(String response);

	void onError(WeiboException e);

	void onIOException(IOException e);
}
