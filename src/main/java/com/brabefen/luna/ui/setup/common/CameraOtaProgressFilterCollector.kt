/*
 * Logs each message's status and passes on only the "ota_update_progress" and
 * "doorbell_status_report" messages.
 */
package com.brabefen.luna.ui.setup.common

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

class CameraOtaProgressFilterCollector(private val collector: FlowCollector<JsonObject>): FlowCollector<JsonObject> {

    override suspend fun emit(value: JsonObject) {
        // A missing "status" gives null, which matches no branch below, so the message is dropped
        // after logging.
        val status = value["status"]?.asString
        DeviceOnlineHelper.logger.info( "camera pubnub msg of status: ${status}")
        when(status) {
            "ota_update_progress" -> collector.emit(value)
            "doorbell_status_report" -> collector.emit(value)
        }
    }
}
