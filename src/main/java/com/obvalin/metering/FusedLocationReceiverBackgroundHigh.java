package com.obvalin.metering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

/**
 * Receives the fixes that the fused location provider broadcasts and hands each one to GPS
 * distance metering while it runs.
 */
public class FusedLocationReceiverBackgroundHigh extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fixes that arrive while no metering listener is registered are dropped, not queued.
        if (!LocationResult.hasResult(intent) || GpsDistanceCalculator.gpsLocationUpdate == null) {
            return;
        }
        // One result can batch several fixes; they are passed on one at a time, in the order
        // given.
        for (Location location : LocationResult.extractResult(intent).getLocations()) {
            GpsDistanceCalculator.gpsLocationUpdate.onGPSLocationChanged(location);
        }
    }
}
