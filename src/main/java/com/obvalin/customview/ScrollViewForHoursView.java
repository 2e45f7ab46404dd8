/*
 * Reports every scroll offset change, with the old and new offsets, to a single optional listener;
 * ScrollViewForCalender inherits this behaviour.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener of every scroll, so that another view can follow it.
 */
public class ScrollViewForHoursView extends ScrollView {
    private OnScrollChangedListener listener;

    public ScrollViewForHoursView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is kept: a new call replaces the old one, and null stops the reports.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener the view still scrolls; only the report is skipped.
        if (listener != null) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
    }
}
