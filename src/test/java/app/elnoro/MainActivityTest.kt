/*
 * Checks MainActivity's launch: the page loaded from assets, the JavaScript bridge, the permission
 * prompt and how an sk_open extra reaches the page.
 */
package app.elnoro

import android.Manifest
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppHarness() {
    @Test
    fun launchRegistersThePluginLoadsThePageAndAsksForPermissions() {
        val web = shadowOf(main.bridge!!.webView)
        assertEquals("file:///android_asset/public/index.html", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("androidBridge"))
        // kioskStatus reports the device admin receiver's component in short form.
        assertEquals("app.elnoro/.PrayerDeviceAdminReceiver", call("kioskStatus").data!!.getString("component"))
        val asked = shadowOf(main).lastRequestedPermission
        // With nothing granted, a single request with code 9021 asks for notifications and both
        // location permissions.
        assertEquals(9021, asked.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
    }

    @Test
    fun noPromptWhenNotificationsAndEitherLocationAreGranted() {
        // Granted before main is first read, so the lazy launch finds them and asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertNull(shadowOf(main).lastRequestedPermission)
    }

    @Test
    fun deepLinkReachesThePageOnLaunchAndOnNewIntent() {
        // The extra holds a quote and a backslash, and the page receives 'itshadith', so both are
        // removed before the value goes into the script.
        val launch = Intent(app, MainActivity::class.java).putExtra("sk_open", "it's\\hadith")
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val web = shadowOf(controller.get().bridge!!.webView)
        idle(800)
        // Nothing has run at 800 ms; by 1000 ms the page has been called.
        assertNull(web.lastEvaluatedJavascript)
        idle(200)
        assertEquals("window.__skOpen && window.__skOpen('itshadith')", web.lastEvaluatedJavascript)
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("sk_open", "ayah"))
        // An extra arriving with a new intent is passed on too, within 2.3 s.
        idle(2300)
        assertEquals("window.__skOpen && window.__skOpen('ayah')", web.lastEvaluatedJavascript)
    }
}
