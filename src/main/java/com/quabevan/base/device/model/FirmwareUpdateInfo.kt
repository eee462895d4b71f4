/*
 * Pairs a chipset's current firmware version with an update version kept as a raw string.
 */
package com.quabevan.base.device.model

import com.quabevan.model.data.capabilities.Chipset

data class FirmwareUpdateInfo(
    val chipset: Chipset,
    val currentVersion: FirmwareVersion,
    val updateVersion: String
)
