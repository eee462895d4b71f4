/*
 * The one hub registration failure, an illegal device, with its name as message.
 */
package com.brabefen.luna.windowactuators.model.setup

sealed class RegisterHubError(message: String? = null) : Exception(message) {
    object IllegalDeviceError : RegisterHubError("IllegalDeviceError")
}
