/*
 * Runs the lock-calibration flow on screen: it turns the view model's calibrate state into moves
 * between four named routes, and turns one-off dialog events into local flags that show alerts.
 * Each new calibrate state from uiState starts an effect that calls navigate, and the NavHost then
 * draws the matching screen, whose callbacks go back to the view model or to the caller's
 * handlers. Dialog events from errorDialogState either call a handler directly or set a remembered
 * boolean. The if-blocks at the end read these booleans to draw alerts whose buttons clear the
 * flag and hand off to the retry, quit, guide or cancel handlers. Routes and alerts read uiState
 * at click time for the house and lock ids passed to those handlers.
 */
package com.brabefen.luna.ui.settings.calibration.reskin.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.settings.calibration.reskin.LockCalibrationReskinnedViewModel
import com.brabefen.luna.ui.settings.calibration.reskin.state.CalibrateState
import com.brabefen.luna.ui.settings.calibration.reskin.state.DialogState
import com.brabefen.luna.utils.collectOnLifecycle
import com.pelnetro.design.composables.alerts.PelneTroAlert

@Composable
fun LockCalibrationNavHost(
    viewModel: LockCalibrationReskinnedViewModel,
    onGoToInstallationInstruction: () -> Unit,
    finish: () -> Unit,
    showToastError: () -> Unit,
    handleCompleteCalibration: (String) -> Unit,
    handleQuitCalibration: (String, String) -> Unit,
    handleRetryCalibration: () -> Unit,
    handleViewInstallationGuide: () -> Unit,
    handleCancelCalibration: () -> Unit
) {
    // The effect below and the NavHost must share this one remembered controller; a new controller
    // would drop the back stack and return to INITIALIZING.
    val navController = rememberNavController()

    // The State object is kept, not its value, so lambdas that read uiState.value at click time
    // see the latest lock and house ids rather than those captured at composition.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()

    // These six flags outlive recomposition but not this composable leaving composition; events or
    // screen callbacks set one to true, and alert buttons set it back to false, which hides that
    // alert.
    var finishCalibrationDialogShown by remember { mutableStateOf(false) }
    var magErrorDialogShown by remember { mutableStateOf(false) }
    var failedDialogShown by remember { mutableStateOf(false) }
    var defaultErrorDialogShown by remember { mutableStateOf(false) }
    var unlatchErrorDialogShown by remember { mutableStateOf(false) }
    var extentsErrorDialogShown by remember { mutableStateOf(false) }

    // Not every event sets a flag: FinishCalibrationProcess calls finish and ShowToastError calls
    // showToastError at once. Every other branch only sets its flag, so the alert appears on the
    // next recomposition.
    viewModel.errorDialogState.collectOnLifecycle { dialogState ->
        when(dialogState) {
            is DialogState.FinishCalibrationProcess -> {
                // This branch matches by type with is, so any instance of FinishCalibrationProcess
                // ends the flow; the other branches compare against single values.
                finish()
            }
            DialogState.ShowCalibrationDefaultErrorDialog -> {
                defaultErrorDialogShown = true
            }
            DialogState.ShowCalibrationFailedDialog -> {
                failedDialogShown = true
            }
            DialogState.ShowCalibrationMagErrorDialog -> {
                magErrorDialogShown = true
            }
            DialogState.ShowToastError -> {
                showToastError()
            }
            DialogState.ShowExtentsCalibrationErrorDialog -> {
                extentsErrorDialogShown = true
            }
            DialogState.ShowUnlatchCalibrationErrorDialog -> {
                unlatchErrorDialogShown = true
            }
        }
    }

    // Read outside the effect so it can key it: the effect restarts only when this value stops
    // being equal to the last one, so an equal state emitted again does not navigate again.
    val calibrateState = uiState.value.calibrateState

    LaunchedEffect(calibrateState) {
        // States that are not listed fall to else and leave the current route as it is.
        when (uiState.value.calibrateState) {
            is CalibrateState.ReadyForCalibrating,
            is CalibrateState.TurnClockWiseMax,
            is CalibrateState.ResetZeroReferenceAngle,
            is CalibrateState.SetUnlatchedAngle,
            is CalibrateState.FlipupHandle,
            is CalibrateState.TurnCounterClockwiseMax,
            is CalibrateState.CalibrationClosedLocked,
            is CalibrateState.CalibrationClosedUnlocked,
            is CalibrateState.CalibrationWideOpenUnlocked,
            is CalibrateState.CalibrationAjarUnlocked,
            is CalibrateState.CalibrationClosed,
            is CalibrateState.SetHandlePositionOpened,
            is CalibrateState.SetHandlePositionClosed -> {
                // Thirteen steps share one route. Each step change calls navigate again, for
                // example TurnClockWiseMax then ResetZeroReferenceAngle, and the screen gets the
                // current calibrateState so it can draw that step.
                navController.navigate("INSTALLATION")
            }
            is CalibrateState.CalibrationDoorSenseStart -> {
                navController.navigate("CONFIRM")
            }
            is CalibrateState.AutoMagnetometerCalibration -> {
                navController.navigate("CALIBRATING")
            }
            is CalibrateState.CalibrationComplete -> {
                navController.navigate("COMPLETED")
            }
            else -> {
                //NOP
            }
        }
    }

    // The flow starts on an empty route and stays there until the effect above gets a state it
    // maps to a route.
    NavHost(
        navController = navController,
        startDestination = "INITIALIZING"
    ) {
        defaultTransitionComposable("INITIALIZING") {
        }
        defaultTransitionComposable("INSTALLATION") {
            // An empty handler takes the system back press, so on this route the user can leave
            // only through the screen's own quit or continue actions.
            BackHandler {}
            val calibrationAssetsModel = uiState.value.calibrationAssetsModel
            // Arguments go in by position, so their order must match the screen's parameters; the
            // instruction text falls back to an empty string and the image may be null until
            // assets load.
            CalibrationInstallationScreen(
                viewModel,
                uiState.value.calibrateState,
                stringResource(2132083517),
                calibrationAssetsModel?.instructionText ?: "",
                calibrationAssetsModel?.image,
                stringResource(2132083860),
                {
                    // Only onboarding type -1 completes right away; any other asks before quitting
                    if (viewModel.onboardingType != -1) {
                        // Sets the flag instead of quitting at once; the quit alert below then
                        // asks for confirmation before handleQuitCalibration runs.
                        finishCalibrationDialogShown = true
                    } else {
                        handleCompleteCalibration(uiState.value.lockId)
                    }
                },
                { viewModel.onContinue() }
            )
        }
        defaultTransitionComposable("CONFIRM") {
            BackHandler {}
            val calibrationAssetsModel = uiState.value.calibrationAssetsModel
            CalibrationGuidelineScreen(
                viewModel,
                calibrationAssetsModel,
                {
                    if (viewModel.onboardingType != -1) {
                        finishCalibrationDialogShown = true
                    } else {
                        handleCompleteCalibration(uiState.value.lockId)
                    }
                },
                { onGoToInstallationInstruction() },
                { viewModel.onContinue() }
            )
        }
        defaultTransitionComposable("CALIBRATING") {
            BackHandler {}
            val calibrationAssetsModel = uiState.value.calibrationAssetsModel
            val image = calibrationAssetsModel?.image
            // With no image yet, this route draws nothing; the progress screen appears only once
            // the assets model holds an image.
            if (image != null) {
                ProgressScreen(
                    stringResource(2132083517),
                    stringResource(2132083504),
                    productImageUrl = image,
                    contentScale = ContentScale.Crop
                )
            }
        }
        defaultTransitionComposable("COMPLETED") {
            // Unlike the other routes this one has no BackHandler. Its last callback calls
            // handleCompleteCalibration whatever the onboarding type, while the first one asks
            // first unless the type is -1.
            CalibrationCompletedScreen(
                viewModel.onboardingType,
                uiState.value.calibrationAssetsModel,
                {
                    if (viewModel.onboardingType != -1) {
                        finishCalibrationDialogShown = true
                    } else {
                        handleCompleteCalibration(uiState.value.lockId)
                    }
                },
                { handleCompleteCalibration(uiState.value.lockId) }
            )
        }

    }

    // The alerts come after the NavHost, so they draw over the current route. The flags are
    // independent, so more than one alert can be composed at once.
    if (finishCalibrationDialogShown) {
        val negativeBtnText = stringResource(R.string.cancel)
        val positiveBtnText = stringResource(R.string.ok)
        val title = stringResource(R.string.settings_lock_calibration_quit_title)
        val message = stringResource(R.string.settings_lock_calibration_quit_messsage)
        // Cancel only hides the alert. OK hides it and then quits with the house and lock ids read
        // at that moment.
        PelneTroAlert(
            title = title,
            description = message,
            negativeBtnText = negativeBtnText,
            positiveBtnText = positiveBtnText,
            onSecondaryClick = {
                finishCalibrationDialogShown = false
            },
            onPositiveBtnClickListener = {
                finishCalibrationDialogShown = false
                handleQuitCalibration(uiState.value.houseId, uiState.value.lockId)
            }
        )
    }

    // Shown after a magnetometer failure event: the positive button retries, and the secondary
    // button opens the installation guide. Both clear the flag first.
    if(magErrorDialogShown) {
        val title = stringResource(R.string.settings_calibration_error_title)
        val message = stringResource(R.string.settings_calibration_auto_magnetometer_failure_msg)
        val positiveBtnText = stringResource(R.string.retry)
        val negativeBtnText = stringResource(R.string.learn_more)
        PelneTroAlert(
            title = title,
            description = message,
            positiveBtnText = positiveBtnText,
            secondaryBtnText = negativeBtnText,
            onPositiveBtnClickListener = {
                magErrorDialogShown = false
                handleRetryCalibration()
            },
            onSecondaryBtnClickListener = {
                magErrorDialogShown = false
                handleViewInstallationGuide()
            }
        )
    }

    // Both buttons clear the flag before handing off: the positive one calls
    // handleRetryCalibration, and the secondary one quits with the current house and lock ids.
    if (extentsErrorDialogShown) {
        val title = stringResource(R.string.settings_calibration_error_title)
        val message = stringResource(R.string.settings_calibration_extents_failure_msg)
        val positiveBtnText = stringResource(R.string.shake_support)
        val negativeBtnText = stringResource(R.string.ok)
        PelneTroAlert(
            title = title,
            description = message,
            positiveBtnText = positiveBtnText,
            secondaryBtnText = negativeBtnText,
            onPositiveBtnClickListener = {
                extentsErrorDialogShown = false
                handleRetryCalibration()
            },
            onSecondaryBtnClickListener = {
                extentsErrorDialogShown = false
                handleQuitCalibration(uiState.value.houseId, uiState.value.lockId)
            }
        )
    }

    // Same button wiring as the extents alert, but with the unlatched-failure message.
    if (unlatchErrorDialogShown) {
        val title = stringResource(R.string.settings_calibration_error_title)
        val message = stringResource(R.string.settings_calibration_unlatched_failure_msg)
        val positiveBtnText = stringResource(R.string.shake_support)
        val negativeBtnText = stringResource(R.string.ok)
        PelneTroAlert(
            title = title,
            description = message,
            positiveBtnText = positiveBtnText,
            secondaryBtnText = negativeBtnText,
            onPositiveBtnClickListener = {
                unlatchErrorDialogShown = false
                handleRetryCalibration()
            },
            onSecondaryBtnClickListener = {
                unlatchErrorDialogShown = false
                handleQuitCalibration(uiState.value.houseId, uiState.value.lockId)
            }
        )
    }

    // Unlike the other alerts, its single button does not clear failedDialogShown, so the alert
    // stays composed after the click unless this composable leaves composition.
    if (failedDialogShown) {
        val title = stringResource(R.string.something_went_wrong)
        val message = stringResource(R.string.settings_calibration_error_title)
        val negativeBtnText = stringResource(2132086504)
        PelneTroAlert(
            title = title,
            description = message,
            positiveBtnText = negativeBtnText,
            onPositiveBtnClickListener = {
                handleCancelCalibration()
            }
        )
    }

    // The positive button retries and the secondary one quits, each after clearing the flag. A
    // later event that sets the flag again brings the alert back.
    if (defaultErrorDialogShown) {
        // This call sits in an effect, so it runs once each time this alert enters composition
        // rather than on every recomposition.
        LaunchedEffect(Unit) { viewModel.logCalibrationStatusKibana(false) }

        val title = stringResource(R.string.settings_calibration_error_title)
        val message = stringResource(R.string.settings_calibration_autodrive_failure_msg)
        val positiveBtnText = stringResource(R.string.shake_support)
        val negativeBtnText = stringResource(2132083509)
        PelneTroAlert(
            title = title,
            description = message,
            positiveBtnText = positiveBtnText,
            secondaryBtnText = negativeBtnText,
            onPositiveBtnClickListener = {
                defaultErrorDialogShown = false
                handleRetryCalibration()
            },
            onSecondaryBtnClickListener = {
                defaultErrorDialogShown = false
                handleQuitCalibration(uiState.value.houseId, uiState.value.lockId)
            }
        )
    }

}
