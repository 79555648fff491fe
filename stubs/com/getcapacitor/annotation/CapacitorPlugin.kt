/* Stand-in for com.getcapacitor.annotation.CapacitorPlugin (see Bridge.kt): the name calls use. */
package com.getcapacitor.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
