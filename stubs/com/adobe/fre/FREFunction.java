/*
 * Stand-in for the Adobe AIR runtime's FREFunction: a host program that can't be had here. It is
 * the interface of a function ActionScript calls by name.
 */
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
