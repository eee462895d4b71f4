/*
 * Resets the settings view model when the Compose effect that returns this result is disposed,
 * after logging a warning.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.DisposableEffectResult
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import org.slf4j.LoggerFactory

/**
 * Logs under the disconnect screen's name rather than this class's.
 */
private val logger = LoggerFactory.getLogger("WADisconnectDeviceScreen")

class WADeviceResetEffect(
    private val model: WADeviceSettingsViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        logger.warn("WADisconnectDeviceScreen leave composition")
        model.reset()
    }
}
