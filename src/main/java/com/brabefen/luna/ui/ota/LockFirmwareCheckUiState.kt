/*
 * Models each state of a firmware update check as a sealed set, so a screen can handle all cases
 * with an exhaustive when.
 */
package com.brabefen.luna.ui.ota

import com.brabefen.luna.ui.ota.modal.ChipInfo

sealed interface LockFirmwareCheckUiState{
    data object Checking : LockFirmwareCheckUiState
    data object CheckError : LockFirmwareCheckUiState
    data object NetworkError : LockFirmwareCheckUiState
    data object UpToDate : LockFirmwareCheckUiState
    data class UpdateAvailable(val chipList:List<ChipInfo>) : LockFirmwareCheckUiState
    data object Updating : LockFirmwareCheckUiState
}
