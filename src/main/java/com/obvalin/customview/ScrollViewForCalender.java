package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The scroll view of the slot grid; it reports its scrolls as the hour column's does.
 */
public class ScrollViewForCalender extends ScrollViewForHoursView {

    /**
     * Adds no behaviour of its own; scroll reporting comes from ScrollViewForHoursView.
     */
    public ScrollViewForCalender(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
