/*
 * Watches window-state changes and records the package now in front. While the lock is enabled and
 * its end time is still ahead, it sends the user home and opens LockActivity for any package
 * Cfg.isAllowed rejects. isConnected follows the service's connect and destroy calls.
 * lastForegroundPkg holds the latest package even when no lock is active.
 */
package app.elnoro

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

// Sends the user home and brings up LockActivity when a non-allowed app comes
// to the foreground while the lock is active.
class LockAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        isConnected = true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        try {
            if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
            val pkg = event.packageName?.toString()
            if (pkg.isNullOrEmpty()) return
            lastForegroundPkg = pkg
            val p = getSharedPreferences("sk_prayer_lock", Context.MODE_PRIVATE)
            val until = p.getLong("lock_until", 0L)
            // Both the switch and a future end time are needed. A missing lock_until reads as 0,
            // which is always in the past.
            val lockActive = p.getBoolean("enabled", false) && until > System.currentTimeMillis()
            if (!lockActive) return                 // lock window closed → nothing to do

            // Never cover the allowed apps.
            if (Cfg.isAllowed(this, pkg)) return

            val now = System.currentTimeMillis()
            if (now - lastSlam < 200) return        // debounce a follow-up event in the same tick
            // lastSlam moves only when a lock action goes ahead, so skipped or allowed events
            // never extend the debounce.
            lastSlam = now
        } catch (_: Exception) { return }

        try { performGlobalAction(GLOBAL_ACTION_HOME) } catch (_: Exception) {}   // instant home

        try {
            // SINGLE_TOP keeps one lock screen on top instead of stacking a new one for each
            // event, and NO_ANIMATION makes it appear without a transition.
            startActivity(
                Intent(this, LockActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                )
            )
        } catch (_: Exception) {}
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        isConnected = false
        super.onDestroy()
    }

    companion object {
        @Volatile var lastForegroundPkg: String? = null
        @Volatile var isConnected: Boolean = false
        private var lastSlam = 0L
    }
}
