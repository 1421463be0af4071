package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime interface of the same name: the entry class of a native
 * extension, loaded by the host (air.ivp.AppEntry here).
 */
public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
