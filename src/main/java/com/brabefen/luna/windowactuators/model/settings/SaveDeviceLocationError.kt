/*
 * Saving a device location failed; the message is optional and null by default.
 */
package com.brabefen.luna.windowactuators.model.settings

class SaveDeviceLocationError(message: String? = null) : Exception(message)
