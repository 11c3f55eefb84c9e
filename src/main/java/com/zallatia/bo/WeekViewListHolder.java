/*
 * Holds the five views of one week-view list row: a check box, the lesson, syllabus and status
 * text views, and the row's layout. The constructor fills all of them at once, and each can later
 * be read or swapped through its own getter and setter; the class does no work on the views
 * itself.
 */
package com.zallatia.bo;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WeekViewListHolder {

	private CheckBox checkBox;
	private TextView lessonText;
	private TextView syllabusText;
	private TextView statusText;
	private LinearLayout layout;

	public WeekViewListHolder(CheckBox checkBox , TextView lessonText , TextView syllabusText , TextView statusText , LinearLayout layout) {
		this.checkBox = checkBox;
		this.lessonText = lessonText;
		this.syllabusText = syllabusText;
		this.statusText = statusText;
		this.layout = layout;
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}

	public TextView getLessonText() {
		return lessonText;
	}

	public void setLessonText(TextView lessonText) {
		this.lessonText = lessonText;
	}

	public TextView getSyllabusText() {
		return syllabusText;
	}

	public void setSyllabusText(TextView syllabusText) {
		this.syllabusText = syllabusText;
	}

	public TextView getStatusText() {
		return statusText;
	}

	public void setStatusText(TextView statusText) {
		this.statusText = statusText;
	}

	public LinearLayout getLayout() {
		return layout;
	}

	public void setLayout(LinearLayout layout) {
		this.layout = layout;
	}

}
