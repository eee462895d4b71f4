/*
 * Shows the install step of Dot onboarding: a stateful wrapper reads the product image URL from
 * the view model and hands it to a stateless layout, which renders an information screen with two
 * buttons and a quit confirmation. The primary button does not advance; it opens the confirmation,
 * whose positive action, like the screen's close and back-arrow actions, calls the same quit
 * callback. The secondary button opens the installation instructions. System back is swallowed, so
 * leaving requires one of the on-screen actions.
 */
package com.brabefen.luna.dot.enrollment.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.dot.onboarding.viewmodel.DotViewModel
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen
import com.pelnetro.design.composables.alerts.PelneTroAlert

/**
 * Onboarding screen for installing the Dot. Also displays the image of the product.
 */
@Composable
fun InstallYourDotScreen(viewModel: DotViewModel, onShowInstallationInstruction: () -> Unit, onQuitDotOnboarding: () -> Unit) {
    // collectAsState subscribes to the view model's flow, so each new URL triggers recomposition
    // and the image follows it; only the current value is passed down.
    val productImageUrl = viewModel.productImageUrl.collectAsState().value

    InstallYourDotScreenStateless(productImageUrl, onShowInstallationInstruction, onQuitDotOnboarding)
}

@Composable
fun InstallYourDotScreenStateless(productImageUrl: String? = "", onShowInstallationInstruction: () -> Unit, onQuitDotOnboarding: () -> Unit) {
    // Kept by remember, so the flag survives recomposition but starts again as false whenever this
    // composable re-enters composition.
    val showQuitDotOnboardingDialog = remember { mutableStateOf(false) }

    DynamicButtonInformationScreen(
        title = stringResource(R.string.dot_onboarding_install_dot_title),
        infoMessage = stringResource(R.string.dot_onboarding_install_dot_description),
        primaryButtonText = stringResource(R.string.dot_onboarding_dot_screen_primary_button_text),
        onPrimaryButtonClick = { showQuitDotOnboardingDialog.value = true },
        secondaryButtonText = stringResource(R.string.dot_onboarding_install_dot_secondary_button_text),
        showSecondaryButton = true,
        onSecondaryButtonClick = onShowInstallationInstruction,
        imageUrl = productImageUrl,
        onClose = onQuitDotOnboarding,
        onNavigateBack = onQuitDotOnboarding
    )

    // The alert is drawn on top of the screen while the flag is true; Cancel sets it back to
    // false, which removes the alert on the next recomposition.
    if (showQuitDotOnboardingDialog.value) {
        showQuitWhenInstalledDialog(
            onCancel = {
                showQuitDotOnboardingDialog.value = false
            },
            onQuitDotOnboarding = onQuitDotOnboarding
        )
    }

    // Back navigation is disabled on this screen
    BackHandler {}
}

@Composable
private fun showQuitWhenInstalledDialog(onCancel: () -> Unit, onQuitDotOnboarding: () -> Unit) {
    PelneTroAlert(
        title = stringResource(R.string.dot_onboarding_quit_when_installed_dialog_title),
        body = stringResource(R.string.dot_onboarding_quit_when_installed_dialog_text),
        cancelText = stringResource(R.string.app_general_cancel_button),
        positiveText = stringResource(R.string.dot_onboarding_quit_when_installed_exit_button),
        positiveAction = onQuitDotOnboarding,
        negativeAction = onCancel
    )
}
