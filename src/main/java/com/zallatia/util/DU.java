package com.zallatia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Texts use the device time zone and ASCII digits; the default pattern is the one
 * of the profile's startDate and endDate attributes.
 */
public class DU {

	private static final String DEFAULT_PATTERN = "dd/MM/yyyy-HH:mm:ss";

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	public static Date parse(String text, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern, Locale.US).parse(text);
	}

	public static Date parse(String text) throws ParseException {
		return parse(text, DEFAULT_PATTERN);
	}

	/**
	 * @param seconds seconds since the epoch, as the StudyPlan table stores them
	 */
	public static Date parse(long seconds) {
		return new Date(seconds * 1000);
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static String format(Date date) {
		return format(date, DEFAULT_PATTERN);
	}

	/**
	 * Calendar days from b to a: the day of a minus the day of b, times of day ignored. Negative
	 * when a falls on an earlier day than b.
	 */
	public static int getDifferenceDays(Date a, Date b) {
		long days = Math.round((startOfDay(a) - startOfDay(b)) / (double) DAY_MILLIS);
		return (int) days;
	}

	/**
	 * Moves the date by whole calendar days, keeping the time of day.
	 * 
	 * @param forward true adds the days, false goes back by them
	 */
	public static Date addDays(Date date, int days, boolean forward) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, forward ? days : -days);
		return cal.getTime();
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * The day activation codes count from.
	 */
	public static Date getActivationRefDate() {
		try {
			return parse(ActivationUtil.EXPIRY_FROM_DATE);
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long startOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

}
