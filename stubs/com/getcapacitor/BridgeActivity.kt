/* Stand-in for com.getcapacitor.BridgeActivity (see Bridge.kt): shows the app's page from assets in a WebView. */
package com.getcapacitor

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Extends plain Activity and loads a file URL, unlike Capacitor's AppCompatActivity and local
 * server.
 */
open class BridgeActivity : Activity() {
    var bridge: Bridge? = null
        private set
    private val initialPlugins = ArrayList<Class<out Plugin>>()

    fun registerPlugin(plugin: Class<out Plugin>) {
        initialPlugins.add(plugin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        bridge = Bridge(this, webView, initialPlugins)
        webView.loadUrl("file:///android_asset/public/index.html")
    }
}
