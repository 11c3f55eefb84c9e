/*
 * Builds activation request codes and checks the confirmation codes returned for them.
 * generateUserARC packs a random number, a day count and either a device hash or a user id into
 * bits with encodeHex, turns them into fixed-width decimal with batodec and add, appends a check
 * digit from getModuloValue and optional package and board digits, then prefixes "TA".
 * isValidActivation goes the other way: decodeConfirmationCode resets the static index cursor and
 * unpacks the hex fields with decodeHex, checks a parity nibble, and the caller then compares
 * fields and verifies the server signature.
 */
package com.zallatia.util;

import air.extensions.ContentDataFunction;

import com.zallatia.CustomLogger;
import com.zallatia.model.IconceptModel;

import java.util.HashMap;

public class ActivationUtil {

	/**
	 * Field widths in bits; encodeHex keeps only the low bits of a value, so a wider value loses
	 * its top bits.
	 */
	private static final int UCID_BITS = 16;
	private static final int TIME_BITS = 12;
	private static final int EXPIRY_BITS = 12;
	private static final int PARITY_HEX_BITS = 4;
	private static final int USERID_BITS = 24;
	private static final int RANDOM_BITS = 7;
	private static final int ACTIVATIONHASH_BITS = 32;
	private static final int EU_BITS = 1;
	private static final int CLIENT_VERSION_BITS = 2;
	public static final String EXPIRY_FROM_DATE = "01/01/2009-23:59:59";
	/**
	 * AUTH_CODE_VERSION_3 equals AUTH_CODE_VERSION_1, so generateClientParityHex takes the same
	 * branch for both.
	 */
	public static final int AUTH_CODE_VERSION_1 = 18;
	public static final int AUTH_CODE_VERSION_2 = 17;
	public static final int AUTH_CODE_VERSION_3 = AUTH_CODE_VERSION_1;

	/**
	 * generateARC stores this in TIME_BITS bits, so only its low 12 bits (0 to 4095) reach the
	 * code.
	 */
	public static int getDaysDiff() {
		int clientDateInDays = DU.getDifferenceDays(DU.now(), DU.getActivationRefDate());
		return clientDateInDays;
	}

	/**
	 * Writes the low length bits of id, most significant first, from bit position index, where
	 * position 0 is the top bit of bytes[0], and returns the next free position so calls chain.
	 * Bits are set by adding, so they must start clear. Example: length 7, id 5 at index 0 sets
	 * positions 4 and 6, adding 8 and 2 to give bytes[0] = 10.
	 */
	public static int encodeHex(byte[] bytes, int index, int length, int id) {
		int idBit = (int) Math.round(Math.pow(2, length - 1));
		for (int i = length; i > 0; i--, index++, idBit /= 2) {
			if ((id & idBit) != 0) {
				int temp = 1;
				temp <<= (8 - index % 8 - 1);
				byte b = bytes[index / 8];
				b += temp;
				bytes[index / 8] = b;
			}
		}
		return index;
	}

	public static String generateUserARC(String deviceId, long userId, boolean isUserSelectPkg) {

		// A pkgId of -1 means no package digits are appended.
		String userARC = generateUserARC(deviceId, userId, -1, isUserSelectPkg);

		return userARC;
	}

	public static String generateUserARC(String deviceId, long userId, long pkgId, boolean isUserSelectPkg) {

		ContentDataFunction cdf = new ContentDataFunction();
		int hash = cdf.getHashForString(deviceId, 65535);
		int daysDiff = getDaysDiff();
		// Math.round of a value in [0, 62] plus 1 gives 1 to 63, which fits RANDOM_BITS.
		int random = (int) Math.round(Math.random() * 62) + 1;
		CustomLogger.i("ActivationUtil.Class", "hash " + hash + " daysDiff " + daysDiff + " random" + random);
		String userARC = generateARC(hash, daysDiff, random, userId, pkgId, isUserSelectPkg);
		return userARC;
	}

