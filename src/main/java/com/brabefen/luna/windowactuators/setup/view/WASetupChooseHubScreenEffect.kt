/*
 * Serves as the DisposableEffectResult for the multi-device choose-hub screen. When the effect
 * leaves composition or its keys change, it logs a warning and resets the view model.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.DisposableEffectResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("WASetupChooseHubScreen")

internal class WASetupChooseHubScreenEffect(
    private val model: WindowActuatorSetupMultiDeviceViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        logger.warn("WASetupChooseHubScreen leave composition")
        model.reset()
    }
}
