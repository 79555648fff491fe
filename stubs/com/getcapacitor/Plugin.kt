/* Stand-in for com.getcapacitor.Plugin (see Bridge.kt). */
package com.getcapacitor

import android.app.Activity
import android.content.Context

/**
 * Has no load() hook, unlike Capacitor's Plugin.
 */
open class Plugin {
    lateinit var bridge: Bridge
        internal set
    val context: Context get() = bridge.context
    val activity: Activity? get() = bridge.activity

    protected fun notifyListeners(eventName: String, data: JSObject) {
        bridge.notifyListeners(this, eventName, data)
    }
}
