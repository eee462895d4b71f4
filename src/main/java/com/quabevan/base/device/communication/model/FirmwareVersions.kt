/*
 * Holds firmware versions keyed by chipset index; init rejects any map that lacks
 * ChipsetIndex.PRIMARY, which the primary getter reads with getValue.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.model.data.capabilities.ChipsetIndex

data class FirmwareVersions(val all: Map<Int, ChipsetFirmwareVersion>) {
    constructor(primary: ChipsetFirmwareVersion) : this(mapOf(ChipsetIndex.PRIMARY to primary))

    val primary: ChipsetFirmwareVersion
        get() = all.getValue(ChipsetIndex.PRIMARY)

    fun getOrNull(chipsetIndex: Int): ChipsetFirmwareVersion? {
        return all[chipsetIndex]
    }

    init {
        // The || short-circuits, so a present key skips the throw, while an empty map throws
        // IllegalArgumentException.
        all.containsKey(ChipsetIndex.PRIMARY) || throw IllegalArgumentException("Must have at least primary firmware version (with the key ChipsetIndex.PRIMARY)")
    }
}
