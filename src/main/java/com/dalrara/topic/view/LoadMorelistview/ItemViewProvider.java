/*
 * Called once per row: convertView is a row view to reuse or null, and data is the row's item.
 */
package com.dalrara.topic.view.LoadMorelistview;

import android.view.View;
import android.view.ViewGroup;

/**
 * Builds the row view of one item for a PagingBaseAdapter (the adapter's getView hands on to it).
 */
public interface ItemViewProvider<T> {
    View onGetView(int position, View convertView, ViewGroup parent, T data);
}
