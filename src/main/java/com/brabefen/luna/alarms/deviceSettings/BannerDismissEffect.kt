/*
 * Wraps one suspend call that asks the view model to dismiss a banner type, passing the system UI
 * controller and a callback that writes the shared flag.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import com.google.accompanist.systemuicontroller.SystemUiController

internal class BannerDismissEffect(
    private val model: AlarmDeviceSettingsViewModel,
    private val controller: SystemUiController,
    private val bannerType: Int,
    private val flag: MutableState<Boolean>,
) {
    internal suspend fun run() {
        model.dismissBanner({ flag.setFlag(it) }, controller, bannerType)
    }
}
