package com.brabefen.luna.constants

import com.brabefen.luna.model.capability.CapabilitiesInput

/**
 * Lock families whose screens differ, each known by the start of its serial number ([serialPrefix]).
 * A lock of no listed family has no DeviceType (null).
 */
enum class DeviceType(val serialPrefix: String) {
    SAHARA("SA"),
    KALAHARI("KA"),
    ALLEGRO("AL"),
    FORTE("FO");

    companion object {
        @JvmStatic
        fun fromSerialNumber(serialNumber: String?): DeviceType? =
            serialNumber?.let { serial -> entries.firstOrNull { serial.startsWith(it.serialPrefix, ignoreCase = true) } }

        /** The family of the lock the capabilities are asked for, by its serial number. */
        @JvmStatic
        fun fromCapabilitiesInput(input: CapabilitiesInput?): DeviceType? = fromSerialNumber(input?.serialNumber)
    }
}
