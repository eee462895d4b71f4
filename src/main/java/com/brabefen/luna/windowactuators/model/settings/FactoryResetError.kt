/*
 * Factory-reset failures, each a singleton: fetching connected locks, resetting the hub, or a
 * general reset error.
 */
package com.brabefen.luna.windowactuators.model.settings

sealed class FactoryResetError(message: String? = null) : Exception(message) {
    object FetchConnectedLockException : FactoryResetError("FetchConnectedLockException")
    object FactoryResetHubError : FactoryResetError("FactoryResetHubError")
    object ResetError : FactoryResetError("ResetError")
}
