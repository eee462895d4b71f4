/*
 * Turns one BridgeOperationMetricsModel into a Gson JsonObject. It starts from the phone fields of
 * MobileMetrics().json() and adds each model field under a fixed key.
 */
package com.brabefen.luna.ui.settings.accessManagement.kibana

import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.framework.BaseMetrics
import com.google.gson.JsonObject

/** The metric of an entry-code change sent to a lock: [BridgeOperationMetricsModel] on the shared phone fields. */
class BridgeOperationMetrics(private val metricsModel: BridgeOperationMetricsModel) : BaseMetrics {

    /**
     * Gson's JsonObject replaces a value when the same key is added again. So if the base object
     * already holds any of these keys, the model's value wins.
     */
    override fun json(): JsonObject = MobileMetrics().json().apply {
        addProperty("deviceType", metricsModel.deviceType)
        addProperty("deviceSerial", metricsModel.deviceSerial)
        addProperty("entryCodeType", metricsModel.entryCodeType)
        addProperty("prevState", metricsModel.prevState)
        addProperty("newState", metricsModel.newState)
        // The level key is added only when level is non-null, so a missing level leaves the key
        // out instead of writing a JSON null.
        metricsModel.level?.let { addProperty("level", it) }
        addProperty("operationStatus", metricsModel.operationStatus)
        addProperty("checkForOfflineBridge", metricsModel.checkForOfflineBridge)
        addProperty("isHyperBridge", metricsModel.isHyperBridge)
        addProperty("usePhoneAsBridge", metricsModel.usePhoneAsBridge)
    }
}
