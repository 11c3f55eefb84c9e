/*
 * Adapts calendar items into week-view rows showing the lesson name, syllabus name, a Completed or
 * Scheduled status, a checkbox and the item's colour as background. Rows are recycled through a
 * WeekViewListHolder kept in the view's tag. The checkbox keeps IconceptModel.selectedWeekItems,
 * keyed by item id, in step with what the user ticks.
 */
package com.zallatia.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallatia.R;
import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.bo.WeekViewListHolder;
import com.zallatia.model.IconceptModel;

import java.util.List;

public class CustomWeekListView extends ArrayAdapter<CalenderItemDetail> {
	
	private LayoutInflater inflater = null;
	List<CalenderItemDetail> calenderItemDetails = null;
	Context context;
	
	public CustomWeekListView(Context context, int textViewResourceId,
			List<CalenderItemDetail> itemsList) {
		super(context, textViewResourceId, itemsList);
		this.calenderItemDetails = itemsList;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalenderItemDetail calenderItemDetail = getItem(position);
		
		CheckBox checkBox;
		TextView lessonText;
		TextView syllabusText;
		TextView statusText;
		LinearLayout relLayout;

		// Inflates and wires a row only when no recycled view is offered. The click listener is
		// set once and reads its item from the checkbox tag, which every call refreshes, so a
		// reused row acts on its current item.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.week_custom_list, null);
			checkBox = (CheckBox) convertView
					.findViewById(R.id.weekview_checkbox);
			lessonText = (TextView) convertView
					.findViewById(R.id.week_lesson_name);
			relLayout = (LinearLayout) convertView
					.findViewById(R.id.week_rel_layout);
			if (calenderItemDetail.getIsCompleted().equals("true")) {
				lessonText.setPaintFlags(lessonText.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}
			syllabusText = (TextView) convertView
					.findViewById(R.id.week_syllabus_name);
			
			statusText = (TextView) convertView
					.findViewById(R.id.week_status_name);
			
			checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					 CalenderItemDetail calenderItemDetail = (CalenderItemDetail)checkBox.getTag(); 
					  calenderItemDetail.setChecked(checkBox.isChecked());
					  // Ticked items are added to the shared week selection map; unticking removes
					  // the id, and an id that was never added is left alone.
					  if (checkBox.isChecked()) {
						  calenderItemDetail.setChecked(checkBox.isChecked());
						  IconceptModel.selectedWeekItems.put(calenderItemDetail.getId(),calenderItemDetail);
					  } else {
						  if (IconceptModel.selectedWeekItems.containsKey(calenderItemDetail.getId())) {
							  IconceptModel.selectedWeekItems.remove(calenderItemDetail.getId());
						  }
					  }
					
				}
			});
			convertView.setTag(new WeekViewListHolder(checkBox, lessonText,syllabusText,statusText, relLayout));
			
		} else{
			WeekViewListHolder listHolder = (WeekViewListHolder)convertView.getTag();
			checkBox = listHolder.getCheckBox();
			lessonText = listHolder.getLessonText();
			syllabusText = listHolder.getSyllabusText();
			statusText = listHolder.getStatusText();
			relLayout = listHolder.getLayout();
		}
		// getIsCompleted() must not return null. Since & binds tighter than |, the else branch
		// evaluates as (flags & ~STRIKE_THRU) | LINEAR_TEXT, which clears any strike-through left
		// on a recycled row.
		if (calenderItemDetail.getIsCompleted().equals("true")) {
			lessonText.setPaintFlags(lessonText.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			lessonText.setPaintFlags(lessonText.getPaintFlags()
					& ~Paint.STRIKE_THRU_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
		}
		
		checkBox.setChecked(calenderItemDetail.isChecked());
		checkBox.setTag(calenderItemDetail);
		lessonText.setText(calenderItemDetail.getItemName());
		
		// getSyllabusOfId must find a syllabus for the item's id, because its name is read without
		// a check.
		syllabusText.setText(IconceptModel.getSyllabusOfId(
				calenderItemDetail.getSyllabusId()).name);
		// The status label comes from the same "true" string that drives the strike-through.
		statusText.setText(calenderItemDetail.getIsCompleted().equals("true")?"Completed":"Scheduled");
		

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Color.rgb(255, 128, 192)));
		// The stored "0x..." colour becomes "#..." for Color.parseColor, e.g. "0x3366CC" becomes
		// "#3366CC"; an unreadable string throws. Pressed rows show a fixed pink.
		states.addState(new int[] {},
				new ColorDrawable(Color.parseColor(calenderItemDetail.getColor().replace("0x", "#"))));
		relLayout.setBackgroundDrawable(states);

		return convertView;
		
		
		
	}

}
