/*
 * Declares the one method each tab implements for the menu's Refresh.
 */
package com.pelrotro.activitytofragment;

/**
 * What every tab offers to the options menu's Refresh.
 */
public interface Aggiornabile {
    public void onRefresh();
}
