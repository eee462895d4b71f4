/*
 * Suspends while the setup view model requests the house list.
 */
package com.brabefen.luna.cameras.onboarding

import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel

suspend fun LoadHousesEffect(
    model: UniversalDeviceSetupViewModel,
) {
    model.getHouseList()
}
