/*
 * Runs as a foreground service so the app keeps working in the background. On creation it
 * registers a notification channel, then promotes itself to the foreground with a persistent
 * notification on that channel. It does not support binding and asks to be restarted if the system
 * kills it.
 */
package com.nortatra.astralstar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class SysBackgroundService extends Service{

    /**
     * Must match between channel creation and the notification builder, or the notification has no
     * valid channel.
     */
    private static final String CHANNEL_ID = "Astral Star Channel ID";

    @Override
    public void onCreate() {
        super.onCreate();

        // Create Notification Channel
        createNotificationChannel();

        // Create and show the notification
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Astral Star")
                .setContentText("Astral Star is running in the background.")
                .setSmallIcon(R.drawable.iconapp)
                .build();

        // Start the foreground service
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Creating a channel that already exists with the same id has no effect, so calling this
        // on each onCreate is harmless.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Astral Star Background Service",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        serviceChannel.setDescription("Notification channel for Astral Star background service");

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Not using binding
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after killing it, calling
        // onStartCommand again, possibly with a null intent.
        return START_STICKY; // Keep service alive
    }
}
