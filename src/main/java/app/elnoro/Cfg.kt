package app.elnoro

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import kotlin.math.abs

object Cfg {
    const val PREFS = "sk_prayer_lock"
    const val ENABLED = "enabled"
    const val REMIND = "remind_enabled"
    const val SCHEDULE = "schedule"            // CSV of epoch-ms (prayer times)
    const val SCHEDULE_NAMES = "schedule_names" // CSV, index-matched to SCHEDULE (prayer names)
    const val SCHEDULE_KINDS = "schedule_kinds" // CSV, index-matched
    const val SCHEDULE_ENDS  = "schedule_ends"  // CSV, index-matched
    const val KIOSK_ENABLED = "kiosk_enabled"  // device-owner kiosk mode
    const val CUE_PRAYERS = "cue_prayers"
    const val PRE_MINUTES = "pre_minutes"     // "pre-prayer preparation" reminder lead minutes
    const val LOCK_UNTIL = "lock_until"
    const val LOCK_UNTIL_PRAYED = "lock_until_prayed"
    // The prayer this lock was built for (epoch-ms).
    const val LOCK_PRAYER_TS = "lock_prayer_ts"
    const val MAX_HOLD_MINUTES = "max_hold_minutes"
    const val LOCK_MINUTES = "lock_minutes"
    const val LOCK_NAME = "lock_name"
    const val LOCK_AYAH_IDX = "lock_ayah_idx"
    // "Ayah of the Day" notification
    const val AYAH_ENABLED = "ayah_enabled"
    const val AYAH_HOUR = "ayah_hour"
    const val AYAH_MIN = "ayah_min"
    const val AYAH_AR = "ayah_ar"
    const val AYAH_TR = "ayah_tr"
    const val AYAH_REF = "ayah_ref"
    const val AYAH_POOL = "ayah_pool"
    const val AYAH_POOL_BASEDAY = "ayah_pool_baseday"
    const val AYAH_OVERLAY = "ayah_overlay"      // show the daily ayah as a full-screen overlay
    const val HADITH_OVERLAY = "hadith_overlay"  // show the hadith as a full-screen overlay
    const val AYAH_NOTIF_ID = 4713
    const val AYAH_CHANNEL = "sk_ayah"
    // Daily hadith (mirror of Ayah of the Day)
    const val HADITH_ENABLED = "hadith_enabled"
    const val HADITH_HOUR = "hadith_hour"
    const val HADITH_MIN = "hadith_min"
    const val HADITH_AR = "hadith_ar"
    const val HADITH_EN = "hadith_en"
    const val HADITH_REF = "hadith_ref"
    const val HADITH_POOL = "hadith_pool"
    const val HADITH_POOL_BASEDAY = "hadith_pool_baseday"
    const val HADITH_NOTIF_ID = 4712
    const val HADITH_CHANNEL = "sk_hadith"
    // Prayer cue notification
    const val PRAYER_CUE_CHANNEL = "sk_prayer_cue"
    const val PRAYER_CUE_NOTIF_ID = 4714
    // Pre-prayer preparation reminder
    const val PRE_CUE_CHANNEL = "sk_prayer_pre"
    const val PRE_CUE_NOTIF_ID = 4715
    const val PRAYED_LEDGER = "prayed_today"   // verified prayed tokens, "ts|name,…"
    const val NOTIF_CHANNEL = "sk_prayer_lock"
    const val NOTIF_ID = 4711
    const val ACTION_ALARM = "app.elnoro.PRAYER_ALARM"
    const val ACTION_END_LOCK = "app.elnoro.END_LOCK"
    const val ACTION_AYAH = "app.elnoro.AYAH_ALARM"
    const val ACTION_HADITH = "app.elnoro.HADITH_ALARM"

