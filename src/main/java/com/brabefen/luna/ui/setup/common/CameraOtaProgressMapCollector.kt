/*
 * Turns every incoming message into exactly one Int? downstream: a progress value for OTA messages
 * and null for all others.
 */
package com.brabefen.luna.ui.setup.common

import com.brabefen.luna.utils.getAsJsonObjectOrNull
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

// Maps each message to its OTA progress value, or null when it carries none
class CameraOtaProgressMapCollector(private val collector: FlowCollector<Int?>): FlowCollector<JsonObject> {

    override suspend fun emit(value: JsonObject) {
        var progress: Int? = null
        when (value["status"]?.asString) {
            "ota_update_progress" -> {
                // For {"status":"ota_update_progress","data":{"progress":40}} this gives 40.
                // Without data.progress it falls back to a top-level "progress", such as 55.
                progress = value.getAsJsonObjectOrNull("data")?.get("progress")?.asInt
                    ?:value.get("progress")?.asInt
                DeviceOnlineHelper.logger.debug("OTA_PROGRESS, ${progress}")
            }
            "doorbell_status_report" -> {
                val data = value.getAsJsonObjectOrNull("data")
                // A null data fails this comparison, so data is non-null inside the branch.
                if (data?.get("status")?.asString == "ota_update_progress") {
                    val reported = data!!.get("progress").asInt
                    DeviceOnlineHelper.logger.debug("statusReport OTA_PROGRESS, ${reported}")
                    progress = reported
                }
            }
        }
        // Null is emitted too, which keeps one output per input message.
        collector.emit(progress)
    }
}
