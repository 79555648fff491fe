package app.elnoro

import android.content.Context

/** The daily "Ayah of the Day" alarm: HadithAlarm's daily alarm with the AYAH_* settings. */
object AyahAlarm {
    private const val REQ = 91013

    private fun pending(ctx: Context) = HadithAlarm.pending(ctx, AyahReceiver::class.java, Cfg.ACTION_AYAH, REQ)

    fun nextAt(ctx: Context): Long {
        val p = ctx.getSharedPreferences(Cfg.PREFS, Context.MODE_PRIVATE)
        // With nothing stored, the time defaults to 06:30.
        return HadithAlarm.nextAt(p.getInt(Cfg.AYAH_HOUR, 6), p.getInt(Cfg.AYAH_MIN, 30))
    }

    fun schedule(ctx: Context) {
        val p = ctx.getSharedPreferences(Cfg.PREFS, Context.MODE_PRIVATE)
        cancel(ctx)
        if (!p.getBoolean(Cfg.AYAH_ENABLED, false)) return
        HadithAlarm.arm(ctx, nextAt(ctx), pending(ctx))
    }

    fun cancel(ctx: Context) = HadithAlarm.cancel(ctx, pending(ctx))
}
