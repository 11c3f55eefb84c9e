/*
 * Stand-in for the Adobe AIR runtime's FREWrongThreadException: a host program that can't be had
 * here. The stand-in objects never throw it; it exists for the catch clauses of callers.
 */
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
	private static final long serialVersionUID = 1L;

	public FREWrongThreadException() {
		super();
	}

	public FREWrongThreadException(String message) {
		super(message);
	}
}
