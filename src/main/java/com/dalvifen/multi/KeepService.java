/*
 * Runs a foreground service that keeps one ongoing notification and, every three minutes on a
 * background thread, sends an authenticated GET for each stored account token to mark accounts
 * valid or invalid. onStartCommand calls startForeground with a static notification first, then
 * shows a pending count on the main thread and starts the worker loop. Each round runs pingAll on
 * a helper thread, waits for it at most 40 seconds, and posts the resulting Stats to applyStats
 * through the main-thread handler, which rebuilds the notification. Validity changes are saved
 * into a freshly loaded AccountStore. The static alive flag and the keepOn preference let other
 * code check whether the service runs and start or stop it.
 */
package com.dalvifen.multi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 前台保活服务。
 * 启动分阶段——startForeground 立刻出静态通知，数值通知由后台填充，不阻塞启动；
 * 各账号静默续期，合并文案通知。
 */
public class KeepService extends Service {

    public static final String CH_ID = "jdj_keep_v2";
    /**
     * The same id goes to startForeground and to every nm.notify, so each update replaces the
     * single ongoing notification instead of adding another.
     */
    public static final int NOTI_ID = 1001;
    public static final String ACTION_START = "com.dalvifen.multi.KEEP_START";
    public static final String ACTION_STOP  = "com.dalvifen.multi.KEEP_STOP";
    /**
     * 3 * 60 * 1000 = 180000 ms, the sleep between rounds in startLoop.
     */
    static final long INTERVAL = 3 * 60 * 1000L;

    private Handler ui = new Handler(Looper.getMainLooper());
    private Thread worker;
    /**
     * Volatile because onDestroy clears it on the main thread while the worker thread reads it in
     * its loop condition.
     */
    private volatile boolean running = false;
    private int knownAccountCount = -1;

    /**
     * Static so isRunning needs no instance; it is set after startForeground succeeds and after
     * each worker round, and cleared by a failed start or onDestroy.
     */
    private static volatile boolean alive;
    public static volatile String lastError = "";
    public static boolean isRunning() { return alive; }

