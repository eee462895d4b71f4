/*
 * Shows the consent text, the view model's privacy-policy text and an accept/cancel dock, and
 * covers the screen with a spinner while a preparation started by accept is pending. Accept sets a
 * local preparing flag and calls one of two preparation methods on the view model. A
 * LaunchedEffect then reads each new view state while the flag is set. It clears the flag and
 * calls onAccepted on a success carrying CanRegisterFingerprint, or onError on a failure. Without
 * a view model no state is read and the policy text is left out.
 */
package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.RegisterFingerPrintErrorType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.registrationErrorType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The consent to keep a fingerprint on the keypad, with the privacy policy's address. Accepting
 * prepares the keypad for a new fingerprint (for an invitee, the invitee's user first); once it
 * can take one, onAccepted runs, and a failure goes to onError.
 */
@Composable
fun PandoraFingerprintGDPRConsentScreen(
    viewModel: RegisterPandoraFingerprintViewModel?,
    onError: (RegisterFingerPrintErrorType) -> Unit = {},
    onAccepted: () -> Unit = {},
    onCancel: () -> Unit = {}
) {
    // Subscribing to the view model's StateFlow makes each new state recompose and re-key the
    // effect below; it is null when no view model is passed.
    val viewState = viewModel?.viewState?.collectAsState()
    // Only what follows a tap on accept counts: the state kept from earlier steps does not.
    val preparing = remember { mutableStateOf(false) }

    if (viewState != null) {
        // Keyed on both values, so the check runs again when a new state arrives and also when a
        // tap sets the flag.
        LaunchedEffect(viewState.value, preparing.value) {
            // States before a tap, or after an answer has been handled, are ignored.
            if (!preparing.value) return@LaunchedEffect
            when (val state = viewState.value) {
                is ViewModelResult.Success ->
                    if (state.value is RegisterPandoraFingerprintViewModel.ViewState.CanRegisterFingerprint) {
                        // Clearing the flag first hides the spinner and keeps a later
                        // recomposition with the same state from calling onAccepted a second time.
                        preparing.value = false
                        onAccepted()
                    }
                is ViewModelResult.Failure -> {
                    preparing.value = false
                    // registrationErrorType turns the failure's cause into the error type the
                    // caller receives.
                    onError(registrationErrorType(state.cause))
                }
                is ViewModelResult.Processing -> {}
            }
        }
    }

    Scaffold(
        topBar = {
            PelneTroTopBar(
                title = stringResource(R.string.biometrics_registration_flow_header_title),
                navIcon = Icons.XMARK.resId,
                onNavClick = onCancel
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column(modifier = Modifier.padding(MainTheme.dimens.spacing16)) {
                PelneTroParagraphMediumText(text = stringResource(R.string.fingerprint_gdpr_consent_text))
                // The policy text is shown as plain text and only when a view model exists.
                viewModel?.let {
                    PelneTroParagraphMediumText(
                        text = it.privacyPolicyLink,
                        modifier = Modifier.padding(top = MainTheme.dimens.spacing16)
                    )
                }
            }
            // Aligned to the bottom of the Box, so the dock is drawn over the lower part of the
            // column.
            PelneTroDoubleButtonDock(
                modifier = Modifier.align(Alignment.BottomCenter),
                primaryButton = {
                    PelneTroPrimaryButton(text = stringResource(R.string.accept), onClick = {
                        preparing.value = true
                        if (viewModel?.isFingerprintOnlyInvitation == true) {
                            // Both branches answer only through viewState, which the effect above
                            // turns into onAccepted or onError.
                            viewModel.createUserPrepareRegisterFinger()
                        } else {
                            viewModel?.doPrepareRegisterFinger()
                        }
                    })
                },
                secondaryButton = {
                    PelneTroTertiaryButton(text = stringResource(R.string.alert_cancel), onClick = onCancel)
                }
            )
        }
    }

    // Drawn after the Scaffold so it covers it, from the tap until the effect clears the flag.
    if (preparing.value) {
        PelneTroProgressSpinnerModal(stringResource(R.string.wait))
    }
}
