/*
 * Registers high-accuracy fused location updates that are delivered as broadcasts to
 * FusedLocationReceiverBackgroundHigh, and removes them again. connect builds the request from the
 * current location mode, gets the client and registers a PendingIntent; destroy rebuilds the same
 * PendingIntent to unregister it. The constructor's context is used for the mode and the
 * PendingIntent, while the context passed to connect is used for the permission checks and the
 * client.
 */
package com.obvalin.metering;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obvalin.appdata.AppManager;
import com.obvalin.utility.Log;

public class FusedLocationFetcherBackgroundHigh {
    private static final String TAG = FusedLocationFetcherBackgroundHigh.class.getSimpleName();

    private static final int LOCATION_PI_ID = 6981;

    private LocationRequest locationrequest;
    private Context context;
    private FusedLocationProviderClient fusedLocationProviderClient;

    FusedLocationFetcherBackgroundHigh(Context context) {
        this.context = context;
    }

    /**
     * True when either the GPS or the network provider is on; if reading the setting throws, it
     * reports false.
     */
    private boolean isLocationEnabled(Context context) {
        Log.e(TAG, "isLocationEnabled");
        try {
            ContentResolver resolver = context.getContentResolver();
            boolean gpsStatus = Settings.Secure.isLocationProviderEnabled(resolver, LocationManager.GPS_PROVIDER);
            boolean networkStatus = Settings.Secure.isLocationProviderEnabled(resolver, LocationManager.NETWORK_PROVIDER);
            return gpsStatus || networkStatus;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registers only when both fine and coarse location permissions are granted, and rebuilds the
     * request each time so a changed location mode takes effect. A failed registration only logs
     * the status code.
     */
    public void connect(Context c) {
        Log.e(TAG, "location connect");
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            createLocationRequest();
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(c);

            if (ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            fusedLocationProviderClient.requestLocationUpdates(locationrequest, getPendingIntent()).addOnFailureListener(e -> {
                int statusCode = ((ApiException) e).getStatusCode();
                Log.w(TAG, String.valueOf(statusCode));
            });
        }

    }

    /**
     * With no client yet, nothing is removed; any error from removal is logged and swallowed.
     */
    void destroy() {
        Log.e(TAG, "destroy");
        try {
            if (null != fusedLocationProviderClient) {
                fusedLocationProviderClient.removeLocationUpdates(getPendingIntent());
            }
        } catch (Exception e) {
            Log.e("e", "=" + e.toString());
        }

    }

    /**
     * Interval and fastest interval come from the active location mode, in milliseconds as
     * LocationRequest expects.
     */
    private void createLocationRequest() {
        Log.e(TAG, "createLocationRequest");
        locationrequest = LocationRequest.create();
        locationrequest.setInterval(AppManager.getInstance().getLocationMode(context).getLocationRefreshFrequency());
        locationrequest.setFastestInterval(AppManager.getInstance().getLocationMode(context).getMinRefreshRate());
        locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * The fixed request code, component and action make this PendingIntent equal to the one passed
     * to requestLocationUpdates, which is what lets destroy remove that registration;
     * FLAG_UPDATE_CURRENT reuses an existing match.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, FusedLocationReceiverBackgroundHigh.class);
        intent.setAction("com.obvalin.location_fused");
        return PendingIntent.getBroadcast(context, LOCATION_PI_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
