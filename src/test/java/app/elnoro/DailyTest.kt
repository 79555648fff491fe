/*
 * Tests the daily hadith and ayah alarms through the plugin. Each test arms one alarm with a
 * two-entry pool, fires it, then checks the notification, the overlay card's texts and that
 * exactly one alarm is armed again. As the tests show, a poolBaseDay of yesterday picks the second
 * entry and one of today picks the first. Afterwards the pool is emptied or made unparseable to
 * show the fallback to the stored single text.
 */
package app.elnoro

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class DailyTest : AppHarness() {
    /**
     * Whole UTC days since the epoch, used as poolBaseDay below.
     */
    private val today = System.currentTimeMillis() / 86_400_000L
    private val pool = """[{"a":"ar1","b":"first","c":"r1"},{"a":"ar2","b":"second","c":"r2"}]"""

    private fun notification(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * Collects the text of every TextView in the newest window, depth first in child order.
     */
    private fun cardTexts(): List<CharSequence> {
        val card = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.last()
        fun texts(v: View): List<CharSequence> = if (v is android.view.ViewGroup)
            (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text)
        return texts(card)
    }

    @Test
    fun hadithAlarmPostsTodaysHadithShowsTheCardAndRearms() {
        ShadowSettings.setCanDrawOverlays(true)
        call("setHadith", JSONObject().put("enabled", true).put("overlay", true).put("hour", 8).put("min", 0)
            .put("en", "stored").put("ref", "sref").put("pool", pool).put("poolBaseDay", today - 1).toString())
        // One alarm is armed, at the next 08:00, aimed at the hadith action.
        val alarm = alarmShadow.scheduledAlarms.single()
        assertEquals(HadithAlarm.nextAt(app), alarm.triggerAtMs)
        assertEquals(Cfg.ACTION_HADITH, shadowOf(alarm.operation).savedIntent.action)
        fireNextAlarm()
        val n = notification(Cfg.HADITH_NOTIF_ID)
        assertEquals(Cfg.HADITH_CHANNEL, n.channelId)
        assertEquals("second", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        // The big text joins Arabic, translation and the dash-led reference with blank lines,
        // while the short text is the translation alone.
        assertEquals("ar2\n\nsecond\n\n— r2", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
        assertEquals("✋  Hadith of the Day", cardTexts().first())
        // The receiver re-arms tomorrow's alarm, which leaves exactly one.
        assertEquals(1, alarmShadow.scheduledAlarms.size)
        prefs.edit().putString(Cfg.HADITH_POOL, "").putBoolean(Cfg.HADITH_OVERLAY, false).commit()
        call("showHadithNow")
        // With the pool emptied, the fallback is the stored en text.
        assertEquals("stored", notification(Cfg.HADITH_NOTIF_ID).extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test
    fun ayahAlarmPostsTodaysAyahShowsTheCardAndRearms() {
        ShadowSettings.setCanDrawOverlays(true)
        call("setAyah", JSONObject().put("enabled", true).put("overlay", true)
            .put("tr", "stored").put("pool", pool).put("poolBaseDay", today).toString())
        // With no hour or minute given, setAyah stores 6:30.
        assertEquals(6 to 30, prefs.getInt(Cfg.AYAH_HOUR, 0) to prefs.getInt(Cfg.AYAH_MIN, 0))
        val alarm = alarmShadow.scheduledAlarms.single()
        assertEquals(AyahAlarm.nextAt(app), alarm.triggerAtMs)
        assertEquals(Cfg.ACTION_AYAH, shadowOf(alarm.operation).savedIntent.action)
        fireNextAlarm()
        val n = notification(Cfg.AYAH_NOTIF_ID)
        assertEquals(Cfg.AYAH_CHANNEL, n.channelId)
        assertEquals("first", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        // The card lists the title, the close button, the Arabic, the translation and the
        // reference, in that order.
        assertEquals(listOf("📖  Ayah of the Day", "×", "ar1", "first", "— r1"), cardTexts().take(5))
        assertEquals(1, alarmShadow.scheduledAlarms.size)
        prefs.edit().putString(Cfg.AYAH_POOL, "not json").putBoolean(Cfg.AYAH_OVERLAY, false).commit()
        call("showAyahNow")
        // An unparseable pool falls back to the stored translation too.
        assertEquals("stored", notification(Cfg.AYAH_NOTIF_ID).extras.getCharSequence(Notification.EXTRA_TEXT))
        call("setAyah", """{"enabled":false}""")
        // Disabling cancels the alarm.
        assertEquals(0, alarmShadow.scheduledAlarms.size)
    }
}
