/*
 * Keeps the device's last known position in static fields and in preferences, and converts between
 * Location and LatLng values. Coordinates are stored as the raw long bits of each double, so every
 * reader decodes them with Double.longBitsToDouble and an unset key decodes to 0.0. saveLocation
 * and init feed the in-memory pair LATITUDE and LONGITUDE, while saveGoodLocation writes a
 * separate pair of keys that getLastGoodLocation reads back. In release builds, saveLocation drops
 * any fix that isMockLocation flags before it stores anything.
 */
package com.obvalin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.utility.Prefs;

public class LocationUtils {

    /**
     * LATITUDE and LONGITUDE mirror the last fix accepted by saveLocation or restored by init, and
     * stay 0.0 until one of them runs.
     */
    public static double LATITUDE = 0.0d, LONGITUDE = 0.0d, LAST_FILTERED_LAT = 0.0d, LAST_FILTERED_LONG = 0.0d;

    /**
     * Returns the cached latitude as text only while the location mode is FOREGROUND_MODE; in any
     * other mode the caller gets an empty string even if a fix is cached.
     */
    public static String getLATITUDE(Context context) {
        if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
            return Double.toString(LATITUDE);
        }
        return "";
    }

    public static String getLONGITUDE(Context context) {
        if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
            return Double.toString(LONGITUDE);
        }
        return "";
    }

    /**
     * Restores the cached pair from the raw bits saved by saveLocation, and absent keys give 0.0.
     * If reading throws, both keys are removed and the read is repeated, which then falls back to
     * the defaults.
     */
    public static void init(Context context) {
        try {
            long lat = Prefs.with(context).getLong("obvalin_latitude", 0);
            long lng = Prefs.with(context).getLong("obvalin_longitude", 0);
            LATITUDE = Double.longBitsToDouble(lat);
            LONGITUDE = Double.longBitsToDouble(lng);
        } catch (Exception e) {
            Prefs.with(context).remove("obvalin_latitude");
            Prefs.with(context).remove("obvalin_longitude");
            init(context);
        }
    }

    /**
     * A null location is ignored. A fix flagged as mock returns before anything changes, so the
     * previous coordinates stay in memory and in preferences.
     */
    public static void saveLocation(Context context, Location location) {
        if (location != null) {
            if (isMockLocation(context, location)) {
                return;
            }
            LATITUDE = location.getLatitude();
            LONGITUDE = location.getLongitude();
            // Raw bits keep all 64 bits of the double in a long preference, so the value read back
            // equals the one saved with no rounding.
            Prefs.with(context).save("obvalin_latitude", Double.doubleToRawLongBits(LATITUDE));
            Prefs.with(context).save("obvalin_longitude", Double.doubleToRawLongBits(LONGITUDE));
        }
    }

    /**
     * Writes to the good_ keys only; it neither checks for mock fixes nor updates the cached
     * LATITUDE and LONGITUDE.
     */
    public static void saveGoodLocation(Context context, Location location) {
        if (location == null) {
            return;
        }
        Prefs.with(context).save("good_latitude", Double.doubleToRawLongBits(location.getLatitude()));
        Prefs.with(context).save("good_longitude", Double.doubleToRawLongBits(location.getLongitude()));
    }

    /**
     * Never returns null: when nothing was saved, both coordinates decode to 0.0.
     */
    public static Location getLastGoodLocation(Context context) {
        long lat = Prefs.with(context).getLong("good_latitude", 0);
        long lng = Prefs.with(context).getLong("good_longitude", 0);
        Location location = new Location("LAST_LOCATION");
        location.setLatitude(Double.longBitsToDouble(lat));
        location.setLongitude(Double.longBitsToDouble(lng));
        return location;
    }

    public static LatLng getLastGoodLatLng(Context context) {
        Location location = getLastGoodLocation(context);
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Outside release builds this always returns false. From Android M on, a given location is
     * judged by its own mock flag; with a null location or an older release, the global
     * mock-location setting is read and any value other than "0" counts as mock. Any exception is
     * printed and treated as not mock.
     */
    public static boolean isMockLocation(Context context, Location location) {
        if (Config.isRelease()) {
            try {
                boolean isMockLocation;
                if (location != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    isMockLocation = location.isFromMockProvider();
                } else {
                    String mockLocation = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                    isMockLocation = !mockLocation.equals("0");
                }
                return isMockLocation;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A failing provider query is reported as disabled rather than thrown.
     */
    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return manager.isProviderEnabled(provider);
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isGPSEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    public static Location getLastLocation(Context context) {
        long lat = Prefs.with(context).getLong("obvalin_latitude", 0);
        long lng = Prefs.with(context).getLong("obvalin_longitude", 0);
        Location location = new Location("LAST_LOCATION");
        location.setLatitude(Double.longBitsToDouble(lat));
        location.setLongitude(Double.longBitsToDouble(lng));
        return location;
    }

    public static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    private static Location toLocation(double latitude, double longitude) {
        Location location = new Location("Location");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * A null LatLng becomes a location at 0.0, 0.0 instead of an error.
     */
    public static Location toLocation(LatLng latLng) {
        if (latLng == null) {
            return toLocation(0.0, 0.0);
        } else {
            return toLocation(latLng.latitude, latLng.longitude);
        }
    }

    public static LatLng getLastLatLng(Context context) {
        long lat = Prefs.with(context).getLong("obvalin_latitude", 0);
        long lng = Prefs.with(context).getLong("obvalin_longitude", 0);
        return new LatLng(Double.longBitsToDouble(lat), Double.longBitsToDouble(lng));
    }

    public static Location getLocationFromLatLng(LatLng latLng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Returns an empty string when the stored bits are 0, which happens when nothing was saved or
     * the value was exactly +0.0; -0.0 has a nonzero bit pattern and comes back as "-0.0".
     */
    public static String getLastLatitude(Context context) {
        long lat = Prefs.with(context).getLong("obvalin_latitude", 0);
        return lat != 0 ? Double.toString(Double.longBitsToDouble(lat)) : "";
    }

    public static String getLastLongitude(Context context) {
        long lng = Prefs.with(context).getLong("obvalin_longitude", 0);
        return lng != 0 ? Double.toString(Double.longBitsToDouble(lng)) : "";
    }
}
