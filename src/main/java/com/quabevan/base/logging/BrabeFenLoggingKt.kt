@file:JvmName("BrabeFenLoggingKt")

package com.quabevan.base.logging

/**
 * Always applies the tag prefix, e.g. "net" becomes "quabevan.net" under the default init.
 */
fun getLogger(tag: String): Logger = BrabeFenLogging.getLogger(tag)
