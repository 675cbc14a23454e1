package com.melvovio.app.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The pager of the day-by-day session pages (layout session_viewpager); used as a plain ViewPager. */
public class SwipeEnablerViewpager extends ViewPager {

    public SwipeEnablerViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
