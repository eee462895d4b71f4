/*
 * Closed set of states the firmware update screen can show; only LowBattery and Failed carry data,
 * a device name and the list of chips.
 */
package com.brabefen.luna.ui.ota

import com.brabefen.luna.ui.ota.modal.ChipInfo

sealed interface LockFirmwareUpdateUiState {
    data object Wifi : LockFirmwareUpdateUiState
    data object Ble : LockFirmwareUpdateUiState
    data object NetworkError : LockFirmwareUpdateUiState
    data class LowBattery(val deviceName: String) : LockFirmwareUpdateUiState
    data class Failed(val chipList: List<ChipInfo>) : LockFirmwareUpdateUiState
    data object Success : LockFirmwareUpdateUiState
}
