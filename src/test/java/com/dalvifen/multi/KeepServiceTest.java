/*
 * Robolectric tests that drive KeepService against a local HTTPS server from Backend.start, which
 * answers 200 only for the tokens it was given. Accounts are seeded through AccountStore, and the
 * switch is turned on. firstRound waits until the notification title no longer says a check is
 * running. The tests then assert on the titles, the expanded text and the valid flags saved back.
 * tearDown destroys the service and stops the server after each test.
 */
package com.dalvifen.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.Backend;

/** Jobs 2, 3 and 6: the switch starts the service, a round pings the backend and writes back. */
@RunWith(RobolectricTestRunner.class)
public class KeepServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<KeepService> service;
    private HttpsServer backend;

    @After public void tearDown() {
        if (service != null) service.destroy();
        if (backend != null) backend.stop(0);
    }

    /**
     * Each call loads the stored list, appends one account and saves, so successive calls keep
     * insertion order.
     */
    private void store(String id, String name, String token, boolean valid) {
        AccountStore s = new AccountStore(app);
        Account a = new Account(); a.id = id; a.name = name; a.token = token; a.valid = valid;
        s.accounts.add(a); s.save();
    }

    private Account stored(String id) {
        // Reads through a new AccountStore so the check sees what the service saved, not an
        // in-memory copy.
        for (Account a : new AccountStore(app).accounts) if (a.id.equals(id)) return a;
        throw new AssertionError("no account " + id);
    }

    /** Turns the switch on and runs the service it starts until the first round's notification. */
    private Notification firstRound() throws InterruptedException {
        KeepService.setEnabled(app, true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepService.ACTION_START, started.getAction());
        // Runs the service with the exact intent setEnabled started.
        service = Robolectric.buildService(KeepService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 200 times at 50 ms, about 10 seconds, since the test waits in real time for
        // the round; idling the main looper lets posted updates reach the notification manager.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(nm).getNotification(KeepService.NOTI_ID);
            // Any title without 正在检查 counts as finished, failure titles included.
            if (!n.extras.getString(Notification.EXTRA_TITLE).contains("正在检查")) return n;
            Thread.sleep(50);
        }
        throw new AssertionError("the first round did not finish");
    }

    @Test public void roundMarksAccountsAndSavesExpired() throws Exception {
        // Only tok-ok is known to the server, so a1 should come back valid and b2 invalid; c3 has
        // no token.
        backend = Backend.start("tok-ok");
        store("a1", "Alice", "tok-ok", false);
        store("b2", "Bob", "tok-gone", true);
        store("c3", "", "", false);

        Notification n = firstRound();
        assertTrue(KeepService.isEnabled(app));
        // The foreground notification is the one posted at start, before any round result.
        Notification quick = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("保活中", quick.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在启动…", quick.extras.getString(Notification.EXTRA_TEXT));
        // One online (a1) and one expired (b2); c3, with no token, is counted in neither.
        assertEquals("保活中 · 1 在线，1 个失效", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
                .endsWith("\n\nAlice\nBob（已失效）\nc3（未登录）"));
        assertTrue(stored("a1").valid);
        assertFalse(stored("b2").valid);
    }

    @Test public void unreachableBackendChangesNothing() throws Exception {
        store("a1", "Alice", "tok-ok", true);
        store("b2", "Bob", "tok-gone", false);

        // No server runs, so every request fails: the title counts 0 of 2 online, and the saved
        // flags keep their earlier values instead of being marked invalid.
        Notification n = firstRound();
        assertEquals("保活中 · 0/2 个账号在线", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(stored("a1").valid);
        assertFalse(stored("b2").valid);
    }

    @Test public void destroyDuringRoundEndsLoop() throws Exception {
        // A backend that takes the connection and never answers keeps the round waiting.
        ServerSocket silent = new ServerSocket(443, 0, InetAddress.getByName("127.0.0.1"));
        try {
            store("a1", "Alice", "tok-ok", true);
            // Started directly rather than through setEnabled, so the switch preference plays no
            // part.
            service = Robolectric.buildService(KeepService.class,
                    new Intent(app, KeepService.class).setAction(KeepService.ACTION_START)).create().startCommand(0, 1);
            // One second lets the round open its connection and block on the silent socket.
            Thread.sleep(1000);
            service.destroy(); service = null;
            Thread.sleep(500);
            // Half a second after destroy, the loop must have cleared the running flag even though
            // its request never got an answer.
            assertFalse(KeepService.isRunning());
        } finally { silent.close(); }
    }
}
