package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime interface of the same name: a native function the ActionScript
 * side calls by its key in FREContext.getFunctions(). Called on the host's UI thread.
 */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
