/*
 * Turns a Boolean callback into a location selection, binding one fixed location when the handler
 * is built.
 */
package com.brabefen.luna.windowactuators.settings.view

import com.brabefen.luna.model.UniversalDeviceLocation

class LocationClickHandler(
    private val onSelected: (UniversalDeviceLocation) -> Unit,
    private val location: UniversalDeviceLocation
) : (Boolean) -> Unit {
    /**
     * The Boolean argument is ignored, so every call selects the same location.
     */
    override operator fun invoke(value: Boolean) {
        onSelected(location)
    }
}
