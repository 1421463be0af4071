/*
 * Entry point the AIR runtime uses to obtain the extension's context; it logs each lifecycle call
 * and hands out one cached NativeAneContext.
 */
package com.welvidor.natives.ivp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.welvidor.natives.ivp.util.Log;

public class NativeAneExtension implements FREExtension {
	private static final String TAG = "DevIvpNatives";
	private FREContext context;
	
	@Override
	public FREContext createContext(String arg0) {
		Log.d(TAG, "[NativeAneExtension] createContext");
		// The context type argument is ignored, so every request returns the same lazily created
		// instance, built with the no-argument constructor.
		if (context == null) {
			context = new NativeAneContext();
		}
		return context;
	}
	
	@Override
	public void initialize() {
		Log.d(TAG, "[NativeAneExtension] initialize");
	}
	
	@Override
	public void dispose() {
		Log.d(TAG, "[NativeAneExtension] dispose");
	}
}
