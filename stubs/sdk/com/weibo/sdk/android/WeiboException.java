package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK class of the same name: an error answer of the Weibo API.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
