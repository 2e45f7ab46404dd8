/*
 * Converts between the week-view text, written in the device time zone on a 12-hour clock, and the
 * server's 24-hour text, and shifts dates by whole weeks. Each week method reads the text with
 * parseWeekDate, changes the calendar, and writes it back with formatWeekDate. Every week string
 * passed in must therefore already be in WEEK_FORMAT.
 */
package com.obvalin.utility;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the screens and the server write them. Week dates use WEEK_FORMAT; server times are
 * UTC in SERVER_FORMAT.
 */
public class DateUtils {
    private static final String WEEK_FORMAT = "yyyy-MM-dd hh:mm aa";
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Created on first use. It holds no other state, and each call builds fresh formatters.
     */
    private static DateUtils instance;

    public static DateUtils getInstance() {
        if (instance == null) {
            instance = new DateUtils();
        }
        return instance;
    }

    public String getTodaysDate() {
        return new SimpleDateFormat(WEEK_FORMAT, Locale.ENGLISH).format(new Date());
    }

    /**
     * The Monday of the date's week, at midnight.
     */
    public String getMondayDate(String date) {
        Calendar calendar = parseWeekDate(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        // Calendar numbers Sunday 1 to Saturday 7. So Monday gives 0 days back, Thursday (5) gives
        // 3 and Sunday (1) gives 6, which treats Sunday as the week's last day.
        int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        return formatWeekDate(calendar);
    }

    public String getPreSevenDate(String date) {
        Calendar calendar = parseWeekDate(date);
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        return formatWeekDate(calendar);
    }

    public String getPostSevenDate(String date) {
        Calendar calendar = parseWeekDate(date);
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        return formatWeekDate(calendar);
    }

    private Calendar parseWeekDate(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(WEEK_FORMAT, Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            // Text that does not match WEEK_FORMAT becomes an unchecked exception carrying that
            // text, so callers need no try block.
            throw new IllegalArgumentException(date, e);
        }
        return calendar;
    }

    private String formatWeekDate(Calendar calendar) {
        return new SimpleDateFormat(WEEK_FORMAT, Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * The date written in another pattern, or null when it does not match the input pattern.
     */
    public String parseDateAs(String date, String inPattern, String outPattern, Locale locale) {
        try {
            // The input is always read with English names, so a pattern with MMM expects English
            // months. The output uses the given locale.
            Date parsed = new SimpleDateFormat(inPattern, Locale.ENGLISH).parse(date);
            return new SimpleDateFormat(outPattern, locale).format(parsed);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A UTC server time moved by the offset in minutes, in the same format.
     */
    public String convertTimeIntoTimezone(String date, Long offsetMinutes, Context context) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.ENGLISH);
        // Parsing and formatting are both in UTC, so only the offset moves the time. An offset of
        // 330 minutes adds 19,800,000 ms and turns 10:00:00 into 15:30:00.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date parsed = format.parse(date);
            return format.format(new Date(parsed.getTime() + offsetMinutes * 60000L));
        } catch (ParseException e) {
            // Text that cannot be parsed comes back unchanged, not null.
            return date;
        }
    }

    /**
     * A server-format time written in the given pattern.
     */
    public String getFormattedDate(String date, String pattern, Locale locale) {
        try {
            // Parsed and written in the device zone, so there is no time-zone shift, only a change
            // of pattern.
            Date parsed = new SimpleDateFormat(SERVER_FORMAT, Locale.ENGLISH).parse(date);
            return new SimpleDateFormat(pattern, locale).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    public String getTodayDateInUTC(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * How long ago the time was, as "5 minutes ago".
     */
    public static String getTimeAgo(Context context, long time) {
        // The span is measured against the current time and counted to the minute at the finest.
        return android.text.format.DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
