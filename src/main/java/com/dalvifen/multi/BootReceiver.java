/*
 * Restarts the keep-alive service after boot or when the revive alarm fires. It does so only while
 * the saved switch is on and the service is not already running, and it reuses setEnabled(ctx,
 * true) as the start path. scheduleRevive and cancelRevive build the same PendingIntent, so only
 * one revive alarm is ever pending.
 */
package com.dalvifen.multi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * 复活与开机自启：开机或复活闹钟到点时，若保活开关开着而服务没在跑，就像打开开关一样重新启动服务。
 */
public class BootReceiver extends BroadcastReceiver {

    /** 复活闹钟在多久之后响 */
    static final long REVIVE_DELAY = 60 * 1000L;

    @Override public void onReceive(Context ctx, Intent intent) {
        if (KeepService.isEnabled(ctx) && !KeepService.isRunning()) KeepService.setEnabled(ctx, true);
    }

    /** 安排一次复活；同一个 PendingIntent，所以会替换之前的闹钟 */
    public static void scheduleRevive(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires one minute after now on the since-boot clock, which counts sleep and
        // wakes the device.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + REVIVE_DELAY, revive(ctx));
    }

    public static void cancelRevive(Context ctx) {
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(revive(ctx));
    }

    private static PendingIntent revive(Context ctx) {
        // Request code 0 and the same explicit intent make each call match the earlier one, which
        // is what lets cancel find the scheduled alarm.
        return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, BootReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
}
