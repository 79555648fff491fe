/*
 * A device-admin receiver with no callbacks of its own; component() gives the ComponentName that
 * device-policy calls use.
 */
package app.elnoro

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

class PrayerDeviceAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun component(ctx: Context): ComponentName =
            ComponentName(ctx.applicationContext, PrayerDeviceAdminReceiver::class.java)
    }
}
