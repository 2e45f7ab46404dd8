/*
 * Shows a short toast on the activity AppManager holds, posted to the UI thread so any thread may
 * call it. With no activity it shows nothing.
 */
package com.obvalin.utility;

import android.app.Activity;
import android.widget.Toast;

import com.obvalin.appdata.AppManager;

/**
 * Short notes shown over the screen in front.
 */
public class Toaster {

    public static void success(String message) {
        Activity activity = AppManager.getInstance().getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        }
    }
}
