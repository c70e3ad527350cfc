/*
 * Robolectric test that opens whichever activity the package's launch intent names and checks its
 * initial switch and status text. It clicks the switch and expects a notification permission
 * request and a start intent. It then runs the service with that intent and checks that the
 * notification's content intent opens MainActivity.
 */
package com.dalvifen.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 1: the launcher screen turns keep-alive on, and the notification leads back to it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void launcherSwitchStartsServiceWhoseNotificationOpensIt() throws Exception {
        // Resolving the activity from the launch intent checks the manifest's launcher entry, not
        // just MainActivity's class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // onCreate sets no title, so this comes from the manifest label.
        assertEquals("账号保活", activity.getTitle().toString());
        // The content frame wraps the view given to setContentView, so child 0 is the LinearLayout
        // built in onCreate, with the switch at 0 and the status at 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Switch keep = (Switch) root.getChildAt(0);
        // A fresh application has no saved switch state, so the switch is expected to start off.
        assertFalse(keep.isChecked());
        assertEquals("保活服务未运行", ((TextView) root.getChildAt(1)).getText().toString());

        // performClick toggles the switch and fires onCheckedChanged, the same path as a tap.
        keep.performClick();
        assertTrue(KeepService.isEnabled(app));
        // MainActivity asks for this permission only on API 33 and later, so this check depends on
        // the SDK level the test runs with.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepService.ACTION_START, started.getAction());

        ServiceController<KeepService> service = Robolectric.buildService(KeepService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read right after startCommand, so the notification is expected to be posted during start
        // itself.
        Notification n = shadowOf(nm).getNotification(KeepService.NOTI_ID);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
    }
}
