/*
 * Turns one day, given as a timestamp string, into a checklist of the six other days of its
 * Monday-to-Sunday week plus an every-week checkbox. On OK it packs the picks into a Bundle for
 * the listener. The Builder must get the day string before build, because the constructor parses
 * it and lays out the week at once. The checked array is shared: the multi-choice callback writes
 * it as boxes change and the OK handler reads it, with dates and names at the same indices.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;

import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the other days of a day's week (Monday first) to copy its availability to, and whether to
 * copy it every week. OK hands the listener "repeat_json" (the picked dates, in the day's format),
 * "every_week_status" (1 or 0) and "repeat_availability_text" (the choice in words).
 */
public class RepeatAvailabilityDialog {
    private final AlertDialog dialog;

    private RepeatAvailabilityDialog(Builder builder) {
        Activity activity = builder.activity;
        // The 'Z' is quoted, so it is matched as a literal letter. The time is read and written in
        // the device's default time zone, and every date produced keeps the input's time of day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        SimpleDateFormat dayName = new SimpleDateFormat("EEEE", Dependencies.getLocale(activity));
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(builder.calendar));
        } catch (ParseException e) {
            // A day string that does not fit the pattern stops the build with an unchecked
            // exception that wraps the ParseException.
            throw new IllegalArgumentException(e);
        }
        // Monday is 0 and Sunday 6.
        int dayIndex = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Worked example: for a Wednesday, DAY_OF_WEEK is 4, so dayIndex is (4 + 5) % 7 = 2, and
        // stepping back two days lands on that week's Monday. A Sunday gives (1 + 5) % 7 = 6.
        calendar.add(Calendar.DATE, -dayIndex);
        ArrayList<String> dates = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < 7; i++, calendar.add(Calendar.DATE, 1)) {
            // The given day itself is skipped, so both lists hold six entries in week order.
            if (i != dayIndex) {
                dates.add(format.format(calendar.getTime()));
                names.add(dayName.format(calendar.getTime()));
            }
        }
        boolean[] checked = new boolean[dates.size()];
        CheckBox cbEveryWeek = new CheckBox(activity);
        cbEveryWeek.setText(Restring.getString(activity, R.string.every_week));
        dialog = new AlertDialog.Builder(activity)
                .setTitle(Restring.getString(activity, R.string.repeat_this_day_on))
                .setMultiChoiceItems(names.toArray(new String[0]), checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setView(cbEveryWeek)
                .setPositiveButton(Restring.getString(activity, R.string.ok_text), (d, which) -> {
                    // Picks are collected in week order, not click order; with none picked,
                    // repeat_json is an empty list.
                    ArrayList<String> repeat = new ArrayList<>();
                    ArrayList<String> pickedNames = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            repeat.add(dates.get(i));
                            pickedNames.add(names.get(i));
                        }
                    }
                    boolean everyWeek = cbEveryWeek.isChecked();
                    Bundle backpack = new Bundle();
                    backpack.putStringArrayList("repeat_json", repeat);
                    backpack.putInt("every_week_status", everyWeek ? 1 : 0);
                    backpack.putString("repeat_availability_text", activity.getString(
                            everyWeek ? R.string.repeat_every_week_on : R.string.repeat_on, TextUtils.join(", ", pickedNames)));
                    builder.listener.performPositiveAction(0, backpack);
                })
                .setNegativeButton(Restring.getString(activity, R.string.cancel_text), null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public interface Listener {
        void performPositiveAction(int purpose, Bundle backpack);
    }

    public static class Builder {
        private final Activity activity;
        private String calendar;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setCalendar(String calendar) {
            this.calendar = calendar;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public RepeatAvailabilityDialog build() {
            return new RepeatAvailabilityDialog(this);
        }
    }
}
