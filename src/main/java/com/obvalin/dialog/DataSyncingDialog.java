/*
 * Builds a non-cancelable AlertDialog holding a horizontal progress bar. Callers set message,
 * button and listener on the Builder, build once, call show, push progress through setProgress,
 * and close it with dismiss or through the button.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

import androidx.annotation.StringRes;

import com.obvalin.appdata.Restring;
import com.obvalin.utility.Utils;

/**
 * How far a sync has come: a message, a bar from 0 to 100 and one button, told to the listener.
 */
public class DataSyncingDialog {
    private final AlertDialog dialog;
    private final ProgressBar progressBar;

    private DataSyncingDialog(Builder builder) {
        // The horizontal style makes this a fill bar instead of a spinner, with a default range of
        // 0 to 100.
        progressBar = new ProgressBar(builder.activity, null, android.R.attr.progressBarStyleHorizontal);
        // 24 dp of side padding is converted to pixels for this screen so the bar sits away from
        // the dialog's edges.
        int padding = Utils.dpToPx(builder.activity, 24);
        progressBar.setPadding(padding, 0, padding, 0);
        // The button text is looked up here, so button must be set before build. The click lambda
        // reads the builder's listener only when pressed, and AlertDialog closes itself after the
        // click.
        dialog = new AlertDialog.Builder(builder.activity)
                .setMessage(builder.message)
                .setView(progressBar)
                .setCancelable(false)
                .setPositiveButton(Restring.getString(builder.activity, builder.button),
                        (d, which) -> builder.listener.performAction(0, null))
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public interface Listener {
        void performAction(int position, Object data);
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        private int button;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder button(@StringRes int button) {
            this.button = button;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public DataSyncingDialog build() {
            return new DataSyncingDialog(this);
        }
    }
}
