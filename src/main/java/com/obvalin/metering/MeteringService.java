/*
 * Runs as a started foreground service. Each start command posts the ongoing notification and
 * calls start on the GPS calculator, and destruction calls stop, so metering runs while the
 * service does.
 */
package com.obvalin.metering;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * Keeps ride metering running in the foreground: GPS distance metering starts with the service
 * and stops with it.
 */
public class MeteringService extends Service {
    private static final String CHANNEL_ID = "metering";
    private static final int NOTIFICATION_ID = 6980;

    public static GpsDistanceCalculator gpsInstance(Context context) {
        return GpsDistanceCalculator.getInstance(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground before the GPS work begins ties metering to a visible notification; on
        // Android 8 and later, a service started with startForegroundService must do this
        // promptly.
        startForeground(NOTIFICATION_ID, buildNotification());
        gpsInstance(this).start();
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        gpsInstance(this).stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    Restring.getString(this, R.string.metering_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(Restring.getString(this, R.string.metering_in_progress))
                .setOngoing(true)
                .build();
    }
}
