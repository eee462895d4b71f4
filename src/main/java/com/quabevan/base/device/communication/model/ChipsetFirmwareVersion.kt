/*
 * Pairs a chipset with its firmware version; toShortString prints both fields in parentheses.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.FirmwareVersion
import com.quabevan.model.data.capabilities.Chipset

data class ChipsetFirmwareVersion(
    val chipset: Chipset,
    val version: FirmwareVersion,
    ) {
    fun toShortString(): String = "(chipset=$chipset, version=$version)"
}
