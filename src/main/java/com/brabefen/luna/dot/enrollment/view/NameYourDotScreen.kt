/*
 * Shows the naming step of Dot onboarding: a stateful wrapper links the name input to the view
 * model, and a stateless layout renders the input screen plus a quit confirmation. Confirming a
 * name first prepares the pairing screen state in the view model, then forwards the name to the
 * caller. The trailing action opens the quit alert, while the back arrow and system back both call
 * onNavigateBack.
 */
package com.brabefen.luna.dot.enrollment.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.dot.onboarding.viewmodel.DotViewModel
import com.brabefen.luna.ui.common.universal.setup.NameInputScreen
import com.pelnetro.design.composables.alerts.PelneTroAlert

@Composable
fun NameYourDotScreen(
    viewModel: DotViewModel,
    dotName: String = "",
    onNavigateBack: () -> Unit,
    onPrimaryButton: (String) -> Unit,
    onQuitDotOnboarding: () -> Unit
) {
    NameYourDotScreenStateless(
        dotName = dotName,
        onNavigateBack = onNavigateBack,
        onPrimaryButton = { name ->
            onPrimaryButton(
                name.also { viewModel.preparePairingScreenViewStateForUserInput(name) }
            )
        },
        onQuitDotOnboarding = onQuitDotOnboarding
    )
}

@Composable
fun NameYourDotScreenStateless(
    dotName: String,
    onNavigateBack: () -> Unit,
    onPrimaryButton: (String) -> Unit,
    onQuitDotOnboarding: () -> Unit
) {
    val showQuitDotOnboardingDialog = remember { mutableStateOf(false) }

    NameInputScreen(
        title = stringResource(R.string.dot_onboarding_name_your_dot_title),
        subTitle = stringResource(R.string.dot_onboarding_name_dot_description),
        onPrimaryButtonClicked = onPrimaryButton,
        primaryButtonText = stringResource(R.string.setup_default_primary_button_text),
        onTrailingClick = { showQuitDotOnboardingDialog.value = true },
        defaultName = dotName,
        onBackPressed = onNavigateBack,
        showBackArrow = true,
    )

    // Cancel resets the flag to hide the alert; the positive action leaves onboarding without
    // changing the flag.
    if (showQuitDotOnboardingDialog.value) {
        ShowQuitDotOnboardingDialogScreen(
            onCancel = {
                showQuitDotOnboardingDialog.value = false
            },
            onQuitDotOnboarding = onQuitDotOnboarding
        )
    }

    // Routes system back to the same callback as the on-screen back arrow, so both paths behave
    // identically.
    BackHandler {
        onNavigateBack()
    }
}

@Composable
fun ShowQuitDotOnboardingDialogScreen(onCancel: () -> Unit, onQuitDotOnboarding: () -> Unit) {
    PelneTroAlert(
        title = stringResource(R.string.dot_onboarding_quit_dot_onboarding_dialog_title),
        body = stringResource(R.string.dot_onboarding_quit_dot_onboarding_dialog_text),
        cancelText = stringResource(R.string.app_general_cancel_button),
        positiveText = stringResource(R.string.dot_onboarding_quit_when_installed_exit_button),
        positiveAction = onQuitDotOnboarding,
        negativeAction = onCancel
    )
}
