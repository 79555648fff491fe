/*
 * Checks the app's rules one at a time against preferences and package-manager state seeded by
 * each test: which packages may run during a lock, prayer-name matching, how a prayed entry is
 * tied to a scheduled time, lock end lookup, ayah and daily pool rotation, the next daily hadith
 * time and the clamping the plugin applies to stored settings. Most tests write preferences
 * directly and call the rule, so the numbers in them trace the matching windows.
 */
package app.elnoro

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RulesTest : AppHarness() {
    /**
     * Registers a fake activity so the intent resolves to pkg, letting isAllowed discover the home
     * launcher and the dialer.
     */
    private fun resolvesTo(intent: Intent, pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    @Test
    fun allowedPackagesDuringALock() {
        resolvesTo(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.launcher")
        resolvesTo(Intent(Intent.ACTION_DIAL), "com.example.dialer")
        // Allowed: null and empty names, the app itself, core system and telephony packages, and
        // whatever resolves as home or dialer; sharing a prefix such as android. or app.elnoro. is
        // not enough.
        for (pkg in listOf(null, "", "app.elnoro", "com.android.systemui", "android", "com.example.launcher",
                "com.example.dialer", "com.android.settings.intelligence", "com.android.emergency", "com.android.phone",
                "com.android.incallui", "com.android.server.telecom")) assertTrue("$pkg", Cfg.isAllowed(app, pkg))
        for (pkg in listOf("com.example.game", "android.game", "com.android.chrome", "app.elnoro.other"))
            assertFalse(pkg, Cfg.isAllowed(app, pkg))
    }

    @Test
    fun canonicalPrayerNames() {
        // Names are trimmed but matched case-sensitively; unknown names and null give null.
        assertEquals("Asr", Cfg.canonicalPrayer(" Asr "))
        assertNull(Cfg.canonicalPrayer("asr"))
        assertNull(Cfg.canonicalPrayer("Jumuah"))
        assertNull(Cfg.canonicalPrayer(null))
    }

    @Test
    fun recordPrayedNamesAndTimesTheToken() {
        // The schedule holds a non-numeric entry x between two times, and names line up by index,
        // so 2000000 maps to Dhuhr.
        prefs.edit().putString(Cfg.SCHEDULE, "1000000,x,2000000").putString(Cfg.SCHEDULE_NAMES, "Fajr,Dhuhr,Dhuhr").commit()
        fun ledger() = prefs.getString(Cfg.PRAYED_LEDGER, "")!!.split(",").toSet()
        // A blank name is filled from the scheduled entry within 180 000 ms either side: 3 minutes
        // after and 1 minute before 2 000 000 both yield the token 2000000|Dhuhr.
        Cfg.recordPrayed(app, null, 2_000_000 + 180_000)
        Cfg.recordPrayed(app, "", 2_000_000 - 60_000)
        assertEquals(setOf("2000000|Dhuhr"), ledger())
        // 180 001 ms before 1 000 000 is outside the window and nap is no prayer name, so nothing
        // is recorded; neither is a blank name at time 0.
        Cfg.recordPrayed(app, "nap", 1_000_000 - 180_001)
        Cfg.recordPrayed(app, null, 0)
        assertEquals(setOf("2000000|Dhuhr"), ledger())
        // A canonical name is recorded as given with its own time, while a time of 0 is replaced
        // by the current time.
        Cfg.recordPrayed(app, "Isha", 5)
        Cfg.recordPrayed(app, "Maghrib", 0)
        val stamped = ledger().single { it.endsWith("|Maghrib") }.substringBefore('|').toLong()
        assertNear(System.currentTimeMillis(), stamped)
        assertEquals(setOf("2000000|Dhuhr", "5|Isha", "$stamped|Maghrib"), ledger())
    }

    @Test
    fun prayerEndIsTheNearestScheduledWithinThreeMinutes() {
        // Ends line up with times by index, and the second end is empty.
        prefs.edit().putString(Cfg.SCHEDULE, "1000000,2000000").putString(Cfg.SCHEDULE_ENDS, "1500000,").commit()
        // 180 000 ms after 1 000 000 still matches it and gives its end, 1 500 000.
        assertEquals(1_500_000, PrayerAlarm.endForTs(app, 1_000_000 + 180_000))
        // One millisecond beyond the 3-minute window matches nothing and gives 0.
        assertEquals(0, PrayerAlarm.endForTs(app, 1_000_000 - 180_001))
        // An exact match whose end is empty also gives 0.
        assertEquals(0, PrayerAlarm.endForTs(app, 2_000_000))
    }

    @Test
    fun lockAyahIndexWraps() {
        // at wraps any Int into the list, negatives included, and Int.MIN_VALUE must not overflow;
        // its expected index uses a non-negative modulo.
        val n = LockAyahs.LIST.size
        assertEquals(LockAyahs.LIST[n - 1], LockAyahs.at(-1))
        assertEquals(LockAyahs.LIST[2], LockAyahs.at(n + 2))
        assertEquals(LockAyahs.LIST[0], LockAyahs.at(2 * n))
        assertEquals(LockAyahs.LIST[(Int.MIN_VALUE % n + n) % n], LockAyahs.at(Int.MIN_VALUE))
    }

    @Test
    fun poolRotatesByDay() {
        // Day number since the epoch in UTC; the pool index is the days elapsed since base, taken
        // modulo the pool size.
        val today = System.currentTimeMillis() / 86_400_000L
        fun pick(pool: String, base: Long): List<String>? {
            prefs.edit().putString("pool", pool).putLong("base", base).commit()
            return HadithReceiver.pickFromPool(prefs, "pool", "base")
        }
        val pool = """[{"a":"a0","b":"b0","c":"c0"},{"a":"a1"},{"a":"a2","b":"b2","c":"c2"}]"""
        // Same day gives entry 0; base four days back gives 4 mod 3 = 1, whose missing fields
        // become empty strings; base one day ahead gives -1, wrapped to entry 2.
        assertEquals(listOf("a0", "b0", "c0"), pick(pool, today))
        assertEquals(listOf("a1", "", ""), pick(pool, today - 4))
        assertEquals(listOf("a2", "b2", "c2"), pick(pool, today + 1))
        // An empty pool, unparsable JSON or entries that are not objects give null.
        assertNull(pick("[]", today))
        assertNull(pick("{oops", today))
        assertNull(pick("[1,2]", today))
    }

    @Test
    fun dailyTimeIsTheNextOccurrence() {
        fun nextWith(offsetMinutes: Int): Long {
            // Only hour and minute are stored, so seconds are dropped: +2 minutes lands 1 to 2
            // minutes ahead, and -2 minutes has passed today and rolls to tomorrow, 23 to 24 hours
            // ahead.
            val c = Calendar.getInstance().apply { add(Calendar.MINUTE, offsetMinutes) }
            prefs.edit().putInt(Cfg.HADITH_HOUR, c.get(Calendar.HOUR_OF_DAY)).putInt(Cfg.HADITH_MIN, c.get(Calendar.MINUTE)).commit()
            return HadithAlarm.nextAt(app) - System.currentTimeMillis()
        }
        assertTrue(nextWith(2) in 60_000L..120_000L)
        assertTrue(nextWith(-2) in 23 * 3_600_000L..24 * 3_600_000L)
    }

    @Test
    fun pluginClampsWhatItStores() {
        // Stored bounds are maxHoldMinutes 5 to 600, preMinutes 0 to 60 and lockMinutes 1 to 30,
        // each out-of-range value pinned to the nearer bound.
        call("setSchedule", """{"times":[],"maxHoldMinutes":1000,"preMinutes":-5,"lockMinutes":0}""")
        assertEquals(listOf(600, 0, 1), listOf(Cfg.MAX_HOLD_MINUTES, Cfg.PRE_MINUTES, Cfg.LOCK_MINUTES).map { prefs.getInt(it, -1) })
        call("setSchedule", """{"times":[],"maxHoldMinutes":1,"preMinutes":99,"lockMinutes":99}""")
        assertEquals(listOf(5, 60, 30), listOf(Cfg.MAX_HOLD_MINUTES, Cfg.PRE_MINUTES, Cfg.LOCK_MINUTES).map { prefs.getInt(it, -1) })
        // enable clamps its own lockMinutes to the same bounds.
        call("enable", """{"lockMinutes":-3}""")
        assertEquals(1, prefs.getInt(Cfg.LOCK_MINUTES, -1))
        // The hadith time is clamped to hour 0 to 23 and minute 0 to 59.
        call("setHadith", """{"hour":30,"min":-1}""")
        assertEquals(23 to 0, prefs.getInt(Cfg.HADITH_HOUR, -1) to prefs.getInt(Cfg.HADITH_MIN, -1))
    }
}
