/* Stand-in for com.getcapacitor.PluginCall (see Bridge.kt): one call's data and its answer. */
package com.getcapacitor

class PluginCall(val pluginId: String, val methodName: String, val data: JSObject, private val callback: Callback) {
    /** Gets the result (data, null), data being null for a plain resolve(), or the rejection (null, message). */
    fun interface Callback {
        fun onResult(data: JSObject?, error: String?)
    }

    fun getString(name: String, defaultValue: String? = null): String? = data.opt(name) as? String ?: defaultValue
    fun getInt(name: String, defaultValue: Int? = null): Int? = data.opt(name) as? Int ?: defaultValue
    fun getBoolean(name: String, defaultValue: Boolean? = null): Boolean? = data.opt(name) as? Boolean ?: defaultValue
    fun getArray(name: String): JSArray? = data.optJSONArray(name)?.let { JSArray(it.toString()) }

    fun resolve() = callback.onResult(null, null)
    fun resolve(data: JSObject) = callback.onResult(data, null)
    fun reject(msg: String) = callback.onResult(null, msg)
}
