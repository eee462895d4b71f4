/*
 * Argument-free, serializable route key for the up-to-date destination.
 */
package com.brabefen.luna.ui.ota.navigation

import kotlinx.serialization.Serializable

@Serializable
data object LockFirmwareUpToDateRoute
