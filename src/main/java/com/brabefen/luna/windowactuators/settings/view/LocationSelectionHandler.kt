/*
 * Selection callback that writes a chosen location into shared state through a file-private
 * setter.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.model.UniversalDeviceLocation

internal class LocationSelectionHandler(
    private val state: MutableState<UniversalDeviceLocation>
) : (UniversalDeviceLocation) -> Unit {
    override fun invoke(newLocation: UniversalDeviceLocation) {
        // Writing the state is what lets composables that read it pick up the new selection.
        setLocationState(state, newLocation)
    }
}

private fun setLocationState(state: MutableState<UniversalDeviceLocation>, value: UniversalDeviceLocation) {
    state.value = value
}
