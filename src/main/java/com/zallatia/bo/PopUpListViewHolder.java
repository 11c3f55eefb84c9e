/*
 * Holds the three views of one calendar popup row. They are set once in the constructor, have no
 * setters, and are only read afterwards, so the row's views are not looked up again.
 */
package com.zallatia.bo;

import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Keeps references to one calendar popup row's text, checkbox and layout.
 */
public class PopUpListViewHolder {

	private TextView textView;
	private CheckBox checkBox;
	private RelativeLayout layout;

	public PopUpListViewHolder(TextView textView , CheckBox checkBox , RelativeLayout layout) {
		this.textView = textView;
		this.checkBox = checkBox;
		this.layout = layout;
	}

	public TextView getTextView() {
		return textView;
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public RelativeLayout getLayout() {
		return layout;
	}

}
