/*
 * Adapts calendar items into popup list rows, each showing the item name, a checkbox and a
 * background in the item's own colour. Rows are recycled through a PopUpListViewHolder kept in the
 * view's tag. The checkbox keeps IconceptModel.selectedItems, keyed by item id, in step with what
 * the user ticks.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallatia.R;
import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.bo.PopUpListViewHolder;
import com.zallatia.model.IconceptModel;

import java.util.List;

public class CustomCalenderListview extends ArrayAdapter<CalenderItemDetail> {
	private LayoutInflater inflater = null;
	List<CalenderItemDetail> calenderItemDetails = null;
	Context context;
	public CustomCalenderListview(Context context, int textViewResourceId,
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
		CheckBox cBox;
		TextView textViewItem;
		RelativeLayout relLayout;

		// Inflates and wires a row only when no recycled view is offered. The click listener is
		// set once here and finds its item through the checkbox tag, which every call refreshes,
		// so a reused row acts on its current item.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.custom_calender_popup_listview, null);
			textViewItem = (TextView) convertView
					.findViewById(R.id.popup_item_text);
			if (calenderItemDetail.getIsCompleted().equals("true")) {
				textViewItem.setPaintFlags(textViewItem.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}
			cBox = (CheckBox) convertView
					.findViewById(R.id.popup_item_checkBox);
			relLayout = (RelativeLayout) convertView
					.findViewById(R.id.pop_rel_layout);
			convertView.setTag(new PopUpListViewHolder(textViewItem, cBox, relLayout));
			cBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					 CalenderItemDetail calenderItemDetail = (CalenderItemDetail)checkBox.getTag(); 
					  calenderItemDetail.setChecked(checkBox.isChecked());
					  // Ticked items are added to the shared selection map; unticking removes the
					  // id, and an id that was never added is left alone.
					  if (checkBox.isChecked()) {
						  calenderItemDetail.setChecked(checkBox.isChecked());
						  IconceptModel.selectedItems.put(calenderItemDetail.getId(),calenderItemDetail);
					  } else {
						  if (IconceptModel.selectedItems.containsKey(calenderItemDetail.getId())) {
							  IconceptModel.selectedItems.remove(calenderItemDetail.getId());
						  }
					  }
					
				}
			});

		}else {
			PopUpListViewHolder listViewHolder = (PopUpListViewHolder)convertView.getTag();
			cBox = listViewHolder.getCheckBox();
			textViewItem = listViewHolder.getTextView();
			relLayout = listViewHolder.getLayout();
		}
		
		// getIsCompleted() must not return null. The strike-through is cleared for open items
		// because a recycled row may still carry it from a completed one.
		if (calenderItemDetail.getIsCompleted().equals("true")) {
			textViewItem.setPaintFlags(textViewItem.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			textViewItem.setPaintFlags((textViewItem.getPaintFlags()
					& ~Paint.STRIKE_THRU_TEXT_FLAG) | Paint.LINEAR_TEXT_FLAG);
		}
		cBox.setChecked(calenderItemDetail.isChecked());
		cBox.setTag(calenderItemDetail);
		textViewItem.setText(calenderItemDetail.getItemName());
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },new ColorDrawable(Color.rgb(255, 128, 192)));
		// The item colour is stored as "0x..." and rewritten to "#..." for Color.parseColor, e.g.
		// "0xFF8800" becomes "#FF8800"; a string that parseColor cannot read throws. Pressed rows
		// show a fixed pink.
		states.addState(new int[] {},
				new ColorDrawable(Color.parseColor(calenderItemDetail.getColor().replace("0x", "#"))));
		relLayout.setBackgroundDrawable(states);

		return convertView;

	}
}
