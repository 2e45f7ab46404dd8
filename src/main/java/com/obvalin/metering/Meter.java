/*
 * Starts and stops the metering foreground service and resets per-ride data before either. Both
 * start and stop clear the cache and the current path table and stop the GPS instance. They then
 * set the metering state to on or off, kept both in the database and in preferences under
 * meteringstate.
 */
package com.obvalin.metering;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.obvalin.metering.datastructure.GpsState;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

public class Meter {
    private Context context;
    private static final String TAG = Meter.class.getSimpleName();

    public Meter(Context context) {
        this.context = context;
    }


    public void start() {
        initializeStartRideVariables(1);
    }

    public void stop() {
        stopMeteringService();
    }

    /**
     * Status 1 means start and 0 means stop; the cleanup runs in both cases, so a new ride never
     * begins with the previous path.
     */
    private void initializeStartRideVariables(int status) {
        Utils.deleteCache(context);
        // delete current path table data
        DatabaseMM.getInstance(context).deleteAllCurrentPathItems();
        MeteringService.gpsInstance(context).stop();
        startMeteringService(status);
    }


    private void startMeteringService(int status) {
        Log.e(TAG, "startMeteringService: " + status);
        if (status == 1) {
            String meterState = DatabaseMM.getInstance(context).getMetringState();
            String meterState_sp = Prefs.with(context).getString("meteringstate", "off");
            // Tracking is reset to 0 only when neither store already says on, so calling start
            // during a running ride keeps the distance so far.
            if ((!"on".equalsIgnoreCase(meterState)) && !"on".equalsIgnoreCase(meterState_sp)) {
                GpsDistanceCalculator.saveTrackingToSP(context, 0);
            }
            int num = (int) DatabaseMM.getInstance(context).updateMetringState("on");
            Prefs.with(context).save("meteringstate", "on");
            // The service is started only if the database update changed at least one row.
            if (num > 0) {
                // start service here
                Intent intent = new Intent(context, MeteringService.class);
                ContextCompat.startForegroundService(context, intent);
                Prefs.with(context).save("meter_start", 1);
            }
        } else {
            int num = (int) DatabaseMM.getInstance(context).updateMetringState("off");
            Prefs.with(context).save("meteringstate", "off");
            if (num > 0) {
                // stop service here

                Prefs.with(context).save("meter_start", 0);
                // From Android O on, the stop is delayed by 5 seconds and skipped if meter_start
                // became 1 in the meantime, so a start right after a stop keeps the service
                // running. new Handler() binds to the calling thread's looper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Log.e(TAG, "on stopService() called Handler Started");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int meter_start = Prefs.with(context).getInt("meter_start", 0);
                                if (meter_start == 0) {
                                    Log.e(TAG, "on stopService() handler called After 5 Seconds");
                                    context.stopService(new Intent(context, MeteringService.class));
                                }
                            }
                        }, 5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "on stopService() called");
                    context.stopService(new Intent(context, MeteringService.class));
                }
            }

            // The GPS state is reset whether or not the database update touched a row.
            Prefs.with(context).save("gps_state", GpsState.ZERO_TWO.getOrdinal());

        }
    }


    private void stopMeteringService() {
        // stop metering service
        initializeStartRideVariables(0);
    }
}
