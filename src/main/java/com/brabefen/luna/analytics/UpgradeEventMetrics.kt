package com.brabefen.luna.analytics

import com.brabefen.luna.constants.GsonSingleton
import com.google.gson.JsonObject

/** The upgrade-prompt metric: the mobile fields plus the user and what they chose. */
class UpgradeEventMetrics(private val model: UpgradeEventMetricsModel) {
    fun json(): JsonObject = MobileMetrics().json().apply {
        GsonSingleton.get().toJsonTree(model).asJsonObject.entrySet().forEach { (key, value) -> add(key, value) }
    }
}
