package com.zallatia.fb;

/**
 * The Facebook user as read from the profile keys first_name, last_name, name, id and gender.
 */
public class FBUser {

	private String firstName;
	private String lastName;
	private String name;
	private String id;
	private String gender;

	public FBUser() {
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
}
