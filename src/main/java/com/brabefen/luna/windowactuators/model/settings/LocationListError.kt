/*
 * Failure to load locations; the message is optional and null by default.
 */
package com.brabefen.luna.windowactuators.model.settings

class LocationListError(message: String? = null) : Exception(message)
