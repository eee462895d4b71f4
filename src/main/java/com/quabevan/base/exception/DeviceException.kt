package com.quabevan.base.exception

import com.quabevan.base.device.model.DeviceId

/** A failure while talking to a device. */
open class DeviceException(message: String? = null, cause: Throwable? = null) : BrabeFenException(message, cause)

/** A command could not be sent or did not succeed; [status] is the device's or the link's error code. */
open class DeviceCommandException(
    message: String? = null,
    cause: Throwable? = null,
    val status: Int = 0,
) : DeviceException(message, cause)

/** The command is not supported by the device or the connection. */
class UnsupportedDeviceCommandException(message: String) : DeviceCommandException(message)

/** No connection to the device could be made. */
open class DeviceConnectionException(message: String? = null, cause: Throwable? = null) : DeviceException(message, cause)

/** One connection attempt failed. */
class DeviceConnectionAttemptException(message: String? = null, cause: Throwable? = null) :
    DeviceConnectionException(message, cause)

/** An operation on the device failed. */
open class DeviceOperationException(message: String? = null, cause: Throwable? = null) : DeviceException(message, cause)

/** A Bluetooth operation failed with the GATT status [reason]. */
class BleDeviceOperationException(errorMessage: String, val reason: Int) : DeviceOperationException(errorMessage) {
    /** The GATT status, e.g. 133 when the stack is busy. */
    val error: Int get() = reason
}

/** A device notification could not be read; [command] names the command it answered, if known. */
class DeviceNotificationException(message: String, val command: String? = null) : DeviceException(message)

/** The device refused the security handshake or a security command. */
class DeviceSecurityException(message: String, val command: String? = null) : DeviceException(message)

/** The device is not known. */
class DeviceNotFoundException(message: String) : DeviceException(message)

/** Synchronising the device's data failed. */
class DeviceSyncException(msgSource: String, cause: Throwable? = null) : DeviceException(msgSource, cause)

/** Wraps any failure as a [DeviceSyncException], keeping one as it is. */
fun Throwable.toDeviceSyncException(msgSource: String): DeviceSyncException =
    this as? DeviceSyncException ?: DeviceSyncException(msgSource, this)

/** The device type is not supported by the operation. */
class UnsupportedDeviceTypeException(message: String) : DeviceException(message)

/** The device named in the arguments has a type that the operation does not support. */
class UnsupportedDeviceTypeArgumentException(deviceId: DeviceId) :
    IllegalArgumentException("Unsupported device type: ${deviceId.type}")

/** The connection type is not supported. */
class UnsupportedConnectionTypeException(message: String) : DeviceException(message)

/** The device's command protocol does not support the operation. */
class UnsupportedCommandProtocolException(message: String) : DeviceException(message)
