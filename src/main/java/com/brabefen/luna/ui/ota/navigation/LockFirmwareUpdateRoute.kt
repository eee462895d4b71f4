package com.brabefen.luna.ui.ota.navigation

import kotlinx.serialization.Serializable

/**
 * It is serializable so type-safe navigation can use it as a route key.
 */
@Serializable
data object LockFirmwareUpdateRoute
