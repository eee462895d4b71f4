/*
 * Command with no result value: awaitResult always returns the Ok from getOk, and BLE execution
 * delegates to executeBleCommand in the same context.
 */
package com.quabevan.base.device.communication.command.core

import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.util.getOk
import com.github.michaelbull.result.Ok

abstract class UnitDeviceCommand : DeviceCommand<Unit>() {

    final override suspend fun awaitResult(): Ok<Unit> = getOk()

    override suspend fun BleCommandContext.internalExecuteBleCommand() {
        executeBleCommand()
    }
}
