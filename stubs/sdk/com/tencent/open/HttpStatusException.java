package com.tencent.open;

/**
 * Stand-in for the QQ (Tencent Open) SDK class of the same name: an HTTP error of an API request.
 */
public class HttpStatusException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpStatusException(String message) {
		super(message);
	}
}
