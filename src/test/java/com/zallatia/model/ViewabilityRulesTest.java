/*
 * Sets up unit 519 as both the user's profile subscription and the package covering syllabus 2001,
 * then asks IconceptModel.isViewableContentSection whether a section may be opened. Each test
 * changes one input (the subscription's end date, the user's email, the package's section list or
 * which packages cover the syllabus) and checks the answer. All this state is static in
 * IconceptModel, so tearDown clears the profile, subscriptions and syllabus map and restores the
 * context.
 */
package com.zallatia.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallatia.bo.ContentSection;
import com.zallatia.bo.SubscribableUnit;
import com.zallatia.bo.Syllabus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * IconceptModel.isViewableContentSection, the check ContentSectionActivity makes before the
 * player: the user's subscription must not have expired (a guest's never does), and its package
 * must hold all content or list the section.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewabilityRulesTest {

	/**
	 * End dates in the profile's day/month/year-time format, one far ahead of now and one already
	 * passed.
	 */
	private static final String FUTURE = "31/12/2099-23:59:59";
	private static final String PAST = "31/12/2020-23:59:59";

	/**
	 * Syllabus 2001 matches the key used in the subscription maps; section 3001 is the one a
	 * package can list, 3002 is never listed.
	 */
	private final Syllabus maths = new Syllabus();
	private final ContentSection listed = new ContentSection();
	private final ContentSection other = new ContentSection();
	private Context savedContext;

	@Before
	public void setUp() {
		// The model needs a context for the check; the previous one is kept and put back in
		// tearDown.
		savedContext = IconceptModel.context;
		IconceptModel.context = RuntimeEnvironment.getApplication();
		maths.id = 2001;
		listed.id = 3001;
		other.id = 3002;
	}

	@After
	public void tearDown() {
		IconceptModel.clearUserProfile();
		IconceptModel.subscriptions.clear();
		IconceptModel.syllabiSubscriptionsMap.clear();
		IconceptModel.guestEmailId = "";
		IconceptModel.context = savedContext;
	}

	/** The user's profile holding unit 519 until the given date. */
	private static void profile(String emailId, String endDate) throws Exception {
		// Each call replaces the whole profile, so the tests switch end date or email by calling
		// this again.
		IconceptModel.setUserProfile("<userProfile id=\"1001\" emailId=\"" + emailId + "\" deviceId=\"d\">"
				+ "<subscribableUnit id=\"519\" name=\"Class 8\" type=\"Paid\" startDate=\"01/01/2020-00:00:00\" endDate=\""
				+ endDate + "\"/></userProfile>");
	}

	/** Package 519 for syllabus 2001, as its loader holds it once the signature check passed. */
	private static void subscribe(boolean hasAllContent, String... sections) {
		SubscribableUnit unit = new SubscribableUnit();
		unit.id = 519;
		unit.hasAllContent = hasAllContent;
		// Allowed sections are keyed by the syllabus id as a string, the same key used for
		// syllabiSubscriptionsMap.
		unit.allowedSectionsMap.put("2001", new ArrayList<String>(Arrays.asList(sections)));
		IconceptModel.subscriptions.add(unit);
		// Maps the syllabus to the packages covering it; the check needs a package here that the
		// profile also holds.
		IconceptModel.syllabiSubscriptionsMap.put("2001", new ArrayList<String>(Arrays.asList("519")));
	}

	@Test
	public void anExpiredSubscriptionOpensNothingExceptForTheGuest() throws Exception {
		subscribe(true);
		profile("asha@example.org", FUTURE);
		assertTrue(IconceptModel.isViewableContentSection(maths, listed));

		profile("asha@example.org", PAST);
		assertFalse(IconceptModel.isViewableContentSection(maths, listed));

		// With the guest's email the same expired date still opens the section.
		profile("demo@sample-school.example", PAST);
		assertTrue(IconceptModel.isViewableContentSection(maths, listed));
	}

	@Test
	public void withoutAllContentOnlyThePackagesSectionsOpen() throws Exception {
		subscribe(false, "3001");
		profile("asha@example.org", FUTURE);
		assertTrue(IconceptModel.isViewableContentSection(maths, listed));
		// 3002 is absent from the package's list and hasAllContent is false, so it stays closed.
		assertFalse(IconceptModel.isViewableContentSection(maths, other));
	}

	@Test
	public void onlyAPackageTheUserHoldsCounts() throws Exception {
		subscribe(true);
		// another package covers the syllabus, but the user holds only 519
		IconceptModel.syllabiSubscriptionsMap.put("2001", new ArrayList<String>(Arrays.asList("520")));
		profile("asha@example.org", FUTURE);
		assertFalse(IconceptModel.isViewableContentSection(maths, listed));

		// The check reads the map on every call, so adding 519 to the list the map already holds
		// makes the section viewable without reloading anything.
		IconceptModel.syllabiSubscriptionsMap.get("2001").add("519");
		assertTrue(IconceptModel.isViewableContentSection(maths, listed));
	}
}
