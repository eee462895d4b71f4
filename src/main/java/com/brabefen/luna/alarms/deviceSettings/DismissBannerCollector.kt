/*
 * Reacts to each Boolean from the banner flow in two steps. While the banner flag is up, it asks
 * the view model to dismiss the banner and lets onDismiss write the reported result into the flag.
 * After that, a false value raises the flag.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import com.google.accompanist.systemuicontroller.SystemUiController

import kotlinx.coroutines.flow.FlowCollector

class DismissBannerCollector(
    private val model: AlarmDeviceSettingsViewModel,
    private val controller: SystemUiController,
    private val index: Int,
    private val state: MutableState<Boolean>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (isBackHandlerEnabled(backHandlerEnabled = state)) {
            model.dismissBanner(
                onDismiss = { onBannerDismissed(state = state, dismissed = it) },
                controller,
                index
            )
        }
        // This check runs after the dismissal request is made. So with a false value the flag is
        // true at this point even if it was down before.
        if (!value) {
            setFlag(flagState = state, value = true)
        }
    }

    private fun onBannerDismissed(state: MutableState<Boolean>, dismissed: Boolean) {
        setFlag(flagState = state, value = dismissed)
    }
}

/** The back press is taken while the banner flag is up. */
private fun isBackHandlerEnabled(backHandlerEnabled: MutableState<Boolean>): Boolean = backHandlerEnabled.value
