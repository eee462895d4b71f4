/*
 * Creates WACreateCustomLocationViewModel for a house, passing the house id as its assisted
 * houseId.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface WACreateCustomLocationViewModelFactory {
    fun create(houseId: String): WACreateCustomLocationViewModel
}
