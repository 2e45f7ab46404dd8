package com.obvalin.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Moves between screens.
 */
public class Transition {

    /**
     * Opens the screen; with finishCurrent the current one closes and the screens above the
     * target are cleared.
     */
    public static void transit(Activity activity, Class<?> target, boolean finishCurrent) {
        Intent intent = new Intent(activity, target);
        if (finishCurrent) {
            // If the target is already open, CLEAR_TOP closes the screens above it instead of
            // adding a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
        if (finishCurrent) {
            activity.finish();
        }
    }

    public static void transitForResult(Activity activity, Class<?> target, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, target);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void exit(Activity activity) {
        exit(activity, true);
    }

    /**
     * Closes the screen, fading out when animate is set.
     */
    public static void exit(Activity activity, boolean animate) {
        activity.finish();
        if (animate) {
            // Must follow finish directly to replace the closing animation.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
