package com.zallatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallatia.bo.SubscribableUnit;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The date rules the callers of DU rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class DUTest {

	private final TimeZone savedZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	/**
	 * The offline activation screens write startDate/endDate with format(Date); the profile reader
	 * parses them back with "dd/MM/yyyy-HH:mm:ss".
	 */
	@Test
	public void profileDatesWrittenByFormatAreReadBackByTheProfileReader() throws Exception {
		Calendar cal = Calendar.getInstance();
		cal.set(2015, Calendar.MARCH, 7, 18, 5, 9);
		cal.set(Calendar.MILLISECOND, 0);
		Date start = cal.getTime();
		Date end = DU.addDays(start, 30, true);

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element su = doc.createElement("subscribableUnit");
		su.setAttribute("id", "12");
		su.setAttribute("startDate", DU.format(start));
		su.setAttribute("endDate", DU.format(end));

		SubscribableUnit unit = IconceptModel.readSubscribableUnit(su);

		assertEquals("07/03/2015-18:05:09", DU.format(start));
		assertEquals(start, unit.startDate);
		assertEquals(end, unit.expiryDate);
	}

	/**
	 * An expiry day count N from a confirmation code becomes a date, is stored as text and must
	 * count back to N (IconceptModel checks the code with that count), across DST changes too.
	 */
	@Test
	public void activationExpiryDaysSurviveTheProfileRoundTrip() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		for (int days : new int[] { 0, 1, 88, 89, 2300, 4095 }) {
			Date expiry = DU.addDays(DU.parse(ActivationUtil.EXPIRY_FROM_DATE), days, true);
			Date stored = DU.parse(DU.format(expiry), "dd/MM/yyyy-HH:mm:ss");
			assertEquals(days, DU.getDifferenceDays(stored, DU.getActivationRefDate()));
		}
		assertEquals("01/01/2009-23:59:59", DU.format(DU.getActivationRefDate()));
	}

	/**
	 * StudyPlan rows keep scheduledDate in seconds.
	 */
	@Test
	public void parseOfALongTakesSeconds() throws Exception {
		Date midnight = DU.parse("15/03/2015", "dd/MM/yyyy");
		long seconds = midnight.getTime() / 1000;
		assertEquals(midnight, DU.parse(seconds));
		assertEquals("15-03-2015", DU.format(DU.parse(seconds), "dd-MM-yyyy"));
	}

	/**
	 * Whole calendar days a - b, also over a month and a year end; an expiry earlier today still
	 * counts as valid (>= 0), one yesterday does not.
	 */
	@Test
	public void differenceDaysCountsCalendarDaysOverMonthEnds() throws Exception {
		String p = "dd/MM/yyyy-HH:mm:ss";
		assertEquals(1, DU.getDifferenceDays(DU.parse("01/02/2015-00:30:00", p), DU.parse("31/01/2015-23:30:00", p)));
		assertEquals(-1, DU.getDifferenceDays(DU.parse("31/01/2015-23:30:00", p), DU.parse("01/02/2015-00:30:00", p)));
		assertEquals(1, DU.getDifferenceDays(DU.parse("01/03/2015-08:00:00", p), DU.parse("28/02/2015-20:00:00", p)));
		assertEquals(2, DU.getDifferenceDays(DU.parse("01/03/2016-08:00:00", p), DU.parse("28/02/2016-20:00:00", p)));
		assertEquals(31, DU.getDifferenceDays(DU.parse("01/01/2016-00:00:00", p), DU.parse("01/12/2015-23:59:59", p)));
		assertEquals(0, DU.getDifferenceDays(DU.parse("30/04/2015-00:00:01", p), DU.parse("30/04/2015-23:59:59", p)));

		Date now = DU.now();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		assertTrue(DU.getDifferenceDays(cal.getTime(), now) >= 0);
		assertFalse(DU.getDifferenceDays(DU.addDays(cal.getTime(), 1, false), now) >= 0);
	}

	@Test
	public void emailValidatorAcceptsAddressesOnly() {
		assertTrue(EmailValidator.isValidEmail("demo@sample-school.example"));
		assertTrue(EmailValidator.isValidEmail("first.last+tag@mail.example.org"));
		assertFalse(EmailValidator.isValidEmail(null));
		assertFalse(EmailValidator.isValidEmail(""));
		assertFalse(EmailValidator.isValidEmail("no-at-sign.example"));
		assertFalse(EmailValidator.isValidEmail("two@@example.org"));
		assertFalse(EmailValidator.isValidEmail("user@host"));
	}

}
