/*
 * Device rename failures, each a singleton: a duplicate name, a network problem, or a default.
 */
package com.brabefen.luna.windowactuators.model.settings

sealed class SaveDeviceNameError(message: String? = null) : Exception(message) {
    object DuplicateError : SaveDeviceNameError("DuplicateError")
    object DefaultError : SaveDeviceNameError("DefaultError")
    object NetworkError : SaveDeviceNameError("NetworkError")
}
