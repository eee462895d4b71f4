/*
 * Serializable record of a chip's current firmware version and an optional next version.
 */
package com.brabefen.luna.ui.ota.modal

import com.brabefen.luna.model.lock.firmware.Chip
import kotlinx.serialization.Serializable

@Serializable
data class ChipInfo(
    val chip: Chip,
    val currentVersion: String,
    val nextVersion: String? = null
)
