/*
 * Shows the lock pairing step of onboarding and picks what to draw from the current pairing state.
 * PairWithLockScreen reads the view model's pairing state and product image URL as Compose state
 * and hands them to PairWithLockScreenStateless, along with the navigation callbacks. Two of those
 * callbacks are wrapped. Success resets the pairing state before forwarding, and a retry from the
 * error screen passes the entered name back to the view model. One remembered flag, shared by
 * every branch, controls the quit-confirmation dialog, and the system back press always goes to
 * onNavigateBack.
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
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.NoButtonInformationScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal

@Composable
fun PairWithLockScreen(
    viewModel: DotViewModel,
    onNavigateBack: () -> Unit,
    onPairingSuccess: () -> Unit,
    onQuitDotOnboarding: () -> Unit,
    onGetHelpUnableToPairDot: () -> Unit,
    onGetHelpLockAlreadyPaired: () -> Unit
) {
    // collectAsState subscribes to each flow, so a new pairing state or image URL recomposes the
    // stateless screen with the latest value.
    PairWithLockScreenStateless(
        state = viewModel.dotPairingViewState.collectAsState().value,
        imageUrl = viewModel.productImageUrl.collectAsState().value,
        onNavigateBack = onNavigateBack,
        onPairingSuccess = {
            // Reset the pairing screen state before leaving the screen
            viewModel.resetPairingScreenViewState()
            onPairingSuccess.invoke()
        },
        onQuitDotOnboarding = onQuitDotOnboarding,
        onDotNameChanged = { viewModel.preparePairingScreenViewStateForUserInput(dotName = it) },
        onGetHelpUnableToPairDot = onGetHelpUnableToPairDot,
        onGetHelpLockAlreadyPaired = onGetHelpLockAlreadyPaired,
    )
}

/**
 * Depends only on its parameters and one remembered flag, so it can be driven directly by any
 * DotPairingViewState; imageUrl falls back to an empty string when the caller omits it.
 */
@Composable
fun PairWithLockScreenStateless(
    state: DotViewModel.DotPairingViewState,
    imageUrl: String = "",
    onNavigateBack: () -> Unit,
    onPairingSuccess: () -> Unit,
    onQuitDotOnboarding: () -> Unit,
    onDotNameChanged: (String) -> Unit,
    onGetHelpUnableToPairDot: () -> Unit,
    onGetHelpLockAlreadyPaired: () -> Unit
) {
    // The flag is not keyed to state, so a dialog left open stays open when the state moves to
    // another branch that also checks it. It is held with remember, not rememberSaveable, so it
    // resets after a configuration change.
    val showQuitOnboardingDialog = remember {
        mutableStateOf(false)
    }
    when (state) {
        // Nothing is drawn in this state, but the BackHandler below still applies.
        DotViewModel.DotPairingViewState.IgnoringNfcTap -> {
            // nothing to do here
        }
        is DotViewModel.DotPairingViewState.AcceptingNfcTap,
        is DotViewModel.DotPairingViewState.ReadyForBackendPairing,
        is DotViewModel.DotPairingViewState.PairingSuccess,
        -> {
            // All three tap and pairing states share this information screen. Closing it only
            // raises the flag; onboarding quits when the user confirms in the dialog.
            val onExitClicked: () -> Unit = {
                showQuitOnboardingDialog.value = true
            }
            val onExitDismiss: () -> Unit = {
                showQuitOnboardingDialog.value = false
            }
            val onExitConfirm: () -> Unit = onQuitDotOnboarding

            NoButtonInformationScreen(
                title = stringResource(R.string.pairWithYourLuna),
                infoMessage = stringResource(R.string.holdYourLunaNearBy),
                imageUrl = imageUrl,
                onClose = onExitClicked,
                onNavigateBack = onNavigateBack,
            )
            if (showQuitOnboardingDialog.value) {
                ShowQuitDotOnboardingDialogScreen(
                    onCancel = onExitDismiss,
                    onQuitDotOnboarding = onExitConfirm
                )
            }
            // If already tapped and pairing with backend, show message to user.
            if (state is DotViewModel.DotPairingViewState.ReadyForBackendPairing) {
                // The spinner modal is drawn on top of the information screen, which stays
                // composed underneath.
                PelneTroProgressSpinnerModal(stringResource(id = R.string.pairingWithLuna))
            }
            // If pairing successful, we will auto nav away.
            if (state is DotViewModel.DotPairingViewState.PairingSuccess) {
                // This runs directly during composition rather than inside an effect, so it fires
                // again on every recomposition while the state is still PairingSuccess.
                onPairingSuccess.invoke()
            }
        }
        DotViewModel.DotPairingViewState.LockAlreadyPairedError -> {
            // Both the primary button and the tertiary action lead to help for an already-paired
            // lock.
            ErrorScreen(
                title = stringResource(R.string.errorAttentionRequired),
                message = stringResource(R.string.findingLunaLockAlreadyPaired),
                hasPrimaryButton = true,
                primaryButtonText = stringResource(R.string.getHelp),
                hasSecondaryButton = true,
                secondaryButtonText = stringResource(R.string.cancel),
                showPrimaryButton = true,
                showSecondaryButton = false,
                onPrimaryButtonClick = onGetHelpLockAlreadyPaired,
                onSecondaryButtonClick = {
                    showQuitOnboardingDialog.value = true
                },
                onTertiaryButton = onGetHelpLockAlreadyPaired,
            )
            if (showQuitOnboardingDialog.value) {
                ShowQuitDotOnboardingDialogScreen(
                    onCancel = {
                        showQuitOnboardingDialog.value = false
                    },
                    onQuitDotOnboarding = onQuitDotOnboarding,
                )
            }
        }
        is DotViewModel.DotPairingViewState.PairingError -> {
            // Primary and tertiary open the quit dialog. Secondary passes state.dotName back
            // through onDotNameChanged, which the stateful wrapper routes to
            // preparePairingScreenViewStateForUserInput. Tapping the message opens pairing help.
            ErrorScreen(
                title = stringResource(R.string.errorAttentionRequired),
                message = stringResource(R.string.findingYourLunaDidNotWorkProperly),
                showSecondaryButton = true,
                showPrimaryButton = true,
                tertiaryButtonText = stringResource(id = R.string.getHelp),
                hasPrimaryButton = true,
                hasSecondaryButton = true,
                primaryButtonText = stringResource(id = R.string.contactSupport),
                secondaryButtonText = stringResource(id = R.string.cancel),
                onPrimaryButtonClick = {
                    showQuitOnboardingDialog.value = true
                },
                onSecondaryButtonClick = {
                    onDotNameChanged(state.dotName)
                },
                onTertiaryButton = {
                    showQuitOnboardingDialog.value = true
                },
                onMessageClick = onGetHelpUnableToPairDot,
            )
            if (showQuitOnboardingDialog.value) {
                ShowQuitDotOnboardingDialogScreen(
                    onCancel = {
                        showQuitOnboardingDialog.value = false
                    },
                    onQuitDotOnboarding = onQuitDotOnboarding,
                )
            }
        }
    }
    // Registered after the when block, so back handling is active in every pairing state,
    // including IgnoringNfcTap.
    BackHandler {
        onNavigateBack.invoke()
    }
}
