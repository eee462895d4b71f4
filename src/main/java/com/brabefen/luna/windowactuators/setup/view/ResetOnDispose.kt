/*
 * Cleans up the setup guide when it leaves composition. As a DisposableEffect result, dispose()
 * logs a warning, puts the shared step state back to SETUP_DEVICE_FOUND and then calls reset() on
 * the view model.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import org.slf4j.LoggerFactory

private val LOG = LoggerFactory.getLogger("WindowActuatorHubSetupGuideScreen")

internal class ResetOnDispose(
    private val model: WindowActuatorSetupHubViewModel,
    private val state: MutableState<HubSetupStep>
) : DisposableEffectResult {

    override fun dispose() {
        LOG.warn("WindowActuatorHubSetupGuideScreen leave composition")
        state.value = HubSetupStep.SETUP_DEVICE_FOUND
        model.reset()
    }
}
