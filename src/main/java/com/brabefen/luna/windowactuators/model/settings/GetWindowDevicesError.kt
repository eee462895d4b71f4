/*
 * Device list fetch failure; network is the only sealed case.
 */
package com.brabefen.luna.windowactuators.model.settings

sealed class GetWindowDevicesError(message: String? = null) : Exception(message) {
    object NetworkError : GetWindowDevicesError("NetworkError")
}
