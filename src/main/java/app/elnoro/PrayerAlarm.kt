/*
 * Turns a prayer schedule, kept as parallel comma-separated lists in the "sk_prayer_lock"
 * preferences, into exact wake-up broadcasts to AlarmReceiver. nextEntries parses the lists, keeps
 * future slots, sorts them and drops near-duplicates. rescheduleAll cancels the old alarms and
 * then registers up to REDUNDANCY new ones. cancelAll finds the old alarms again by rebuilding
 * PendingIntents with the same request codes. endForTs maps a fired timestamp back to its stored
 * end time.
 */
package app.elnoro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import kotlin.math.abs

object PrayerAlarm {

    // Number of upcoming alarms kept scheduled at once.
    private const val REDUNDANCY = 3
    /**
     * Slot i uses request code REQ + i * REQ_STRIDE, so the three slots are 91011, 91111 and
     * 91211.
     */
    private const val REQ = 91011
    private const val REQ_STRIDE = 100

    private fun manager(ctx: Context): AlarmManager =
        ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Android matches PendingIntents by request code and intent identity (action, component) but
     * not by extras. FLAG_UPDATE_CURRENT replaces the extras of an existing match, and cancelAll
     * relies on this matching rule to cancel with dummy extras.
     */
    private fun pending(ctx: Context, ts: Long, name: String, end: Long, kind: String, req: Int): PendingIntent {
        val i = Intent(ctx, AlarmReceiver::class.java)
            .setAction("app.elnoro.PRAYER_ALARM")
            .putExtra("prayer_ts", ts)
            .putExtra("prayer_name", name)
            .putExtra("prayer_end", end)
            .putExtra("prayer_kind", kind)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= 23) flags = flags or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, req, i, flags)
    }

    /**
     * Opens when the user taps the system alarm-clock indicator; LockActivity is used only if the
     * package has no launcher intent.
     */
    private fun showPending(ctx: Context): PendingIntent {
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?: Intent(ctx, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= 23) flags = flags or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(ctx, 90119, launch, flags)
    }

    fun nextTimestamp(ctx: Context): Long {
        return nextEntries(ctx, 1).firstOrNull()?.ts ?: 0L
    }

    /**
     * Picks the stored time closest to ts and accepts it only within 180000 ms (3 minutes),
     * otherwise returns 0. For example, times 1000000,2000000 with ts 1050000 give distance 50000
     * at index 0, so the result is ends[0].
     */
    fun endForTs(ctx: Context, ts: Long): Long {
        val p = ctx.getSharedPreferences("sk_prayer_lock", Context.MODE_PRIVATE)
        val times = (p.getString("schedule", "") ?: "")
            .split(",").map { it.trim().toLongOrNull() }
        val ends = (p.getString("schedule_ends", "") ?: "")
            .split(",").map { it.trim().toLongOrNull() }
        var bestIdx = -1
        var best = Long.MAX_VALUE
        times.forEachIndexed { i, t ->
            if (t != null) {
                val d = abs(t - ts)
                if (d < best) { best = d; bestIdx = i }
            }
        }
        if (bestIdx < 0 || best > 180000L) return 0L
        // Ends line up with times by position, so a missing or unparsable end yields 0.
        return ends.getOrNull(bestIdx) ?: 0L
    }

    // One upcoming schedule slot (time, name, end, kind).
    private data class Entry(val ts: Long, val name: String, val end: Long, val kind: String)

    // Next n upcoming entries from the stored schedule, sorted by time.
    private fun nextEntries(ctx: Context, n: Int): List<Entry> {
        val p = ctx.getSharedPreferences("sk_prayer_lock", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val times = (p.getString("schedule", "") ?: "")
            .split(",").map { it.trim().toLongOrNull() }
        val names = (p.getString("schedule_names", "") ?: "").split(",")
        val ends = (p.getString("schedule_ends", "") ?: "")
            .split(",").map { it.trim().toLongOrNull() }
        val kinds = (p.getString("schedule_kinds", "") ?: "").split(",")
        val future = ArrayList<Entry>()
        times.forEachIndexed { i, t ->
            if (t != null && t > now) {
                // A blank or missing name becomes "Prayer", and any kind other than "r" is treated
                // as "p".
                val nm = names.getOrNull(i)?.trim().orEmpty().ifEmpty { "Prayer" }
                val kd = if (kinds.getOrNull(i)?.trim() == "r") "r" else "p"
                future.add(Entry(t, nm, ends.getOrNull(i) ?: 0L, kd))
            }
        }
        /**
         * Sorting first lets the 60-second check below compare only neighbours in time order.
         */
        if (future.size > 1) future.sortBy { it.ts }
        // Entries within 60 s of the previously kept one are dropped; the first wins.
        val out = ArrayList<Entry>()
        for (e in future) {
            if (out.isNotEmpty() && e.ts - out.last().ts <= 60000L) continue
            out.add(e)
        }
        /**
         * Copies the sublist so the caller does not hold a view into out.
         */
        return if (out.size > n) out.subList(0, n).toList() else out
    }

    // Schedules alarms for the next upcoming entries, cancelling the old ones first.
    fun rescheduleAll(ctx: Context) {
        val entries = nextEntries(ctx, REDUNDANCY)
        // When nothing is upcoming, alarms that are already set are left in place rather than
        // cancelled.
        if (entries.isEmpty()) return
        // Cancelling first clears stale slots beyond the new entry count, which would otherwise
        // still fire.
        cancelAll(ctx)
        val am = manager(ctx)
        entries.forEachIndexed { i, en ->
            val pi = pending(ctx, en.ts, en.name, en.end, en.kind, REQ + i * REQ_STRIDE)
            try {
                // Only the soonest entry becomes a visible alarm clock; the later entries are
                // plain exact alarms.
                if (i == 0) {
                    val info = AlarmManager.AlarmClockInfo(en.ts, showPending(ctx))
                    am.setAlarmClock(info, pi)
                } else if (Build.VERSION.SDK_INT >= 23) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, en.ts, pi)
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, en.ts, pi)
                }
            } catch (e: SecurityException) {
                // Thrown when exact alarms aren't permitted, so the alarm falls back to an inexact
                // one that still fires in idle.
                if (Build.VERSION.SDK_INT >= 23) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, en.ts, pi)
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, en.ts, pi)
                }
            }
        }
    }

    // Cancels every alarm slot that may have been scheduled.
    fun cancelAll(ctx: Context) {
        val am = manager(ctx)
        repeat(REDUNDANCY) { i ->
            try {
                // Clears all REDUNDANCY slot codes whether or not each one was actually set;
                // errors are ignored for each slot.
                am.cancel(pending(ctx, 0L, "", 0L, "", REQ + i * REQ_STRIDE))
            } catch (e: Exception) {}
        }
    }
}
