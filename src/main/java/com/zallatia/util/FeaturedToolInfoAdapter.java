/*
 * Binds a list of featuretool objects to grid cells. ArrayAdapter keeps the list and getItem's
 * position lookup, and getView writes each tool's bitmap and name into a featured_tool_item cell.
 * When the grid offers a recycled cell, getView reuses it instead of inflating a new one.
 */
package com.zallatia.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallatia.R;
import com.zallatia.bo.featuretool;

import java.util.List;

/**
 * Grid adapter of the feature tools popup: one cell per tool with its icon and name.
 */
public class FeaturedToolInfoAdapter extends ArrayAdapter<featuretool> {

	LayoutInflater inflater = null;

	public FeaturedToolInfoAdapter(Context context, List<featuretool> objects) {
		super(context, R.layout.featured_tool_item, objects);
		// Fetched once here so that getView can inflate cells without looking up the service on
		// every call.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Only a missing cell is inflated. A recycled cell already has both child views, and both
		// are overwritten below, so no earlier tool's icon or name stays on screen.
		if (convertView == null)
			vi = inflater.inflate(R.layout.featured_tool_item, parent, false);
		featuretool tool = getItem(position);
		ImageView icon = (ImageView) vi.findViewById(R.id.featured_tool_icon);
		icon.setImageBitmap(tool.getImage());
		TextView name = (TextView) vi.findViewById(R.id.featured_tool_name);
		name.setText(tool.getName());
		return vi;
	}

}
