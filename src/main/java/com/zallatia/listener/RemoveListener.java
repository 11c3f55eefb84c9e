package com.zallatia.listener;

/**
 * This class provides an interface type to implement when handling remove events on a DraggableListView.
 * 
 *
 */
public interface RemoveListener {
	
	/**
	 * This method is implemented by the user to handle remove operations.
	 * 
	 * @param position	index of the element being removed
	 */
	public void onRemove(int position);
}
