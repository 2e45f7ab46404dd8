/*
 * Applies one setting to every view in a varargs list: compound drawables by resource id,
 * visibility, focus or input type. hide and show share the private setVisibility loop, passing
 * GONE or VISIBLE. An empty list changes nothing, and a null element throws on its call.
 */
package com.obvalin.utility;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The same change made to several views at once.
 */
public class ViewUtils {

    public static void setCompoundDrawables(int left, int top, int right, int bottom, TextView... views) {
        for (TextView view : views) {
            view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    public static void hide(View... views) {
        setVisibility(View.GONE, views);
    }

    public static void show(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    private static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Makes the views editable by touch, or read-only.
     */
    public static void setFocusableInTouchMode(boolean focusable, View... views) {
        for (View view : views) {
            // Both flags follow the same value, so touch can give the view focus only when
            // focusable is true.
            view.setFocusable(focusable);
            view.setFocusableInTouchMode(focusable);
        }
    }

    public static void setInputType(int inputType, EditText... views) {
        for (EditText view : views) {
            view.setInputType(inputType);
        }
    }
}
