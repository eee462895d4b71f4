/*
 * Runs a keypad firmware update and shows its progress, driven by the updating view model's view
 * state. KeypadUpdatingScreen starts the update once and collects the view state. It routes each
 * Success or Failure to handleViewState or handleUpdateFailure, which write the screen's local
 * Compose state through setter lambdas. That state chooses between a determinate progress bar
 * during the download and a spinner screen while the keypad installs or finishes. After a failure,
 * an error screen is drawn on top. Try again hides the error and resets the view model, and the
 * error screen's animation-end callback restarts the update only if the error is no longer shown.
 */
package com.brabefen.luna.keypads.keypadUpdate.view

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.brabefen.ble2.FirmwareUpdateException
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.keypads.common.viewmodel.KeypadResourcesViewModel
import com.brabefen.luna.keypads.keypadUpdate.viewModel.KeypadUpdatingViewModel
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.common.ProgressBarScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

/**
 * showHeader is used only to decide whether the error screen offers the update-later action;
 * onUpdateSuccess fires once the UpdateSuccess view state arrives.
 */
@Composable
fun KeypadUpdatingScreen(
    keypadResourcesViewModel: KeypadResourcesViewModel,
    keypadUpdatingViewModel: KeypadUpdatingViewModel,
    onUpdateSuccess: () -> Unit,
    onUpdateLater: () -> Unit,
    showHeader: Boolean,
    onCloseIcon: () -> Unit,
) {
    val productImageUrl = keypadResourcesViewModel.productImageUrl.collectAsState()

    // Holds the raw Downloading progress converted to Float and passed unscaled to the progress
    // bar; it is reset to 0 on failure.
    var progressValue by remember { mutableStateOf(0f) }
    // The two flags are only set to true by success states and set back to false only by a
    // failure, so the screen does not return to the progress bar mid-install.
    var isUpdating by remember { mutableStateOf(false) }
    var isFinishingUpdate by remember { mutableStateOf(false) }

    var isErrorShown by remember { mutableStateOf(false) }
    // The placeholder is replaced in the same synchronous pass that sets isErrorShown, so the
    // error screen receives the failure's cause.
    var error by remember { mutableStateOf<Throwable>(Throwable("Keypad updating error")) }

    val resultState = keypadUpdatingViewModel.viewState.collectAsState()

    // Keyed on Unit, this runs once per entry into composition; later attempts are started through
    // onAnimatedEnd instead.
    LaunchedEffect(key1 = Unit) {
        keypadUpdatingViewModel.updateFirmware()
    }

    // Keyed on the collected value, so each new distinct emission restarts the effect, while an
    // equal value emitted again does not; Processing leaves every local state unchanged.
    LaunchedEffect(key1 = resultState.value) {
        when (val result = resultState.value) {
            is ViewModelResult.Processing -> Unit
            is ViewModelResult.Success -> handleViewState(
                onUpdateSuccess,
                { progressValue = it },
                { isUpdating = it },
                { isFinishingUpdate = it },
                result
            )
            is ViewModelResult.Failure -> handleUpdateFailure(
                { progressValue = it },
                { isErrorShown = it },
                { isFinishingUpdate = it },
                { isUpdating = it },
                { error = it },
                result
            )
        }
    }

    DisposableEffectWithLifecycle(
        onResume = keypadUpdatingViewModel::resumeReconnection,
        onPause = keypadUpdatingViewModel::suspendReconnection
    )

    // Example: Downloading with progress 40 leaves both flags false and shows the bar at 40f;
    // Updating then switches to the spinner with the updating texts; Finishing swaps them for the
    // finishing texts.
    if (isUpdating || isFinishingUpdate) {
        ProgressContent(
            productImageUrl.value,
            isFinishingUpdate
        )
    } else {
        ProgressBarContent(
            productImageUrl.value,
            progressValue
        )
    }

    // Always composed; isShown alone decides whether the error screen is visible.
    // The error is drawn over the progress only while one is shown.
    if (isErrorShown) KeypadUpdateErrorScreen(
        showTryAgain = true,
        error = error,
        onTryAgain = {
            onTryAgain({ isErrorShown = it }, keypadUpdatingViewModel::reset)
        },
        onUpdateLater = onUpdateLater,
        onAnimatedEnd = {
            onRetry(isErrorShown, keypadUpdatingViewModel::updateFirmware)
        },
        keypadSerialNumber = keypadUpdatingViewModel.getKeypad()?.serial,
        showUpdateLater = showHeader,
        onCloseIcon = onCloseIcon
    )

    BackHandler {}
}

