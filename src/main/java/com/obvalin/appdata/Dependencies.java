package com.obvalin.appdata;

import android.content.Context;

import com.obvalin.model.FleetInfo;
import com.obvalin.utility.Prefs;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Values of the signed-in session and the device that requests carry. The session's values are
 * stored in Prefs when the agent signs in.
 */
public class Dependencies {
    private static final int DEVICE_TYPE_ANDROID = 0;

    public static String getAccessToken(Context context) {
        // Gives an empty string, never null, when no token is stored.
        return Prefs.with(context).getString("access_token", "");
    }

    /**
     * The fleet id of the signed-in agent, 0 when nobody is signed in.
     */
    public static long getFleetId(Context context) {
        FleetInfo fleetInfo = Prefs.with(context).getObject("fleet_info", FleetInfo.class);
        return fleetInfo == null ? 0 : fleetInfo.getFleet_id();
    }

    public static int getDeviceType(Context context) {
        // The same value on every device; the context is not read.
        return DEVICE_TYPE_ANDROID;
    }

    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString("device_token", "");
    }

    public static String getDateFormat(Context context) {
        // This pattern applies only when no format is stored: two-digit day, short month name,
        // four-digit year.
        return Prefs.with(context).getString("date_format", "dd MMM yyyy");
    }

    public static String getDateAndTimeFormat(Context context) {
        return Prefs.with(context).getString("date_time_format", "yyyy-MM-dd HH:mm:ss");
    }

    public static Locale getLocale(Context context) {
        // The language alone becomes a Locale with no country, so country-specific conventions are
        // not applied.
        return new Locale(AppManager.getInstance().getLanguage(context));
    }

    /**
     * The device's offset from UTC in minutes, east positive.
     */
    public static int getTimeZoneInMinutes() {
        // Uses the offset at this instant, so daylight saving is included. For example, UTC+5:30
        // gives 19800000 ms / 60000 = 330.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public static boolean isSignupEnabled(Context context) {
        return Prefs.with(context).getBoolean("is_signup_enabled", false);
    }

    /**
     * With token-based tracking the server takes the agent's position from elsewhere, and path
     * points are not uploaded.
     */
    public static boolean isAccessTokenEnabled(Context context) {
        return Prefs.with(context).getBoolean("is_access_token_enabled", false);
    }

    /**
     * True while activity recognition last reported the device as still.
     */
    public static boolean getActivityStillStatus(Context context) {
        return Prefs.with(context).getBoolean("activity_still", false);
    }
}
