/*
 * Looks up a version by chipset rather than by index key, returning the first match in map
 * iteration order, or null.
 */
@file:JvmName("FirmwareVersionsKt")

package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.FirmwareVersion
import com.quabevan.model.data.capabilities.Chipset

fun FirmwareVersions.getVersionOrNull(chipset: Chipset): FirmwareVersion? =
    all.values.firstOrNull { it.chipset == chipset }?.version
