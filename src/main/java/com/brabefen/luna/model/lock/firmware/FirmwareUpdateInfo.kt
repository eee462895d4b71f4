package com.brabefen.luna.model.lock.firmware

import kotlinx.serialization.Serializable

/**
 * The firmware of one chip of a lock as the cloud reports it: the version it runs, the version it
 * can move to (null when it is up to date) and whether an update of it is running now.
 */
@Serializable
data class FirmwareUpdateInfo(
    val chip: Chip,
    val currentVersion: String,
    val nextVersion: String? = null,
    val isUpgrading: Boolean = false
)
