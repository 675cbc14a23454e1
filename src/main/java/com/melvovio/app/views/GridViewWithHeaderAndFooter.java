/*
 * Wraps the caller's adapter in an inner adapter that puts one placeholder cell per column for
 * each header ahead of the wrapped adapter's items, so each header fills a whole grid row. The
 * first cell of a header's row is a FrameLayout that holds the header and is measured to the
 * grid's width. The other cells of that row are blank views as tall as the header. addHeaderView
 * and setAdapter share the header list and the cached rows. The header rows line up only while
 * columns matches the grid's real column count; with 0, each header takes one cell.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above its items. Each header takes a whole row: its cell spans the grid's width
 * and the other cells of that row stay empty, so getItemAtPosition still returns the adapter's items.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    /**
     * Headers in display order; the index of a header here is its row index in the grid.
     */
    private final List<View> headers = new ArrayList<View>();
    /**
     * Caches the row FrameLayout of each header, so a header view is put into one parent only,
     * however often its cell is asked for.
     */
    private final java.util.Map<View, FrameLayout> rows = new java.util.HashMap<View, FrameLayout>();
    private ListAdapter adapter;
    private int columns; // as set, since getNumColumns is only known after a layout

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        columns = numColumns;
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View v) {
        headers.add(v);
        // Setting the adapter again makes the grid re-read the count, which now includes the new
        // header's cells.
        if (adapter != null)
            setAdapter(adapter);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(new HeaderAdapter(adapter));
    }

    private class HeaderAdapter implements ListAdapter {
        private final ListAdapter inner;

        HeaderAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        private int headerCells() {
            // Example: 2 headers and 3 columns give 6 header cells, so grid position 7 is the
            // wrapped adapter's item 1.
            return headers.size() * Math.max(1, columns);
        }

        @Override
        public int getCount() {
            return headerCells() + (inner == null ? 0 : inner.getCount());
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : inner.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : inner.getItemId(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells())
                return inner.getView(position - headerCells(), convertView, parent);
            // Example with 3 columns: position 4 is in header 1's row, and 4 % 3 = 1 makes it a
            // blank cell.
            final View header = headers.get(position / Math.max(1, columns));
            if (position % Math.max(1, columns) != 0) {
                // an empty cell as high as the header beside it
                return new View(getContext()) {
                    @Override
                    protected void onMeasure(int w, int h) {
                        setMeasuredDimension(MeasureSpec.getSize(w), header.getMeasuredHeight());
                    }
                };
            }
            // one row per header, so a header stays in the row that the grid shows however often it asks
            FrameLayout row = rows.get(header);
            if (row == null) {
                row = new FrameLayout(getContext()) {
                    @Override
                    protected void onMeasure(int w, int h) {
                        // The width without the grid's padding lets the header span all columns;
                        // the height spec passes through unchanged.
                        int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
                    }
                };
                row.addView(header);
                rows.put(header, row);
            }
            return row;
        }

        @Override
        public int getItemViewType(int position) {
            // IGNORE_ITEM_VIEW_TYPE keeps header rows and blank cells out of the grid's recycling,
            // so they are not handed back as convertView to the wrapped adapter.
            return position < headerCells() ? IGNORE_ITEM_VIEW_TYPE : inner.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return inner == null ? 1 : inner.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False makes the grid ask isEnabled for each position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells can't be clicked or selected.
            return position >= headerCells() && inner.isEnabled(position - headerCells());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its data changes reach the grid; header
            // changes go through addHeaderView.
            if (inner != null)
                inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (inner != null)
                inner.unregisterDataSetObserver(observer);
        }
    }
}
