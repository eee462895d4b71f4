package com.quabevan

import android.content.Context

/**
 * The device library's shared state: the app context it works in, the signed-in account's access
 * token its cloud calls carry, and whether it logs in debug detail ([sdkConfig]).
 */
object BrabeFen {
    @JvmStatic
    var applicationContext: Context? = null

    @JvmStatic
    var accessToken: String? = null

    @JvmStatic
    val debugMode: Boolean
        get() = sdkConfig.debug
}
