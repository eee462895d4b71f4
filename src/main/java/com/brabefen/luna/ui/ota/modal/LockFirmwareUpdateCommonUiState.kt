/*
 * Holds one shared firmware-update state for a lock and derives from it the check screen's state
 * and the info screen's state. Loading and the two error kinds map straight to each screen's own
 * states. A Normal list of per-chip FirmwareUpdateInfo is reduced to ChipInfo records through
 * toChipInfo.
 */
package com.brabefen.luna.ui.ota.modal

import com.brabefen.luna.model.lock.firmware.FirmwareUpdateInfo
import com.brabefen.luna.ui.ota.LockFirmwareCheckUiState
import com.brabefen.luna.ui.ota.LockFirmwareInfoUiState

sealed class LockFirmwareUpdateCommonUiState {
    data object Loading : LockFirmwareUpdateCommonUiState()
    data class Normal(
        val lockFirmwareUpdateInfoList:List<FirmwareUpdateInfo>
    ) : LockFirmwareUpdateCommonUiState()
    data object NetworkError : LockFirmwareUpdateCommonUiState()
    data object ServerError: LockFirmwareUpdateCommonUiState()
}

/** True while an update of any of the lock's chips is running. */
fun isUpgrading(firmwareUpdateInfoList: List<FirmwareUpdateInfo>): Boolean =
    firmwareUpdateInfoList.any { it.isUpgrading }

/**
 * Copies only the chip and both versions, so the upgrading flag is not carried over.
 */
private fun FirmwareUpdateInfo.toChipInfo() = ChipInfo(chip, currentVersion, nextVersion)

/** The check screen's state: updating, up to date, or the chips that have an update. */
fun LockFirmwareUpdateCommonUiState.mapToCheckUiState(): LockFirmwareCheckUiState = when (this) {
    LockFirmwareUpdateCommonUiState.Loading -> LockFirmwareCheckUiState.Checking
    LockFirmwareUpdateCommonUiState.NetworkError -> LockFirmwareCheckUiState.NetworkError
    LockFirmwareUpdateCommonUiState.ServerError -> LockFirmwareCheckUiState.CheckError
    is LockFirmwareUpdateCommonUiState.Normal -> {
        // A chip counts as having an update exactly when nextVersion is non-null, and the list
        // order is kept.
        val updates = lockFirmwareUpdateInfoList.filter { it.nextVersion != null }
        when {
            // Checked before the update list, so a running upgrade shows Updating even when chips
            // still report a next version, for example one chip upgrading while another has an
            // update waiting.
            isUpgrading(lockFirmwareUpdateInfoList) -> LockFirmwareCheckUiState.Updating
            updates.isEmpty() -> LockFirmwareCheckUiState.UpToDate
            else -> LockFirmwareCheckUiState.UpdateAvailable(updates.map { it.toChipInfo() })
        }
    }
}

/** The info screen's state: the version every chip runs. */
fun LockFirmwareUpdateCommonUiState.mapToInfoUiState(): LockFirmwareInfoUiState = when (this) {
    LockFirmwareUpdateCommonUiState.Loading -> LockFirmwareInfoUiState.Loading
    // Both failure kinds map to the info screen's NetworkError, whereas the check screen shows
    // CheckError for a server error.
    LockFirmwareUpdateCommonUiState.NetworkError, LockFirmwareUpdateCommonUiState.ServerError -> LockFirmwareInfoUiState.NetworkError
    is LockFirmwareUpdateCommonUiState.Normal -> LockFirmwareInfoUiState.Normal(lockFirmwareUpdateInfoList.map { it.toChipInfo() })
}
