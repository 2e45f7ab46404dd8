/*
 * Helpers shared by the screens: snackbars, checks and reads of text fields, string and number
 * conversions, the soft keyboard, and device state such as battery and cache. The snackBar
 * overloads narrow down to one that picks the length from the message kind. The field checks build
 * on isEmpty, which treats null and whitespace-only text alike.
 */
package com.obvalin.utility;

import android.app.Activity;
import android.content.Context;
import android.os.BatteryManager;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.obvalin.R;
import com.obvalin.appdata.Restring;

import java.io.File;
import java.util.Collection;
import java.util.Locale;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * The kinds of snackbar message: an error stays longer than a note.
     */
    public static final int MESSAGE_ERROR = 0;

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            // Null views are skipped, so optional views can be passed as they are.
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    public static void snackBar(Activity activity, int messageRes) {
        snackBar(activity, Restring.getString(activity, messageRes));
    }

    public static void snackBar(Activity activity, String message) {
        snackBar(activity, message, MESSAGE_ERROR);
    }

    public static void snackBar(Activity activity, String message, int kind) {
        snackBar(activity, message, activity.findViewById(android.R.id.content), kind);
    }

    public static void snackBar(Activity activity, String message, View anchor, int kind) {
        if (activity == null || activity.isFinishing() || anchor == null) {
            return;
        }
        // Any kind other than MESSAGE_ERROR counts as a note and gets the short length.
        Snackbar.make(anchor, message, kind == MESSAGE_ERROR ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    public static String convertToTwoDecimal(String value) {
        // Rounds to two places with an English decimal point, so 3.456 gives 3.46. Text that is
        // not a number throws NumberFormatException.
        return String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(value));
    }

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 16 dp at density 2.625 is 42.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String assign(String value) {
        return value == null ? "" : value;
    }

    /**
     * The first value unless it is empty, else the second.
     */
    public static String assign(String value, String fallback) {
        // Whitespace-only text counts as empty too, so "  " gives the fallback.
        return isEmpty(value) ? fallback : value;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Marks an empty field with the error and says whether it was empty.
     */
    public static boolean isEmpty(EditText editText, String error) {
        if (isEmpty(get(editText))) {
            setErrorOn(editText, error);
            return true;
        }
        return false;
    }

    /**
     * Marks each empty field as required and says whether any was empty.
     */
    public static boolean areEmpty(EditText... editTexts) {
        boolean anyEmpty = false;
        for (EditText editText : editTexts) {
            // Every field is checked without stopping at the first empty one, so all get marked.
            // Focus ends on the last empty field, since each mark requests it.
            if (isEmpty(editText, Restring.getString(editText.getContext(), R.string.required))) {
                anyEmpty = true;
            }
        }
        return anyEmpty;
    }

    public static boolean hasData(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean hasData(String value) {
        return !isEmpty(value);
    }

    public static boolean isOrEqualTo(String value, String... options) {
        for (String option : options) {
            // The option's equals is called, so a null value gives false.
            if (option.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static String get(EditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    public static void setErrorOn(EditText editText, String error) {
        editText.setError(error);
        editText.requestFocus();
    }

    /**
     * A phone number of 7 to 15 digits.
     */
    public static boolean isValidPhoneNumber(String phone) {
        // The length bounds count every character, spaces and signs included, before the platform
        // phone pattern is tried.
        return phone != null && phone.length() >= 7 && phone.length() <= 15 && Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * The text before and after the first such character, or the whole text when it has none.
     */
    public static String[] splitViaFirstCharacter(String text, char character) {
        int index = text.indexOf(character);
        // Splitting a:b:c on the colon gives a and b:c.
        return index < 0 ? new String[]{text} : new String[]{text.substring(0, index), text.substring(index + 1)};
    }

    public static int toInt(Object value) {
        if (value instanceof Number) {
            // Numbers are truncated, so 3.9 gives 3. Anything else goes through its trimmed text,
            // and text that is not an integer throws NumberFormatException.
            return ((Number) value).intValue();
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs a window token, so nothing is done without a focused view.
        if (view != null && manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void logRequestBody(JsonObject body) {
        Log.i(TAG, "request body: " + body);
    }

    public static void deleteCache(Context context) {
        deleteFiles(context.getCacheDir());
    }

    private static void deleteFiles(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Children are removed first so each folder is empty when it is deleted. The cache
            // folder itself is kept.
            deleteFiles(file);
            file.delete();
        }
    }

    public static int getBatteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Percent charge from 0 to 100, or -1 when the battery service is missing.
        return batteryManager == null ? -1 : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public static int compareDouble(double first, double second) {
        // Double.compare orders NaN above everything and -0.0 below 0.0. signum limits the answer
        // to -1, 0 or 1.
        return Integer.signum(Double.compare(first, second));
    }
}
