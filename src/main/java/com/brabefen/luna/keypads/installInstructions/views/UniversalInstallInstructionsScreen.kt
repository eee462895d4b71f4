package com.brabefen.luna.keypads.installInstructions.views

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen

/**
 * The last step of a device setup: the installation guide, when there is one to show, then on to
 * the next step; without a guide the user starts using the device. Back quits the setup while the
 * guide is offered and closes it once there is none.
 */
@Composable
fun UniversalInstallInstructionsScreen(
    shouldShowInstructions: Boolean,
    onOpenInstallationGuide: () -> Unit,
    onGoToNextStep: () -> Unit,
    onStartUsingDevice: () -> Unit,
    onQuitSetup: () -> Unit,
    onSetupClosed: () -> Unit,
) {
    if (shouldShowInstructions) {
        DynamicButtonDynamicBodyScreen(
            title = stringResource(R.string.label_installation_instructions),
            primaryButtonText = stringResource(R.string.generic_installation_guide),
            secondaryButtonText = stringResource(R.string.continue_button),
            onNavigateBack = onQuitSetup,
            onPrimaryButton = onOpenInstallationGuide,
            onSecondaryButton = onGoToNextStep,
        ) {
            Text(text = stringResource(R.string.label_installation_instructions))
        }
    } else {
        DynamicButtonDynamicBodyScreen(
            title = stringResource(R.string.label_installation_instructions),
            primaryButtonText = stringResource(R.string.continue_button),
            onNavigateBack = onSetupClosed,
            onPrimaryButton = onStartUsingDevice,
        ) {}
    }
}
