/*
 * Callback for a selected drawer item, given a section and a drawer type.
 */
package com.zallatia.listener;

public interface FragmentDrawerListener {
    public void onDrawerItemSelected(int sectionName,int drawerType);
}
