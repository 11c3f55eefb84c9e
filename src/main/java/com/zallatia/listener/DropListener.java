package com.zallatia.listener;

/**
 * This class provides an interface type to implement when handling drag events on a DraggableListView.
 * 
 *
 */
public interface DropListener {
	
	/**
	 * This method is implemented by the user to handle swap operations.
	 * 
	 * @param fromPosition	position of the starting index
	 * @param toPosition	position of the target index
	 */
	public void onDrop(int fromPosition, int toPosition);
}
