/*
 * Robolectric tests for the revive alarm and for switching off. The first turns the switch on
 * through its stored preference and removes the task twice, expecting one alarm. It fires that
 * alarm and expects a start intent, then switches off and expects no alarm and a boot broadcast
 * that starts nothing. The second checks that switching off sends a stop intent and that the
 * service then stops itself without any notification.
 */
package com.dalvifen.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 4 and 5: revive alarm, boot, and turning keep-alive off. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test public void reviveStartsServiceOnlyWhileSwitchIsOn() {
        // The test relies on this preference being the one isEnabled reads, so the switch counts
        // as on without queuing a start intent.
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("keepOn", true).apply();
        ServiceController<KeepService> service = Robolectric.buildService(KeepService.class).create();
        service.get().onTaskRemoved(new Intent());
        service.get().onTaskRemoved(new Intent());
        // Both removals go through the same PendingIntent, so the second replaces the first.
        assertEquals(1, alarms.getScheduledAlarms().size());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The fired alarm's broadcast is delivered on the main looper, so it must be idled before
        // reading started services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepService.ACTION_START, started.getAction());
        assertEquals(KeepService.class.getName(), started.getComponent().getClassName());

        KeepService.setEnabled(app, false);
        // Switching off must cancel the pending revive alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Cleared so the next check sees only what the boot broadcast starts.
        shadowOf(app).clearStartedServices();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the switch off, the isEnabled check in onReceive fails and nothing is started.
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
    }

    @Test public void switchingOffStopsServiceWithoutNotification() {
        KeepService.setEnabled(app, false);
        assertFalse(KeepService.isEnabled(app));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(KeepService.ACTION_STOP, stop.getAction());
        assertEquals(KeepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The stop intent is fed to a fresh service to check that handling it never reaches a
        // foreground notification.
        ServiceController<KeepService> service = Robolectric.buildService(KeepService.class, stop).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checks every posted notification, not only foreground ones.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(KeepService.isRunning());
        service.destroy();
    }
}
