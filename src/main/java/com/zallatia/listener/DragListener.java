package com.zallatia.listener;

import android.view.View;
import android.widget.ListView;

/**
 * This class provides an interface type to implement when handling drag events on a DraggableListView.
 * 
 *
 */
public interface DragListener{
	
	/**
	 * This method is implemented by the user to handle on drag events
	 * 
	 * @param x				horizontal coordinate of the touch event
	 * @param y				vertical coordinate of the touch event
	 * @param listView		current list view
	 */
	public void onDrag(int x, int y, ListView listView);
	
	/**
	 * This method is implemented by the user to handle on start drag events
	 * 
	 * @param itemView		current list item view being dragged
	 */
	public void onStartDrag(View itemView);
	
	/**
	 * This method is implemented by the user to handle on stop drag events
	 * 
	 * @param itemView		current list item view being dragged
	 */
	public void onStopDrag(View itemView);
}
