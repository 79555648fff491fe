/*
 * Handles a fired prayer or reminder alarm. It reads the prayer's timestamp, name, kind and
 * optional end from the intent extras, and the settings from the Cfg.PREFS preferences. For a
 * prayer with the lock enabled, startLock works out when the lock ends and stores that with the
 * prayer's details, then starts LockActivity and, where allowed, PrayerLockService. Cues go
 * through the shared notify helper, which AyahReceiver also uses. The lock, the cue and the re-arm
 * each sit in their own try, so a failure in one still lets PrayerAlarm.rescheduleAll run last.
 */
package app.elnoro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Fired by the alarms PrayerAlarm arms. A prayer ("p") starts the lock while the lock is enabled;
 * with reminders on and the prayer among cue_prayers, a prayer gets its cue and a reminder ("r")
 * its preparation notice. The next alarms are then re-armed.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        val p = ctx.getSharedPreferences(Cfg.PREFS, Context.MODE_PRIVATE)
        val ts = intent.getLongExtra("prayer_ts", 0L)
        val name = intent.getStringExtra("prayer_name") ?: "Prayer"
        // Any kind other than "r", including a missing extra, counts as a prayer.
        val kind = if (intent.getStringExtra("prayer_kind") == "r") "r" else "p"
        if (kind == "p" && p.getBoolean(Cfg.ENABLED, false)) {
            // A missing prayer_end arrives as 0, which startLock takes as a request to look the
            // end up from the timestamp.
            try { startLock(ctx, p, ts, name, intent.getLongExtra("prayer_end", 0L)) } catch (_: Exception) {}
        }
        // cue_prayers is a comma list compared after trimming, so "Fajr, Asr" matches "Asr"; an
        // empty setting matches no non-blank name.
        val cued = (p.getString(Cfg.CUE_PRAYERS, "") ?: "").split(",").any { it.trim() == name.trim() }
        // Cues depend only on REMIND and cue_prayers, not on whether the lock is enabled.
        if (p.getBoolean(Cfg.REMIND, false) && cued) {
            try {
                if (kind == "p") notify(ctx, Cfg.PRAYER_CUE_CHANNEL, "Prayer time", Cfg.PRAYER_CUE_NOTIF_ID,
                    name, "It is time for $name")
                else notify(ctx, Cfg.PRE_CUE_CHANNEL, "Prayer preparation", Cfg.PRE_CUE_NOTIF_ID,
                    "$name in ${p.getInt(Cfg.PRE_MINUTES, 15)} minutes", "Get ready for $name")
            } catch (_: Exception) {}
        }
        // Runs even when the lock or the cue threw, so the following alarms are still armed.
        try { PrayerAlarm.rescheduleAll(ctx) } catch (_: Exception) {}
    }

    // Stores the lock for this prayer and brings up the lock screen and its watchdog, as lockNow does.
    private fun startLock(ctx: Context, p: SharedPreferences, ts: Long, name: String, end0: Long) {
        val now = System.currentTimeMillis()
        // The base length is lock_minutes clamped to 1..30, so a stored 45 gives 30 minutes.
        var until = now + p.getInt(Cfg.LOCK_MINUTES, 15).coerceIn(1, 30) * 60_000L
        // Until-prayed, on by default, replaces the base with the prayer's end, but only while
        // that end is still ahead; an end of 0 or in the past keeps lock_minutes.
        if (p.getBoolean(Cfg.LOCK_UNTIL_PRAYED, true)) {
            val end = if (end0 > 0) end0 else PrayerAlarm.endForTs(ctx, ts)
            if (end > now) until = end
        }
        // Every length is capped at max_hold_minutes clamped to 5..600. For example, an end 600
        // minutes away with a cap of 45 holds the lock for 45 minutes from now.
        until = until.coerceAtMost(now + p.getInt(Cfg.MAX_HOLD_MINUTES, 120).coerceIn(5, 600) * 60_000L)
        p.edit()
            .putLong(Cfg.LOCK_UNTIL, until)
            .putString(Cfg.LOCK_NAME, name)
            .putLong(Cfg.LOCK_PRAYER_TS, ts)
            .putInt(Cfg.LOCK_AYAH_IDX, p.getInt(Cfg.LOCK_AYAH_IDX, 0) + 1)
            .apply()
        // A receiver context has no task, so the activity needs FLAG_ACTIVITY_NEW_TASK.
        try { ctx.startActivity(Intent(ctx, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
        // Below API 29 no overlay check is made; from 29 the watchdog service starts only with the
        // draw-over-apps permission.
        if (Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(ctx)) {
            try { ContextCompat.startForegroundService(ctx, Intent(ctx, PrayerLockService::class.java)) } catch (_: Throwable) {}
        }
    }

    companion object {
        /** Posts a notification on its own channel that opens the app when tapped. */
        fun notify(ctx: Context, channel: String, channelName: String, id: Int, title: String, text: String, big: String = text) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Re-creating an existing channel does not duplicate it, so the channel is made on
                // every post.
                nm.createNotificationChannel(NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_HIGH))
            }
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, channel)
                    else Notification.Builder(ctx)
            b.setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(big))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
            // If the package has no launch intent, the notification is posted without a tap
            // action.
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let {
                b.setContentIntent(PendingIntent.getActivity(ctx, 0, it,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
            }
            // Before O, importance is set per notification rather than per channel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH)
            // Posting again with the same id replaces the shown notification, so each cue id holds
            // one at a time.
            nm.notify(id, b.build())
        }
    }
}
