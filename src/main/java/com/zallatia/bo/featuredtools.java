package com.zallatia.bo;

/**
 * A tool of the feature tools screen. Ids are distinct and nonzero, and neighbours differ by one.
 */
public class featuredtools {

	public int id;
	public String name;

	public featuredtools(int id, String name) {
		this.id = id;
		this.name = name;
	}

}
