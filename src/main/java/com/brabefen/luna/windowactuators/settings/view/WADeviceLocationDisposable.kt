package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.DisposableEffectResult
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceLocationViewModel
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("WADeviceLocationScreen")

class WADeviceLocationDisposable(
    private val model: WADeviceLocationViewModel
) : DisposableEffectResult {
    /**
     * Runs when the screen leaves composition. It logs a warning, then resets the view model.
     */
    override fun dispose() {
        logger.warn("WADeviceLocationScreen leave composition")
        model.reset()
    }
}
