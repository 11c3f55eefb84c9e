/*
 * Checks a string against one email pattern, which is compiled once and shared by every call.
 */
package com.zallatia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailValidator {

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * Null or empty gives false.
	 */
	public static boolean isValidEmail(String email) {
		boolean validStat = false;

		if (email != null && !email.equals("")) {
			Matcher matcher = EMAIL_PATTERN.matcher(email);
			if (matcher.matches()) {
				validStat = true;
			}
		}

		return validStat;
	}

}
