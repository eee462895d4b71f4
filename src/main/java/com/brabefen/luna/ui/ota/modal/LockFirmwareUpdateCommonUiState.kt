package com.brabefen.luna.ui.ota.modal

import com.brabefen.luna.model.lock.firmware.FirmwareUpdateInfo

/**
 * Only Normal carries a payload; nothing stops its list from being empty.
 */
sealed class LockFirmwareUpdateCommonUiState {
    data object Loading : LockFirmwareUpdateCommonUiState()
    data class Normal(
        val lockFirmwareUpdateInfoList:List<FirmwareUpdateInfo>
    ) : LockFirmwareUpdateCommonUiState()
    data object NetworkError : LockFirmwareUpdateCommonUiState()
    data object ServerError: LockFirmwareUpdateCommonUiState()
}
