/*
 * Feeds Compose previews four sample states: Wi-Fi, Bluetooth, a failure listing an MCU and a WIFI
 * chip with blank versions, and a low battery warning naming a device; NetworkError and Success
 * are not previewed.
 */
package com.brabefen.luna.ui.ota

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.brabefen.luna.model.lock.firmware.Chip
import com.brabefen.luna.ui.ota.modal.ChipInfo

class LockFirmwareUpdatePreviewProvider(
    override val values: Sequence<LockFirmwareUpdateUiState> = sequenceOf(
        LockFirmwareUpdateUiState.Wifi,
        LockFirmwareUpdateUiState.Ble,
        LockFirmwareUpdateUiState.Failed(
            listOf(
                ChipInfo(chip = Chip.MCU, currentVersion = ""),
                ChipInfo(chip = Chip.WIFI, currentVersion = "")
            )
        ),
        LockFirmwareUpdateUiState.LowBattery("Front Door")
    )
) : PreviewParameterProvider<LockFirmwareUpdateUiState>
