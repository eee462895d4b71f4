/*
 * Sends the collected property changes for a device or hub to the alarm repository unless any area
 * of the current hub is in alarm. The outcome drives updateState, updateResultEvent and the
 * loading flag, and a success replaces the current device, and also the current hub when a hub was
 * edited.
 */
package com.brabefen.luna.alarms.deviceSettings

import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.update

internal suspend fun AlarmDeviceSettingsViewModel.updateAlarmDevice(device: AlarmDevice) {
    AlarmDeviceSettingsViewModel.logger.info("Updating alarm device: $device")
    updateState.update { ViewModelResult.Processing.forEvent() }
    updateLoading(true)
    // An active alarm in any area blocks the request and yields a local failure instead.
    val result = if (this.currentHub.value.status.areaAlarmState.any {
            it.inAlarm
        }) {
        AuResult.Failure(Throwable("Alarm has been triggered, updating settings forbidden"))
    } else {
        // Plain devices also need their server type string added to the pending properties; hubs
        // are sent with the properties as collected.
        if (device !is AlarmHub) {
            this.updatedProperties.addProperty(
                "type",
                AAEDeviceType.toServerString(device.deviceType)
            )
            alarmRepository.updateAlarmDevice(
                device,
                this.updatedProperties
            )
        } else {
            alarmRepository.updateAlarmHub(
                device,
                this.updatedProperties
            )
        }
    }
    when (result) {
        is AuResult.Success -> {
            AlarmDeviceSettingsViewModel.logger.info("Alarm device successfully updated: $device")
            updateState.update { ViewModelResult.Success.forEvent(result.value) }
            if (device is AlarmHub) {
                this@updateAlarmDevice.updateCurrentHub(result.value as AlarmHub)
            }
            this@updateAlarmDevice.updateCurrentDevice(result.value)
            this.updateResultEvent.emit(true)
        }
        is AuResult.Failure -> {
            updateState.update { ViewModelResult.Failure.forEvent(result.error.message) }
            this.updateResultEvent.emit(false)
            AlarmDeviceSettingsViewModel.logger.error("Error updating settings for device: ${device.id}, ${result.error.message}")
        }
    }
    updateLoading(false)
    // Pending changes are cleared after every attempt, success or failure, so the next update
    // starts from an empty set.
    this.updatedProperties = JsonObject()
}
