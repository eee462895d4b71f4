/*
 * Holds what a firmware info screen shows: loading, a network error, or a chip list.
 */
package com.brabefen.luna.ui.ota

import com.brabefen.luna.ui.ota.modal.ChipInfo

sealed interface LockFirmwareInfoUiState {
    data object Loading : LockFirmwareInfoUiState
    data object NetworkError : LockFirmwareInfoUiState
    data class Normal(val chipList:List<ChipInfo>) : LockFirmwareInfoUiState
}
