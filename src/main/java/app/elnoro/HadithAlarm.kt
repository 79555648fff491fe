/*
 * Arms a daily wake-up broadcast to HadithReceiver at the stored hour and minute (default 08:00),
 * but only while the hadith feature is enabled. schedule always cancels the existing alarm first,
 * so calling it again replaces the alarm instead of adding a second one.
 */
package app.elnoro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

object HadithAlarm {
    private const val REQ = 91012

    private fun am(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private fun pending(ctx: Context) = pending(ctx, HadithReceiver::class.java, Cfg.ACTION_HADITH, REQ)

    /** The broadcast a daily alarm fires; AyahAlarm uses it with its own receiver, action and request code. */
    internal fun pending(ctx: Context, receiver: Class<*>, action: String, req: Int): PendingIntent {
        val i = Intent(ctx, receiver).setAction(action)
        var f = PendingIntent.FLAG_UPDATE_CURRENT
        // FLAG_IMMUTABLE exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23) f = f or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, req, i, f)
    }

    fun nextAt(ctx: Context): Long {
        val p = ctx.getSharedPreferences(Cfg.PREFS, Context.MODE_PRIVATE)
        val hour = p.getInt(Cfg.HADITH_HOUR, 8)
        val min = p.getInt(Cfg.HADITH_MIN, 0)
        return nextAt(hour, min)
    }

    internal fun nextAt(hour: Int, min: Int): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, min)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        // A time equal to or before now rolls to tomorrow: at 09:30 with hour 8, the result is
        // tomorrow at 08:00.
        if (c.timeInMillis <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1)
        return c.timeInMillis
    }

    fun schedule(ctx: Context) {
        val p = ctx.getSharedPreferences(Cfg.PREFS, Context.MODE_PRIVATE)
        // Cancelling before the enabled check means that turning the feature off clears any armed
        // alarm.
        cancel(ctx)
        if (!p.getBoolean(Cfg.HADITH_ENABLED, false)) return
        arm(ctx, nextAt(ctx), pending(ctx))
    }

    internal fun arm(ctx: Context, t: Long, pi: PendingIntent) {
        val a = am(ctx)
        try {
            // This alarm can fire during Doze. If the call throws, plain set is used, and any
            // failure there is ignored.
            a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi)
        } catch (_: Exception) {
            try { a.set(AlarmManager.RTC_WAKEUP, t, pi) } catch (_: Exception) {}
        }
    }

    fun cancel(ctx: Context) = cancel(ctx, pending(ctx))
    internal fun cancel(ctx: Context, pi: PendingIntent) { try { am(ctx).cancel(pi) } catch (_: Exception) {} }
}
