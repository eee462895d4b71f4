/*
 * Raises a BLE connection to a wanted access level. If the current link already allows that level
 * it is reused; otherwise the level is stored as the next connect options and a reconnect runs.
 * Failure puts the options back to defaults, so later connects do not keep the failed level.
 */
package com.quabevan.base.device.communication.connection

import com.quabevan.base.device.communication.connection.ble.BleConnectOptions
import com.quabevan.base.device.communication.model.accessLevel
import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.device.model.isAtLeast
import com.quabevan.base.exception.DeviceConnectionException
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result

suspend fun BleConnection.reconnectAs(
    preferredAccessLevel: AccessLevel,
    forceDisconnect: Boolean
): Result<AccessLevel, DeviceConnectionException> {
    // can reuse existing connection if sufficient access
    if (!forceDisconnect && connectionState.accessLevel.isAtLeast(preferredAccessLevel)) {
        // This returns the requested level, not the current one, even when the current level is
        // higher.
        return Ok(preferredAccessLevel)
    }

    setNextConnectOptions(BleConnectOptions(preferredAccessLevel = preferredAccessLevel))
    val result = reconnect()
    if (result is Err) {
        setNextConnectOptions(null) // reset connect options upon failure
    }
    // Success reports the access level from the reconnect result, which may differ from the one
    // requested.
    return when (result) {
        is Ok -> Ok(result.value.accessLevel)
        is Err -> result
    }
}
