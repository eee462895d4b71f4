/*
 * Feeds Compose previews three check states: checking, check error, and an available update
 * listing every chip at version "1.1.0".
 */
package com.brabefen.luna.ui.ota

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.brabefen.luna.model.lock.firmware.Chip
import com.brabefen.luna.ui.ota.modal.ChipInfo

/**
 * Builds one ChipInfo per Chip entry, so the update preview follows the enum as entries are added
 * or removed.
 */
class LockFirmwareCheckPreviewProvider(
    override val values: Sequence<LockFirmwareCheckUiState> = sequenceOf(
        LockFirmwareCheckUiState.Checking,
        LockFirmwareCheckUiState.CheckError,
        LockFirmwareCheckUiState.UpdateAvailable(
            Chip.entries.map { ChipInfo(it, "1.1.0") },
        ),
    ),
) : PreviewParameterProvider<LockFirmwareCheckUiState>
