package app.elnoro

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate so the plugin is picked up at bridge init
        registerPlugin(PrayerLockPlugin::class.java)
        super.onCreate(savedInstanceState)

        // Let any <audio> start without a fresh user gesture.
        bridge?.webView?.settings?.mediaPlaybackRequiresUserGesture = false

        // Ask for the permissions we need when the app first opens — notifications
        // (POST_NOTIFICATIONS is Android 13+) and location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val need = java.util.ArrayList<String>()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    need.add(android.Manifest.permission.POST_NOTIFICATIONS)
                }
                // Location is requested only when neither fine nor coarse is granted. Asking for
                // both together lets the user grant approximate location only.
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    need.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    need.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                // Any failure while checking or requesting is swallowed, so startup continues
                // without the prompt.
                if (need.isNotEmpty()) requestPermissions(need.toTypedArray(), 9021)
            } catch (_: Exception) {}
        }

        // Deep link: a "sk_open" extra on launch lets a tapped notification open the app
        // straight to that part; it is handed to the loaded page via window.__skOpen.
        handleOpenIntent(intent)
    }

    // App was already running when a notification was tapped
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes getIntent() return this newest one.
        setIntent(intent)
        handleOpenIntent(intent)
    }

    private fun handleOpenIntent(i: Intent?) {
        val target = i?.getStringExtra("sk_open") ?: return
        // Single quotes and backslashes are removed before the value goes inside the single-quoted
        // JS argument.
        val safe = target.replace("'", "").replace("\\", "")
        val wv = bridge?.webView ?: return
        // The && guard makes the call a no-op until the page defines window.__skOpen. The two
        // delays cover a slow page load, and if both land, the handler runs twice.
        val js = "window.__skOpen && window.__skOpen('$safe')"
        // Try shortly after start, and once more a little later.
        wv.postDelayed({ try { wv.evaluateJavascript(js, null) } catch (_: Exception) {} }, 900)
        wv.postDelayed({ try { wv.evaluateJavascript(js, null) } catch (_: Exception) {} }, 2200)
    }
}
