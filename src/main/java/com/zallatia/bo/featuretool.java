package com.zallatia.bo;

import android.graphics.Bitmap;

/**
 * A feature tool: either a catalogue entry (id and name) or a grid cell (image and title). The
 * name is handed back as the very String given, because callers compare it with ==.
 */
public class featuretool {

	private int id;
	private String name;
	private Bitmap image;

	public featuretool(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public featuretool(Bitmap image, String title) {
		this.image = image;
		this.name = title;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null for catalogue entries.
	 */
	public Bitmap getImage() {
		return image;
	}

}
