/*
 * Builds the guide's top bar from the shared step state. The title comes from getTitleText over
 * the step and the four info states, with an empty string when it returns null, and the back icon
 * comes from getBackIconResId. The back button moves the step back through goBackStep. The close
 * icon only raises the shared quit flag and leaves confirmation to the body's dialog.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsInfo
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

internal class TopBarContent(
    private val currentStep: MutableState<HubSetupStep>,
    private val deviceFoundInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val removeBatteryInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val pressHubInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val scanInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val showQuitDialog: MutableState<Boolean>
) {

    @Composable
    fun topBar() {
        PelneTroTopBar(
            titleText = getTitleText(
                step = currentStep,
                deviceFoundInfo = deviceFoundInfo,
                removeBatteryInfo = removeBatteryInfo,
                pressHubInfo = pressHubInfo,
                scanInfo = scanInfo
            ) ?: "",
            navIcon = getBackIconResId(currentStep),
            onNavClick = { goBackStep(currentStep) },
            onTrailingClick = { showQuitDialog.value = true },
            trailingIcon = Icons.XMARK.resId
        )
    }
}

/** The top bar's back arrow steps one guide page back, as system back does on the guide. */
private fun goBackStep(step: MutableState<HubSetupStep>) {
    // Only the remove-battery and press-hub pages step back; on any other step, including the
    // first, the arrow changes nothing.
    when (step.value) {
        HubSetupStep.SETUP_REMOVE_BATTERY -> step.value = HubSetupStep.SETUP_DEVICE_FOUND
        HubSetupStep.SETUP_PRESS_HUB -> step.value = HubSetupStep.SETUP_REMOVE_BATTERY
        else -> Unit
    }
}
