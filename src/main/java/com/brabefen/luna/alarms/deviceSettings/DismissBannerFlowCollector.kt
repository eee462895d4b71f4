/*
 * Feeds each value of a boolean shared flow to DismissBannerOnChange, which dismisses a visible
 * banner through the view model and shows it again when the value is false.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import com.google.accompanist.systemuicontroller.SystemUiController
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest

class DismissBannerFlowCollector(
    private val flow: SharedFlow<Boolean>,
    private val model: AlarmDeviceSettingsViewModel,
    private val controller: SystemUiController,
    private val bannerId: Int,
    private val bannerVisible: MutableState<Boolean>,
) {
    suspend fun collect() {
        // collectLatest cancels a handler still running for an older value once a newer one
        // arrives, so a dismissal can be cut short.
        flow.collectLatest(DismissBannerOnChange(model, controller, bannerId, bannerVisible)::emitValue)
    }
}
