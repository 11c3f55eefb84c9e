/*
 * Binds a list of NextTool objects to next_tool_item grid cells. ArrayAdapter holds the list and
 * the lookup by position, while getView fills a new or recycled cell with the tool's bitmap and
 * name.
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
import com.zallatia.bo.NextTool;

import java.util.List;

/**
 * Grid adapter of the Next Tools screen: one cell per tool with its icon and name.
 */
public class NextToolInfoAdapter extends ArrayAdapter<NextTool> {

	LayoutInflater inflater = null;

	public NextToolInfoAdapter(Context context, List<NextTool> objects) {
		super(context, R.layout.next_tool_item, objects);
		// Kept in a field so that getView can inflate cells without a service lookup on every
		// call.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A cell is inflated only when none is handed in. For a recycled cell, both the icon and
		// the name are replaced below, so nothing from the tool shown before is left.
		if (convertView == null)
			vi = inflater.inflate(R.layout.next_tool_item, parent, false);
		NextTool tool = getItem(position);
		ImageView icon = (ImageView) vi.findViewById(R.id.next_tool_icon);
		icon.setImageBitmap(tool.getImage());
		TextView name = (TextView) vi.findViewById(R.id.next_tool_name);
		name.setText(tool.getName());
		return vi;
	}

}
