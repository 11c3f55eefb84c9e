package com.zallatia.listener;

/**
 * This class provides an interface type to implement when handling slide changes.
 * 
 *
 */
public interface SlideNameListener {

   /**
     * This method is implemented by the user to handle the current slide position.
     *
     * @param position	index of the current visible slide
     */
    public void slidePostion(int position);
}
