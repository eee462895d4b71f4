package com.brabefen.luna.alarms.ota

import com.brabefen.luna.alarms.data.dto.UpdateDetails

/** A device of the alarm system that a firmware update is waiting for, as the update check lists it. */
data class AlarmDeviceToUpdate(
    val deviceId: String,
    val deviceType: String,
    val name: String,
    val location: String,
    val serialNumber: String,
) {
    companion object {
        fun from(details: UpdateDetails) = AlarmDeviceToUpdate(
            deviceId = details.deviceId,
            deviceType = details.deviceType,
            name = details.deviceName,
            location = details.location,
            serialNumber = details.serialNumber,
        )
    }
}
