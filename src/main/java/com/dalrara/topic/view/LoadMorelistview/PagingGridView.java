/*
 * Adds paging and header rows to a GridView. init installs the grid's own scroll listener, which
 * forwards to the screen's listener and asks the Pagingable for more when the last cell shows.
 * isLoading then blocks further requests until onDataLoaded, or one of its aliases, records the
 * page, moves the rows into the PagingBaseAdapter and advances page. setAdapter wraps the given
 * adapter in HeaderAdapter, which turns each header into a row of cells: the header's frame first,
 * then Filler views.
 */
package com.dalrara.topic.view.LoadMorelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The GridView counterpart of PagingListView, which can also take header views. A header takes a
 * whole row: its cell spans the grid's width and the other cells of that row are empty, so with n
 * columns and one header the first item sits at adapter position n (getAdapter() is that wrapping
 * adapter; row ids are the item's own positions). The adapter must be a PagingBaseAdapter.
 */
public class PagingGridView extends GridView {

    public interface Pagingable extends PagingListView.Pagingable {
    }

    /**
     * Set when a load is requested and cleared only by onDataLoaded and setIsLoading; while it
     * stays true, no further load is requested.
     */
    private boolean isLoading;
    /**
     * Starts false, so no load is requested until setHasMoreItems(true) or a page arrives saying
     * more exist.
     */
    private boolean hasMoreItems;
    private int page = 1;
    private Pagingable pagingableListener;
    // set from the super constructor through setNumColumns, so these have no initializer
    private int numColumns;
    /**
     * Null before setAdapter, which is why addHeaderView and setNumColumns check it.
     */
    private HeaderAdapter headerAdapter;
    /**
     * Kept in the order added; header i fills adapter positions i*columns() up to
     * (i+1)*columns()-1.
     */
    private final List<Header> headers = new ArrayList<Header>();
    /**
     * Null when the adapter set is not a PagingBaseAdapter; onDataLoaded then only updates the
     * flags.
     */
    private PagingBaseAdapter pagingAdapter;
    private OnScrollListener onScrollListener;

    public PagingGridView(Context context) {
        super(context);
        init();
    }

    public PagingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // super is called because this class's override only stores a listener instead of
        // installing it.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // Example: first visible 12, 8 visible and 20 in all gives 20 ≥ 20, so a load is
                // requested; header cells and fillers count toward all three numbers.
                if (hasMoreItems && !isLoading && pagingableListener != null
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Set before the call, so a listener that delivers its page at once through
                    // onDataLoaded ends with isLoading false.
                    isLoading = true;
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    /** The screen's own scroll listener hears the scrolls too; paging goes on. */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /**
     * Adds a row above the items. data is what getAdapter().getItem returns for it.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        Header header = new Header();
        header.frame = new FullWidthFrame(getContext());
        header.frame.addView(v);
        header.data = data;
        header.isSelectable = isSelectable;
        headers.add(header);
        // Before setAdapter there is nothing to notify; the HeaderAdapter reads headers directly
        // once it is made.
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    public void addHeaderView(View v) {
        addHeaderView(v, null, false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        pagingAdapter = adapter instanceof PagingBaseAdapter ? (PagingBaseAdapter) adapter : null;
        // headers belongs to the grid, not to the wrapper, so headers added before or between
        // setAdapter calls still show.
        headerAdapter = new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Each header row takes columns() cells, so the cell count changes: 2 headers are 6 cells
        // at 3 columns and 8 at 4.
        this.numColumns = numColumns;
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    private int columns() {
        // A count of AUTO_FIT or less falls back to getNumColumns(), floored at 1 so
        // HeaderAdapter's divisions and modulos never use 0 or a negative count.
        return numColumns > 0 ? numColumns : Math.max(1, getNumColumns());
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setIsLoading(boolean isLoading) {
        // Besides onDataLoaded, this is the only way to end the loading state, so that scrolling
        // can request a page again.
        this.isLoading = isLoading;
    }

    /**
     * The number of the page to load next (1 first).
     */
    public int getPage() {
        return page;
    }

    public int getCurrentPage() {
        return getPage();
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * A page arrived (newItems null: none did): page 1 replaces the items, later pages are
     * appended and the page number advances. Ends the loading state and sets whether more pages
     * exist.
     */
    public void onDataLoaded(boolean hasMoreItems, List<?> newItems) {
        this.hasMoreItems = hasMoreItems;
        isLoading = false;
        if (pagingAdapter == null) {
            return; // an adapter of the screen's own keeps its rows itself
        }
        if (page == 1) {
            // Page 1 clears the rows even when newItems is null.
            pagingAdapter.removeAllItems();
        }
        if (newItems != null) {
            pagingAdapter.addMoreItems(newItems);
            // Example: page 1 with 20 rows replaces the rows and moves to page 2, and page 2 then
            // appends; a null list leaves the page number as it was.
            page++;
        }
    }

    public void onFinishLoading(boolean hasMoreItems, List<?> newItems) {
        onDataLoaded(hasMoreItems, newItems);
    }

    public void appendData(boolean hasMoreItems, List<?> newItems) {
        onDataLoaded(hasMoreItems, newItems);
    }

    /**
     * The load of the given page ended with newItems; whether more pages exist stays as it was.
     */
    public void onLoadFinished(int page, List<?> newItems) {
        // onLoadFinished(1, list) therefore replaces the rows with list and leaves page at 2.
        this.page = page;
        onDataLoaded(hasMoreItems, newItems);
    }

    private static class Header {
        FullWidthFrame frame;
        Object data;
        boolean isSelectable;
    }

    /**
     * Holds a header view and measures it to the grid's full width, beyond its column.
     */
    private class FullWidthFrame extends FrameLayout {
        FullWidthFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the grid's content width, so the header spans every column of its row rather
            // than one.
            int width = PagingGridView.this.getMeasuredWidth() - PagingGridView.this.getPaddingLeft()
                    - PagingGridView.this.getPaddingRight();
            // Before the grid has a measured width, the column's own spec is kept.
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The empty cell beside a header, as high as the header so the row keeps its height.
     */
    private static class Filler extends View {
        private final View header;

        Filler(Context context, View header) {
            super(context);
            this.header = header;
            // INVISIBLE keeps its space in the row without drawing anything.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width comes from the cell's spec and the height from the header frame's latest
            // measure.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    /**
     * The adapter the grid shows: one row per header, then the items of the wrapped adapter.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter wrapped;

        HeaderAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
            // Forwards the wrapped adapter's changes, so a PagingBaseAdapter's addMoreItems
            // refreshes the grid too.
            wrapped.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                // Example with 3 columns: position 3 is header 1's own cell and returns its data;
                // positions 4 and 5 are fillers and return null.
                return position % columns() == 0 ? headers.get(position / columns()).data : null;
            }
            return wrapped.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            if (position < headerCells()) {
                return -1;
            }
            return wrapped.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return wrapped.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headers.isEmpty() && wrapped.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                // Only a header's own cell can be enabled, and only if the header was added as
                // selectable.
                return position % columns() == 0 && headers.get(position / columns()).isSelectable;
            }
            return wrapped.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // Header cells use a negative type outside this count, so the wrapped adapter's count
            // is enough.
            return wrapped.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells()) {
                // AbsListView does not keep views of this type for reuse, so header frames and
                // fillers never come back as convertView to the wrapped adapter.
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return wrapped.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                FullWidthFrame frame = headers.get(position / columns()).frame;
                // The header's own cell always gets its single frame, while each filler is made
                // new.
                return position % columns() == 0 ? frame : new Filler(getContext(), frame);
            }
            // Item positions are shifted down by the header cells: with 6 header cells, position 6
            // is wrapped item 0.
            return wrapped.getView(position - headerCells(), convertView, parent);
        }
    }
}
