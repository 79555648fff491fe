/*
 * Handles the daily alarm broadcast. When the hadith setting is on it delivers today's hadith. In
 * every case it re-arms the next hadith alarm, and while the prayer lock is enabled it re-arms the
 * prayer alarms too. deliver resolves the text by first trying a rotating JSON pool and falling
 * back to three stored single strings. It then posts a notification and, if the overlay setting is
 * on, hands the same text to HadithOverlay. All settings come from one shared preferences file,
 * which the lock service also reads.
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
import org.json.JSONArray

/**
 * Daily hadith receiver. When enabled, posts a notification with the hadith
 * (Arabic + English + reference), plus the overlay if that is turned on, then
 * re-arms tomorrow's alarm.
 */
class HadithReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        val p = ctx.getSharedPreferences("sk_prayer_lock", Context.MODE_PRIVATE)
        if (p.getBoolean("hadith_enabled", false)) {
            // Delivery comes before re-arming, but re-arming does not depend on it, so turning the
            // setting back on later still finds an alarm in place.
            deliver(ctx)
        }
        // Always re-arm tomorrow's hadith
        try { HadithAlarm.schedule(ctx) } catch (_: Exception) {}
        // Re-arm the prayer alarms too while the prayer lock is enabled.
        try { if (p.getBoolean("enabled", false)) PrayerAlarm.rescheduleAll(ctx) } catch (_: Exception) {}
    }

    companion object {
        /** Picks today's hadith from the pool, falling back to the stored single one. */
        fun deliver(ctx0: Context) {
            val ctx = ctx0.applicationContext
            val p = ctx.getSharedPreferences("sk_prayer_lock", Context.MODE_PRIVATE)
            val picked = pickFromPool(p, "hadith_pool", "hadith_pool_baseday")
            // Each field falls back to its stored string only when the whole pick is null. A pool
            // entry with a missing field yields an empty string, not the stored value, because
            // optString never returns null.
            val ar = picked?.get(0) ?: p.getString("hadith_ar", "") ?: ""
            val en = picked?.get(1) ?: p.getString("hadith_en", "") ?: ""
            val ref = picked?.get(2) ?: p.getString("hadith_ref", "") ?: ""
            // Notification is safe (works in background). Overlay only when enabled.
            try { notifyHadith(ctx, ar, en, ref) } catch (_: Exception) {}
            if (p.getBoolean("hadith_overlay", false)) {
                try { HadithOverlay.show(ctx, ar, en, ref) } catch (_: Exception) {}
            }
        }

        /**
         * Picks ONE hadith out of the stored pool for today. Rotates daily by
         * days-since-baseDay, so each day shows a different hadith.
         * Returns [ar, en, ref] or null if the pool isn't available.
         */
        fun pickFromPool(p: SharedPreferences, poolKey: String, baseDayKey: String): List<String>? {
            // Parse errors, a non-object entry or any other exception yield null, which deliver
            // treats the same as an absent pool.
            return try {
                val raw = p.getString(poolKey, "") ?: ""
                if (raw.isEmpty()) return null
                val arr = JSONArray(raw)
                val n = arr.length()
                if (n <= 0) return null
                val baseDay = p.getLong(baseDayKey, 0L)
                // Whole UTC days since the epoch, so the pick changes at UTC midnight rather than
                // local midnight. A missing base day of 0 makes the count plain epoch days.
                val nowDay = System.currentTimeMillis() / 86_400_000L
                // Adding n before the second modulo keeps the index non-negative when the base day
                // lies ahead. With n = 5 and a difference of -3, -3 % 5 is -3, plus 5 is 2, and 2
                // % 5 gives index 2. A difference of 12 also gives 2.
                val idx = (((nowDay - baseDay) % n + n) % n).toInt()
                val o = arr.getJSONObject(idx)
                // The order here, a then b then c, is what deliver reads as Arabic, English and
                // reference.
                listOf(o.optString("a", ""), o.optString("b", ""), o.optString("c", ""))
            } catch (_: Exception) { null }
        }

        private fun notifyHadith(ctx: Context, ar: String, en: String, ref: String) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists is allowed and leaves its importance as
                // first set, so this can run on every delivery.
                val ch = NotificationChannel("sk_hadith", "Hadith of the Day", NotificationManager.IMPORTANCE_HIGH)
                ch.description = "A daily hadith reminder"
                nm.createNotificationChannel(ch)
            }
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pi = launch?.let {
                // FLAG_IMMUTABLE is passed only from API 23, where it exists. The fixed request
                // code 0 and the same launch intent make each delivery reuse one PendingIntent.
                PendingIntent.getActivity(ctx, 0, it, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
            }
            val body = buildString {
                if (ar.isNotEmpty()) append(ar).append("\n\n")
                append(en)
                if (ref.isNotEmpty()) append("\n\n— ").append(ref)
            }
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, "sk_hadith")
                    else Notification.Builder(ctx)
            // The collapsed view shows the English, or the reference when the English is empty,
            // while the expanded big text carries the full body.
            b.setContentTitle("Hadith of the Day")
                .setContentText(if (en.isNotEmpty()) en else ref)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
            if (pi != null) b.setContentIntent(pi)
            // Pre-O gets high priority; O+ uses the channel's high importance (heads-up)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH)
            // The fixed id makes each day's notification replace the previous one if it is still
            // showing.
            nm.notify(Cfg.HADITH_NOTIF_ID, b.build())
        }
    }
}
