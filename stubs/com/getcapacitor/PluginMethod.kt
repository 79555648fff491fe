/* Stand-in for com.getcapacitor.PluginMethod (see Bridge.kt): marks the methods a call may name. */
package com.getcapacitor

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
