package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import com.google.accompanist.systemuicontroller.SystemUiController

import kotlinx.coroutines.CoroutineScope

class DismissBannerAction(
    private val model: AlarmDeviceSettingsViewModel,
    private val controller: SystemUiController,
    private val index: Int,
    private val state: MutableState<Boolean>,
) {
    /**
     * Unlike DismissBannerCollector, this dismisses without checking the back handler and without
     * needing an emitted value.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        model.dismissBanner(
            onDismiss = { onBannerDismissed(state = state, dismissed = it) },
            controller = controller,
            index = index
        )
    }

    /**
     * The flag takes whatever value dismissBanner passes back.
     */
    private fun onBannerDismissed(state: MutableState<Boolean>, dismissed: Boolean) {
        setFlag(flagState = state, value = dismissed)
    }
}
