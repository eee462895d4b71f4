/*
 * Two hub scan failures, no hub found or Wi-Fi disabled; each message repeats its name.
 */
package com.brabefen.luna.windowactuators.model.setup

sealed class HubScanException(message: String? = null) : Exception(message) {
    object NotHubFound : HubScanException("NotHubFound")
    object WiFiDisabled : HubScanException("WiFiDisabled")
}
