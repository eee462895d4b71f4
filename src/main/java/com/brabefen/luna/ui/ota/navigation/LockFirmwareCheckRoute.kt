/*
 * Argument-free, serializable route key for the firmware-check destination.
 */
package com.brabefen.luna.ui.ota.navigation

import kotlinx.serialization.Serializable

@Serializable
data object LockFirmwareCheckRoute
