/*
 * Supplies the dispose step for the choose-device screen's DisposableEffect: when the screen
 * leaves composition, it logs a warning and resets the multi-device setup view model.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.DisposableEffectResult

import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("WASetupChooseDeviceScreen")

class WASetupChooseDeviceLeaveEffect(
    private val viewModel: WindowActuatorSetupMultiDeviceViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        logger.warn("WASetupChooseDeviceScreen leave composition")

        viewModel.reset()
    }
}
