/*
 * Does the same dispose-time logging and reset as the multi-device effect, but for the
 * single-device view model. Both loggers share one name, so only the message text tells the two
 * apart.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.DisposableEffectResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("WASetupChooseHubScreen")

internal class WASetupSingleChooseHubScreenEffect(
    private val model: WindowActuatorSetupSingleDeviceViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        logger.warn("WASetupSingleChooseHubScreen leave composition")
        model.reset()
    }
}
