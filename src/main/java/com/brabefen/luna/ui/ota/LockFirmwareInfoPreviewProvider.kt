/*
 * Supplies three sample states, covering network error, loading and a normal result, for Compose
 * previews of the firmware info screen.
 */
package com.brabefen.luna.ui.ota

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.brabefen.luna.model.lock.firmware.Chip
import com.brabefen.luna.ui.ota.modal.ChipInfo

class LockFirmwareInfoPreviewProvider(override val values: Sequence<LockFirmwareInfoUiState> = sequenceOf(
    LockFirmwareInfoUiState.NetworkError,
    LockFirmwareInfoUiState.Loading,
    LockFirmwareInfoUiState.Normal(Chip.entries.map { ChipInfo(it, "1.1.0") }),
)) : PreviewParameterProvider<LockFirmwareInfoUiState>
