/*
 * Runs a foreground service that, while the lock stored in the "sk_prayer_lock" preferences is
 * enabled and unexpired, checks the front app every 500 ms and relaunches LockActivity when
 * shouldReslam says so. onStartCommand posts the ongoing notification, takes a partial wake lock
 * and (re)starts the loop. The loop, the END_LOCK broadcast and onDestroy all end the session, the
 * first two through stopAll. currentForegroundApp asks the accessibility service first, then
 * UsageStats events, then daily usage stats, and caches its answer in lastPkg between ticks.
 */
package app.elnoro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.content.ContextCompat

class PrayerLockService : Service() {
    private lateinit var usm: UsageStatsManager
    /**
     * The loop runs on the main looper, the same thread as the lifecycle callbacks and
     * endReceiver, so the mutable fields below are used from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last detected front package, kept across ticks so a poll that finds no new foreground event
     * reuses the previous answer.
     */
    private var lastPkg: String? = null
    /**
     * End of the previous events query; 0 means none yet, which makes the first query look back
     * one hour.
     */
    private var lastQueryEnd: Long = 0
    /**
     * Time of the last LockActivity launch, used to skip a launch if two ticks fire within 400 ms.
     */
    private var lastLaunch: Long = 0
    private var wakeLock: PowerManager.WakeLock? = null

    private val endReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) { stopAll() }
    }

    override fun onCreate() {
        super.onCreate()
        usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // RECEIVER_NOT_EXPORTED limits endReceiver to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(
            this, endReceiver, IntentFilter("app.elnoro.END_LOCK"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(Cfg.NOTIF_ID, buildNotification())
        acquireWake()
        // Removing before posting means repeated start commands restart one loop instead of
        // stacking parallel loops.
        handler.removeCallbacks(loop)
        handler.post(loop)
        // If the system recreates the service, the first tick reads the preferences again and
        // stops at once if the lock has ended.
        return START_STICKY
    }

    // Keep the CPU alive for this whole locked session so the watchdog never
    // freezes. Auto-expires as a safety net; released when the lock ends.
    private fun acquireWake() {
        try {
            if (wakeLock == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elnoro:prayerlock")
            }
            // Hold CPU for the whole locked window (bounded by the hard-cap as a
            // safety net).
            val prefs = getSharedPreferences("sk_prayer_lock", Context.MODE_PRIVATE)
            val until = prefs.getLong("lock_until", 0L)
            val capMin = prefs.getInt("max_hold_minutes", 120).coerceIn(5, 600)
            // Example: lock_until 30 minutes ahead with cap 120 gives 1,800,000 ms, inside 60,000
            // to 7,500,000; a lock_until already past gives the 60,000 floor.
            val millis = (until - System.currentTimeMillis())
                .coerceIn(60_000L, 60_000L * (capMin + 5))
            // A held lock is left alone, so a repeat start keeps the first timeout.
            if (wakeLock?.isHeld != true) wakeLock?.acquire(millis)
        } catch (_: Exception) {}
    }

    private fun releaseWake() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
    }

    private val loop = object : Runnable {
        override fun run() {
            val prefs = getSharedPreferences("sk_prayer_lock", Context.MODE_PRIVATE)
            val until = prefs.getLong("lock_until", 0L)
            val enabled = prefs.getBoolean("enabled", false)

            // A missing lock_until reads as 0, so the session ends on the first tick.
            if (!enabled || System.currentTimeMillis() >= until) {
                stopAll()
                return
            }

            val fg = currentForegroundApp()
            if (shouldReslam(fg)) {
                val now = System.currentTimeMillis()
                // With a 500 ms tick this allows a launch on almost every tick while a blocked app
                // stays in front.
                if (now - lastLaunch > 400) {
                    lastLaunch = now
                    val i = Intent(this@PrayerLockService, LockActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    try { startActivity(i) } catch (_: Exception) {}
                }
            }
            // Reached only while the lock is active, since stopAll returns before rescheduling.
            handler.postDelayed(this, 500)
        }
    }

    // true => a non-allowed app is in front: re-slam our lock. Allowed apps are
    // left alone, except the home launcher (so Home/gesture-home can't escape).
    private fun shouldReslam(pkg: String?): Boolean {
        // With no detected package nothing is relaunched.
        if (pkg.isNullOrEmpty()) return false
        if (Cfg.isAllowed(this, pkg)) return isHomeLauncher(pkg)
        return true
    }

    private fun isHomeLauncher(pkg: String?): Boolean {
        return try {
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolved = packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
            pkg == resolved?.activityInfo?.packageName
        } catch (_: Exception) { false }
    }

    // Accessibility events are used first for real-time detection; UsageStats
    // events and usage stats are only a best-effort fallback.
    private fun currentForegroundApp(): String? {
        LockAccessibilityService.lastForegroundPkg.let {
            if (LockAccessibilityService.isConnected && !it.isNullOrEmpty()) return it
        }

        val now = System.currentTimeMillis()
        // Later queries start one second before the previous end, so events on the boundary are
        // not lost.
        val from = if (lastQueryEnd == 0L) now - 60 * 60 * 1000L else lastQueryEnd - 1000
        try {
            val events = usm.queryEvents(from, now)
            val ev = UsageEvents.Event()
            var latestTime = 0L
            while (events.hasNextEvent()) {
                events.getNextEvent(ev)
                // Using >= lets the later of two events with the same timestamp win.
                if (ev.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND &&
                    ev.timeStamp >= latestTime
                ) {
                    latestTime = ev.timeStamp
                    lastPkg = ev.packageName
                }
            }
            // Advanced only after a successful query; after an exception the next tick retries
            // from the old start.
            lastQueryEnd = now
        } catch (_: Exception) {}

        // Usage stats are consulted only while no foreground event has ever been seen.
        if (lastPkg != null) return lastPkg
        try {
            lastPkg = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 60 * 60 * 1000L, now)
                ?.maxByOrNull { it.lastTimeUsed }?.packageName
        } catch (_: Exception) {}
        return lastPkg
    }

    private fun stopAll() {
        handler.removeCallbacks(loop)
        releaseWake()
        Cfg.setKioskStatusBar(this, false) // leave kiosk status bar mode
        getSharedPreferences("sk_prayer_lock", Context.MODE_PRIVATE).edit()
            .putLong("lock_until", 0L).apply()
        // Passing true also removes the ongoing notification.
        stopForeground(true)
        stopSelf()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel shares its id with the preferences file name; the builder below must use
            // the same id.
            nm.createNotificationChannel(
                NotificationChannel("sk_prayer_lock", "Prayer Lock", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, "sk_prayer_lock") else Notification.Builder(this)
        return b.setContentTitle("It is time to pray")
            .setContentText("Protect this moment — تقبل الله")
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    override fun onDestroy() {
        handler.removeCallbacks(loop)
        releaseWake()
        // Wrapped because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        try { unregisterReceiver(endReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }
}
