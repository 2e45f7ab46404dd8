/*
 * Wraps a non-cancelable AlertDialog with two buttons. The Builder gathers the message, both
 * button texts and the listener, build creates the dialog, and show displays it.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import androidx.annotation.StringRes;

import com.obvalin.appdata.Restring;

/**
 * A question with a positive and a negative answer, told to the listener.
 */
public class OptionsDialog {
    private final AlertDialog dialog;

    private OptionsDialog(Builder builder) {
        // Both button labels are resolved during build, so both resource ids must be set first.
        // With cancelling off, back presses and outside taps do nothing, so only one of the two
        // answers ends the dialog. Each click passes purpose 0 and no bundle, and the dialog
        // closes after the callback.
        dialog = new AlertDialog.Builder(builder.activity)
                .setMessage(builder.message)
                .setCancelable(false)
                .setPositiveButton(Restring.getString(builder.activity, builder.positiveButton),
                        (d, which) -> builder.listener.performPositiveAction(0, null))
                .setNegativeButton(Restring.getString(builder.activity, builder.negativeButton),
                        (d, which) -> builder.listener.performNegativeAction(0, null))
                .create();
    }

    public void show() {
        dialog.show();
    }

    public interface Listener {
        void performPositiveAction(int purpose, Bundle backpack);

        void performNegativeAction(int purpose, Bundle backpack);
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        private int positiveButton;
        private int negativeButton;
        /**
         * The listener is read at click time, not at build, because the click lambdas keep a
         * reference to the builder itself.
         */
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder positiveButton(@StringRes int positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        public Builder negativeButton(@StringRes int negativeButton) {
            this.negativeButton = negativeButton;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public OptionsDialog build() {
            return new OptionsDialog(this);
        }
    }
}
