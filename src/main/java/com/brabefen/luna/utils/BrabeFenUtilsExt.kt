package com.brabefen.luna.utils

import android.content.Context

/** Top-level forms of the [BrabeFenUtilsKt] helpers, as the Kotlin callers import them. */

fun exitAPP(context: Context) = BrabeFenUtilsKt.exitAPP(context)

fun isNetworkConnected(context: Context): Boolean = BrabeFenUtilsKt.isNetworkConnected(context)

@JvmName("isConnectedToNetwork")
fun Context.isNetworkConnected(): Boolean = BrabeFenUtilsKt.isNetworkConnected(this)

fun isBatteryOptimizationEnabled(context: Context): Boolean = BrabeFenUtilsKt.isBatteryOptimizationEnabled(context)
