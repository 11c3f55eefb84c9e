/*
 * Stand-in for the Adobe AIR runtime's FREExtension: a host program that can't be had here. It is
 * the interface an extension implements; the runtime would call it.
 */
package com.adobe.fre;

public interface FREExtension {
	FREContext createContext(String contextType);

	void dispose();

	void initialize();
}
