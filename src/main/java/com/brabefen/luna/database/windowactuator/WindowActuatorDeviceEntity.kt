package com.brabefen.luna.database.windowactuator

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored device of a window actuator system (its hub, an actuator or a remote, by [kind]), the
 * device itself as JSON.
 */
@Entity(tableName = "window_actuator_device")
data class WindowActuatorDeviceEntity(
    @PrimaryKey
    val deviceId: String,
    val kind: String,
    val systemId: String,
    val serialNumber: String?,
    val json: String,
)

/** The stored capabilities of a window actuator hub, as the server gave them. */
@Entity(tableName = "window_actuator_hub_capabilities")
data class WindowActuatorHubCapabilitiesEntity(
    @PrimaryKey
    val serialNumber: String,
    val json: String,
)
