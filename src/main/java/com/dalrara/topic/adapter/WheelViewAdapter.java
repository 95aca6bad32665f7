package com.dalrara.topic.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 */
public interface WheelViewAdapter {
	/**
	 * Gets items count
	 * @return the number of items has in view
	 */
	int getItemsCount();
	
	/**
	 * Returns view for specified item
	 * @param index the item number
	 * @param convertView the old convert view
	 * @param parent the parent view
	 * @return the view for specified item
	 */
	View getItem(int index, View convertView, ViewGroup parent);
	
	/**
	 * Returns view for specified empty item
	 * @param convertView the old convert view
	 * @param parent the parent view
	 * @return the view for specified empty item
	 */
	View getEmptyItem(View convertView, ViewGroup parent);

	/**
	 * Register DataSetObserver for receiving invalidation messages.
	 * @param observer the object that gets notified when the data set changes.
	 */
	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Unregister DataSetObserver from receiving invalidation.
	 * @param observer the object to be unregistered.
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
