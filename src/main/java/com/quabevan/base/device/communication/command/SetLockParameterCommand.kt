/*
 * Writes one typed lock parameter over BLE and is typed to the LockParameterNotification that
 * echoes it. At construction the parameter's runtime class is looked up to find its
 * LockParameter.Key, and that key's param id is what the encoder sends along with the value.
 * filterResponse then accepts a notification only when its parameter has the same class and the
 * same value.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.LockParameter
import com.quabevan.base.device.communication.notification.model.lock.LockParameterNotification
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

data class SetLockParameterCommand<T : LockParameter>(
    val param: T
) : SingleResponseCommand<LockParameterNotification<T>>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    // Key of the parameter's class, looked up from the known parameter keys
    private val key = keysByParamClass[param.javaClass]
        ?: error("Lock parameter $param companion object doesn't implement LockParameter.Key")

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand { encodeLockParameter(this@SetLockParameterCommand, it) }
    }

    /**
     * Both checks must hold, so an equal value on another parameter class, or a different value
     * for this class, is ignored.
     */
    override fun filterResponse(notification: LockParameterNotification<T>): Boolean =
        notification.param::class.java == param::class.java && notification.param.value == param.value

    private companion object {
        /**
         * Built once from LockParameter.KEYS and keyed by each key's paramClass; if two keys share
         * a class, associateBy keeps the last one. A parameter whose exact runtime class is absent
         * makes the constructor throw IllegalStateException.
         */
        val keysByParamClass =
            LockParameter.KEYS.associateBy<LockParameter.Key<LockParameter>, Class<out LockParameter>> {
                it.paramClass
            }

        /**
         * Star-projected so it serves every T; the id comes from key, not from the parameter
         * itself.
         */
        fun encodeLockParameter(
            command: SetLockParameterCommand<*>,
            buf: ByteBuffer
        ) =
            AugustLockProtocol.augLockCmdSetParameter(buf, command.key.param, command.param.value)
    }
}
