/*
 * Builds SysBackgroundService after create() and calls onStartCommand directly, with flags 0 and
 * start id 1. It checks that the call asks to be restarted. It also checks that the service
 * registered its notification channel and went to the foreground with a notification on that
 * channel carrying the app's title and icon.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void runsInTheForegroundWithItsChannelAndNotification() {
        Intent intent = new Intent(Host.app(), SysBackgroundService.class);
        ServiceController<SysBackgroundService> controller = Robolectric.buildService(SysBackgroundService.class, intent);
        SysBackgroundService service = controller.create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));

        NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("Astral Star Channel ID"));
        // Robolectric records the notification passed to startForeground. If none was passed, the
        // next line throws a NullPointerException instead of failing an assertion.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Astral Star Channel ID", notification.getChannelId());
        assertEquals("Astral Star", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.iconapp, notification.getSmallIcon().getResId());
    }
}
