package com.tencent.open;

/**
 * Stand-in for the QQ (Tencent Open) SDK class of the same name: no network for an API request.
 */
public class NetworkUnavailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException(String message) {
		super(message);
	}
}
