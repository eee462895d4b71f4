/*
 * Checks a device name and posts the verdict to deviceNameState: blank names become an
 * EmptyNameError failure, all others a verified success.
 */
package com.brabefen.luna.alarms.deviceSettings

import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.flow.update

internal suspend fun AlarmDeviceSettingsViewModel.validateDeviceName(name: String) {
    // isBlank treats whitespace-only names like empty ones, so "  " fails.
    if (name.isBlank()) {
        AlarmDeviceSettingsViewModel.logger.error("Device empty name error")
        deviceNameState.update {
            ViewModelResult.Failure.forEvent(
                "",
                AlarmDeviceSettingsViewModel.EditDeviceNameError.EmptyNameError
            )
        }
    } else {
        deviceNameState.update {
            ViewModelResult.Success.forEvent(AlarmDeviceSettingsViewModel.DeviceNameViewState.DeviceNameVerified)
        }
    }
}
