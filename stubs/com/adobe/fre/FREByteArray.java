/*
 * Stand-in for the Adobe AIR runtime's FREByteArray: a host program that can't be had here. It
 * holds a plain byte array whose size follows the "length" property; acquire gives access to it
 * as a ByteBuffer until release.
 */
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREByteArray extends FREObject {
	private byte[] data = new byte[0];
	private ByteBuffer buffer;

	protected FREByteArray() {
		super(null);
	}

	public static FREByteArray newByteArray() {
		return new FREByteArray();
	}

	/**
	 * Setting "length" resizes the array, keeping the bytes that still fit.
	 */
	@Override
	public void setProperty(String name, FREObject propertyValue) {
		super.setProperty(name, propertyValue);
		if ("length".equals(name) && propertyValue != null) {
			byte[] resized = new byte[propertyValue.getAsInt()];
			System.arraycopy(data, 0, resized, 0, Math.min(data.length, resized.length));
			data = resized;
		}
	}

	public long getLength() {
		return data.length;
	}

	public void acquire() {
		buffer = ByteBuffer.wrap(data);
	}

	/**
	 * The bytes as a buffer over the array; only between acquire and release.
	 */
	public ByteBuffer getBytes() {
		if (buffer == null) {
			throw new IllegalStateException("FREByteArray is not acquired");
		}
		return buffer;
	}

	public void release() {
		buffer = null;
	}
}
