/*
 * Builds one TextView tab per page of a ViewPager's adapter inside a horizontally scrolling
 * LinearLayout and keeps the selection in step with the pager. setViewPager registers a listener
 * on the pager that moves the selection and passes each page event on to the optional delegate. A
 * tap on a tab sets the pager's current item, and the change comes back through that listener.
 * select stores the index, marks that tab selected, scrolls toward it and triggers a redraw, in
 * which onDraw paints the indicator bar under the tab. setShouldExpand and setTextColor called
 * before setViewPager shape the tabs built there; a later setTextColor also recolours existing
 * tabs.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs with the page titles of a ViewPager's adapter. The selected page's tab is
 * underlined in the indicator colour, and a tap on a tab selects its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The single child of the scroll view; its children are the tabs in page order, so a child's
     * index is its page index.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    /**
     * Pixels converted from 3dp and 16dp with the display density.
     */
    private final int indicatorHeight, tabPadding;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    private boolean shouldExpand;
    private int textColor = Color.BLACK;
    /**
     * Index of the selected page; onDraw draws no bar when no tab has this index.
     */
    private int selected;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The container stretches to at least the strip's width, so weighted tabs can share the
        // free width.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; clearing this flag lets onDraw paint the indicator.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        indicatorPaint.setColor(Color.DKGRAY);
    }

    /** With true the tabs share the strip's free width equally, each at least as wide as its title; set it before setViewPager. */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        for (int i = 0; i < tabsContainer.getChildCount(); i++)
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(color);
    }

    /** The pager's page changes also go to listener. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    /** Makes one tab per page of the pager's adapter and follows the pager's page changes. */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // select runs before the delegate is told, so the strip has already moved when the
                // delegate sees the page.
                select(position);
                if (delegate != null)
                    delegate.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (delegate != null)
                    delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null)
                    delegate.onPageScrollStateChanged(state);
            }
        });
        // Removing the old tabs lets a repeated call rebuild them from the adapter's current
        // count.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy is needed so the click listener can capture the page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(shouldExpand ? tabPadding / 2 : tabPadding, 0, shouldExpand ? tabPadding / 2 : tabPadding, 0); // expanded: the free width adds to it
            tab.setTextColor(textColor);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager's listener then calls select, so the strip is not updated here.
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // With weight 1 and WRAP_CONTENT, each tab keeps its title width and the leftover
            // width is split equally: a 360 px strip with tabs of 100 and 60 px leaves 200 px,
            // giving 200 and 160 px.
            tabsContainer.addView(tab, shouldExpand ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Marks the page already showing, since the listener only hears of later changes.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++)
            tabsContainer.getChildAt(i).setSelected(i == position);
        // An index with no tab changes only the state and the redraw; smoothScrollTo stops at the
        // end of the scroll range, so the last tabs may not reach the left edge.
        if (position < tabsContainer.getChildCount())
            smoothScrollTo(tabsContainer.getChildAt(position).getLeft(), 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt gives null for an index with no tab, which skips the bar; the bar covers the
        // tab's width over the bottom indicatorHeight pixels.
        View tab = tabsContainer.getChildAt(selected);
        if (tab != null)
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
    }
}
