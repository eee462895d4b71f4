/*
 * Lets Hilt build UniversalLocationViewModel with the house id and optional device id supplied at
 * creation time.
 */
package com.brabefen.luna.ui.common.universal.location.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface UniversalLocationViewModelFactory {
    fun create(
        @Assisted("houseId") houseId: String,
        @Assisted("deviceId") deviceId: String?,
    ): UniversalLocationViewModel
}
