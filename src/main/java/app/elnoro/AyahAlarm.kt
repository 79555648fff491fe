package app.elnoro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/** The daily "Ayah of the Day" alarm, the mirror of HadithAlarm with the AYAH_* settings. */
object AyahAlarm {
    private const val REQ = 91013

    private fun am(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private fun pending(ctx: Context): PendingIntent {
        val i = Intent(ctx, AyahReceiver::class.java).setAction(Cfg.ACTION_AYAH)
        var f = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= 23) f = f or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, REQ, i, f)
    }

    fun nextAt(ctx: Context): Long {
        val p = ctx.getSharedPreferences(Cfg.PREFS, Context.MODE_PRIVATE)
        // With nothing stored, the time defaults to 06:30.
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, p.getInt(Cfg.AYAH_HOUR, 6))
        c.set(Calendar.MINUTE, p.getInt(Cfg.AYAH_MIN, 30))
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        if (c.timeInMillis <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1)
        return c.timeInMillis
    }

    fun schedule(ctx: Context) {
        val p = ctx.getSharedPreferences(Cfg.PREFS, Context.MODE_PRIVATE)
        cancel(ctx)
        if (!p.getBoolean(Cfg.AYAH_ENABLED, false)) return
        val t = nextAt(ctx)
        val a = am(ctx); val pi = pending(ctx)
        try {
            a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi)
        } catch (_: Exception) {
            try { a.set(AlarmManager.RTC_WAKEUP, t, pi) } catch (_: Exception) {}
        }
    }

    fun cancel(ctx: Context) { try { am(ctx).cancel(pending(ctx)) } catch (_: Exception) {} }
}
