package com.brabefen.luna.keypads.installInstructions.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen

/**
 * The keypad's installation page. In the setup ([shouldShowInstructions]) it offers the installation guide and the
 * next step, and leaving asks whether to quit the setup; outside the setup it offers to start using the keypad,
 * and leaving closes the page.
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
    val onLeave = if (shouldShowInstructions) onQuitSetup else onSetupClosed
    DynamicButtonInformationScreen(
        title = stringResource(R.string.keypad_install_instructions_title),
        infoMessage = stringResource(R.string.keypad_install_instructions_message),
        showSecondaryButton = true,
        primaryButtonText = stringResource(R.string.keypad_install_instructions_guide),
        onPrimaryButtonClick = onOpenInstallationGuide,
        secondaryButtonText = stringResource(
            if (shouldShowInstructions) R.string.keypad_install_instructions_next else R.string.keypad_install_instructions_start
        ),
        onSecondaryButtonClick = if (shouldShowInstructions) onGoToNextStep else onStartUsingDevice,
        onNavigateBack = onLeave,
    )
    BackHandler(onBack = onLeave)
}
