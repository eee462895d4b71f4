/*
 * An exception for location list failures, carrying an optional message.
 */
package com.brabefen.luna.windowactuators.model.setup

class LocationListError(message: String? = null) : Exception(message)
