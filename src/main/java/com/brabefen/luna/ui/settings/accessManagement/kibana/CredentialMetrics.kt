/*
 * Builds the JSON payload for a credential-change metrics event. json() starts from the object
 * returned by MobileMetrics().json() and adds the fields of the wrapped CredentialMetricsModel as
 * Gson properties. Nullable fields are added only when present. Device type, serial, success and
 * per-user schedule support are written on every call.
 */
package com.brabefen.luna.ui.settings.accessManagement.kibana

import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.framework.BaseMetrics
import com.google.gson.JsonObject

class CredentialMetrics(credentialMetricsModel: CredentialMetricsModel) : BaseMetrics {
    private val metricsModel = credentialMetricsModel

    override fun json(): JsonObject {
        val jsonObject = MobileMetrics().json()

        // Each optional field is skipped when null, so its key is left out of the payload rather
        // than written as a JSON null.
        metricsModel.credentialType?.let { jsonObject.addProperty("credentialType", it) }
        metricsModel.credentialStartingState?.let {
            jsonObject.addProperty(
                "credentialStartingState",
                it
            )
        }
        metricsModel.credentialAimState?.let { jsonObject.addProperty("credentialAimState", it) }

        // These are written unconditionally, unlike the optional fields around them.
        jsonObject.addProperty("deviceType", metricsModel.deviceType)
        jsonObject.addProperty("deviceSerial", metricsModel.deviceSerial)

        if (metricsModel.bleConnected != null) jsonObject.addProperty(
            "bleConnected",
            metricsModel.bleConnected
        )

        if (metricsModel.bridgeConnected != null) jsonObject.addProperty(
            "bridgeConnected",
            metricsModel.bridgeConnected
        )

        jsonObject.addProperty("success", metricsModel.success)

        metricsModel.userRole?.let { jsonObject.addProperty("userRole", it) }
        metricsModel.credentialStartingSchedule?.let {
            jsonObject.addProperty(
                "credentialStartingSchedule",
                it
            )
        }
        metricsModel.credentialAimSchedule?.let {
            jsonObject.addProperty(
                "credentialAimSchedule",
                it
            )
        }

        jsonObject.addProperty("supportsSchedulePerUser", metricsModel.supportsSchedulePerUser)

        return jsonObject
    }
}
