/*
 * Turns each value of a shared Boolean flow into one emit call on a DismissBannerCollector. That
 * collector is built once per invoke from the view model, the system UI controller, the index and
 * the banner flag.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import com.google.accompanist.systemuicontroller.SystemUiController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest

class BannerDismissFlowCollector(
    private val flow: SharedFlow<Boolean>,
    private val model: AlarmDeviceSettingsViewModel,
    private val controller: SystemUiController,
    private val index: Int,
    private val state: MutableState<Boolean>,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // collectLatest cancels an emit that is still suspended, such as one waiting in
        // dismissBanner, as soon as the next value arrives.
        flow.collectLatest(
            action = DismissBannerCollector(
                model = model,
                controller = controller,
                index = index,
                state = state
            )::emit
        )
    }
}
