/*
 * ArrayAdapter over a list of strings that keeps the context and list in fields but leaves row
 * creation to ArrayAdapter's default, showing each string in the given text view resource.
 */
package com.zallatia;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class CustomPopUpAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final ArrayList<String> values;

	public CustomPopUpAdapter(Context context, int textViewResourceId,
			ArrayList<String> tempList) {
		super(context, textViewResourceId, tempList);
		this.context = context;
		this.values = tempList;
		
	}
}
