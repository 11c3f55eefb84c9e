package com.zallatia.bo;

import android.graphics.Bitmap;

/**
 * A next tool: either a catalogue entry (id, name and SWF file name) or a grid cell (image and
 * title).
 */
public class NextTool {

	private int id;
	private String name;
	private String fileName;
	private Bitmap image;

	public NextTool(int id, String name, String fileName) {
		this.id = id;
		this.name = name;
		this.fileName = fileName;
	}

	public NextTool(Bitmap image, String title) {
		this.image = image;
		this.name = title;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Null for catalogue entries.
	 */
	public Bitmap getImage() {
		return image;
	}

}
