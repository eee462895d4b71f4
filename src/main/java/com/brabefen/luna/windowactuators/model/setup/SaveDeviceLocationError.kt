/*
 * An exception for failures saving a device location, with an optional message.
 */
package com.brabefen.luna.windowactuators.model.setup

class SaveDeviceLocationError(message: String? = null) : Exception(message)
