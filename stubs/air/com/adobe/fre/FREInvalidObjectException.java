package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime class of the same name (FlashRuntimeExtensions), written for
 * this project: the native code catches it around FREObject reads.
 */
public class FREInvalidObjectException extends Exception {
	private static final long serialVersionUID = 1L;
}
