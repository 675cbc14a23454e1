package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that reports its scrolling to a listener (the timeline keeps its columns in step with it). */
public class ObservableVertScrollView extends ScrollView {

    public interface ScrollChangeListener {
        void onScrollChanged(ScrollView view, int l, int t, int oldl, int oldt);
    }

    private ScrollChangeListener listener;

    public ObservableVertScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollChangeListener(ScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null)
            listener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
