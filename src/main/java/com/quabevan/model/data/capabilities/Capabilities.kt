package com.quabevan.model.data.capabilities

import androidx.collection.ArrayMap

import com.quabevan.base.device.model.HostLockProtocol
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.model.data.capabilities.Capabilities.DoorPositionSensorCapabilities
import com.quabevan.model.data.capabilities.Capabilities.HubCapabilities
import com.quabevan.model.data.capabilities.Capabilities.LockCapabilities

private val log: Logger = BrabeFenLogging.getLogger("Capabilities")

/**
 * Lock and keypad flags are nullable and count as false when absent. The sensor flag is used as
 * is, and all other types report false.
 */
fun Capabilities.supportsBluetoothMTUExchange() =
    when (this) {
        is Capabilities.LockCapabilities -> supportsBluetoothMTUExchange == true
        is Capabilities.KeypadCapabilities -> supportsBluetoothMTUExchange == true
        is Capabilities.DoorPositionSensorCapabilities -> supportsBluetoothMTUExchange
        else -> false
    }

fun Capabilities.asLockCapability() = this as? LockCapabilities

fun LockCapabilities.availableAccessories() = validAccessories ?: emptyList()

fun LockCapabilities.supportsGNP() = supportedProtocols?.contains(HostLockProtocol.GNP) ?: false

fun LockCapabilities.supportsRTC() = rtc ?: false

fun LockCapabilities.zwaveEnabled() = zwave ?: false

fun LockCapabilities.concurrentBle() = concurrentBLE ?: 0

/**
 * Null when no chipset was collected, because keys start at 1.
 */
fun Capabilities.getPrimaryChip(): Chipset? = getChipsets()[1]

// Chipsets keyed by their 1-based position (primary = 1).
fun Capabilities.getChipsets(): Map<Int, Chipset> {
    val chipNames = mutableListOf<Chipset>()

    when (val caps = this) {
        is LockCapabilities -> {
            // Empty names are skipped without leaving a gap, so an empty primary with secondary
            // "X" yields {1=X}.
            caps.chipSets?.primary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
            caps.chipSets?.secondary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
            caps.chipSets?.tertiary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
        }
        is DoorPositionSensorCapabilities -> {
            // Sensor names are added in list order without the empty check.
            caps.chipset.forEach { chipNames.add(Chipset.convertStringToChipset(it)) }
        }
        is HubCapabilities -> {
            caps.chipSets?.primary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
            caps.chipSets?.secondary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
            caps.chipSets?.tertiary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
        }
        else -> log.w("Do not support retrieving chipset name for device type : ${this::class.java}")
    }

    // Unsupported types and empty lists give an empty map.
    return chipNames.mapIndexed { index, value -> index + 1 to value }.toMap(ArrayMap())
}
