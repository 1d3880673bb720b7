/*
 * Contract through which a wheel view gets its item count, a view per index or for an empty slot
 * (each given a convertView to reuse), and registers DataSetObserver listeners.
 */
package com.brivanix.kuaiya.ui.view.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	int getItemsCount();

	View getItemView(int index, View convertView, ViewGroup parent);

	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);

	View getEmptyItemView(View convertView, ViewGroup parent);

}
