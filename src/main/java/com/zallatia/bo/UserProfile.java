/*
 * Holds one user's account and card details plus the syllabi and subscription units tied to them;
 * getSubscriptionsOfId filters the subscriptions list by id.
 */
package com.zallatia.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains User Profile details and ID Card Details of user
 * 
 */
public class UserProfile {

	public String userId;

	public String userName;

	public String password = null;

	public String firstName;

	public String lastName;

	public String mobile;

	public String emailId;

	public String userType;

	public String sessionId;

	public String deviceId;

	public String studyClassId;

	public String cardIdInServer = "1";

	public String sdcardId;

	public boolean locked = false;

	public String path = null;

	public List<UserProfile> externalProfile = new ArrayList<UserProfile>();

	public List<Syllabus> syllabi = new ArrayList<Syllabus>();

	public List<SubscribableUnit> subscriptions = new ArrayList<SubscribableUnit>();

	public List<SubscribableUnit> userSubscriptions = new ArrayList<SubscribableUnit>();

	public boolean syllabusAssigned = false;

	public String profileXML = null;

	public List<SubscribableUnit> getSubscriptionsOfId(String subscribableUnitId) {
		// A null id gives null. Otherwise each subscription whose numeric id, turned into text,
		// equals the argument is collected, so "12" matches an id of 12, and no match gives an
		// empty list rather than null.
		List<SubscribableUnit> result = null;
		if (subscribableUnitId == null) {
			result = null;
		} else {
			result = new ArrayList<SubscribableUnit>();
			for (SubscribableUnit subscription : subscriptions) {
				if (subscribableUnitId.equals("" + subscription.id)) {
					result.add(subscription);
				}
			}
		}

		return result;
	}
}
