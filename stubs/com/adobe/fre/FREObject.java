/*
 * Stand-in for the Adobe AIR runtime's FREObject: a host program that can't be had here. It is a
 * plain holder of one value (a String, Integer or Boolean) and of named properties; there is no
 * ActionScript object behind it.
 */
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject {
	private final Object value;
	private final Map<String, FREObject> properties = new HashMap<String, FREObject>();

	protected FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) {
		return new FREObject(Integer.valueOf(value));
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(Boolean.valueOf(value));
	}

	/**
	 * The held value as text, or null when the object holds none.
	 */
	public String getAsString() {
		return value == null ? null : value.toString();
	}

	/**
	 * The held value as an int. A String value is parsed, so "12" gives 12.
	 */
	public int getAsInt() {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(String.valueOf(value));
	}

	public FREObject getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, FREObject propertyValue) {
		properties.put(name, propertyValue);
	}
}