    // Packages that may run during the lock: this app, the OS UI, the HOME launcher, the phone
    // dialer, settings/emergency and the phone/telecom system UI. Everything else is locked.
    fun isAllowed(context: Context, pkg: String?): Boolean {
        // A null or empty package name counts as allowed, so an unknown foreground app is never
        // locked.
        if (pkg.isNullOrEmpty()) return true
        if (pkg == context.packageName) return true
        if (pkg == "com.android.systemui" || pkg == "android") return true
        val pm = context.packageManager
        // The default HOME app is resolved on every call, so a launcher change takes effect
        // without a restart.
        val home = pm.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        if (pkg == home) return true
        // the phone dialer
        var dialer: String? = null
        // If the dialer lookup throws, dialer stays null and no package matches it here.
        try { dialer = pm.resolveActivity(Intent(Intent.ACTION_DIAL), 0)?.activityInfo?.packageName } catch (_: Exception) {}
        if (pkg == dialer) return true
        // emergency SOS + phone/telecom system UI (never strand the user)
        if (pkg.startsWith("com.android.settings") || pkg.startsWith("com.android.emergency")) return true
        if (pkg.startsWith("com.android.phone") || pkg.startsWith("com.android.incallui")
            || pkg.startsWith("com.android.server.telecom")) return true
        return false
    }

    private val CANON = setOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")

    fun canonicalPrayer(name: String?): String? {
        // Trimmed, then matched exactly and case-sensitively: " Asr " gives "Asr", but "asr" gives
        // null.
        val n = (name ?: return null).trim()
        return if (n in CANON) n else null
    }

    // Mark a prayer prayed on the ledger. Prefers the name the caller passes; otherwise derives
    // and validates it from the scheduled time nearest the log time (within 3 minutes).
    // Stored with its scheduled timestamp.
    fun recordPrayed(context: Context, name0: String?, ts0: Long) {
        try {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            var name = canonicalPrayer(name0)
            var ts = ts0
            if (name == null && ts0 > 0) {
                // Unparseable entries stay as nulls so each index still lines up with
                // SCHEDULE_NAMES.
                val times = p.getString(SCHEDULE, "").orEmpty().split(",")
                    .map { it.trim().toLongOrNull() }
                val names = p.getString(SCHEDULE_NAMES, "").orEmpty().split(",")
                var best = Long.MAX_VALUE; var bi = -1
                times.forEachIndexed { i, t -> if (t != null) {
                    // A strict < means that on equal distances the earlier schedule entry wins.
                    val d = abs(t - ts0); if (d < best) { best = d; bi = i } } }
                // The window is 3 * 60 * 1000 = 180000 ms on either side of the nearest scheduled
                // time.
                if (bi < 0 || best > 3 * 60 * 1000L) return   // not plausibly a scheduled prayer
                name = canonicalPrayer(names.getOrNull(bi)) ?: return
                // The token is stored under the scheduled time, not the log time, so logs a minute
                // apart give the same token.
                ts = times.getOrNull(bi) ?: ts0
            }
            if (name == null) return
            // A caller-supplied name with no usable time is stamped with the current time.
            if (ts <= 0) ts = System.currentTimeMillis()
            val token = "$ts|$name"
            // Held as a set, so recording the same "ts|name" twice adds nothing. Canonical names
            // contain no commas, so the CSV split is unambiguous.
            val set = (p.getString(PRAYED_LEDGER, "") ?: "").split(",")
                .map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
            set.add(token)
            p.edit().putString(PRAYED_LEDGER, set.joinToString(",")).apply()
        } catch (_: Exception) {}
    }

    // Full-screen kiosk: hide the status bar (blocks the pull-down shade) via device-owner.
    // No-op unless the app is device-owner.
    fun setKioskStatusBar(context: Context, disabled: Boolean) {
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // Changing the status bar needs device-owner rights, so every other app state returns
            // before the call.
            if (!dpm.isDeviceOwnerApp(context.packageName)) return
            dpm.setStatusBarDisabled(PrayerDeviceAdminReceiver.component(context), disabled)
        } catch (_: Exception) {}
    }
}
