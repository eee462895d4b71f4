/*
 * Loads a device's resources and reports the outcome both as an event on deviceResourcesState and
 * through updateDeviceResources. A failed request and an exception while handling the result both
 * log, emit a failure event and fall back to default resources tagged with the current device's
 * type name.
 */
package com.brabefen.luna.alarms.deviceSettings

import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.flow.update

internal suspend fun AlarmDeviceSettingsViewModel.loadDeviceResources(
    deviceId: String
) {
    AlarmDeviceSettingsViewModel.logger.debug("Getting device resources: $deviceId")
    // The repository call sits outside the try, so only exceptions from handling its result are
    // caught below.
    val response = deviceResourceRepository.getDeviceResources(deviceId)
    try {
        when (response) {
            is AuResult.Success -> {
                val deviceResources = response.value
                deviceResourcesState.update { ViewModelResult.Success.forEvent(deviceResources) }
                // The success event is emitted every time, but resources are passed on only when
                // they differ from the held value, so reloading equal data skips
                // updateDeviceResources.
                if (this.deviceResources.value != deviceResources) {
                    this.updateDeviceResources(deviceResources)
                }
            }
            is AuResult.Failure -> {
                val exception = ViewModelException(
                    OperationType.EVENT,
                    response.error,
                    DefaultSupplementalErrorCodeMapper(response.error),
                    null
                )
                deviceResourcesState.update {
                    AlarmDeviceSettingsViewModel.logger.error("Error getting device resources: ${exception.localizedMessage}")
                    ViewModelResult.Failure.forEvent(exception.localizedMessage)
                }
                // The defaults keep the screen usable after a failure; only deviceType is taken
                // from currentDevice.
                updateDeviceResources(DeviceResourcesResponse.default().copy(deviceType = currentDevice.value.deviceType.name))
            }
        }
    } catch (e: Exception) {
        // Any exception while handling the result is reported like a failed request
        val exception = ViewModelException(
            OperationType.EVENT,
            e,
            DefaultSupplementalErrorCodeMapper(e),
            null
        )
        deviceResourcesState.update {
            AlarmDeviceSettingsViewModel.logger.error("Error getting device resources: ${exception.localizedMessage}")
            ViewModelResult.Failure.forEvent(exception.localizedMessage)
        }
        updateDeviceResources(DeviceResourcesResponse.default().copy(deviceType = currentDevice.value.deviceType.name))
    }
}
