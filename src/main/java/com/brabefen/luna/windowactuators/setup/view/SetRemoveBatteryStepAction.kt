/*
 * A click callback that switches the shared setup step state to SETUP_REMOVE_BATTERY.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep

internal class SetRemoveBatteryStepAction(
    private val currentStep: MutableState<HubSetupStep>
) : () -> Unit {

    override fun invoke() {
        // Writing the value notifies Compose, so composables reading currentStep recompose with
        // the new step.
        currentStep.value = HubSetupStep.SETUP_REMOVE_BATTERY
    }
}
