/*
 * Serializable record linking a device ID to a set of ChipInfo, without duplicates, and an
 * Instant.
 */
package com.brabefen.luna.model.ota

import com.brabefen.luna.ui.ota.modal.ChipInfo

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FirmwareUpdateIgnoreInfo(
  val deviceId: String,
  val chipInfoSet: Set<ChipInfo>,
  val time: Instant
)
