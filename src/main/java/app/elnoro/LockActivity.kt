package app.elnoro

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

/**
 * Full-screen prayer lock. Shows a countdown, a short soothing ayah, and (when not strict)
 * an "exit early" control that must be pressed and held.
 */
class LockActivity : Activity() {

    /**
     * Every callback runs on the main thread, so tick and exitRun can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var timeView: TextView

    private val tick = object : Runnable {
        override fun run() {
            // lock_until is an epoch time in ms, and 0 means no lock. Turning "enabled" off
            // elsewhere ends the lock within a second, at the next tick.
            val endAt = prefs().getLong("lock_until", 0L)
            val left = endAt - System.currentTimeMillis()
            if (left <= 0 || !prefs().getBoolean("enabled", false)) {
                finishClean()
                return
            }
            // Minutes are not wrapped into hours. For example, left = 125000 shows "2:05", and 90
            // minutes shows "90:00".
            val m = left / 60000
            val s = (left % 60000) / 1000
            timeView.text = String.format("%d:%02d", m, s)
            handler.postDelayed(this, 1000)
        }
    }

    // Exiting early requires pressing-and-holding 2.5s (not just a tap)
    private val exitRun = Runnable { endAndLeave() }

    /**
     * The window flags are added on every version, and API 27+ also gets the newer setters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show over the keyguard and turn the screen on
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_lock)
        timeView = findViewById(R.id.plTime)
        val name = prefs().getString("lock_name", "") ?: ""
        if (name.isNotEmpty()) findViewById<TextView>(R.id.plName).text = name

        // Ayah for the lock screen, chosen by the stored index
        val v = LockAyahs.at(prefs().getInt("lock_ayah_idx", 0))
        findViewById<TextView>(R.id.plAyahAr).text = v.ar
        findViewById<TextView>(R.id.plAyahEn).text = v.en
        findViewById<TextView>(R.id.plAyahRef).text = v.ref

        val prayerLabel = if (name.isNotEmpty()) name else "your prayer"
        findViewById<TextView>(R.id.plDone).setOnClickListener { confirmPrayed(prayerLabel) }

        // Strict mode: the early exit is hidden, so the lock ends only on prayer completion,
        // the countdown running out, or the emergency exit.
        val strict = prefs().getBoolean("lock_until_prayed", true)
        val exit = findViewById<TextView>(R.id.plExit)
        if (strict) { try { exit.visibility = android.view.View.GONE } catch (_: Exception) {} }
        else {
            try { exit.text = "Hold to exit early" } catch (_: Exception) {}
            // Returning true consumes the DOWN, so the matching UP or CANCEL arrives and can
            // cancel exitRun.
            exit.setOnTouchListener { _, ev -> onExitTouch(ev); true }
        }
        // Emergency escape (always reachable): ends the lock and opens the dialer
        try { findViewById<TextView>(R.id.plEmergency).setOnClickListener { emergencyExit() } } catch (_: Exception) {}

        // onResume clears this post and posts again, so only one tick chain runs.
        handler.post(tick)
        enterPinned()
    }

    // Clears the lock, tells listeners it ended, and leaves
    private fun endAndLeave() {
        // Zeroed before the broadcast, so any receiver reading lock_until sees the lock as over.
        prefs().edit().putLong("lock_until", 0).apply()
        sendBroadcast(Intent("app.elnoro.END_LOCK").setPackage(packageName))
        finishClean()
    }

    // "I have prayed" → self-affirmed completion
    private fun markPrayedAndLeave() {
        // A failure to record is swallowed, so the lock still ends.
        try { Cfg.recordPrayed(this, prefs().getString("lock_name", "") ?: "", prefs().getLong("lock_prayer_ts", 0)) } catch (_: Exception) {}
        endAndLeave()
    }

    // Escape hatch: ends the lock right away and opens the dialer (falling back to the
    // home screen if no dialer can be opened).
    private fun emergencyExit() {
        // Each step has its own try, so one failure cannot keep the dialer from opening.
        try { prefs().edit().putLong("lock_until", 0).apply() } catch (_: Exception) {}
        try { sendBroadcast(Intent("app.elnoro.END_LOCK").setPackage(packageName)) } catch (_: Exception) {}
        handler.removeCallbacks(tick); handler.removeCallbacks(exitRun)
        exitPinned()
        try { startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {
            try { startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }
        // Uses plain finish() rather than finishClean(), which would launch home over the dialer.
        finish()
    }

    /**
     * This is reached from tick, endAndLeave and confirmation.
     */
    private fun finishClean() {
        handler.removeCallbacks(tick)
        handler.removeCallbacks(exitRun)
        // Kiosk: drop out of lock-task and restore the status bar before leaving
        exitPinned()
        // Hand control back to the device launcher rather than bouncing to the app
        startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    // Managed kiosk: if the app is the device owner AND the admin enabled kiosk, take over the
    // screen for the lock window (home/recents blocked, status bar hidden).
    private fun isKiosk(): Boolean {
        return try {
            // Kiosk needs both the pref and device-owner status. Any exception counts as not
            // kiosk.
            if (!prefs().getBoolean("kiosk_enabled", false)) return false
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.isDeviceOwnerApp(packageName)
        } catch (_: Exception) { false }
    }

    /**
     * This runs in onCreate and again in every onResume, so pinning is re-applied after the
     * activity returns to the foreground.
     */
    private fun enterPinned() {
        if (!isKiosk()) return
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val admin = PrayerDeviceAdminReceiver.component(this)
            // The package is allowlisted before startLockTask, so a device owner pins without a
            // user prompt.
            try { dpm.setLockTaskPackages(admin, arrayOf(packageName)) } catch (_: Exception) {}
            if (Build.VERSION.SDK_INT >= 28) {
                // Disable all system UI features while pinned
                try {
                    dpm.setLockTaskFeatures(admin,
                        DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
                } catch (_: Exception) {}
            }
            try { dpm.setStatusBarDisabled(admin, true) } catch (_: Exception) {}
            // startLockTask is inside the outer try, so a failure leaves the lock unpinned but
            // still shown.
            startLockTask()
        } catch (_: Exception) {}
    }

    private fun exitPinned() {
        // Re-enable the status bar before stopping the pin
        Cfg.setKioskStatusBar(this, false)
        // Failure is swallowed, so the leave path always continues to finish().
        try { stopLockTask() } catch (_: Exception) {}
    }

    private fun confirmPrayed(prayerLabel: String) {
        try {
            AlertDialog.Builder(this)
                .setTitle("Completed $prayerLabel?")
                .setMessage("Confirm you have finished praying. This ends the lock.")
                .setPositiveButton("Yes, I have prayed") { _, _ -> markPrayedAndLeave() }
                .setNegativeButton("Not yet", null)
                .setCancelable(false)
                .show()
        } catch (_: Exception) { markPrayedAndLeave() }
    }

    private fun onExitTouch(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each DOWN posts another exitRun. removeCallbacks drops every pending one, so the
                // next UP clears them all.
                handler.postDelayed(exitRun, 2500)
                try { Toast.makeText(this, "Keep holding to exit early...", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handler.removeCallbacks(exitRun)
        }
    }

    // Block back presses
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { /* ignore */ }

    override fun onResume() {
        super.onResume()
        handler.removeCallbacks(tick)
        handler.post(tick)
        enterPinned()
    }

    override fun onPause() {
        super.onPause()
        // Ticks stop while the activity is not in the foreground, and onResume restarts them.
        handler.removeCallbacks(tick)
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        handler.removeCallbacks(exitRun)
        super.onDestroy()
    }

    /**
     * All lock state shares this one private file. Keys are lock_until, enabled, lock_name,
     * lock_ayah_idx, lock_until_prayed, lock_prayer_ts and kiosk_enabled.
     */
    private fun prefs(): SharedPreferences =
        getSharedPreferences("sk_prayer_lock", Context.MODE_PRIVATE)
}
