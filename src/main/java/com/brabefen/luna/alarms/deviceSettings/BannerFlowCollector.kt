/*
 * Listens to a shared boolean flow and keeps the banner flag state in step with it, reusing the
 * view model's dismissal path with the given controller and banner type.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import com.google.accompanist.systemuicontroller.SystemUiController
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest

internal class BannerFlowCollector(
    private val flow: SharedFlow<Boolean>,
    private val model: AlarmDeviceSettingsViewModel,
    private val controller: SystemUiController,
    private val bannerType: Int,
    private val flag: MutableState<Boolean>,
) {
    internal suspend fun run() {
        // collectLatest cancels this block when a newer value arrives, so a dismissal that is
        // still suspended is dropped and the newer emission takes over.
        flow.collectLatest { flagged ->
            // Dismiss a visible banner first, then raise the flag again for a false emission
            if (flag.getFlag()) {
                model.dismissBanner({ flag.setFlag(it) }, controller, bannerType)
            }
            if (!flagged) flag.setFlag(true)
        }
    }
}
