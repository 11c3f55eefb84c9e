/*
 * Computes MD5 digests of byte arrays, UTF-8 strings and files, returns them as lowercase hex, and
 * converts between hex text and bytes. Each digest method gets a fresh MessageDigest, feeds it the
 * input and passes the 16-byte result to hexEncode, so every digest string is 32 characters long.
 * Failures come back as an unchecked RuntimeException that wraps the cause, and the file and
 * string versions log it through CustomLogger first.
 */
package com.zallatia.util;

import com.zallatia.CustomLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	public static String getMD5SignatureOfFile(String fileName) {
		File f = new File(fileName);
		return getMD5SignatureOfFile(f);
	}

	public static String getMD5Signature(byte[] input) throws RuntimeException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");

			// A null array throws NullPointerException here, while an empty one still yields the
			// 32-character digest of no bytes.
			md.update(input, 0, input.length);
			byte[] digest = md.digest();
			return hexEncode(digest);

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param f
	 *            input file
	 * @return the MD5 signature for the input file, as a hex string
	 */
	public static String getMD5SignatureOfFile(File f) throws RuntimeException {

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			FileInputStream in = new FileInputStream(f);
			try {
				byte[] buf = new byte[1024];
				int n = 0;
				// The loop stops when read returns -1 at end of file, and the finally block closes
				// the stream even if reading throws.
				while ((n = in.read(buf)) > 0)
					md.update(buf, 0, n);
			} finally {
				in.close();
			}

			byte[] digest = md.digest();
			return hexEncode(digest);

		} catch (NoSuchAlgorithmException e) {
			CustomLogger.e("MD5Util.class", null, e);

			throw new RuntimeException(e);

		} catch (FileNotFoundException e) {
			CustomLogger.e("MD5Util.class", null, e);
			throw new RuntimeException(e);

		} catch (IOException e) {
			CustomLogger.e("MD5Util.class", null, e);
			throw new RuntimeException(e);
		}

	}
	public static String getMD5Signature(String str) throws RuntimeException {

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Encoding as UTF-8 explicitly keeps the digest independent of the platform default
			// charset.
			md.update(str.getBytes("UTF-8"));
			
			byte[] digest = md.digest();
			return
					hexEncode(digest);

		} catch (NoSuchAlgorithmException e) {
			CustomLogger.e("MD5Util.class", null, e);
			throw new RuntimeException(e);

		} catch (UnsupportedEncodingException e) {
			CustomLogger.e("MD5Util.class", null, e);
			throw new RuntimeException(e);

		}

	}
	/**
	 * @param aInput
	 *            a byte array
	 * @return the byte array formatted as a hex string
	 */
	public static String hexEncode(byte[] aInput) {
		StringBuilder hexStr = new StringBuilder();
		for (int yy = 0; yy < aInput.length; yy++) {
			byte tempbyte = aInput[yy];
			// toHexString drops leading zeros, so bytes 0..15 get a "0" prefix and 10 gives "0a".
			// Negative bytes become 128..255 after masking, so -1 gives "ff" with no prefix.
			if (tempbyte >= 0 && tempbyte <= 15)
				hexStr.append("0");
			hexStr.append(Integer.toHexString(tempbyte & 0xFF));
		}
		return hexStr.toString();
	}
	

/**
 * "abcd" yields {0xab, 0xcd}, the odd-length "abc" yields {0x0a, 0xbc}, and an empty string yields
 * an empty array. A non-hex character makes parseInt throw NumberFormatException.
 */
public static byte[] decodeHex(String data) {
		long value = 0;

		
		int dataLen = data.length();
		int pos;
		boolean oddValue = false;
		if (dataLen % 2 != 0) {
			oddValue = true;
		}
		// loopCount is the last index of buf: dataLen/2 for odd lengths, and one less than that
		// for even lengths.
		int loopCount = dataLen / 2;
		if (oddValue == false) {
			loopCount--;
		}
		pos = dataLen - 1;
		byte buf[] = new byte[loopCount + 1];
		// read two hex digits at a time from the end; an odd leading digit forms its own byte
		for (int yy = loopCount; yy >= 0; yy--) {
			int startIndex = pos - 1;
			if (startIndex < 0)
				startIndex = 0;
			int endIndex = pos + 1;
			String subStr = data.substring(startIndex, endIndex);
			pos = pos - 2;

			value = Integer.parseInt(subStr, 16);
			buf[yy] = (byte) (value);

		}

		return buf;
	}

	public static String encodeHex(byte[] data) {
		String strData = "";
		int yy = 0;
		int len = data.length;
		for (yy = 0; yy < len; yy++) {
			byte val = data[yy];
			// %02x prints a Byte as two unsigned digits, so the output matches hexEncode.
			strData = String.format("%s%02x", strData, val);
		}

		return strData;
	}

}
