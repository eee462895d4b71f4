/*
 * Four device registration failures as single objects: the WA number limit, the remote number
 * limit, a duplicate device name, or any other. Each carries its own name as message.
 */
package com.brabefen.luna.windowactuators.model.setup

sealed class RegisterDeviceError(message: String? = null) : Exception(message) {
    object WANumberLimitError : RegisterDeviceError("WANumberLimitError")
    object RemoteNumberLimitError : RegisterDeviceError("RemoteNumberLimitError")
    object DuplicateDeviceNameError : RegisterDeviceError("DuplicateDeviceNameError")
    object OtherError : RegisterDeviceError("OtherError")
}
