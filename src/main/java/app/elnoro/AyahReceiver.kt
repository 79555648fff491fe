package app.elnoro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Daily ayah receiver, the mirror of HadithReceiver: when enabled, posts today's ayah (Arabic,
 * translation and reference), plus the overlay if that is on, then re-arms tomorrow's alarm.
 */
class AyahReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        val p = ctx.getSharedPreferences(Cfg.PREFS, Context.MODE_PRIVATE)
        if (p.getBoolean(Cfg.AYAH_ENABLED, false)) deliver(ctx)
        try { AyahAlarm.schedule(ctx) } catch (_: Exception) {}
        try { if (p.getBoolean(Cfg.ENABLED, false)) PrayerAlarm.rescheduleAll(ctx) } catch (_: Exception) {}
    }

    companion object {
        /** Picks today's ayah from the pool, falling back to the stored single one. */
        fun deliver(ctx0: Context) {
            val ctx = ctx0.applicationContext
            val p = ctx.getSharedPreferences(Cfg.PREFS, Context.MODE_PRIVATE)
            val picked = HadithReceiver.pickFromPool(p, Cfg.AYAH_POOL, Cfg.AYAH_POOL_BASEDAY)
            val ar = picked?.get(0) ?: p.getString(Cfg.AYAH_AR, "") ?: ""
            val tr = picked?.get(1) ?: p.getString(Cfg.AYAH_TR, "") ?: ""
            val ref = picked?.get(2) ?: p.getString(Cfg.AYAH_REF, "") ?: ""
            val body = buildString {
                if (ar.isNotEmpty()) append(ar).append("\n\n")
                append(tr)
                if (ref.isNotEmpty()) append("\n\n— ").append(ref)
            }
            try {
                AlarmReceiver.notify(ctx, Cfg.AYAH_CHANNEL, "Ayah of the Day", Cfg.AYAH_NOTIF_ID,
                    "Ayah of the Day", if (tr.isNotEmpty()) tr else ref, body)
            } catch (_: Exception) {}
            if (p.getBoolean(Cfg.AYAH_OVERLAY, false)) {
                try { HadithOverlay.show(ctx, ar, tr, ref, "📖  Ayah of the Day", "ayah") } catch (_: Exception) {}
            }
        }
    }
}
