package com.melvovio.app.views;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The launcher's DrawerLayout. When the drawer is locked open beside the content (tablet
 * landscape), touches on the content go to the content instead of being taken as scrim taps.
 */
public class TCDrawer extends DrawerLayout {

    public TCDrawer(Context context) {
        super(context);
    }

    public TCDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TCDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getDrawerLockMode(GravityCompat.START) == LOCK_MODE_LOCKED_OPEN)
            return false;
        return super.onInterceptTouchEvent(ev);
    }
}
