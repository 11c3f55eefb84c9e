/*
 * Adapts a list of NextTool objects to list rows that show each tool's name, and uses the tool's
 * id as the row id.
 */
package com.zallatia.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zallatia.R;
import com.zallatia.bo.NextTool;

import java.util.List;

public class NextToolsAdapter extends ArrayAdapter{
	
	List<NextTool> nextTools = null;
	LayoutInflater inflater = null;
	
	public NextToolsAdapter(Context context, int textViewResourceId, List<NextTool> objects) {
		super(context, textViewResourceId, objects);
		nextTools = objects; 
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the name rather than the NextTool itself, so callers of getItem receive a
		// String, and getView's cast relies on that.
		NextTool nextTool = (NextTool)super.getItem(position);
		return nextTool.getName();
	}
	
	@Override
	public long getItemId(int position) {
		NextTool nextTool = (NextTool)super.getItem(position);
		return nextTool.getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		// Reuses a recycled row when one is given and inflates gen_custom_list_row only otherwise.
		if(convertView == null)
            vi = inflater.inflate(R.layout.gen_custom_list_row, null);
		
		TextView title = (TextView)vi.findViewById(R.id.title); // title
        title.setTextSize(IconceptUtil.pixelsToSp(getContext(), 18.0f));
        title.setText((String) getItem(position));
		return vi;
	}
	
}
