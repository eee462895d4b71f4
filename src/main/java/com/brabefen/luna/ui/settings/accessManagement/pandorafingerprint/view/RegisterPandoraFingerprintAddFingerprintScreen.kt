/*
 * Drives the scan step from the registration view model's state. One effect, keyed on each new
 * state, reacts to it: a scan success hides the cancel controls, shows a spinner and asks the view
 * model to sync the pin to the lock. A registration success or a failure then clears the spinner
 * and hands off to onSuccess or onError. Three remembered flags link the top bar, the content and
 * these effects. A second effect turns a dismissal from the top bar into onCancel.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.FingerprintErrors
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.RegisterFingerPrintErrorType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModel
import com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint.viewModels.Register400BioFingerprintViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.MainTheme

/**
 * The scan step of keypad fingerprint registration: it lists the registration steps while the
 * keypad waits for the finger, then puts the fingerprint's associated pin on the lock and reports
 * success, or the error that stopped it.
 */
@Composable
fun RegisterPandoraFingerprintAddFingerprintScreen(
    pandoraViewModel: RegisterPandoraFingerprintViewModel?,
    bioViewModel: Register400BioFingerprintViewModel? = null,
    onSuccess: () -> Unit = {},
    onError: (RegisterFingerPrintErrorType) -> Unit = {},
    onCancel: () -> Unit = {}
) {
    // Null when no registration view model is given; then no state effect runs and the step list
    // stays empty.
    val viewState = pandoraViewModel?.viewState?.collectAsState()
    // The steps come with the state that allowed registration; they stay shown while scanning.
    val steps = remember {
        // Read once from the state current at first composition; later CanRegisterFingerprint
        // states update it through the effect below.
        mutableStateOf(
            ((viewState?.value as? ViewModelResult.Success)?.value
                as? RegisterPandoraFingerprintViewModel.ViewState.CanRegisterFingerprint)
                ?.registrationContentList ?: emptyList()
        )
    }
    // Shared with the top bar and content; it turns false once the finger is scanned, so the flow
    // can no longer be cancelled from here.
    val showIcon = remember { mutableStateOf(true) }
    // Set by the top bar; the effect below turns it into a cancel.
    val dismissed = remember { mutableStateOf(false) }
    // True from scan success until registration success or failure, and shows the wait spinner.
    val syncing = remember { mutableStateOf(false) }

    if (viewState != null) {
        // Keyed on the state value, so the effect restarts for each new value; a value equal to
        // the one before does not run it again.
        LaunchedEffect(viewState.value) {
            when (val state = viewState.value) {
                is ViewModelResult.Success -> when (val success = state.value) {
                    is RegisterPandoraFingerprintViewModel.ViewState.CanRegisterFingerprint ->
                        steps.value = success.registrationContentList
                    RegisterPandoraFingerprintViewModel.ViewState.ScanFingerprintForPandoraSuccess -> {
                        // The finger is on the keypad: its pin goes to the lock next.
                        syncing.value = true
                        showIcon.value = false
                        pandoraViewModel.syncAssociatedPinToLock()
                    }
                    is RegisterPandoraFingerprintViewModel.ViewState.FingerprintRegistrationSuccess -> {
                        // Cleared before onSuccess so the spinner is not left over when navigation
                        // moves on.
                        syncing.value = false
                        onSuccess()
                    }
                    else -> {}
                }
                is ViewModelResult.Failure -> {
                    syncing.value = false
                    // The failure's cause picks the error page.
                    onError(registrationErrorType(state.cause))
                }
                is ViewModelResult.Processing -> {}
            }
        }
    }

    LaunchedEffect(dismissed.value) {
        if (dismissed.value) {
            // Reset before onCancel so a later dismissal changes the key from false to true again
            // and re-runs this effect.
            dismissed.value = false
            onCancel()
        }
    }

    Scaffold(
        topBar = { TopBarContent(showIcon, dismissed).topBar() },
        content = { padding -> AddFingerprintScreenContent(steps, onCancel, showIcon).content(padding) }
    )

    // Drawn after the scaffold, so the spinner sits above the page while syncing.
    if (syncing.value) {
        PelneTroProgressSpinnerModal(stringResource(R.string.wait))
    }
}

/** The error page each registration failure leads to. */
internal fun registrationErrorType(cause: Throwable?): RegisterFingerPrintErrorType = when (cause) {
    // Maps each known cause to its page; MaximumFingerprintsReachedError,
    // LockConnectionOtherError, a null cause and any other throwable all fall to
    // LockConnectionOtherError.
    FingerprintErrors.NetworkFailure -> RegisterFingerPrintErrorType.EntryPinsNetworkFailure
    FingerprintErrors.PandoraConnectionError -> RegisterFingerPrintErrorType.EntryPandoraConnectionError
    FingerprintErrors.FingerprintRegistrationErrors.ResourceNetworkFailure -> RegisterFingerPrintErrorType.EntryResourceNetworkFailure
    FingerprintErrors.FingerprintRegistrationErrors.FingerprintStateError -> RegisterFingerPrintErrorType.FingerprintStateError
    FingerprintErrors.FingerprintRegistrationErrors.ScanningFingerprintError -> RegisterFingerPrintErrorType.ScanningFingerprintError
    FingerprintErrors.FingerprintRegistrationErrors.LockConnectionBluetoothError -> RegisterFingerPrintErrorType.LockConnectionBluetoothError
    else -> RegisterFingerPrintErrorType.LockConnectionOtherError
}

/** The registration steps, each with its picture when it has one. */
class StepListBuilder(
    private val steps: MutableState<List<RegisterPandoraFingerprintViewModel.RegistrationStepContent>>
) : (LazyListScope) -> Unit {
    /**
     * Reads the state's list when the lazy list is built, one column per step.
     */
    override fun invoke(scope: LazyListScope) {
        scope.items(steps.value) { step ->
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = MainTheme.dimens.spacing16)) {
                // A step without an image URL shows its text only.
                step.stepImageUrl?.let { ProductImage(imageUrl = it) }
                PelneTroParagraphMediumText(text = step.stepContent)
            }
        }
    }
}

/** The dock's cancel button; it shows while the registration can still be left. */
class ButtonContent(
    private val onClose: () -> Unit,
    private val showIcon: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Hidden once showIcon is false, after the finger has been scanned.
        if (showIcon.value) {
            PelneTroTertiaryButton(text = stringResource(R.string.alert_cancel), onClick = onClose)
        }
    }
}

internal fun isIconVisible(state: MutableState<Boolean>) = state.value

internal fun dismiss(state: MutableState<Boolean>, dismissed: Boolean) {
    state.value = dismissed
}
