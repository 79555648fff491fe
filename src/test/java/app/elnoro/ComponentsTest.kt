/*
 * Exercises the app's Android components through AppHarness: the prayer alarm receiver,
 * LockActivity, the PrayerLockService watchdog, the accessibility guard and the HadithOverlay
 * card. Most tests either seed a running lock straight into preferences with lockFor or arm alarms
 * through the plugin's setSchedule. They then fire alarms, click views or dispatch touches, and
 * check preferences, started activities and services, notifications and windows. started() drains
 * the shadow's queue, so a bare call clears earlier launches before the action whose launches are
 * checked.
 */
package app.elnoro

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class ComponentsTest : AppHarness() {
    private val min = 60_000L
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Seeds a lock ending ms from now for Asr, with prayer timestamp 1000 and ayah index 10;
     * strict sets until-prayed. It uses commit so the values are on disk before the component
     * reads them.
     */
    private fun lockFor(ms: Long, strict: Boolean = true) = prefs.edit().putBoolean(Cfg.ENABLED, true)
        .putLong(Cfg.LOCK_UNTIL, System.currentTimeMillis() + ms).putString(Cfg.LOCK_NAME, "Asr")
        .putLong(Cfg.LOCK_PRAYER_TS, 1000L).putInt(Cfg.LOCK_AYAH_IDX, 10).putBoolean(Cfg.LOCK_UNTIL_PRAYED, strict).commit()

    /**
     * Each call replaces the schedule with one alarm of the given kind at ts, with reminders on, a
     * 20-minute preparation lead and a 45-minute hold cap.
     */
    private fun schedule(ts: Long, kind: String, end: Long = 0) = call("setSchedule",
        """{"times":[$ts],"names":["Asr"],"ends":[$end],"kinds":["$kind"],"remind":true,"preMinutes":20,"maxHoldMinutes":45}""")

    @Test
    fun armedPrayerAlarmStartsTheLockAndTheCue() {
        // Reading main launches the activity; started() then discards whatever was launched so
        // far.
        main; started()
        ShadowSettings.setCanDrawOverlays(true)
        val ts = System.currentTimeMillis() + min
        schedule(ts, "p", ts + 30 * min)
        call("enable", """{"lockMinutes":5}""")
        fireNextAlarm()
        // Until-prayed sets the length here instead of lockMinutes 5, since the end 30 minutes
        // after ts is ahead and under the 45-minute cap.
        assertNear(ts + 30 * min, prefs.getLong(Cfg.LOCK_UNTIL, 0))
        assertEquals("Asr", prefs.getString(Cfg.LOCK_NAME, ""))
        assertEquals(ts, prefs.getLong(Cfg.LOCK_PRAYER_TS, 0))
        // The index starts from 0 in fresh preferences, so one lock leaves it at 1.
        assertEquals(1, prefs.getInt(Cfg.LOCK_AYAH_IDX, 0))
        assertEquals(listOf(LockActivity::class.java.name), actions())
        // The watchdog starts because overlays were allowed above.
        assertEquals(PrayerLockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val cue = shadowOf(nm).getNotification(Cfg.PRAYER_CUE_NOTIF_ID)
        assertEquals(Cfg.PRAYER_CUE_CHANNEL, cue.channelId)
        // The fired alarm is re-armed while its prayer is still ahead.
        assertEquals(listOf(ts), alarmShadow.scheduledAlarms.map { it.triggerAtMs })
    }

    @Test
    fun alarmKindsRemindersAndLockLengths() {
        main; started()
        val ts = System.currentTimeMillis() + min
        // A reminder with the lock on: the preparation notice only.
        prefs.edit().putBoolean(Cfg.ENABLED, true).commit()
        schedule(ts, "r")
        // A reminder never locks, even with the lock enabled.
        fireNextAlarm()
        assertEquals(0, prefs.getLong(Cfg.LOCK_UNTIL, 0))
        val pre = shadowOf(nm).getNotification(Cfg.PRE_CUE_NOTIF_ID)
        assertEquals(Cfg.PRE_CUE_CHANNEL, pre.channelId)
        // The preparation title carries preMinutes, 20, from schedule().
        assertTrue(pre.extras.getCharSequence("android.title").toString().contains("20"))
        // Until-prayed with a prayer end past the cap: held for max_hold_minutes.
        schedule(ts, "p", ts + 600 * min)
        prefs.edit().putString(Cfg.CUE_PRAYERS, "Fajr,Isha").commit()
        // Asr is no longer in cue_prayers, so no prayer cue is posted although reminders stay on.
        fireNextAlarm()
        // The end lies 600 minutes out, past the 45-minute cap, so the lock holds 45 minutes from
        // the firing.
        assertNear(System.currentTimeMillis() + 45 * min, prefs.getLong(Cfg.LOCK_UNTIL, 0))
        assertNull(shadowOf(nm).getNotification(Cfg.PRAYER_CUE_NOTIF_ID))
        // Not until-prayed: lock_minutes; the lock switched off: no lock at all.
        call("setSchedule", """{"times":[$ts],"names":["Asr"],"ends":[${ts + 30 * min}],"untilPrayed":false,"lockMinutes":7}""")
        // With untilPrayed false, lockMinutes 7 sets the length even though the prayer's end is
        // ahead.
        fireNextAlarm()
        assertNear(System.currentTimeMillis() + 7 * min, prefs.getLong(Cfg.LOCK_UNTIL, 0))
        prefs.edit().putBoolean(Cfg.ENABLED, false).putLong(Cfg.LOCK_UNTIL, 0).commit()
        // Drains earlier launches so that the check after the next firing sees only its own.
        started()
        fireNextAlarm()
        assertEquals(0, prefs.getLong(Cfg.LOCK_UNTIL, 0))
        assertTrue(started().isEmpty())
    }

    @Test
    fun lockScreenShowsTheLockAndEndsItWhenPrayed() {
        // 125 s shows as 2:05, or a second less by the time the view renders, so the pattern
        // accepts any last digit.
        lockFor(125_000)
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        assertTrue(lock.findViewById<TextView>(R.id.plTime).text.matches(Regex("2:0\\d")))
        assertEquals("Asr", lock.findViewById<TextView>(R.id.plName).text)
        assertEquals(LockAyahs.at(10).en, lock.findViewById<TextView>(R.id.plAyahEn).text)
        assertEquals(LockAyahs.at(10).ar, lock.findViewById<TextView>(R.id.plAyahAr).text)
        // A strict lock offers no early exit.
        assertEquals(View.GONE, lock.findViewById<View>(R.id.plExit).visibility)
        assertTrue(lock.window.attributes.flags and WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON != 0)
        // Back is swallowed while the lock runs.
        lock.onBackPressed()
        assertFalse(lock.isFinishing)
        lock.findViewById<View>(R.id.plDone).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Confirming the dialog records the prayer in the ledger as timestamp|name, clears the
        // lock, broadcasts the end-lock action and finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("1000|Asr", prefs.getString(Cfg.PRAYED_LEDGER, ""))
        assertEquals(0, prefs.getLong(Cfg.LOCK_UNTIL, -1))
        assertEquals(Cfg.ACTION_END_LOCK, shadowOf(app).broadcastIntents.last().action)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun lockScreenEarlyExitEmergencyAndKiosk() {
        lockFor(10 * min, strict = false)
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        val exit = lock.findViewById<TextView>(R.id.plExit)
        assertEquals("Hold to exit early", exit.text)
        val t = SystemClock.uptimeMillis()
        exit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle(1000)
        // A press released after 1 s does not complete the hold, so the lock stays; the press
        // below, held 2.5 s, ends it and clears the lock.
        exit.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle(3000)
        assertFalse(lock.isFinishing)
        exit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle(2500)
        assertTrue(lock.isFinishing)
        assertEquals(0, prefs.getLong(Cfg.LOCK_UNTIL, -1))

        lockFor(10 * min)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // Device owner together with the kiosk setting makes LockActivity pin itself in lock task
        // mode.
        shadowOf(dpm).setDeviceOwner(PrayerDeviceAdminReceiver.component(app))
        prefs.edit().putBoolean(Cfg.KIOSK_ENABLED, true).commit()
        val pinned = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        assertTrue(shadowOf(pinned).isLockTask)
        assertTrue(dpm.isLockTaskPermitted(app.packageName))
        started()
        // Even when pinned, Emergency clears the lock, leaves lock task, opens the dialer and
        // finishes.
        pinned.findViewById<View>(R.id.plEmergency).performClick()
        assertEquals(0, prefs.getLong(Cfg.LOCK_UNTIL, -1))
        assertFalse(shadowOf(pinned).isLockTask)
        assertEquals(listOf(Intent.ACTION_DIAL), actions())
        assertTrue(pinned.isFinishing)
    }

    @Test
    fun watchdogBringsTheLockBackAndStopsWhenTheLockEnds() {
        lockFor(10 * min)
        // The watchdog reads these statics, which are set by hand here in place of a connected
        // accessibility service.
        LockAccessibilityService.isConnected = true
        LockAccessibilityService.lastForegroundPkg = "com.example.game"
        val controller = Robolectric.buildService(PrayerLockService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(Cfg.NOTIF_ID, service.lastForegroundNotificationId)
        idle()
        // With another app in front, the watchdog brings LockActivity back.
        assertEquals(listOf(LockActivity::class.java.name), actions())
        LockAccessibilityService.lastForegroundPkg = app.packageName
        idle(1000)
        // With the app itself in front, a second of watchdog ticks starts nothing.
        assertTrue(started().isEmpty())
        // The end-lock broadcast stops the service and clears the lock.
        app.sendBroadcast(Intent(Cfg.ACTION_END_LOCK).setPackage(app.packageName))
        idle()
        assertTrue(service.isStoppedBySelf)
        assertEquals(0, prefs.getLong(Cfg.LOCK_UNTIL, -1))

        // Stopped from outside: the loop and the wake lock end with the service.
        lockFor(10 * min)
        LockAccessibilityService.lastForegroundPkg = "com.example.game"
        val outside = Robolectric.buildService(PrayerLockService::class.java).create().startCommand(0, 1)
        started()
        outside.destroy()
        // Destroying the service releases its wake lock, and a second later nothing has been
        // relaunched.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        idle(1000)
        assertTrue(started().isEmpty())
    }

    @Test
    fun accessibilityGuardSendsDisallowedAppsHome() {
        val service = Robolectric.setupService(LockAccessibilityService::class.java)
        fun open(pkg: String) = service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = pkg })
        open("com.example.game")
        // Without a lock, the guard leaves any app alone.
        assertTrue(started().isEmpty())
        lockFor(10 * min)
        open("com.android.systemui")
        open("com.android.settings.sos")
        // System UI and the SOS package are let through even during a lock.
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        open("com.example.game")
        // Any other app during a lock gets Home pressed, the lock screen started and its package
        // recorded.
        assertEquals(listOf(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(service).globalActionsPerformed)
        assertEquals(listOf(LockActivity::class.java.name), actions())
        assertEquals("com.example.game", LockAccessibilityService.lastForegroundPkg)
    }

    @Test
    fun overlayCardShowsAndLeavesByEachExit() {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val earlier = windows.views.toList()
        // The card is the newest window added since the test began.
        fun card(): View? = (windows.views - earlier).lastOrNull()
        fun button(label: String): View {
            val found = ArrayList<View>()
            card()!!.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
            return found.single()
        }
        HadithOverlay.show(app, "ar", "en", "ref")
        idle()
        // Without overlay permission, show adds no window.
        assertNull(card())
        ShadowSettings.setCanDrawOverlays(true)
        HadithOverlay.show(app, "ar", "en", "ref", "Ayah", "ayah")
        idle()
        button("Dismiss").performClick()
        assertNull(card())
        HadithOverlay.show(app, "ar", "en", "ref", "Ayah", "ayah")
        idle()
        button("Read more").performClick()
        assertNull(card())
        // Read more closes the card and opens the app with the kind given to show as sk_open.
        assertEquals("ayah", started().single().getStringExtra("sk_open"))
        HadithOverlay.show(app, "", "en", "ref")
        idle()
        button("Share").performClick()
        assertTrue(started().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("en\n\n— ref\n\n"))
        HadithOverlay.show(app, "", "en", "")
        idle()
        button("×").performClick()
        assertNull(card())
        HadithOverlay.show(app, "", "en", "")
        idle()
        val t = SystemClock.uptimeMillis()
        card()!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 500f, 0))
        // A drag from y 500 up to y 100 swipes the card away.
        card()!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 100f, 0))
        assertNull(card())
        HadithOverlay.show(app, "", "en", "")
        idle(18_000)
        // The card is still up at 18 s and gone by 21 s, so it dismisses itself somewhere in
        // between.
        assertTrue(card() != null)
        idle(3_000)
        assertNull(card())
    }
}