/**
 * Puts the screen back to its starting layout, a progress bar at 0 with both flags false, beneath
 * the error screen; a null cause is reported as FirmwareUpdateException.Unknown.
 */
fun handleUpdateFailure(
    updateProgress: (Float) -> Unit,
    updateErrorIsShown: (Boolean) -> Unit,
    updateFinishUpdate: (Boolean) -> Unit,
    updateIsUpdatingState: (Boolean) -> Unit,
    updateError: (Throwable) -> Unit,
    result: ViewModelResult.Failure<*>
) {
    updateProgress(0f)
    updateErrorIsShown(true)
    updateFinishUpdate(false)
    updateIsUpdatingState(false)
    updateError(result.cause ?: FirmwareUpdateException.Unknown)
}

/**
 * Maps each view-state subtype to exactly one setter or callback, and only ever sets flags to
 * true. Clearing them is left to handleUpdateFailure.
 */
fun handleViewState(
    onUpdateSuccess: () -> Unit,
    updateProgressValue: (Float) -> Unit,
    updateIsUpdatingState: (Boolean) -> Unit,
    updateFinishUpdate: (Boolean) -> Unit,
    result: ViewModelResult.Success<KeypadUpdatingViewModel.ViewState>
) {
    when (val viewState = result.value) {
        is KeypadUpdatingViewModel.ViewState.Downloading -> updateProgressValue(viewState.progress.toFloat())
        is KeypadUpdatingViewModel.ViewState.Updating -> updateIsUpdatingState(true)
        is KeypadUpdatingViewModel.ViewState.Finishing -> updateFinishUpdate(true)
        is KeypadUpdatingViewModel.ViewState.UpdateSuccess -> onUpdateSuccess()
    }
}

/**
 * Indeterminate layout for the install phase: the spinner sits in the scaffold's bottom bar, while
 * the product image and message fill the body. isFinishingUpdate picks both the message and the
 * spinner label.
 */
@Composable
fun ProgressContent(imageUrl: String, isFinishingUpdate: Boolean) {
    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Scaffold(
                topBar = {},
                bottomBar = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        PelneTroProgressSpinner(
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(top = MainTheme.dimens.spacing20)
                                .padding(horizontal = MainTheme.dimens.spacing16)
                                .padding(bottom = MainTheme.dimens.spacing20),
                            label = stringResource(id = getSpinnerLabelRes(isFinishingUpdate))
                        )
                    }
                }
            ) { innerPadding ->
                Column(
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ProductImage(
                        Modifier.align(Alignment.CenterHorizontally),
                        imageUrl
                    )
                    PelneTroParagraphSmallText(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = MainTheme.dimens.spacing20)
                            .padding(horizontal = MainTheme.dimens.spacing16)
                            .padding(bottom = MainTheme.dimens.spacing20),
                        text = stringResource(id = getMessageRes(isFinishingUpdate)),
                        textAlign = TextAlign.Start
                    )
                }
            }
        }
    }
}

/**
 * Determinate layout for the download phase, with fixed title and message strings and the current
 * progress.
 */
@Composable
fun ProgressBarContent(imageUrl: String, progressValue: Float) {
    ProgressBarScreen(
        title = stringResource(id = R.string.kp_system_profile_title),
        progressMessage = stringResource(id = R.string.base_update_keypad_title),
        subtitle = stringResource(id = R.string.base_update_keypad_message),
        progress = progressValue,
        imageUrl = imageUrl
    )
}

/**
 * Message under the product image: the finishing text once Finishing has arrived, otherwise the
 * updating text.
 */
@StringRes
private fun getMessageRes(isFinishingUpdate: Boolean) = if (isFinishingUpdate) {
    R.string.base_finishing_keypad_message
} else {
    R.string.base_update_keypad_message
}

/**
 * Spinner label, chosen by the same flag as getMessageRes.
 */
@StringRes
private fun getSpinnerLabelRes(isFinishingUpdate: Boolean) = if (isFinishingUpdate) {
    R.string.base_finishing_keypad_title
} else {
    R.string.base_updating_keypad_title
}

/**
 * The error is hidden before the reset, so a later onAnimatedEnd sees it as not shown and may
 * start the update again.
 */
private fun onTryAgain(
    updateErrorIsShown: (Boolean) -> Unit,
    resetKeypadUpdate: () -> Unit
) {
    updateErrorIsShown(false)
    resetKeypadUpdate()
}

/**
 * Starts a new attempt only when the passed flag says no error is shown; while the error is still
 * visible, the call does nothing.
 */
private fun onRetry(
    errorIsShown: Boolean,
    updateFirmware: () -> Unit
) {
    if (!errorIsShown) {
        updateFirmware()
    }
}
