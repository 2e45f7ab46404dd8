/*
 * Posts a fixed-id warning notification each time the alarm fires, and removes it by the same id
 * in cancelNotification, which only code in this package can call.
 */
package com.obvalin.metering;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * Receives the metering alarm and warns that no location fix is arriving; every fix that metering
 * accepts takes the warning away.
 */
public class MeteringAlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "metering";
    /**
     * Kept apart from MeteringService's 6980 so the warning and the ongoing metering notification
     * never replace each other. Reposting 6982 replaces the previous warning, so repeated alarms
     * show one.
     */
    private static final int NOTIFICATION_ID = 6982;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(Restring.getString(context, R.string.waiting_for_location))
                .build());
    }

    static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
