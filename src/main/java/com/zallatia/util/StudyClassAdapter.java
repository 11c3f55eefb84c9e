/*
 * Lists StudyClass objects, exposing each one's name as the item and its id as the item id.
 * ArrayAdapter.getView fills each row from getItem, so rows show the name.
 */
package com.zallatia.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zallatia.bo.StudyClass;

import java.util.List;

public class StudyClassAdapter extends ArrayAdapter {

	public StudyClassAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public Object getItem(int position) {
		StudyClass sc = (StudyClass)super.getItem(position);
		return sc.name;
	}
	
	@Override
	public long getItemId(int position) {
		StudyClass sc = (StudyClass)super.getItem(position);
		return sc.id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) super.getView(position, convertView, parent);
		// The unit is scaled pixels, the default unit of setTextSize.
		v.setTextSize(20);
		return v;
	}
	
}
