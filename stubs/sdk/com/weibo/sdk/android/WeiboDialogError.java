package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK class of the same name: an error of the authorize dialog.
 * The stand-in authorize does not fail, so nothing makes one.
 */
public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
