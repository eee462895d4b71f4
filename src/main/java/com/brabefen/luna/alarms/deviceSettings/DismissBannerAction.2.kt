package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import com.google.accompanist.systemuicontroller.SystemUiController

class DismissBannerAction(
    private val model: AlarmDeviceSettingsViewModel,
    private val controller: SystemUiController,
    private val bannerId: Int,
    private val bannerVisible: MutableState<Boolean>,
) {
    suspend fun run() {
        // The callback lets dismissBanner write bannerVisible, so composables reading that state
        // recompose with the new visibility.
        model.dismissBanner({ bannerVisible.value = it }, controller, bannerId)
    }
}
