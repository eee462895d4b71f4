/*
 * Assisted-injection factory that builds a HouseViewModel for an optional house id.
 */
package com.brabefen.luna.ui.main.house

import dagger.assisted.AssistedFactory

@AssistedFactory
interface HouseViewModelFactory {
    fun create(houseId: String?): HouseViewModel
}
