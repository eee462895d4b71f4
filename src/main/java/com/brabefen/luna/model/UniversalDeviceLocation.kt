package com.brabefen.luna.model

import java.io.Serializable

/** A place in the home a device is installed at: a preset location or one the user named. */
data class UniversalDeviceLocation(
    val locationId: String,
    val locationName: String,
) : Serializable
