/*
 * Adapter for a list of slide names that inflates a fresh custom_list row for each position and
 * gives the row matching IconceptModel.currentSlideName the active-slide background, the others
 * the normal one.
 */
package com.zallatia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zallatia.model.IconceptModel;

public class CustomAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final String[] values;

	public CustomAdapter(Context context, int textViewResourceId,
			String[] objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.values = objects;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.custom_list, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.listText);
		textView.setBackgroundResource(R.drawable.bgforactiveslide);	
		textView.setText(values[position]);
		// highlight the row of the slide that is currently shown
		if (values[position]==IconceptModel.currentSlideName || values[position].trim().equals(IconceptModel.currentSlideName.trim())) {
			textView.setBackgroundResource(R.drawable.bgforactiveslide);
		} else {
			textView.setBackgroundResource(R.drawable.bgforslide);
		}
		return rowView;
	}
}
