/*
 * A click callback that moves the shared setup step state to SETUP_PRESS_HUB.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep

internal class SetPressHubStepAction(
    private val currentStep: MutableState<HubSetupStep>
) : () -> Unit {

    override fun invoke() {
        // Assigning to a Compose MutableState schedules recomposition of everything that reads
        // currentStep.
        currentStep.value = HubSetupStep.SETUP_PRESS_HUB
    }
}
