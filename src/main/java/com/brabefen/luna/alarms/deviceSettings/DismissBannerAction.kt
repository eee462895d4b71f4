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
            controller,
            index
        )
    }

    /**
     * The flag takes whatever value dismissBanner passes back.
     */
    private fun onBannerDismissed(state: MutableState<Boolean>, dismissed: Boolean) {
        setFlag(flagState = state, value = dismissed)
    }

    suspend fun run() {
        // The callback lets dismissBanner write bannerVisible, so composables reading that state
        // recompose with the new visibility.
        model.dismissBanner({ state.value = it }, controller, index)
    }
}

/** Sets the banner flag a dismissal or a collector reports. */
internal fun setFlag(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

/** The banner flag's value. */
internal fun MutableState<Boolean>.getFlag(): Boolean = value

/** Sets the banner flag (the receiver form of [setFlag]). */
@JvmName("setFlagOf")
internal fun MutableState<Boolean>.setFlag(value: Boolean) {
    setFlag(flagState = this, value = value)
}

/** Raises (or lowers) the banner flag a collector watches. */
internal fun MutableState<Boolean>.markFlag(value: Boolean) {
    setFlag(flagState = this, value = value)
}

/** Sets the banner flag a state collector reports. */
internal fun setFlagAlt(flagState: MutableState<Boolean>, value: Boolean) {
    setFlag(flagState = flagState, value = value)
}
