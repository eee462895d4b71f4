/*
 * Shows the fingerprint setup intro screen and turns view-model states into local UI flags and
 * caller callbacks. The isBioPandoraInvitation flag picks which view model's state is collected:
 * the Pandora one or the 400 Bio one. Each distinct state value runs a LaunchedEffect that updates
 * the spinner, product image or limit alert, or calls onRegister or onError. Button and dialog
 * handlers write the same remembered flags and call onSetup, onFinish, onSkip or onRegister. The
 * intro screen is drawn first, then the spinner and limit alert on top of it.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.universal.setup.fingerprint.FingerprintSetupIntroScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.FingerprintErrors
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.RegisterFingerPrintErrorType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModel
import com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint.viewModels.Register400BioFingerprintViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Used to record states and errors that this screen ignores or does not map to a callback.
 */
private val logger: Logger = LoggerFactory.getLogger("RegisterPandoraFingerprintEntryScreen")

/**
 * Both view models are nullable. If the one chosen by isBioPandoraInvitation is null, no state is
 * collected and no effect runs, so only the intro UI and its click callbacks do anything.
 */
@Composable
fun RegisterPandoraFingerprintEntryScreen(
    bio400ViewModel: Register400BioFingerprintViewModel? = null,
    pandoraFintgerPrintViewModel: RegisterPandoraFingerprintViewModel? = null,
    onSetup: () -> Unit = {},
    onRegister: () -> Unit = { },
    onError: (RegisterFingerPrintErrorType) -> Unit = {},
    hasSecondDevice: Boolean = false,
    onSkip: () -> Unit = {},
    onFinish: () -> Unit = {},
    isBioPandoraInvitation: Boolean = false
) {

    // At most one of the two view states is non-null; both are null when the matching view model
    // is not passed in.
    val registerPandoraFingerprintViewState = if (!isBioPandoraInvitation) {
        pandoraFintgerPrintViewModel?.viewState?.collectAsState()
    } else {
        null
    }

    val register400BioFingerprintViewState = if (isBioPandoraInvitation) {
        bio400ViewModel?.viewState?.collectAsState()
    } else {
        null
    }

    // Set true while a connection or preparation is running, and cleared by most result states.
    // Because it uses plain remember, it resets when the activity is recreated, while
    // productImgUrl uses rememberSaveable and survives recreation.
    val showLoadingSpinner = remember {
        mutableStateOf(false)
    }

    // Stays empty until a DeviceResource state supplies the product image URL.
    val productImgUrl = rememberSaveable {
        mutableStateOf("")
    }

    // Controls whether the skip dialog of the intro screen is visible.
    val openAlertDialog = remember { mutableStateOf(false) }

    // Set only by the MaximumFingerprintsReachedError failure in the Pandora flow.
    val showAlreadyRegisteredFingerprintAlert = remember { mutableStateOf(false) }

    if(registerPandoraFingerprintViewState != null) {
        // Keying on the state value restarts the effect once per new value, so a repeated equal
        // value does not call onRegister a second time.
        LaunchedEffect(registerPandoraFingerprintViewState.value) {
            when (val viewState = registerPandoraFingerprintViewState.value) {
                is ViewModelResult.Success -> {
                    when (val success = viewState.value) {
                        RegisterPandoraFingerprintViewModel.ViewState.QuitRegistrationCompleted -> {
                            showLoadingSpinner.value = false
                        }
                        is RegisterPandoraFingerprintViewModel.ViewState.CanRegisterFingerprint -> {
                            showLoadingSpinner.value = false
                            onRegister()
                        }
                        is RegisterPandoraFingerprintViewModel.ViewState.DeviceResource -> {
                            productImgUrl.value = success.productImageUrl
                        }
                        is RegisterPandoraFingerprintViewModel.ViewState.SetupTryOnPandoraConnectionError -> {
                            // The setup-try state shows the spinner and the try-again state hides
                            // it, so the spinner stays up between the two.
                            showLoadingSpinner.value = true
                        }
                        is RegisterPandoraFingerprintViewModel.ViewState.TryAgainOnPandoraConnectionError -> {
                            showLoadingSpinner.value = false
                        }
                        is RegisterPandoraFingerprintViewModel.ViewState.TryAgainOnResourceFailure -> {
                            showLoadingSpinner.value = false
                            // Asks the view model for the device resource again. The result comes
                            // back as a later DeviceResource state, which fills productImgUrl
                            // above.
                            pandoraFintgerPrintViewModel?.loadDeviceResource()
                        }
                        else -> {
                            logger.warn("unexpected success state is {} ", success)
                        }
                    }
                }
                is ViewModelResult.Processing -> {
                    logger.debug("not need to handler this view state")
                }
                is ViewModelResult.Failure -> {
                    // Every failure hides the spinner before it is mapped. The checks run in order
                    // and the first match wins, so reordering them changes the mapping for any
                    // cause that matches more than one type.
                    showLoadingSpinner.value = false
                    if (viewState.cause is FingerprintErrors.FingerprintRegistrationErrors.ResourceNetworkFailure) {
                        onError(RegisterFingerPrintErrorType.EntryResourceNetworkFailure)
                    } else if (viewState.cause is FingerprintErrors.NetworkFailure) {
                        onError(RegisterFingerPrintErrorType.EntryPinsNetworkFailure)
                    } else if (viewState.cause is FingerprintErrors.PandoraConnectionError) {
                        onError(RegisterFingerPrintErrorType.EntryPandoraConnectionError)
                    } else if (viewState.cause is FingerprintErrors.FingerprintRegistrationErrors.MaximumFingerprintsReachedError) {
                        //alert user that FgpList is full
                        showAlreadyRegisteredFingerprintAlert.value = true
                    } else {
                        // Any other failure only hides the spinner and logs; no callback fires.
                        logger.error("can't register fingerprint, unexpected error is {} ", viewState.error)
                    }
                }
            }
        }
    }

    if(register400BioFingerprintViewState != null) {
        LaunchedEffect(register400BioFingerprintViewState.value) {
            when (val viewState = register400BioFingerprintViewState.value) {
                is ViewModelResult.Success -> {
                    when (val success = viewState.value) {
                        is Register400BioFingerprintViewModel.ViewState.OpenBluetoothConnection -> {
                            // The spinner stays up until LockConnectionSuccess or a failure state
                            // clears it.
                            showLoadingSpinner.value = true
                            bio400ViewModel?.openBluetoothConnection()
                        }

                        is Register400BioFingerprintViewModel.ViewState.DeviceResource -> {
                            productImgUrl.value = success.productImageUrl
                        }
                        is Register400BioFingerprintViewModel.ViewState.LockConnectionSuccess -> {
                            showLoadingSpinner.value = false
                            onRegister()
                        }
                        else -> {
                            logger.error("Invalid View State for Success")
                        }
                    }
                }
                is ViewModelResult.Processing -> {
                    logger.debug("not need to handler this view state")
                }
                is ViewModelResult.Failure -> {
                    showLoadingSpinner.value = false
                    // Unlike the Pandora branch, this one checks the cause of viewState.error.
                    if (viewState.error.cause is FingerprintErrors.FingerprintRegistrationErrors.ResourceNetworkFailure) {
                        onError(RegisterFingerPrintErrorType.EntryResourceNetworkFailure)
                    } else if (viewState.error.cause is FingerprintErrors.FingerprintRegistrationErrors.LockConnectionBluetoothError) {
                        onError(RegisterFingerPrintErrorType.LockConnectionBluetoothError)
                    } else {
                        logger.error("Can't register fingerprint, unexpected error is ${viewState.error.message} ")
                    }
                }
            }
        }
    }

    val headline = stringResource(id = R.string.Fgp_Setup_Intro_Heading)
    // The text depends on two flags. For example, a bio invitation with hasSecondDevice false uses
    // Fgp_Setup_Intro_Setup_Image_Button, and a non-bio invitation with hasSecondDevice true uses
    // Fgp_Setup_Intro_Register_Button.
    val primaryButton = if (isBioPandoraInvitation) {
        stringResource(
            if (hasSecondDevice)
                R.string.Fgp_Setup_Intro_Register_Image_Button
            else
                R.string.Fgp_Setup_Intro_Setup_Image_Button
        )
    } else {
        stringResource(
            if (hasSecondDevice)
                R.string.Fgp_Setup_Intro_Register_Button
            else
                R.string.Fgp_Setup_Intro_Setup_Button
        )
    }
    // Read from the Pandora view model even in the bio flow. It defaults to false when that view
    // model is null, which hides the return action.
    val isFingerprintOnlyInvitation =
        pandoraFintgerPrintViewModel?.isFingerprintOnlyInvitation ?: false
    // Skipping is offered only when there is no second device.
    val canSkip = !hasSecondDevice
    val footer = stringResource(R.string.Fgp_Info_Supported_Text)
    // Title and message are picked together by hasSecondDevice, so the dialog text matches the
    // confirm behaviour below.
    val skipDialogTitle = if (hasSecondDevice)
        R.string.Fgp_Setup_Intro_Skip_Dialog_Heading
    else
        R.string.Fgp_Setup_Intro_Skip_Second_Device
    val skipDialogMessage = if (hasSecondDevice)
        R.string.Fgp_Setup_Intro_Skip_Dialog_Text
    else
        R.string.Fgp_Setup_Intro_Skip_Second_Device_Text

    FingerprintSetupIntroScreen(
        modifier = Modifier,
        headline = headline,
        primaryButtonText = primaryButton,
        canReturn = isFingerprintOnlyInvitation,
        canSkip = canSkip,
        hasSecondDevice = hasSecondDevice,
        footerText = footer,
        productImageUrl = productImgUrl.value,
        onPrimaryButtonClicked = {
            if (hasSecondDevice) {
                // With a second device, the primary button opens the skip dialog instead of going
                // to setup, and confirming it then calls onFinish.
                openAlertDialog.value = true
            } else {
                onSetup()
            }
        },
        onSetupClicked = {
            openAlertDialog.value = true
        },
        onSkipClicked = onSkip,
        onReturnClicked = {
            if (isBioPandoraInvitation) {
                // In the bio flow, return does not register straight away. It shows the spinner
                // and lets the state produced by the view model drive the next step through the
                // effect above.
                showLoadingSpinner.value = true
                bio400ViewModel?.updateViewStatePrepareForRegistration()
            } else {
                // Outside the bio flow, return goes straight to onRegister without a spinner.
                onRegister()
            }
        },
        skipDialogVisible = openAlertDialog.value,
        skipDialogTitle = stringResource(skipDialogTitle),
        skipDialogMessageText = stringResource(skipDialogMessage),
        skipDialogConfirmClicked = {
            openAlertDialog.value = false
            if (pandoraFintgerPrintViewModel?.isFingerprintOnlyInvitation == true) {
                // A fingerprint-only invitation finishes on confirm whatever hasSecondDevice is.
                // Otherwise a second device finishes, and no second device goes to onSetup.
                onFinish()
            } else if (hasSecondDevice) {
                onFinish()
            } else {
                onSetup()
            }
        },
        skipDialogCancelClicked = {
            openAlertDialog.value = false
        }
    )


    // Drawn after the intro screen so the modal spinner covers it.
    if (showLoadingSpinner.value) {
        PelneTroProgressSpinnerModal(stringResource(id = R.string.wait))
    }

    // Confirming clears the flag before onSetup, so the alert does not reappear on the next
    // recomposition.
    if (showAlreadyRegisteredFingerprintAlert.value) {
        PelneTroAlertDialog(
            title = stringResource(R.string.Fgp_Setup_Limit_Heading),
            text = stringResource(R.string.Fgp_Setup_Limit_Text),
            confirmText = stringResource(R.string.ok),
            onConfirmClicked =  {
                showAlreadyRegisteredFingerprintAlert.value = false
                onSetup()
            })
    }
}
