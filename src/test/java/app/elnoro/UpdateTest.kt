/*
 * Exercises updateNow against a local HTTP server from the JDK: it must refuse without install
 * permission, then download a full APK while sending progress events, expose it through the app's
 * FileProvider and start the package installer, and finally reject a download it judges incomplete
 * without starting anything. The server runs for the whole test and is stopped in finally.
 */
package app.elnoro

import android.content.Intent
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppHarness() {
    @Test
    fun updateDownloadsTheApkAndHandsItToTheInstallPrompt() {
        // A 1 200 000-byte body whose bytes follow their index, so the content check catches
        // truncated or shuffled data.
        val apk = ByteArray(1_200_000) { it.toByte() }
        // Port 0 lets the system choose a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
        // The declared length matches the 10 bytes written, so this response is well formed, only
        // small.
        server.createContext("/short.apk") { ex -> ex.sendResponseHeaders(200, 10); ex.responseBody.use { it.write(ByteArray(10)) } }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            main; started()
            // The first call runs before install permission is granted and must report why it
            // cannot go on.
            assertEquals("need_install_permission", call("updateNow", """{"url":"$url/app.apk"}""").data!!.getString("reason"))
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val events = Collections.synchronizedList(ArrayList<String>())
            // Listeners are added through the bridge directly; each updateProgress event is
            // recorded as its phase and percent.
            main.bridge!!.callPluginMethod("PrayerLock", "addListener", JSObject("""{"eventName":"updateProgress"}""")) { d, _ ->
                events.add("${d!!.getString("phase")} ${d.getInt("percent")}")
            }
            assertEquals("prompt", call("updateNow", """{"url":"$url/app.apk"}""").data!!.getString("mode"))
            val install = started().single()
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("app.elnoro.fileprovider", install.data!!.authority)
            // The installer's URI must read back exactly the downloaded bytes.
            assertTrue(apk.contentEquals(app.contentResolver.openInputStream(install.data!!)!!.readBytes()))
            assertEquals("download 0", events.first())
            // Whatever steps come between, the events open with download 0 and close with the
            // download reaching 100 and then the install phase at 100.
            assertEquals(listOf("download 99", "download 100", "install 100"), events.takeLast(3))

            val short = call("updateNow", """{"url":"$url/short.apk"}""").data!!
            // A well-formed 10-byte response is still rejected as incomplete, with its size in the
            // message, and no installer is started.
            assertEquals("error", short.getString("reason"))
            assertEquals("download was incomplete (10 bytes)", short.getString("message"))
            assertTrue(started().isEmpty())
        } finally {
            server.stop(0)
        }
    }
}
