package com.brabefen.luna.analytics

import android.os.Build
import com.google.gson.JsonObject

/** The fields every metric sent through the work submitter starts from: the phone and the app. */
class MobileMetrics {
    fun json(): JsonObject = JsonObject().apply {
        addProperty("platform", "Android")
        addProperty("osVersion", Build.VERSION.RELEASE)
        addProperty("phoneModel", Build.MODEL)
        addProperty("manufacturer", Build.MANUFACTURER)
        addProperty("timestamp", System.currentTimeMillis())
    }
}
