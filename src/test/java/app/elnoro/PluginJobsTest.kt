/*
 * Drives the PrayerLock plugin's methods through the harness's call helper on a Robolectric device
 * and checks each effect they leave behind: the reply data, the shared preferences written, the
 * intents started, the alarms armed, the broadcasts sent and the device-policy state changed. Each
 * test first sets the device's inputs through Robolectric shadows or by writing preferences
 * directly, then calls one or more methods in sequence, so later steps in a test depend on what
 * earlier calls stored. The checks compare whole replies or exact intent actions, so any extra or
 * missing key or screen fails.
 */
package app.elnoro

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

class PluginJobsTest : AppHarness() {
    /**
     * One minute in milliseconds; schedule times and expected lock deadlines below are built from
     * it as offsets from the current time.
     */
    private val min = 60_000L
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)

    /**
     * Turns a call's reply data into a plain map of key to raw value, so one assertEquals checks
     * the whole reply and a missing or extra key fails; a call that returns no data throws here
     * through the !!.
     */
    private fun status(method: String) = call(method).data!!.let { d -> d.keys().asSequence().associateWith { d.get(it) } }

    @Test
    fun accessStatusReadsTheDeviceState() {
        // The first reply is what the plugin reports on an untouched Robolectric device with
        // install requests refused; each setup line after it flips one of those inputs, so the
        // second reply has every boolean inverted.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(mapOf("usageAccess" to true, "overlay" to false, "battery" to false, "exactAlarm" to false,
            "notifications" to true, "location" to false, "accessibility" to false, "deviceOwner" to false,
            "kioskEnabled" to false, "hostileOem" to false, "manufacturer" to "robolectric", "oem" to "other"),
            status("checkLockAccess"))
        assertEquals(mapOf("canInstall" to false, "deviceOwner" to false), status("canUpdate"))
        // Setting the usage-stats app-op to MODE_IGNORED is what turns usageAccess from true to
        // false.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The app's own service is listed second in the colon-separated list, so the check must
        // find it anywhere in the list, not only first.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Reader:app.elnoro/.LockAccessibilityService")
        shadowOf(dpm).setDeviceOwner(PrayerDeviceAdminReceiver.component(app))
        prefs.edit().putBoolean(Cfg.KIOSK_ENABLED, true).commit()
        // The manufacturer decides hostileOem and oem: the default robolectric gives other and
        // false, Xiaomi gives the lower-cased xiaomi and true, while the manufacturer value comes
        // back unchanged.
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(mapOf("usageAccess" to false, "overlay" to true, "battery" to true, "exactAlarm" to true,
            "notifications" to false, "location" to true, "accessibility" to true, "deviceOwner" to true,
            "kioskEnabled" to true, "hostileOem" to true, "manufacturer" to "Xiaomi", "oem" to "xiaomi"),
            status("checkLockAccess"))
        // kioskStatus reports the admin receiver in its short flattened form, package/.Class.
        assertEquals(mapOf("deviceOwner" to true, "kioskEnabled" to true,
            "component" to "app.elnoro/.PrayerDeviceAdminReceiver"), status("kioskStatus"))
        assertEquals(mapOf("canInstall" to true, "deviceOwner" to true), status("canUpdate"))
    }

    @Test
    fun settingsScreensOpenAndPromptsShow() {
        // Touching main brings the activity up; reading started() here, and again before the
        // second notification request, keeps earlier launches out of the checks that expect
        // exactly one screen.
        main; started()
        // Expected action per which value; autostart and an unrecognised name both land on the
        // app-details screen rather than failing.
        val screens = mapOf("usage" to Settings.ACTION_USAGE_ACCESS_SETTINGS,
            "overlay" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "battery" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "exactAlarm" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            "accessibility" to Settings.ACTION_ACCESSIBILITY_SETTINGS,
            "notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "autostart" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "no-such-screen" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        for ((which, action) in screens) {
            // Every name, known or not, must report opened and start exactly one screen with its
            // expected action.
            assertTrue(which, call("openPermission", """{"which":"$which"}""").data!!.getBoolean("opened"))
            assertEquals(which, listOf(action), actions())
        }
        // Usage access is allowed here; the other three screens follow in order.
        assertFalse(call("requestLockAccess").data!!.getBoolean("overlay"))
        // With usage access already allowed, requestLockAccess reports overlay false and opens
        // only the three missing screens, in this order.
        assertEquals(listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM), actions())
        assertTrue(call("openAutostart").data!!.getBoolean("opened"))
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS), actions())
        assertTrue(call("openInstallPermission").data!!.getBoolean("opened"))
        val install = started().single()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.action)
        // The install screen is scoped to this app by a package: URI.
        assertEquals(Uri.parse("package:app.elnoro"), install.data)

        call("requestLocation")
        assertEquals(9032, shadowOf(main).lastRequestedPermission.requestCode)
        // With notifications off, the first requestNotifications asks for the runtime permission;
        // the second one, below, opens the notification settings screen instead.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        call("requestNotifications")
        assertEquals(9031, shadowOf(main).lastRequestedPermission.requestCode)
        started()
        // Asked once already and no rationale offered: the app's notification settings instead.
        call("requestNotifications")
        assertEquals(listOf(Settings.ACTION_APP_NOTIFICATION_SETTINGS), actions())
    }

    @Test
    fun scheduleIsStoredAndTheNextThreeEntriesArmed() {
        val now = System.currentTimeMillis()
        // Six entries out of order: one already past, one only 30 s after another, a reminder
        // (kind r) with an end time, an unknown kind x and two plain ones; names, ends and kinds
        // line up with times by index.
        val times = listOf(now - min, now + 10 * min, now + 10 * min + 30_000, now + 5 * min, now + 20 * min, now + 30 * min)
        call("setSchedule", """{"times":$times,"names":["Fajr","Dhuhr","Twice","Asr","Maghrib","Isha"],
            "ends":[0,0,0,${now + 9 * min},0,0],"kinds":["p","p","p","r","x","p"],"remind":false}""")
        // Times are stored verbatim and in the given order, past entry included, while the unknown
        // kind x is stored as p.
        assertEquals(times.joinToString(","), prefs.getString(Cfg.SCHEDULE, ""))
        assertEquals("p,p,p,r,p,p", prefs.getString(Cfg.SCHEDULE_KINDS, ""))
        // setSchedule only stores; nothing is armed until enable.
        assertTrue(alarmShadow.scheduledAlarms.isEmpty())

        call("enable", """{"lockMinutes":10}""")
        val alarms = alarmShadow.scheduledAlarms.sortedBy { it.triggerAtMs }
        // enable arms the next three future entries in time order; the past entry, the one 30 s
        // after the +10 min entry and the fourth future one (+30 min) are left out.
        assertEquals(listOf(now + 5 * min, now + 10 * min, now + 20 * min), alarms.map { it.triggerAtMs })
        // Request codes go up by 100 per armed slot, counted in trigger order, so each slot has
        // its own PendingIntent.
        assertEquals(listOf(91011, 91111, 91211), alarms.map { shadowOf(it.operation).requestCode })
        // The earliest alarm carries AlarmClockInfo, so it was set as an alarm clock.
        assertNotNull(alarms[0].alarmClockInfo)
        val first = shadowOf(alarms[0].operation).savedIntent
        assertEquals(Cfg.ACTION_ALARM, first.action)
        // Extras carry the entry's time, name, end and kind; the reminder keeps kind r and its
        // stored end.
        assertEquals(listOf<Any>(now + 5 * min, "Asr", now + 9 * min, "r"), listOf("prayer_ts", "prayer_name", "prayer_end", "prayer_kind")
            .map { first.extras!!.get(it)!! })

        call("disable")
        assertTrue(alarmShadow.scheduledAlarms.isEmpty())
        // With reminders turned on in preferences, disable leaves three alarms armed, unlike the
        // first disable, which cleared them all.
        prefs.edit().putBoolean(Cfg.REMIND, true).commit()
        call("enable")
        call("disable")
        assertEquals(3, alarmShadow.scheduledAlarms.size)
    }

    @Test
    fun lockNowStoresTheLockAndStartsTheScreenAndTheServiceWhenOverlaysAreAllowed() {
        main; started()
        // lockNow clamps minutes: 45 becomes a 30-minute lock here, and 0 below becomes one
        // minute.
        call("lockNow", """{"minutes":45,"name":"Asr"}""")
        assertNear(System.currentTimeMillis() + 30 * min, prefs.getLong(Cfg.LOCK_UNTIL, 0))
        assertEquals("Asr", prefs.getString(Cfg.LOCK_NAME, ""))
        // Each lockNow advances the stored ayah index by one, reaching 1 and then 2 across the two
        // calls.
        assertEquals(1, prefs.getInt(Cfg.LOCK_AYAH_IDX, 0))
        assertTrue(prefs.getBoolean(Cfg.ENABLED, false))
        // Without overlay permission only LockActivity is started and no service.
        assertEquals(listOf(LockActivity::class.java.name), actions())
        assertTrue(shadowOf(app).allStartedServices.isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        call("lockNow", """{"minutes":0}""")
        assertNear(System.currentTimeMillis() + min, prefs.getLong(Cfg.LOCK_UNTIL, 0))
        assertEquals(2, prefs.getInt(Cfg.LOCK_AYAH_IDX, 0))
        // Once overlays are allowed, the lock is started through PrayerLockService.
        assertEquals(PrayerLockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun endLockNowAndMarkPrayedEndTheLock() {
        // The lock began a minute ago and ends in 19 minutes; LOCK_PRAYER_TS is the time
        // markPrayed later writes into the ledger.
        val ts = System.currentTimeMillis() - min
        prefs.edit().putLong(Cfg.LOCK_UNTIL, ts + 20 * min).putLong(Cfg.LOCK_PRAYER_TS, ts).commit()
        call("endLockNow")
        assertEquals(0, prefs.getLong(Cfg.LOCK_UNTIL, -1))
        assertEquals(Cfg.ACTION_END_LOCK, shadowOf(app).broadcastIntents.last().action)
        prefs.edit().putLong(Cfg.LOCK_UNTIL, ts + 20 * min).commit()
        call("markPrayed", """{"name":"Isha"}""")
        assertEquals(0, prefs.getLong(Cfg.LOCK_UNTIL, -1))
        assertEquals(2, shadowOf(app).broadcastIntents.count { it.action == Cfg.ACTION_END_LOCK })
        // markPrayed also ends the lock, with a second broadcast, and appends ts|name using the
        // stored lock prayer time, not the current time.
        assertEquals("$ts|Isha", prefs.getString(Cfg.PRAYED_LEDGER, ""))
    }

    @Test
    fun prayedLedgerIsReturnedAndAcknowledged() {
        // Ledger tokens are ts|name joined by commas; junk, a zero time and an empty name are the
        // malformed ones.
        prefs.edit().putString(Cfg.PRAYED_LEDGER, "100|Asr,junk,0|Fajr,200|,300|Isha").commit()
        val prayed = call("takePrayedLog").data!!.getJSONArray("prayed")
        // Only well-formed tokens are returned, in ledger order, each also split into ts and name.
        assertEquals(listOf("100|Asr", "300|Isha"), (0 until prayed.length()).map { prayed.getJSONObject(it).getString("token") })
        assertEquals(300L, prayed.getJSONObject(1).getLong("ts"))
        assertEquals("Isha", prayed.getJSONObject(1).getString("name"))
        call("ackPrayedLog", """{"tokens":["100|Asr","junk"]}""")
        // Acknowledging removes exactly the listed tokens, even a malformed one, and keeps every
        // other token, malformed or not, in order.
        assertEquals("0|Fajr,200|,300|Isha", prefs.getString(Cfg.PRAYED_LEDGER, ""))
    }

    @Test
    fun shareOpensAChooserWithTextOrTheImage() {
        main; started()
        call("shareText", """{"text":"peace"}""")
        // Each share opens a chooser whose EXTRA_INTENT holds the actual send intent.
        val text = started().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("peace", text.getStringExtra(Intent.EXTRA_TEXT))
        // A blank image string falls back to a text-only share.
        call("shareImage", """{"image":"  ","text":"blank"}""")
        assertEquals("blank", started().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Four bytes suffice: the test checks a byte-for-byte round trip, not a decodable image.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        val b64 = android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP)
        assertTrue(call("shareImage", """{"image":"$b64","text":"card"}""").error == null)
        val send = started().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("app.elnoro.fileprovider", uri.authority)
        assertEquals("card", send.getStringExtra(Intent.EXTRA_TEXT))
        // The image is written to a file shared through the app's FileProvider, and reading the
        // URI back yields the same bytes.
        assertEquals(png.toList(), app.contentResolver.openInputStream(uri)!!.readBytes().toList())
    }

    @Test
    fun kioskFollowsDeviceOwnership() {
        // Without device ownership enableKiosk resolves with a reason instead of rejecting the
        // call.
        assertEquals("not_device_owner", call("enableKiosk").data!!.getString("reason"))
        val admin = PrayerDeviceAdminReceiver.component(app)
        val users = app.getSystemService(UserManager::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        assertTrue(call("enableKiosk").data!!.getBoolean("ok"))
        assertTrue(prefs.getBoolean(Cfg.KIOSK_ENABLED, false))
        assertEquals(listOf("app.elnoro"), dpm.getLockTaskPackages(admin).toList())
        // Kiosk mode allows only this package in lock task mode and adds the safe-boot
        // restriction.
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        call("disableKiosk")
        // disableKiosk undoes all three effects: the flag, the lock-task list and the safe-boot
        // restriction.
        assertFalse(prefs.getBoolean(Cfg.KIOSK_ENABLED, true))
        assertTrue(dpm.getLockTaskPackages(admin).isEmpty())
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        call("enableKiosk")
        // Giving up device ownership while kiosk is on also undoes all three.
        assertTrue(call("removeDeviceOwner").data!!.getBoolean("ok"))
        assertFalse(prefs.getBoolean(Cfg.KIOSK_ENABLED, true))
        assertTrue(dpm.getLockTaskPackages(admin).isEmpty())
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
    }
}
