/*
 * Keeps the rows in items. Each change method edits the list and then calls notifyDataSetChanged,
 * which tells the list view, or the HeaderAdapter a PagingGridView wraps it in, to lay out again.
 */
package com.dalrara.topic.view.LoadMorelistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a PagingListView / PagingGridView: holds the rows of the pages loaded so far. Row
 * views come from an ItemViewProvider, or from a subclass's own getView. The row id is the
 * position.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PagingBaseAdapter extends BaseAdapter {
    /** The rows; a subclass may hand it a list of its own row type. */
    protected List items = new ArrayList<Object>();
    private ItemViewProvider provider;

    public PagingBaseAdapter() {
    }

    public PagingBaseAdapter(ItemViewProvider provider) {
        this.provider = provider;
    }

    /** Rows kept in the caller's list, whose subclass draws them. */
    public PagingBaseAdapter(List<?> items) {
        // The caller's list itself is kept, not a copy, so the caller's later edits show after a
        // notify.
        this.items = items;
    }

    public List getItems() {
        return items;
    }

    /**
     * Appends the rows of a page that arrived.
     */
    public void addMoreItems(List<?> newItems) {
        // PagingGridView calls this only with a non-null list, since addAll throws on null.
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Inserts one row at index.
     */
    public void addMoreItem(int index, Object item) {
        items.add(index, item);
        notifyDataSetChanged();
    }

    /**
     * Removes one row and returns the number of rows left.
     */
    public int removeItem(Object item) {
        // Removes the first element equal to item; if none is equal, nothing changes but the rows
        // are still refreshed.
        items.remove(item);
        notifyDataSetChanged();
        return items.size();
    }

    public void removeAllItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so a row's id shifts when rows before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return provider.onGetView(position, convertView, parent, getItem(position));
    }
}
