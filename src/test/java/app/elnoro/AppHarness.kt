/*
 * Base for the Robolectric tests. It builds MainActivity on first use of main and drives the
 * PrayerLock plugin through the bridge's callPluginMethod, waiting for each answer by running the
 * main looper. Subclasses then inspect preferences, the shadowed alarm manager and the activities
 * started to see what the plugin and the receivers did.
 */
package app.elnoro

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Starts the app as the host does and hands calls to the plugin through the bridge, as the page does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    /**
     * Exactly one of data and error is set, as the bridge callback delivers it.
     */
    class Answer(val data: JSObject?, val error: String?)

    val app = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences(Cfg.PREFS, Context.MODE_PRIVATE)
    /**
     * Lazy, so a test can store settings or grant permissions before the activity and its bridge
     * exist; the first read launches it.
     */
    val main: MainActivity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    val alarmShadow: ShadowAlarmManager get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    // Each test gets new app folders, but FileProvider keeps the first test's roots: forget them.
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun call(method: String, json: String = "{}"): Answer {
        var answer: Answer? = null
        // Some methods answer off the main thread, so the loop below keeps running the looper
        // until the callback sets answer.
        main.bridge!!.callPluginMethod("PrayerLock", method, JSObject(json)) { d, e -> answer = Answer(d, e) }
        val deadline = System.currentTimeMillis() + 30_000
        // Gives up after 30 s of wall time and fails with the method name rather than hanging the
        // run.
        while (answer == null && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        return answer ?: throw AssertionError("$method gave no answer")
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The activities started since the last look, oldest first. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()

    fun actions() = started().map { it.component?.className ?: it.action }

    /**
     * Two seconds of slack covers the wall time between computing expected and the code under test
     * reading the clock.
     */
    fun assertNear(expected: Long, actual: Long) = assertTrue("$actual is not near $expected", abs(actual - expected) < 2000)

    fun fireNextAlarm() {
        // Fires the earliest armed alarm and throws if none is armed.
        alarmShadow.fireAlarm(alarmShadow.scheduledAlarms.minByOrNull { it.triggerAtMs }!!)
        // Runs the work the receiver posted to the main looper.
        idle()
    }
}