	/**
	 * Walks the digits from the right, doubling every other one (the rightmost first when generate
	 * is true), subtracting 9 from doubled values above 9, and returns the sum mod 10. Example:
	 * "123" gives 6 + 2 + 2 = 10, so 0. A non-digit throws NumberFormatException.
	 */
	private static int getModuloValue(boolean generate, String number) {
		Boolean timesTwo = generate;
		int sum = 0;
		for (int i = number.length() - 1; i >= 0; i--) {
			int digit = Integer.parseInt(number.substring(i, i + 1));
			if (timesTwo) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			timesTwo = !timesTwo;
		}
		return sum % 10;
	}

	/**
	 * Convert a log base 2 number to log base 10 number. Ex. 1011 to 11 Ex.
	 * 1100 to 12
	 */
	public static String batodec(byte[] bytes, boolean userIdAvail) {
		// A 20-digit decimal number, most significant digit first, that add accumulates into.
		int[] digit = new int[20];
		for (int i = 0; i < digit.length; i++) {
			digit[i] = 0;
		}
		int index;

		// Starting at -5 drops the lowest five bits of the last byte, which are the unused tail:
		// 40 bits minus the 35 written for a first activation, or 48 minus the 43 written with a
		// user id.
		if (userIdAvail) {
			index = -5;
		} else {
			index = -5;
		}
		// Bytes are read last to first and bits from least significant, so the top bit of bytes[0]
		// gets the highest weight, matching encodeHex's layout.
		for (int i = bytes.length - 1; i >= 0; i--) {

			int temp = bytes[i] & 255;
			System.out.println("temp : " + temp);
			for (int j = 0; j < 8; j++) {
				int tmp = (int) Math.round(Math.pow(2, j));
				int boolValue = ((temp & tmp) == 0 ? 0 : 1);
				if (boolValue == 1 && (index >= 0)) {
					long bitValue = Math.round(Math.pow(2, index));
					digit = add(digit, bitValue);

				}
				index++;
			}
		}
		String log = "";
		for (int i = 0; i < digit.length; i++) {
			log += digit[i];
		}
		// The largest 43-bit value has 13 digits and the largest 35-bit value has 11, so cutting 7
		// or 9 leading characters gives a fixed width of 13 or 11 digits.
		if (userIdAvail) {
			log = log.substring(7);
			CustomLogger.i("ActivationUtil.Class", "remove zeroes : " + log);
		} else {
			log = log.substring(9);
			CustomLogger.i("ActivationUtil.Class", "remove zeroes : " + log);
		}
		return log;
	}

	/**
	 * Adds x to the digit array in place and returns that same array. Digits of x are taken five
	 * at a time (j cycles 1 to 5, then x is divided by 100000) so the powers of ten fit in an int;
	 * a carry out of digit[0] is dropped. Example: an array ending 0,9 plus 3 ends 1,2.
	 */
	public static int[] add(int[] digit, long x) {
		int[] res = digit;
		int carry = 0;
		int j = 1;
		for (int i = res.length - 1; i >= 0; i--) {

			int upperPow = (int) Math.round(Math.pow(10, j));
			int lowerPow = (int) Math.round(Math.pow(10, j - 1));
			int modval = (int) (x % upperPow);
			int diff = modval / lowerPow;
			int toadd = diff + carry;

			res[i] += toadd;
			carry = res[i] / 10;
			res[i] = res[i] % 10;

			j++;
			if (j > 5) {
				j = 1;
				x /= Math.round(Math.pow(10, 5));
			}
		}

		return res;
	}

