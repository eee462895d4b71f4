/*
 * Reports a failed OTA firmware update by handing WorkRequestSubmitter a JSON payload with the
 * event name and, in eventData, the lock serial number, failed chip and duration.
 */
package com.brabefen.luna.analytics

import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.google.gson.JsonObject

object OtaErrorMetrics {

    @JvmStatic
    fun otaErrorStatus(lockSN : String,failedChip : String,classDuration : Long) {
        WorkRequestSubmitter.submit(JsonObject().apply {
            addProperty("event", "OtaFirmwareUpdateFlow")
            add( "eventData", JsonObject().apply {
                addProperty("device SN", lockSN)
                addProperty("failed chip", failedChip)
                addProperty("class duration (ms)",  classDuration)
            })
        })
    }

}