    /**
     * In pingAll, online and dead count only accounts with a token that answered 200 or 401, so
     * online plus dead can be less than total; updatedAt is an HH:mm time and names is the text
     * for the expanded notification.
     */
    static class Stats {
        int total, online, dead; String updatedAt = ""; String names = "";
        boolean pending; // 是否“正在检查”状态（尚未完成第一轮）
    }
    /**
     * Replaced only when pingAll completes a round; the 10-second fallback in onStartCommand reads
     * it.
     */
    private Stats lastStats = new Stats();

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent ends the service before startForeground is called; START_NOT_STICKY asks
        // the system not to recreate it for this command.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf(); return START_NOT_STICKY;
        }
        try {
            // 第一件事就是出静态前台通知，不调用任何 IO
            startForeground(NOTI_ID, quickNotification());
            alive = true;
            Log.d("JDJ_KEEP", "startForeground ok");
        } catch (Throwable t) {
            // On failure the error text is kept in lastError and the service stops, so the worker
            // is never started and no revive is scheduled.
            alive = false; lastError = "startForeground 失败: " + t;
            Log.e("JDJ_KEEP", "startForeground failed", t);
            stopSelf(); return START_NOT_STICKY;
        }
        // 启动后立即在 UI 线程展示已知账号数/“正在检查”通知，不等后台轮询首轮
        ui.post(new Runnable() { public void run() {
            // Runs later on the main thread; because worker results are also posted to this
            // handler, all applyStats calls run on one thread, one at a time.
            int n = new AccountStore(KeepService.this).accounts.size();
            knownAccountCount = n;
            applyStats(buildPending(n));
        }});
        // 启动后台检查线程（首轮立即执行）
        if (!running) { running = true; startLoop(); }
        // 兜底——10 秒后若仍是空统计，用本地快照刷新一次界面
        ui.postDelayed(new Runnable() { public void run() {
            // Example: with 3 stored accounts and no completed round, this shows a non-pending
            // summary of 0 of 3 online instead of the checking title.
            if (alive && lastStats.total == 0 && lastStats.online == 0) {
                Stats s = new Stats(); s.total = new AccountStore(KeepService.this).accounts.size();
                s.updatedAt = now(); applyStats(s);
            }
        }}, 10000L);
        BootReceiver.scheduleRevive(this);
        // START_STICKY lets the system recreate the service after a kill, in which case the intent
        // may be null, which the stop check allows for.
        return START_STICKY;
    }

    /** 首屏通知：不做任何 IO，保证 startForeground 尽快完成 */
    private Notification quickNotification() {
        Notification.Builder b;
        // On O and later the channel must exist before posting on it; older versions set a low
        // priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { ensureChannel(); b = new Notification.Builder(this, CH_ID); }
        else { b = new Notification.Builder(this); b.setPriority(Notification.PRIORITY_LOW); }
        // If a setter throws, the catch lets build still run, so startForeground always gets a
        // notification object.
        try { b.setContentTitle("保活中").setContentText("正在启动…")
                .setSmallIcon(R.mipmap.ic_stat_keep).setOngoing(true).setOnlyAlertOnce(true);
            b.setShowWhen(false);
        } catch (Exception ignored) {}
        return b.build();
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Returns early once the channel exists, so changes to the settings below only apply
            // to a channel id that has not been created yet.
            if (nm.getNotificationChannel(CH_ID) != null) return;
            NotificationChannel ch = new NotificationChannel(CH_ID, "账号保活",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {}
    }
    /** 初始统计——仅占位，不代表真实在线数 */
    private Stats buildPending(int total) {
        // pending makes applyStats show the checking title whatever the online and dead counts
        // are.
        Stats s = new Stats(); s.total = total; s.pending = true; s.updatedAt = now(); return s;
    }


    Notification buildNotification(String title, String text, String big) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { ensureChannel(); }

        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent on every
        // rebuild; FLAG_IMMUTABLE is only added from M, where the constant exists.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CH_ID)
            : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);

        b.setContentTitle(title).setContentText(text)
         .setSmallIcon(R.mipmap.ic_stat_keep)
         .setColor(0xFF3B6CFF)
         .setContentIntent(pi).setOngoing(true).setOnlyAlertOnce(true);
        b.setShowWhen(false);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);

        // A null big keeps the plain collapsed layout; otherwise the expanded view shows big under
        // the same title.
        if (big != null) {
            Notification.BigTextStyle st = new Notification.BigTextStyle();
            st.setBigContentTitle(title);
            st.bigText(big);
            b.setStyle(st);
        }
        return b.build();
    }

    /** 后台阻塞 IO 放独立线程，并带硬超时，不占用系统回调线程 */
    void startLoop() {
        worker = new Thread(new Runnable() { public void run() {
            while (running) {
                try {
                    final Stats st = pingAllWithTimeout();   // 阻塞但已加硬超时
                    // If an interrupt arrived during the wait, this round's result is dropped and
                    // the loop exits without touching the notification.
                    if (Thread.currentThread().isInterrupted()) break;
                    ui.post(new Runnable() { public void run() { applyStats(st); } });
                } catch (final Throwable t) {
                    // Any error from the round is replaced by a fixed error notification on the
                    // main thread; the loop still sleeps and tries again.
                    ui.post(new Runnable() { public void run() {
                        try {
                            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            nm.notify(NOTI_ID, buildNotification("保活中 · 检查出错",
                                    "将在 3 分钟后重试退出后台", "本轮检查出现异常，稍后自动重试。\n已登录账号仍会保持保活。"));
                        } catch (Exception ignored) {}
                    }});
                }
                alive = true;
                // onDestroy interrupts this sleep or the round's wait, which breaks the loop.
                // Clearing running alone would only stop the loop after the current 3-minute sleep.
                try { Thread.sleep(INTERVAL); } catch (InterruptedException e) { break; }
            }
        }}, "keepalive");
        // Daemon, so this thread does not keep the process's JVM running on its own.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * 带"硬超时"的整轮检查。把 pingAll 放到子线程执行，
     * 到 40s 还没完成就用本地快照返回保守统计，不让后台线程卡死。
     */
    Stats pingAllWithTimeout() {
        final Object lock = new Object();
        final Stats[] holder = new Stats[1];
        // Arrays let the anonymous helper write results into captured final variables; done, not
        // the wakeup itself, decides completion, which covers spurious wakeups and a helper that
        // finishes before wait starts.
        final boolean[] done = new boolean[1];
        Thread t = new Thread(new Runnable() { public void run() {
            Stats r; try { r = pingAll(); } catch (Throwable e) {
                // Any failure inside pingAll still gives the waiter a Stats, with total from the
                // store and nothing online.
                r = new Stats(); r.updatedAt = now(); r.total = new AccountStore(KeepService.this).accounts.size();
            }
            synchronized (lock) { holder[0] = r; done[0] = true; lock.notifyAll(); }
        }});
        t.setDaemon(true); t.start();
        synchronized (lock) {
            long end = System.currentTimeMillis() + 40_000L;
            // The remaining time is recomputed on every pass because wait can return early.
            // Example: if it wakes at 15 s, the next wait is 25 s. An interrupt ends the wait and
            // falls through to the snapshot, keeping the interrupt flag set for the loop.
            while (!done[0]) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                try { lock.wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
        }
        // On timeout the helper thread is not stopped; it can still finish pingAll later,
        // including its save of changed validity and its write to lastStats.
        if (holder[0] != null) return holder[0];
        // 超时兜底：返回一个保守统计，界面不空白
        AccountStore s = new AccountStore(this); Stats out = new Stats();
        // No network check here: accounts already marked valid with a non-empty token count as
        // online. Example: 4 accounts, 2 valid with tokens, gives online 2 and dead 2.
        out.total = s.accounts.size(); for (Account a : s.accounts) if (a.valid && a.token != null && !a.token.isEmpty()) out.online++;
        out.dead = out.total - out.online; out.updatedAt = now(); out.names = "网络较慢，本轮检查未完成，稍后自动重试。"; return out;
    }

    /** 把统计刷新到前台通知 */
    void applyStats(Stats st) {
        try {
            String title;
            // Order matters: pending first, then no accounts, then any dead. With online 2, dead
            // 1, total 4, the dead branch wins and the title shows 2 online and 1 invalid rather
            // than 2/4.
            if (st.pending) { title = st.total==0 ? "保活中 · 暂无账号" : "保活中 · 正在检查 "+st.total+" 个账号"; }
            else if (st.total == 0) title = "保活中 · 暂无账号";
            else if (st.dead > 0) title = "保活中 · " + st.online + " 在线，" + st.dead + " 个失效";
            else title = "保活中 · " + st.online + "/" + st.total + " 个账号在线";
            String sub = st.pending ? "马上就好…" : (st.updatedAt.isEmpty() ? "刚刚检查过" : (st.updatedAt + " 检查过"));
            StringBuilder big = new StringBuilder();
            big.append("已登录账号 ").append(st.total).append(" 个");
            if (st.online > 0) big.append("，").append(st.online).append(" 个正常");
            if (st.dead > 0) big.append("，").append(st.dead).append(" 个需要重新登录");
            big.append("\n每 3 分钟自动续期一次，划掉后台也不会掉线。");
            // names holds the per-account lines from pingAll or the slow-network message from the
            // timeout path.
            if (!st.names.isEmpty()) big.append("\n\n").append(st.names);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTI_ID, buildNotification(title, sub, big.toString()));
            // 诊断标记：记录本次通知已成功刷新
            Log.d("JDJ_KEEP", "notify ok: " + title);
        } catch (Throwable e) { Log.e("JDJ_KEEP", "notify failed", e); }
    }

    /**
     * A new formatter per call because SimpleDateFormat is not thread-safe and this runs on the
     * worker, helper and main threads.
     */
    static String now() { return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()); }

    /** 一轮全量续期，返回统计供汇总通知使用 */
    Stats pingAll() {
        AccountStore store = new AccountStore(this);
        // No accounts gives all-zero stats and leaves lastStats unchanged.
        if (store.accounts.isEmpty()) { Stats s=new Stats(); s.updatedAt=now(); return s; }
        int ok = 0, dead = 0; List<Account> changed = new ArrayList<>();
        for (Account a : store.accounts) {
            // Accounts without a token are never pinged and count only toward total.
            if (a.token == null || a.token.isEmpty()) continue;
            int code = ping(a.token);
            // Only 200 and 401 change state; any other code, including -1 from a network failure,
            // keeps valid as it was and counts in neither ok nor dead.
            if (code == 200) { if (!a.valid) { a.valid = true; changed.add(a); } ok++; }
            else if (code == 401) { if (a.valid) { a.valid = false; changed.add(a); } dead++; }
        }
        // Changed flags are copied by id onto a freshly loaded store and that store is saved, so
        // the save starts from the stored list as it is after the network calls, not from the copy
        // read at the start.
        if (!changed.isEmpty()) { AccountStore reloaded = new AccountStore(this);
            for (Account a : reloaded.accounts) for (Account b : changed) if (a.id.equals(b.id)) a.valid = b.valid; reloaded.save(); }
        Stats out = new Stats(); out.total = store.accounts.size(); out.online = ok; out.dead = dead; out.updatedAt = now();
        // One line per account in store order, marking those without a token and those invalid.
        StringBuilder n = new StringBuilder(); for (Account a : store.accounts) { if (n.length()>0) n.append("\n"); n.append(a.displayName());
            if (a.token == null || a.token.isEmpty()) n.append("（未登录）"); else if (!a.valid) n.append("（已失效）"); }
        out.names = n.toString();
        lastStats = out;   // 记录最近一轮统计
        return out;
    }

    // 静默检查 /me：200 保活有效，401 确认失效；网络异常返回 -1，不改状态
    static int ping(String token) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://app.backend.example/api/auth/me");
            conn = (HttpURLConnection) url.openConnection();
            // Five seconds each for connect and read, so a round with several slow accounts can
            // run past the 40-second wait in pingAllWithTimeout.
            conn.setRequestMethod("GET"); conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json"); conn.setRequestProperty("Accept-Encoding", "identity");
            int code = conn.getResponseCode();
            // 读完返回体再 disconnect
            InputStream is = (code == 200) ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream can return null when there is no body; the bytes read are drained but
            // not used.
            if (is != null) { ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[2048]; int len;
                while ((len = is.read(buf)) > 0) bo.write(buf, 0, len); is.close(); }
            return code;
        } catch (Exception e) { return -1; }
        finally { if (conn != null) conn.disconnect(); }
    }

    // ===== 保活开关（持久化） =====
    public static boolean isEnabled(Context ctx) {
        // Defaults to false, so keep-alive is off until setEnabled(true) stores it.
        return ctx.getSharedPreferences("ui", MODE_PRIVATE).getBoolean("keepOn", false);
    }
    public static void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("keepOn", on).apply();
        Intent i = new Intent(ctx, KeepService.class);
        if (on) {
            i.setAction(ACTION_START);
            // From O this must be startForegroundService, which expects startForeground soon, as
            // onStartCommand does first; a refused start is swallowed and leaves the preference on
            // with no service.
            try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i); }
            catch (Exception ignored) {}
        } else {
            // The preference is already false here, so onDestroy and onTaskRemoved will not
            // schedule a revive again.
            BootReceiver.cancelRevive(ctx);
            i.setAction(ACTION_STOP);
            try { ctx.startService(i); } catch (Exception ignored) {}      // 温和停
            // stopService also runs in case the stop intent never reached onStartCommand.
            ctx.stopService(new Intent(ctx, KeepService.class));
        }
    }

    /** 用户划掉任务时，若保活开关仍开启，安排一次复活。 */
    @Override public void onTaskRemoved(Intent rootIntent) {
        if (isEnabled(this)) BootReceiver.scheduleRevive(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // Clearing alive also makes a pending 10-second fallback skip its update.
        running = false; alive = false;
        if (worker != null) worker.interrupt();
        // 被系统杀时（开关仍开启）再安排一次复活
        if (isEnabled(this)) BootReceiver.scheduleRevive(this);
        super.onDestroy();
    }
}
