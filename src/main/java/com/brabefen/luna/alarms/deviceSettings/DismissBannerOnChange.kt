package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import com.google.accompanist.systemuicontroller.SystemUiController

class DismissBannerOnChange(
    private val model: AlarmDeviceSettingsViewModel,
    private val controller: SystemUiController,
    private val bannerId: Int,
    private val bannerVisible: MutableState<Boolean>,
) {
    // Dismisses a visible banner first, then shows it again when the new value is false.
    suspend fun emitValue(value: Boolean) {
        if (bannerVisible.value) {
            model.dismissBanner({ bannerVisible.value = it }, controller, bannerId)
        }
        if (!value) {
            // Only a false value reopens the banner. A true value sets no visibility here and
            // leaves whatever dismissBanner reported.
            bannerVisible.value = true
        }
    }
}
