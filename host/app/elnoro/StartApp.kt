/*
 * The host's part of a run: Android here is Robolectric. It creates MainActivity (with the
 * "sk_open" extra given as -Dopen), then reads the calls file given as -Dcalls, one call a line,
 * `method {json}` ("now+N" in it is the wall-clock time N ms later), and hands each to PrayerLockPlugin through the bridge as the page would. A line
 * `alarm` waits for the earliest armed alarm (the app reads the wall clock) and fires it. After
 * each line it prints what a person would see; the activities and services the app starts are
 * created as the system would create them.
 */
package app.elnoro

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import com.getcapacitor.JSObject
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = HashMap<Int, String>()
    private var lastJs: String? = null
    private var windows = 0
    private var lastPrompt: Any? = null

    @Test
    fun run() {
        val launch = Intent(app, MainActivity::class.java)
        System.getProperty("open")?.takeIf { it.isNotEmpty() }?.let { launch.putExtra("sk_open", it) }
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val bridge = main.bridge!!
        println("started MainActivity, page ${shadowOf(bridge.webView).lastLoadedUrl}")
        bridge.callPluginMethod("PrayerLock", "addListener", JSObject().put("eventName", "updateProgress") as JSObject) { data, _ ->
            println("  event updateProgress $data")
        }
        show(main)
        val calls = System.getProperty("calls") ?: error("give the calls file with -Dcalls=FILE")
        for (raw in File(calls).readLines()) {
            // "now+N" stands for the wall-clock time N ms after the line is read.
            val line = Regex("now\\+(\\d+)").replace(raw.trim()) { (System.currentTimeMillis() + it.groupValues[1].toLong()).toString() }
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            if (line == "alarm") fireAlarm() else call(main, line)
            show(main)
        }
    }

    private fun call(main: MainActivity, line: String) {
        val method = line.substringBefore(' ')
        val data = JSObject(line.substringAfter(' ', "").ifBlank { "{}" })
        val done = CountDownLatch(1)
        main.bridge!!.callPluginMethod("PrayerLock", method, data) { result, error ->
            println(if (error != null) "  rejected: $error" else "  resolved ${result ?: ""}")
            done.countDown()
        }
        // updateNow answers from its own thread: keep the main looper going meanwhile.
        val deadline = System.currentTimeMillis() + 120_000
        while (!done.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun fireAlarm() {
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val next = am.scheduledAlarms.minByOrNull { it.triggerAtTime }
        if (next == null) { println("  no alarm armed"); return }
        val wait = next.triggerAtTime - System.currentTimeMillis()
        println("  alarm due at ${java.util.Date(next.triggerAtTime)}" + if (wait > 0) ", waiting ${wait / 1000} s" else "")
        if (wait > 0) {
            Thread.sleep(wait)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait))
        }
        am.fireAlarm(next)
    }

    // Runs what is due on the main thread, then reports what appeared since the last report.
    private fun show(main: MainActivity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        val shadowApp = shadowOf(app)
        shadowOf(main).lastRequestedPermission?.takeIf { it !== lastPrompt }?.let {
            println("  permission prompt (request ${it.requestCode}): ${it.requestedPermissions.joinToString()}")
            lastPrompt = it
        }
        // The shadow hands the started activities back newest first.
        for (i in generateSequence { shadowApp.nextStartedActivity }.toList().asReversed()) {
            println("  activity started: ${i.component?.className ?: i.action} ${i.getStringExtra("sk_open") ?: ""}")
            if (i.component?.className == LockActivity::class.java.name) {
                val lock = Robolectric.buildActivity(LockActivity::class.java, i).setup().get()
                val text = listOf(R.id.plName, R.id.plTime, R.id.plAyahEn, R.id.plAyahRef)
                    .joinToString(" | ") { lock.findViewById<TextView>(it).text }
                println("    lock screen: $text")
            }
        }
        while (true) {
            val i = shadowApp.nextStartedService ?: break
            println("  service started: ${i.component?.className ?: i.action}")
            if (i.component?.className == PrayerLockService::class.java.name) {
                Robolectric.buildService(PrayerLockService::class.java, i).create().startCommand(0, 1)
            }
        }
        for (sbn in (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications) {
            val n = sbn.notification
            val text = "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
            if (notifications[sbn.id] != text) println("  notification ${sbn.id} (${n.channelId}) $text")
            notifications[sbn.id] = text
        }
        val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
            .count { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        if (views > windows) println("  overlay card shown")
        windows = views
        val js = shadowOf(main.bridge!!.webView).lastEvaluatedJavascript
        if (js != null && js != lastJs) println("  page ran: $js")
        lastJs = js
    }
}
