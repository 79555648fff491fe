/*
 * Connects a web UI, as the Capacitor plugin "PrayerLock", to native Android features for a
 * prayer-time lock. The plugin reports and opens the permission screens the lock needs, stores
 * lock, schedule, reminder, hadith and verse settings in one private SharedPreferences file, and
 * hands scheduling to PrayerAlarm, HadithAlarm and AyahAlarm. Ending a lock clears "lock_until"
 * and broadcasts END_LOCK. updateNow downloads an APK on a worker thread, then installs it
 * silently as device owner or through the system dialog. Only shareImage rejects a call; the other
 * methods swallow errors and resolve with flags.
 */
package app.elnoro

import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

@CapacitorPlugin(name = "PrayerLock")
class PrayerLockPlugin : Plugin() {

    /**
     * Opens the same preferences file on every call, so every key written here lands in
     * "sk_prayer_lock". Any code reading these keys must use that exact file name.
     */
    private fun prefs() = context.getSharedPreferences("sk_prayer_lock", Context.MODE_PRIVATE)

    /**
     * Returns true only for MODE_ALLOWED, so MODE_DEFAULT and MODE_IGNORED both count as not
     * granted. Any exception also reports false.
     */
    private fun hasUsageAccess(): Boolean {
        return try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // API 29 added unsafeCheckOpNoThrow and deprecated checkOpNoThrow, so the SDK level
            // picks which one is called with the same op, uid and package.
            val mode = if (Build.VERSION.SDK_INT >= 29)
                appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
            else
                @Suppress("DEPRECATION") appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) { false }
    }

    /**
     * The overlay permission only exists from API 23, so older devices report it as granted.
     */
    private fun hasOverlay(): Boolean =
        if (Build.VERSION.SDK_INT >= 23) Settings.canDrawOverlays(context) else true

    /**
     * Doze and battery optimisation start at API 23, so older devices report true. Unlike
     * hasUsageAccess, an exception here also reports true.
     */
    private fun isBatteryExempt(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= 23) {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.isIgnoringBatteryOptimizations(context.packageName)
            } else true
        } catch (_: Exception) { true }
    }

    // Whether exact alarms may be scheduled (a special app-access toggle on Android 12+).
    private fun hasExactAlarm(): Boolean =
        try {
            // Before API 31 there is no exact-alarm toggle, so the check passes. A failing system
            // service also reports true.
            if (Build.VERSION.SDK_INT >= 31) {
                (context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).canScheduleExactAlarms()
            } else true
        } catch (_: Exception) { true }

    // Whether notifications are enabled for this app.
    private fun hasNotifications(): Boolean =
        try {
            // NotificationManager.areNotificationsEnabled exists from API 24; earlier versions are
            // assumed enabled.
            if (Build.VERSION.SDK_INT >= 24) {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
                    .areNotificationsEnabled()
            } else true
        } catch (_: Exception) { true }

    // Whether fine or coarse location is granted.
    private fun hasLocation(): Boolean = try {
        // Runtime permissions begin at API 23. Either the fine or the coarse grant is enough for
        // true.
        if (Build.VERSION.SDK_INT < 23) true else (
            context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED)
    } catch (_: Exception) { false }

    // Whether OUR accessibility service is switched on in system settings.
    private fun isAccessibilityEnabled(): Boolean = try {
        // The secure setting is a colon-separated list of "package/class" entries. A null value
        // becomes an empty string, which splits into one empty entry that matches nothing, so the
        // result is false.
        val flat = android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: ""
        // Two spellings are accepted because the list may hold the full class name or the short
        // ".Class" form, for example "pkg/app.elnoro.LockAccessibilityService" or
        // "pkg/.LockAccessibilityService". Both are matched case-insensitively.
        val full = context.packageName + "/" + LockAccessibilityService::class.java.name
        val short = context.packageName + "/." + LockAccessibilityService::class.java.simpleName
        flat.split(':').any { it.equals(full, true) || it.equals(short, true) }
    } catch (_: Exception) { false }

    /* ---- Device admin / kiosk ---- */

    private fun dpm() =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as android.app.admin.DevicePolicyManager

    /**
     * Reports false both when the app is not device owner and when the policy service throws.
     */
    private fun isDeviceOwner(): Boolean = try { dpm().isDeviceOwnerApp(context.packageName) } catch (_: Exception) { false }

    /* ---- OEM auto-start helpers ----
       Detect the vendor skin and open its own "auto-start / background activity"
       screen; `oem` tells the UI which one it is. */

    private fun hostileOem(): Boolean {
        // Manufacturer and brand are joined and lowercased so a substring in either field matches.
        // For example "Xiaomi" plus "Redmi" gives "xiaomi redmi".
        val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        return listOf("xiaomi","redmi","poco","oppo","realme","oneplus","vivo","iqoo","huawei","honor","samsung")
            .any { m.contains(it) }
    }

    // Which skin the device is, reported to the UI as `oem`.
    private fun oemKey(): String {
        val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        // The first matching branch wins, so the order decides ties. A string containing both
        // "samsung" and "oppo" maps to "samsung", and "oneplus" or "realme" map to "oppo".
        return when {
            m.contains("samsung") -> "samsung"
            m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") -> "xiaomi"
            m.contains("oppo") || m.contains("realme") || m.contains("oneplus") || m.contains("oplus") -> "oppo"
            m.contains("vivo") || m.contains("iqoo") -> "vivo"
            m.contains("huawei") || m.contains("honor") -> "huawei"
            else -> "other"
        }
    }

    // Best-effort deep link into the OEM autostart/background manager, trying
    // several per-skin candidates before falling back to this app's own info
    // page. Used by both openAutostart and openPermission("autostart").
    private fun launchAutostartScreen(): Boolean {
        // Builds an ordered list of known autostart activities for the detected skin. Devices that
        // match no skin, Samsung included, get an empty list and go straight to the fallback.
        val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        val candidates = ArrayList<ComponentName>()
        fun add(pkg: String, cls: String) { candidates.add(ComponentName(pkg, cls)) }
        if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")) {
            add("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        }
        if (m.contains("oppo") || m.contains("realme") || m.contains("oneplus")) {
            add("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
            add("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")
            add("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
            add("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity")
        }
        if (m.contains("vivo") || m.contains("iqoo")) {
            add("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
            add("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")
        }
        if (m.contains("huawei") || m.contains("honor")) {
            add("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            add("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        }
        // Each candidate is tried in turn. startActivity throws for a component that is not
        // installed, the error is caught, and the next candidate is tried. The first launch that
        // does not throw returns true.
        for (c in candidates) {
            try {
                val i = Intent().setComponent(c).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
                return true
            } catch (_: Exception) {}
        }
        // Falls back to this app's system details page. The method returns false only when this
        // launch also fails.
        return try {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (_: Exception) { false }
    }

    // Reports the state of every permission and setting the lock relies on.
    @PluginMethod
    fun checkLockAccess(call: PluginCall) {
        // The keys put here are the field names the web UI reads, so renaming one changes the
        // JS-side contract.
        val r = JSObject()
        r.put("usageAccess", hasUsageAccess())
        r.put("overlay", hasOverlay())
        r.put("battery", isBatteryExempt())
        r.put("exactAlarm", hasExactAlarm())
        r.put("notifications", hasNotifications())
        r.put("location", hasLocation())
        r.put("accessibility", isAccessibilityEnabled())
        r.put("deviceOwner", isDeviceOwner())
        // Reports the stored kiosk flag written by enableKiosk and disableKiosk, not a live query
        // of the lock-task state.
        r.put("kioskEnabled", prefs().getBoolean("kiosk_enabled", false))
        r.put("hostileOem", hostileOem())
        // A null manufacturer is sent as an empty string so the JSON field is always a string.
        r.put("manufacturer", Build.MANUFACTURER ?: "")
        r.put("oem", oemKey())
        call.resolve(r)
    }

    @PluginMethod
    fun openAutostart(call: PluginCall) {
        // Extra guard so the call always resolves with "opened" even if the helper throws.
        val ok = try { launchAutostartScreen() } catch (_: Exception) { false }
        call.resolve(JSObject().apply { put("opened", ok) })
    }

    /* ---- Self-update ----
       • A device owner installs through a PackageInstaller session with no dialog.
       • Otherwise the system install dialog is shown, which on Android 8+ needs
         the "install unknown apps" toggle for this app. */

    // Default download location of the update APK.
    private val UPDATE_URL = "https://updates.example/app.apk"

    // Reports "download" then "install" progress over the updateProgress event.
    private fun emitUpdateProgress(phase: String, percent: Int) {
        // Listener errors are ignored so progress reporting can never abort a download or install.
        try {
            val d = JSObject()
            d.put("phase", phase)
            d.put("percent", percent)
            notifyListeners("updateProgress", d)
        } catch (_: Exception) {}
    }

    /**
     * Before API 26, installing from unknown sources is a single device-wide setting that is not
     * checked here. From 26 on it is a per-app grant.
     */
    private fun canInstallApks(): Boolean =
        Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

    /**
     * Lets the UI decide before downloading whether the prompt install or the silent device-owner
     * install is possible.
     */
    @PluginMethod
    fun canUpdate(call: PluginCall) {
        val r = JSObject()
        r.put("canInstall", canInstallApks())
        r.put("deviceOwner", isDeviceOwner())
        call.resolve(r)
    }

    // Open the "Install unknown apps" page for this app (one-time toggle).
    @PluginMethod
    fun openInstallPermission(call: PluginCall) {
        // Below API 26 nothing is launched and no exception occurs, so "opened" stays false with
        // no fallback. The app details page is opened only when the API 26+ launch throws.
        var opened = false
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                opened = true
            }
        } catch (_: Exception) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                opened = true
            } catch (_: Exception) {}
        }
        call.resolve(JSObject().apply { put("opened", opened) })
    }

    // Download the update and install it. Runs on a worker thread (network I/O).
    @PluginMethod
    fun updateNow(call: PluginCall) {
        // The caller may pass its own "url"; otherwise, or when it is null, the built-in
        // UPDATE_URL is used.
        val urlStr = call.getString("url", UPDATE_URL) ?: UPDATE_URL
        // Device-owner installs are silent, so they don't need the install-source toggle.
        if (!isDeviceOwner() && !canInstallApks()) {
            call.resolve(JSObject().apply { put("ok", false); put("reason", "need_install_permission") })
            return
        }
        // Network and file I/O run on a plain thread, and the call is resolved from that thread
        // once the install step is done or fails.
        Thread {
            var conn: java.net.HttpURLConnection? = null
            try {
                emitUpdateProgress("download", 0)
                conn = (java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection).apply {
                    // Redirects are followed, 30 s are allowed to connect and 60 s per read before
                    // a timeout exception ends the attempt.
                    instanceFollowRedirects = true
                    connectTimeout = 30000
                    readTimeout = 60000
                }
                conn.connect()
                // Any non-2xx status throws into the catch below, which resolves with ok=false,
                // reason "error" and this message.
                if (conn.responseCode !in 200..299) throw RuntimeException("server returned HTTP ${conn.responseCode}")

                // contentLength is -1 when the server sends no length. total is then not positive,
                // so no percentages are sent until the final 100.
                val total = conn.contentLength.toLong()
                val dest = File(context.cacheDir, "ElnoRo-update.apk")
                // A leftover file from an earlier attempt is deleted so the stream writes a fresh
                // APK.
                if (dest.exists()) dest.delete()

                conn.inputStream.use { input ->
                    java.io.FileOutputStream(dest).use { out ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        var lastPct = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) {
                                // Percent is capped at 99 so that 100 is sent only after the size
                                // check passes. An event is sent only when the value changes, so
                                // there are at most 100 download events. For example, 5,000,000 of
                                // 10,000,000 bytes gives 50.
                                val pct = ((done * 100) / total).toInt().coerceIn(0, 99)
                                if (pct != lastPct) { lastPct = pct; emitUpdateProgress("download", pct) }
                            }
                        }
                        out.flush()
                    }
                }
                // Sanity-check the download before handing it to the installer.
                if (dest.length() < 1_000_000) {
                    // Files under 1,000,000 bytes are rejected here, so a truncated or error-page
                    // body never reaches the installer.
                    throw RuntimeException("download was incomplete (${dest.length()} bytes)")
                }
                // Download reaches 100 only after the size check has passed.
                emitUpdateProgress("download", 100)

                // Device-owner status is checked again after the download, so the install path
                // follows the current state, not the state when the call started.
                if (isDeviceOwner()) {
                    // Silent: device-owner PackageInstaller session commits without UI.
                    emitUpdateProgress("install", 0)
                    // Any exception from the session goes to the catch. "ok" means the session was
                    // committed, not that the install has finished.
                    silentInstall(dest)
                    call.resolve(JSObject().apply { put("ok", true); put("mode", "silent") })
                } else {
                    // The authority must match a FileProvider declared for the app and covering
                    // cacheDir, or getUriForFile throws and the call resolves with an error.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", dest)
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // NEW_TASK is needed because this starts from the plugin context, not an
                    // Activity. The read grant lets the installer open the content URI.
                    context.startActivity(intent)
                    // Best effort — the system takes over after handing off the dialog.
                    emitUpdateProgress("install", 100)
                    call.resolve(JSObject().apply { put("ok", true); put("mode", "prompt") })
                }
            } catch (e: Exception) {
                call.resolve(JSObject().apply {
                    put("ok", false); put("reason", "error"); put("message", e.message ?: "")
                })
            } finally {
                // The connection is closed on every path, success or failure.
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }.start()
    }

    // Install an APK silently via a device-owner PackageInstaller session. The
    // commit status goes to a PendingIntent that opens MainActivity.
    private fun silentInstall(apk: File) {
        // Streams the APK into a PackageInstaller session and commits it. Without device-owner
        // rights the commit would not complete silently.
        val pi = context.packageManager.packageInstaller
        // MODE_FULL_INSTALL writes a complete APK. setAppPackageName ties the session to this
        // app's own package.
        val params = android.content.pm.PackageInstaller.SessionParams(
            android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply { setAppPackageName(context.packageName) }
        // The session id doubles as the PendingIntent request code, so each session gets its own
        // PendingIntent.
        val sessionId = pi.createSession(params)
        val session = pi.openSession(sessionId)
        try {
            // The declared size is apk.length(). fsync forces the written bytes to storage before
            // the stream closes and commit runs.
            java.io.FileInputStream(apk).use { input ->
                session.openWrite("sk_update", 0, apk.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            val relaunch = Intent(context, MainActivity::class.java)
            // FLAG_IMMUTABLE is only available from API 23. From API 31 a PendingIntent must state
            // its mutability, so the flag is needed there.
            val piFlags = if (Build.VERSION.SDK_INT >= 23)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
            val sender = PendingIntent.getActivity(context, sessionId, relaunch, piFlags).intentSender
            session.commit(sender)
        } finally {
            // The session is closed whether the write and commit succeeded or threw. Any exception
            // still reaches updateNow's catch.
            try { session.close() } catch (_: Exception) {}
        }
    }

    @PluginMethod
    fun openPermission(call: PluginCall) {
        // An absent "which" becomes an empty string, which falls to the app-details branch.
        val which = call.getString("which", "") ?: ""
        var opened = false
        try {
            // Maps the name to a settings intent. A null result, which occurs only for battery
            // below API 23 or exactAlarm below 31, launches nothing and leaves opened false.
            val intent: Intent? = when (which) {
                "usage" -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                "battery" -> if (Build.VERSION.SDK_INT >= 23)
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                else null
                "exactAlarm" -> if (Build.VERSION.SDK_INT >= 31)
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
                else null
                "accessibility" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                "notifications" -> if (Build.VERSION.SDK_INT >= 26)
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                "autostart" -> {
                    // OEM screens are opened by launchAutostartScreen, which reports whether anything opened.
                    val launched = try { launchAutostartScreen() } catch (_: Exception) { false }
                    // This branch resolves by itself and returns, so the shared resolve at the end
                    // is never reached and the call is never resolved twice.
                    call.resolve(JSObject().apply { put("opened", launched) })
                    return
                }
                else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            }
            // NEW_TASK is added because the launch comes from the plugin context, not an Activity.
            if (intent != null) { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); opened = true }
        } catch (_: Exception) {
            // If the chosen screen cannot be opened, the app details page is tried. Only if that
            // also fails is "opened" false.
            try { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); opened = true } catch (_: Exception) {}
        }
        call.resolve(JSObject().apply { put("opened", opened) })
    }

    // Android 13+ posts notifications only with this runtime grant. If the OS
    // won't show the dialog again (asked before and no rationale is offered),
    // route to the app's own notification settings screen instead.
    @PluginMethod
    fun requestNotifications(call: PluginCall) {
        try {
            // Only API 33+ has the runtime POST_NOTIFICATIONS grant, and nothing is done when
            // notifications are already on.
            if (Build.VERSION.SDK_INT >= 33 && !hasNotifications()) {
                val act = activity
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after a permanent denial. The stored "notif_asked" flag tells the two cases
                // apart.
                val asked = prefs().getBoolean("notif_asked", false)
                val canStillAsk = act?.shouldShowRequestPermissionRationale(
                    android.Manifest.permission.POST_NOTIFICATIONS) ?: false
                // Asks when never asked before or when the rationale is still offered. Otherwise
                // it opens settings, because the dialog would not appear.
                if (!asked || canStillAsk) {
                    prefs().edit().putBoolean("notif_asked", true).apply()
                    // The result is not awaited: the call resolves right away. The UI has to
                    // re-query, for example with checkLockAccess, to see the outcome.
                    act?.requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 9031)
                } else {
                    try {
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {
                        // Fallback to the app details page. If this also throws, the outer catch
                        // swallows it and the call still resolves.
                        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
        } catch (_: Exception) {}
        // Resolves with no data whether a dialog, a settings screen or nothing was shown.
        call.resolve()
    }

    // Ask for fine and coarse location; background location is not requested.
    @PluginMethod
    fun requestLocation(call: PluginCall) {
        try {
            // Requests only when needed. As with notifications, the call resolves before the user
            // answers.
            if (Build.VERSION.SDK_INT >= 23 && !hasLocation()) {
                activity?.requestPermissions(arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION), 9032)
            }
        } catch (_: Exception) {}
        call.resolve()
    }

    @PluginMethod
    fun shareText(call: PluginCall) {
        // Missing text is shared as an empty string rather than failing.
        val text = call.getString("text", "") ?: ""
        try {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            // The chooser is wrapped with NEW_TASK because the launch comes from the plugin
            // context.
            context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
        call.resolve()
    }

    // Share a rendered image (PNG, base64) with optional text. Saved to the
    // cache dir so FileProvider can hand it to the chooser.
    @PluginMethod
    fun shareImage(call: PluginCall) {
        val b64 = call.getString("image", "") ?: ""
        val text = call.getString("text", "") ?: ""
        // A blank image hands the same call to shareText, which resolves it, so the early return
        // avoids a second resolve.
        if (b64.isBlank()) { shareText(call); return }
        try {
            // Malformed base64 throws IllegalArgumentException, which leads to the reject below.
            val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
            // A fixed file name means each share overwrites the previous image in the cache.
            val f = java.io.File(context.cacheDir, "hadith_share.png")
            java.io.FileOutputStream(f).use { it.write(bytes) }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(send, "Share")
            val act = activity
            // Launching from the Activity needs no NEW_TASK. Without an Activity, the context
            // launch adds it.
            if (act != null) act.startActivity(chooser) else context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            call.resolve()
        } catch (e: Exception) {
            call.reject("share image failed: " + (e.message ?: ""))
        }
    }

    // Start the enforced lock for N minutes immediately (test / "lock now").
    @PluginMethod
    fun lockNow(call: PluginCall) {
        // Uses "minutes", else the stored lock length, else 15, clamped to 1..30. For example 45
        // becomes 30 and 0 becomes 1.
        val mins = (call.getInt("minutes", prefs().getInt("lock_minutes", 15)) ?: 15).coerceIn(1, 30)
        val name = call.getString("name", "Test lock") ?: "Test lock"
        val p = prefs()
        // Sets the lock end to now plus the minutes. "lock_prayer_ts" is set to 0, which
        // markPrayed later passes on, and the stored verse index is advanced by one.
        p.edit()
            .putBoolean("enabled", true)
            .putLong("lock_until", System.currentTimeMillis() + mins * 60_000L)
            .putString("lock_name", name)
            .putLong("lock_prayer_ts", 0)
            .putInt("lock_ayah_idx", p.getInt("lock_ayah_idx", 0) + 1)
            .apply()
        // Throwable, not only Exception, is caught so an Error from the Activity launch cannot
        // skip the overlay fallback.
        try { context.startActivity(Intent(context, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
        // Overlay service as a second layer in case the Activity path is blocked;
        // on Android 10+ it only starts when overlays are permitted.
        val canOverlay = Build.VERSION.SDK_INT < 29 || android.provider.Settings.canDrawOverlays(context)
        // Started as a foreground service through ContextCompat, which uses startForegroundService
        // where the platform requires it.
        if (canOverlay) { try { ContextCompat.startForegroundService(context, Intent(context, PrayerLockService::class.java)) } catch (_: Throwable) {} }
        call.resolve()
    }

    // ---- Kiosk / device-owner ----
    @PluginMethod
    fun kioskStatus(call: PluginCall) {
        // "deviceOwner" is the live policy check. "kioskEnabled" is the stored flag.
        val r = JSObject()
        r.put("deviceOwner", isDeviceOwner())
        r.put("kioskEnabled", prefs().getBoolean("kiosk_enabled", false))
        // Reports the short "package/.ReceiverClass" component string built from the receiver's
        // simple name.
        r.put("component", context.packageName + "/." + PrayerDeviceAdminReceiver::class.java.simpleName)
        call.resolve(r)
    }

    @PluginMethod
    fun enableKiosk(call: PluginCall) {
        val r = JSObject()
        // Kiosk needs device-owner rights, so without them the call resolves with reason
        // "not_device_owner" and changes nothing.
        if (!isDeviceOwner()) { r.put("ok", false); r.put("reason", "not_device_owner"); call.resolve(r); return }
        try {
            val dpm = dpm(); val admin = PrayerDeviceAdminReceiver.component(context)
            // Lists only this package as allowed for lock-task mode. This method itself does not
            // start lock-task mode.
            dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
            // Blocks booting into safe mode. Failure is ignored, so kiosk can be enabled without
            // this restriction.
            try { dpm.addUserRestriction(admin, android.os.UserManager.DISALLOW_SAFE_BOOT) } catch (_: Exception) {}
            // The flag is written only after setLockTaskPackages succeeded. Otherwise the catch
            // reports reason "error" and the flag stays as it was.
            prefs().edit().putBoolean("kiosk_enabled", true).apply()
            r.put("ok", true)
        } catch (_: Exception) { r.put("ok", false); r.put("reason", "error") }
        call.resolve(r)
    }

    // Soft toggle: turn kiosk off without giving up device-owner.
    @PluginMethod
    fun disableKiosk(call: PluginCall) {
        // The stored flag is cleared first, even when the app is not device owner.
        prefs().edit().putBoolean("kiosk_enabled", false).apply()
        try {
            if (isDeviceOwner()) { val dpm = dpm(); val admin = PrayerDeviceAdminReceiver.component(context)
                // An empty array removes every package from the lock-task allow list. Each undo
                // step fails independently.
                try { dpm.setLockTaskPackages(admin, arrayOf()) } catch (_: Exception) {}
                try { dpm.clearUserRestriction(admin, android.os.UserManager.DISALLOW_SAFE_BOOT) } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        call.resolve()
    }

    // Full reset: disable kiosk + give up device-owner.
    @PluginMethod
    fun removeDeviceOwner(call: PluginCall) {
        val r = JSObject()
        // The same undo steps as disableKiosk, followed by giving up device ownership.
        prefs().edit().putBoolean("kiosk_enabled", false).apply()
        try {
            if (isDeviceOwner()) {
                val dpm = dpm(); val admin = PrayerDeviceAdminReceiver.component(context)
                try { dpm.setLockTaskPackages(admin, arrayOf()) } catch (_: Exception) {}
                try { dpm.clearUserRestriction(admin, android.os.UserManager.DISALLOW_SAFE_BOOT) } catch (_: Exception) {}
                // Not individually guarded: if clearing ownership throws, the outer catch reports
                // ok=false even though the undo steps may already have run.
                dpm.clearDeviceOwnerApp(context.packageName)
            }
            // Also reports ok=true when the app was not device owner, since there was nothing to
            // remove.
            r.put("ok", true)
        } catch (_: Exception) { r.put("ok", false) }
        call.resolve(r)
    }

    // Open each settings screen the lock still needs in sequence
    // (overlay → usage access → battery → exact alarm), then report status.
    @PluginMethod
    fun requestLockAccess(call: PluginCall) {
        try {
            // All missing screens are launched in one call without waiting for the user. An
            // exception from the overlay, usage or exact-alarm launch skips every later step.
            if (!hasOverlay()) {
                val i = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(i)
            }
            if (!hasUsageAccess()) {
                val i = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            }
            if (Build.VERSION.SDK_INT >= 23 && !isBatteryExempt()) {
                try {
                    // Tries the per-app battery request, then the general optimisation list. A
                    // failure of both is ignored.
                    context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) { try { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {} }
            }
            if (Build.VERSION.SDK_INT >= 31) {
                val am = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
                if (!am.canScheduleExactAlarms()) {
                    context.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        } catch (_: Exception) {}
        // checkLockAccess resolves this call with the state as it is now, usually before the user
        // has changed anything.
        checkLockAccess(call)
    }

    // Turn the lock on, store the lock length and re-arm the prayer alarms.
    @PluginMethod
    fun enable(call: PluginCall) {
        // An absent value becomes 15. The stored value is clamped to 1..30 on the next line.
        val mins = call.getInt("lockMinutes", 15) ?: 15
        prefs().edit().putBoolean("enabled", true).putInt("lock_minutes", mins.coerceIn(1, 30)).apply()
        // Alarms are re-armed so they use the new enabled state and lock length.
        PrayerAlarm.rescheduleAll(context)
        call.resolve()
    }

    @PluginMethod
    fun disable(call: PluginCall) {
        // Setting "lock_until" to 0 ends any running lock along with turning the feature off.
        prefs().edit().putBoolean("enabled", false).putLong("lock_until", 0).apply()
        // Keep the reminders alive; only cancel all alarms if reminders are off.
        if (prefs().getBoolean("remind_enabled", false)) PrayerAlarm.rescheduleAll(context) else PrayerAlarm.cancelAll(context)
        // The overlay service is stopped whether or not it was running.
        context.stopService(Intent(context, PrayerLockService::class.java))
        call.resolve()
    }

    // Store prayer schedule: parallel arrays of epoch-millis, names, and window ends.
    // kinds[i]: "p" = prayer, "r" = reminder.
    @PluginMethod
    fun setSchedule(call: PluginCall) {
        // Any of the arrays may be null. Missing names, ends or kinds fall back to defaults per
        // index.
        val times = call.getArray("times"); val names = call.getArray("names"); val ends = call.getArray("ends")
        val p = prefs()
        val lockMinutes = call.getInt("lockMinutes", p.getInt("lock_minutes", 15)) ?: 15
        val untilPrayed = call.getBoolean("untilPrayed", prefs().getBoolean("lock_until_prayed", true)) ?: true
        // A missing value falls back to the stored value or 120, then is clamped to 5..600
        // minutes.
        val maxHold = (call.getInt("maxHoldMinutes", prefs().getInt("max_hold_minutes", 120)) ?: 120).coerceIn(5, 600)
        val kinds = call.getArray("kinds")
        val tsb = StringBuilder(); val nb = StringBuilder(); val eb = StringBuilder(); val kb = StringBuilder()
        // The four comma-joined strings stay parallel because each kept index appends to all four
        // together, and non-positive times are skipped with their entries. For example times
        // [1000,0,2000] with names ["Fajr","x","Dhuhr, noon"] give schedule "1000,2000" and names
        // "Fajr,Dhuhr  noon".
        if (times != null) for (i in 0 until times.length()) {
            val t = times.optLong(i, 0); if (t <= 0) continue
            if (tsb.isNotEmpty()) tsb.append(','); tsb.append(t)
            // Commas in names are replaced with spaces so splitting stays aligned. An empty name
            // becomes "Prayer".
            if (nb.isNotEmpty()) nb.append(','); nb.append((names?.optString(i, "") ?: "").replace(",", " ").ifEmpty { "Prayer" })
            // A missing end is stored as 0.
            if (eb.isNotEmpty()) eb.append(','); eb.append(ends?.optLong(i, 0) ?: 0)
            // Any kind other than "r", missing included, is stored as "p".
            if (kb.isNotEmpty()) kb.append(','); kb.append(if ((kinds?.optString(i, "p") ?: "p") == "r") "r" else "p")
        }
        // Reminder prefs: on/off, which prayers get a cue, and how many minutes before.
        val remindEnabled = call.getBoolean("remind", prefs().getBoolean("remind_enabled", true)) ?: true
        // A missing cue list keeps the stored one, else all five names.
        val cuePrayers = call.getString("cuePrayers", prefs().getString("cue_prayers", "Fajr,Dhuhr,Asr,Maghrib,Isha")) ?: "Fajr,Dhuhr,Asr,Maghrib,Isha"
        // Minutes before the prayer are clamped to 0..60.
        val preMinutes = (call.getInt("preMinutes", prefs().getInt("pre_minutes", 15)) ?: 15).coerceIn(0, 60)
        // All settings are written in one editor, so readers never see the schedule updated
        // without its other keys.
        p.edit()
            .putString("schedule", tsb.toString())
            .putString("schedule_names", nb.toString())
            .putString("schedule_ends", eb.toString())
            .putString("schedule_kinds", kb.toString())
            .putBoolean("lock_until_prayed", untilPrayed)
            .putInt("max_hold_minutes", maxHold)
            .putInt("lock_minutes", lockMinutes.coerceIn(1, 30))
            .putBoolean("remind_enabled", remindEnabled)
            .putString("cue_prayers", cuePrayers)
            .putInt("pre_minutes", preMinutes)
            .apply()
        // Re-arm when either the lock or the reminders are on.
        if (prefs().getBoolean("enabled", false) || remindEnabled) PrayerAlarm.rescheduleAll(context)
        // Resolves even when neither feature is on and no alarms were re-armed.
        call.resolve()
    }

    /** Manually end the lock. Clears state + broadcasts END_LOCK to dismiss it. */
    @PluginMethod
    fun endLockNow(call: PluginCall) {
        // Clearing "lock_until" first means anything that checks the stored end time also sees the
        // lock as over.
        prefs().edit().putLong("lock_until", 0).apply()
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(Intent("app.elnoro.END_LOCK").setPackage(context.packageName))
        call.resolve()
    }

    @PluginMethod
    fun markPrayed(call: PluginCall) {
        val name = call.getString("name", "") ?: ""
        // Passes the stored "lock_prayer_ts", which is 0 after lockNow, together with the given
        // name, then ends the lock the same way endLockNow does.
        Cfg.recordPrayed(context, name, prefs().getLong("lock_prayer_ts", 0))
        prefs().edit().putLong("lock_until", 0).apply()
        context.sendBroadcast(Intent("app.elnoro.END_LOCK").setPackage(context.packageName))
        call.resolve()
    }

    /** Return today's native "Mark prayed" records ("ts|name" tokens) that are
     *  still pending, so the UI can reflect them. */
    @PluginMethod
    fun takePrayedLog(call: PluginCall) {
        // "prayed_today" holds comma-separated "ts|name" tokens. Reading them does not remove
        // them; only ackPrayedLog does, so a token stays pending until the UI acknowledges it.
        val raw = prefs().getString("prayed_today", "") ?: ""
        val arr = JSArray()
        raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { tok ->
            val i = tok.indexOf('|')
            // i <= 0 skips tokens with no separator or with an empty timestamp. For example
            // "123|Fajr" is kept, while "|Fajr" and "abc|Fajr" are skipped.
            if (i <= 0) return@forEach
            val ts = tok.substring(0, i).toLongOrNull() ?: return@forEach
            val nm = tok.substring(i + 1)
            // Tokens with a non-positive timestamp or an empty name are skipped too.
            if (ts <= 0 || nm.isEmpty()) return@forEach
            // The whole trimmed token is returned as "token", so ackPrayedLog can match it
            // exactly.
            arr.put(JSObject().apply { put("ts", ts); put("name", nm); put("token", tok) })
        }
        call.resolve(JSObject().apply { put("prayed", arr) })
    }

    /** Ack the listed tokens (processed) — removes them from the pending record. */
    @PluginMethod
    fun ackPrayedLog(call: PluginCall) {
        val toks = call.getArray("tokens")
        val ack = HashSet<String>()
        // Empty and null entries are dropped, and duplicates collapse in the set.
        if (toks != null) for (i in 0 until toks.length()) { val s = toks.optString(i, "") ?: ""; if (s.isNotEmpty()) ack.add(s) }
        // With nothing to acknowledge, the stored record is left untouched.
        if (ack.isEmpty()) { call.resolve(); return }
        val p = prefs(); val raw = p.getString("prayed_today", "") ?: ""
        // Matching is an exact string comparison on trimmed tokens. Anything not listed stays
        // pending.
        val kept = raw.split(",").map { it.trim() }.filter { it.isNotEmpty() && !ack.contains(it) }
        p.edit().putString("prayed_today", kept.joinToString(",")).apply()
        call.resolve()
    }

    // ---- Daily hadith ----
    // Store the daily time, today's hadith and the pool, then schedule the alarm.
    @PluginMethod
    fun setHadith(call: PluginCall) {
        // Hour and minute are clamped to 0..23 and 0..59. Missing values default to 08:00.
        val enabled = call.getBoolean("enabled", false) ?: false
        val useOverlay = call.getBoolean("overlay", false) ?: false
        val hour = (call.getInt("hour", 8) ?: 8).coerceIn(0, 23)
        val min = (call.getInt("min", 0) ?: 0).coerceIn(0, 59)
        val e = prefs().edit().putBoolean("hadith_enabled", enabled).putBoolean("hadith_overlay", useOverlay)
            .putInt("hadith_hour", hour).putInt("hadith_min", min)
            .putString("hadith_ar", call.getString("ar", "") ?: "")
            .putString("hadith_en", call.getString("en", "") ?: "")
            .putString("hadith_ref", call.getString("ref", "") ?: "")
        // The pool plus the base day used to index into it.
        e.putString("hadith_pool", call.getString("pool", "") ?: "")
            .putLong("hadith_pool_baseday", (call.getInt("poolBaseDay", 0) ?: 0).toLong())
        // apply updates the in-memory preferences at once, so HadithAlarm.schedule reads the new
        // values.
        e.apply()
        HadithAlarm.schedule(context)
        call.resolve()
    }

    @PluginMethod
    fun showHadithNow(call: PluginCall) {
        // Delivers today's hadith immediately. Failures are ignored and the call still resolves.
        try { HadithReceiver.deliver(context) } catch (_: Exception) {}
        call.resolve()
    }

    // ---- Daily Quran Ayah ----
    // Store the daily time, today's verse and the pool, then schedule the alarm.
    @PluginMethod
    fun setAyah(call: PluginCall) {
        val enabled = call.getBoolean("enabled", false) ?: false
        // Defaults to 06:30, with hour and minute clamped the same way as in setHadith.
        val hour = (call.getInt("hour", 6) ?: 6).coerceIn(0, 23)
        val min = (call.getInt("min", 30) ?: 30).coerceIn(0, 59)
        val useOverlay = call.getBoolean("overlay", false) ?: false
        prefs().edit().putBoolean("ayah_enabled", enabled).putBoolean("ayah_overlay", useOverlay)
            .putInt("ayah_hour", hour).putInt("ayah_min", min)
            .putString("ayah_ar", call.getString("ar", "") ?: "")
            .putString("ayah_tr", call.getString("tr", "") ?: "")
            .putString("ayah_ref", call.getString("ref", "") ?: "")
            .putString("ayah_pool", call.getString("pool", "") ?: "")
            .putLong("ayah_pool_baseday", (call.getInt("poolBaseDay", 0) ?: 0).toLong())
            .apply()
        // Scheduled after apply, so the new time and enabled flag are what the alarm sees.
        AyahAlarm.schedule(context)
        call.resolve()
    }

    @PluginMethod
    fun showAyahNow(call: PluginCall) {
        // Delivers today's verse immediately. Failures are ignored and the call still resolves.
        try { AyahReceiver.deliver(context) } catch (_: Exception) {}
        call.resolve()
    }
}