	/**
	 * Zeroes the parity position (the last two positions for version 2) of the first 18 hex
	 * characters and hashes the result, giving the value decodeConfirmationCode compares with the
	 * code's 4-bit parity field. Codes shorter than 17 characters throw
	 * StringIndexOutOfBoundsException.
	 */
	public static int generateClientParityHex(String activationCodeStr, int version) {
		String arcString = "";
		if (version == AUTH_CODE_VERSION_1 || version == AUTH_CODE_VERSION_3) {
			arcString = activationCodeStr.substring(0, 17);
			arcString += "0";
		} else if (version == AUTH_CODE_VERSION_2) {
			arcString = activationCodeStr.substring(0, 16);
			arcString += "00";
		}
		final String strArgs = arcString;
		ContentDataFunction cdf = new ContentDataFunction();
		int parity = cdf.getHashForString(strArgs, 16);
		CustomLogger.i("ActivationUtil.Class", "ClientParityHex :" + parity);
		return parity;
	}

	public static boolean isValidActivation(long userIdInput, long pkgId, String deviceId, long expiry,
			String arcCode, String confirmationCode) {
		int userId;
		CustomLogger.i("isValidActivation", "confirmation code =" + confirmationCode);
		HashMap<String, Integer> decodeMap = decodeConfirmationCode(confirmationCode);
		CustomLogger.i("ActivationUtil.Class", "value of DecodeMap" + decodeMap);
		// Null means the parity check in decodeConfirmationCode failed.
		if (decodeMap == null) {
			return false;
		}

		userId = decodeMap.get("userId");
		
		/**
		 * For any activation, server returning the userId, in the confirmation code, we need to check userId with
		 * confirmation code returned by the server.
		 */
		if (userId != userIdInput) {
			return false;
		}

		// The code's expiry is a 12-bit field, so an expiry argument outside 0 to 4095 never
		// matches.
		int expryFromCode = decodeMap.get("expiry");

		if (expiry != expryFromCode) {
			return false;
		}
		String signedData;
		boolean isValid;

		int serverSign = decodeMap.get("serverSign");
		ContentDataFunction cdf = new ContentDataFunction();
		int hash = cdf.getHashForString(deviceId, 65535);

		if (userIdInput != -1) {
			signedData = "" + userIdInput + pkgId + expryFromCode + hash + arcCode;
		} else {
			signedData = "" + userId + pkgId + expryFromCode + hash + arcCode;
		}
		// A negative signature prints as its 32-bit two's-complement form in eight lowercase hex
		// digits.
		String hexStr = String.format("%08x", serverSign);
		int validity = cdf.isValidSignature(signedData, hexStr);

		// A return of 0 counts as valid; otherwise the check is retried without the device hash,
		// and either form verifying makes the activation valid.
		if (validity != 0) {
			CustomLogger.i("isValidActivation", "validity fails");
			if (userIdInput == -1) {
				signedData = "" + userId + pkgId + expryFromCode + arcCode;
			} else {
				signedData = "" + userIdInput + pkgId + expryFromCode + arcCode;
			}
			hexStr = String.format("%08x", serverSign);
			int validity1 = cdf.isValidSignature(signedData, hexStr);
			if (validity1 != 0) {
				CustomLogger.i("isValidActivation", "validity fails again");
				isValid = false;
			} else {
				isValid = true;
			}
		} else {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Bit cursor shared by every decodeHex call; decodeConfirmationCode resets it, and each call
	 * advances it past the bits read.
	 */
	private static int index = 0;

	public static HashMap<String, Integer> decodeConfirmationCode(String auth) {
		index = 0;
		byte[] bytes = MD5Util.decodeHex(auth);
		// Read order fixes the layout: expiry, user id, signature, parity, 72 bits or 18 hex
		// characters in all.
		int expiry = decodeHex(bytes, EXPIRY_BITS);
		int userId = decodeHex(bytes, USERID_BITS);
		int digSign = decodeHex(bytes, ACTIVATIONHASH_BITS);
		int parity = decodeHex(bytes, PARITY_HEX_BITS);
		int clientParity = generateClientParityHex(auth, AUTH_CODE_VERSION_1);
		CustomLogger.i("ActivationUtil.Class", "confirmation code : " + auth + "  expiry : " + expiry + "  userId : "
				+ userId + "  digsign : " + digSign + "  parity : " + parity + "  clientparity : " + clientParity);

		if (parity != clientParity) {
			CustomLogger.i("decodeConfirmationCode ", "Both parity mismatachwhile decoding the Conf Code!");
			return null;
		}
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("expiry", new Integer(expiry));
		map.put("userId", new Integer(userId));
		map.put("parity", new Integer(parity));
		map.put("serverSign", new Integer(digSign));
		return map;
	}

	/**
	 * Inverse of encodeHex: reads length bits, most significant first, at the static index.
	 * Example: bits 1,0,1 with length 3 give 4 + 1 = 5. Reading past the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int decodeHex(byte[] bytes, int length) {
		int id = 0;
		for (int i = length; i > 0; i--, index++) {
			int currentByte = bytes[index / 8];
			long temp1 = 1;
			temp1 <<= (8 - index % 8 - 1);
			if ((currentByte & temp1) != 0) {
				id += (1 << (i - 1));
			}
		}
		return id;
	}

	public static String generateARC(int device, int daysDiff, int random, long userId, long pkgId,
			boolean isUserSelectPkg) {

		byte[] bytes = null;

		// A userId of -1 marks a first activation, packing the device hash into 5 bytes; otherwise
		// the user id goes into 6.
		if (userId == -1) {
			bytes = new byte[5];
		} else {
			bytes = new byte[6];
		}
		// This local shadows the static decode cursor, so encoding leaves decoding state
		// untouched.
		int index = 0;
		index = encodeHex(bytes, index, RANDOM_BITS, random);
		index = encodeHex(bytes, index, TIME_BITS, daysDiff);

		if (userId == -1) {
			CustomLogger.i("ActivationUtil.Class", "first time activation");
			index = encodeHex(bytes, index, UCID_BITS, device);
			System.out.println("ActivationUtil : device = " + device);
		} else {
			CustomLogger.i("ActivationUtil.Class", "second time activation");
			index = encodeHex(bytes, index, USERID_BITS, (int) userId);
		}

		String activationReqCode = batodec(bytes, (userId == -1) ? false : true);
		CustomLogger.i("ActivationUtil.Class", "activation code without parity : " + activationReqCode);

		// The check digit covers only the decimal field digits, before package or board digits are
		// appended.
		int parity = getModuloValue(true, activationReqCode);
		System.out.println("ActivationUtil : Parity = " + parity);

		activationReqCode += parity;
		CustomLogger.i("ActivationUtil.Class", "activation code with parity : " + activationReqCode);

		if (isUserSelectPkg) {

			if (pkgId != -1) {
				activationReqCode = activationReqCode + pkgId;
				CustomLogger.i("ActivationUtil.Class", "activation code with pkId : " + activationReqCode);

				if (IconceptModel.selectedBoard != null && IconceptModel.selectedBoard.id != -1) {
					long boardId = IconceptModel.selectedBoard.id;
					// Counts the decimal digits of the board id: 1234 gives 4, 7 gives 1.
					int noOfDigit = 1;
					while (true) {
						boardId = boardId / 10;
						if (boardId == 0) {
							break;
						} else {
							noOfDigit++;
						}
					}

					if (boardId != -1) {

						// single-digit board ids are padded to two digits
						if (noOfDigit == 1) {
							activationReqCode = activationReqCode + 0 + IconceptModel.selectedBoard.id;
							CustomLogger.i("ActivationUtil.Class", "activation code with boardId : " + activationReqCode);
						}

						else {
							activationReqCode = activationReqCode + IconceptModel.selectedBoard.id;
							CustomLogger.i("ActivationUtil.Class", "activation code with boardId : " + activationReqCode);
						}
					}

				}

			}
		}

		CustomLogger.i("ActivationUtil.Class", "final with TA" + activationReqCode);

		// Final shape: "TA", 11 or 13 digits, one check digit, then package and board digits when
		// selected.
		activationReqCode = "TA" + activationReqCode;
		return activationReqCode;
	}
}
