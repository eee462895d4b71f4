package com.brabefen.luna.utils

import android.content.Context
import com.brabefen.luna.BuildConfig

/** Top-level forms of the [BrabeFenUtilsKt] helpers, as the Kotlin callers import them. */

fun exitAPP(context: Context) = BrabeFenUtilsKt.exitAPP(context)

fun isNetworkConnected(context: Context): Boolean = BrabeFenUtilsKt.isNetworkConnected(context)

@JvmName("isConnectedToNetwork")
fun Context.isNetworkConnected(): Boolean = BrabeFenUtilsKt.isNetworkConnected(this)

fun isBatteryOptimizationEnabled(context: Context): Boolean = BrabeFenUtilsKt.isBatteryOptimizationEnabled(context)

/** The China variants of the app, which have their own stores, regions and sign-up rules. */
fun isChinaApp(): Boolean = when (BuildConfig.FLAVOR_TYPE) {
    FlavorType.YALE_CHINA, FlavorType.GATEMAN_CHINA, FlavorType.PANPAN -> true
    else -> false
}
