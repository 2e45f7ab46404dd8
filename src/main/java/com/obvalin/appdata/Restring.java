package com.obvalin.appdata;

import android.content.Context;

import androidx.annotation.StringRes;

/**
 * The app's texts, read from the string resources of the current configuration.
 */
public class Restring {

    public static String getString(Context context, @StringRes int resId) {
        // Resolved on every call, so a configuration change shows up in the next lookup.
        return context.getString(resId);
    }
}
