package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.DisposableEffectResult
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel

/**
 * A disposable effect result that cleans up the HubSettingViewModel when the effect leaves composition.
 *
 * @property model The HubSettingViewModel instance to be managed during disposal.
 */
class OnDisposeEffect(private val model: HubSettingViewModel) : DisposableEffectResult {
    /**
     * Clears any banner messages and resets the ViewModel.
     */
    override fun dispose() {
        // The banner is cleared first, then the ViewModel is reset. Compose runs this when the
        // effect leaves composition or its keys change.
        model.clearBannerMessage()
        model.reset()
    }
}
