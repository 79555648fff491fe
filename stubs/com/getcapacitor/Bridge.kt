/*
 * Stand-in for the web bridge library (com.getcapacitor), which is served only as a Gradle
 * project needing AndroidX resources and a real browser engine. It keeps just the members the app
 * calls and does a bridge's work: it creates each registered plugin, routes a call that names a
 * plugin (its @CapacitorPlugin name) and a @PluginMethod to it, hands resolve/reject back to the
 * caller and delivers notifyListeners events to the listeners the caller added.
 */
package com.getcapacitor

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.getcapacitor.annotation.CapacitorPlugin
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject

class Bridge(val activity: BridgeActivity, val webView: WebView, pluginClasses: List<Class<out Plugin>>) {
    val context: Context get() = activity
    private val plugins = LinkedHashMap<String, Plugin>()
    private val listeners = HashMap<String, MutableList<PluginCall>>()

    init {
        for (cls in pluginClasses) {
            val plugin = cls.getDeclaredConstructor().newInstance()
            plugin.bridge = this
            plugins[pluginId(cls)] = plugin
        }
        webView.addJavascriptInterface(this, "androidBridge")
    }

    /** Runs one call from the page; "addListener" with an eventName keeps the call for events. */
    fun callPluginMethod(pluginId: String, methodName: String, data: JSObject, callback: PluginCall.Callback) {
        val call = PluginCall(pluginId, methodName, data, callback)
        val plugin = plugins[pluginId] ?: return call.reject("\"$pluginId\" plugin is not implemented on android")
        if (methodName == "addListener") {
            listeners.getOrPut("$pluginId/${data.optString("eventName")}") { ArrayList() }.add(call)
            return
        }
        val method = plugin.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        } ?: return call.reject("\"$pluginId.$methodName()\" is not implemented on android")
        try {
            method.invoke(plugin, call)
        } catch (e: InvocationTargetException) {
            call.reject(e.targetException.toString())
        }
    }

    internal fun notifyListeners(plugin: Plugin, eventName: String, data: JSObject) {
        listeners["${pluginId(plugin.javaClass)}/$eventName"]?.toList()?.forEach { it.resolve(data) }
    }

    /** The page's side: {"pluginId", "methodName", "options", "callbackId"}, answered through window.Capacitor. */
    @JavascriptInterface
    fun postMessage(message: String) {
        val m = JSONObject(message)
        val options = JSObject(m.optJSONObject("options")?.toString() ?: "{}")
        callPluginMethod(m.getString("pluginId"), m.getString("methodName"), options) { data, error ->
            val r = JSONObject().put("callbackId", m.optString("callbackId")).put("success", error == null)
            if (error == null) r.put("data", data) else r.put("error", JSONObject().put("message", error))
            webView.post { webView.evaluateJavascript("window.Capacitor && window.Capacitor.fromNative($r)", null) }
        }
    }

    private fun pluginId(cls: Class<*>): String =
        cls.getAnnotation(CapacitorPlugin::class.java)?.name ?: cls.simpleName
}
