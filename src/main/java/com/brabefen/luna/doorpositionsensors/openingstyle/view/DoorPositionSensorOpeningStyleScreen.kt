/*
 * Renders the door position sensor opening-style flow from the view model's UI state. It shows a
 * picker, a hand-off to calibration, a success screen or an error screen. The outer composable
 * collects uiState and picks a branch by viewState. The picker passes checkbox and save taps to
 * the view model and reads back the chosen style, the save button's enabled flag and the spinner
 * flag as plain parameters. The calibration and success branches both use
 * viewModel.doorPositionSensorSerialNumber to address the same sensor.
 */
package com.brabefen.luna.doorpositionsensors.openingstyle.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.calibration.DoorPositionSensorCalibrationActivity
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModelFactory
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.openingstyle.viewmodel.DoorPositionSensorOpeningStyleViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.listItem.PelneTroCheckboxItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import java.util.Locale

/**
 * Entry composable for the flow. It holds no state of its own: every branch is chosen from the
 * latest uiState, and the two callbacks let the host close the screen or report completion.
 */
@Composable
fun DoorPositionSensorOpeningStyleScreen(
    viewModel: DoorPositionSensorOpeningStyleViewModel,
    onFinishActivity: () -> Unit,
    onSuccess: () -> Unit,
) {
    // collectAsState turns the view model's flow into Compose state, so every new emission
    // recomposes this function and may switch to another branch below.
    val uiState by viewModel.uiState.collectAsState()
    when (uiState.viewState) {
        DoorPositionSensorOpeningStyleViewModel.ViewState.ChangeOpeningStyle -> {
            DoorPositionSensorChangeOpeningStyleScreen(
                viewModel = viewModel,
                onFinishActivity = onFinishActivity,
                openingStyle = uiState.openingStyle,
                enableSaveButton = uiState.enableSaveButton,
                showSpinner = uiState.showSpinner,
            )
        }

        DoorPositionSensorOpeningStyleViewModel.ViewState.Calibration -> {
            // Hand over to the calibration activity and close this one
            val context = LocalContext.current
            // Keyed on Unit, this effect starts once while the Calibration branch stays in
            // composition, so recompositions do not launch the calibration activity again. The
            // intent marks the hand-off as coming from the opening-style screen.
            LaunchedEffect(Unit) {
                val calibrationIntent = DoorPositionSensorCalibrationActivity.createIntent(
                    context = context,
                    doorPositionSensorSerialNumber = viewModel.doorPositionSensorSerialNumber,
                    isFromOpeningStyle = true,
                )
                context.startActivity(calibrationIntent)
            }
            // This call sits in composition, not in the effect, so it runs during composition,
            // before the effect's startActivity, and again on each recomposition of this branch.
            onFinishActivity()
        }

        DoorPositionSensorOpeningStyleViewModel.ViewState.Success -> {
            // The creationCallback hands the serial number to the assisted factory, so the success
            // screen's view model is built for the same sensor as this flow. Hilt scopes it to the
            // nearest ViewModelStoreOwner.
            val doorPositionSensorViewModel: DoorPositionSensorViewModel = hiltViewModel(
                creationCallback = { factory: DoorPositionSensorViewModelFactory ->
                    factory.create(viewModel.doorPositionSensorSerialNumber)
                }
            )
            // The success screen gets its text from string resources here, and onSuccess is
            // forwarded unchanged so the host decides what happens after confirmation.
            DoorPositionSensorOpeningStyleSuccessScreen(
                doorPositionSensorViewModel = doorPositionSensorViewModel,
                onSuccess = onSuccess,
                useAlternateButton = true,
                title = stringResource(id = R.string.door_position_sensor_opening_style_success_title),
                infoMessage = stringResource(id = R.string.door_position_sensor_opening_style_success_description),
            )
        }

        DoorPositionSensorOpeningStyleViewModel.ViewState.Error -> {
            // The secondary action leaves the flow through onFinishActivity. The primary action
            // stays on this screen and asks the view model to retry with onTryAgain.
            ErrorScreen(
                message = stringResource(id = R.string.door_position_sensor_opening_style_failure_title),
                actionButtonText = stringResource(id = R.string.error_modal_secondary_button_title),
                primaryButtonText = stringResource(id = R.string.door_position_sensor_opening_style_failure_cta),
                onSecondaryButtonClick = {
                    onFinishActivity()
                },
                onPrimaryButtonClick = {
                    viewModel.onTryAgain()
                },
            )
        }
    }
}

/**
 * Stateless picker for the opening style. The checked option, the save button's enabled flag and
 * the spinner are all supplied by the caller. User actions go straight to the view model, and
 * their effects show up only when the caller passes a new uiState back in.
 */
@Composable
fun DoorPositionSensorChangeOpeningStyleScreen(
    viewModel: DoorPositionSensorOpeningStyleViewModel,
    onFinishActivity: () -> Unit,
    openingStyle: DoorPositionSensorMode,
    enableSaveButton: Boolean,
    showSpinner: Boolean,
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        stringResource(id = R.string.door_position_sensor_opening_style_title),
                        Icons.ARROW_LEFT.resId,
                        onNavigationIconClick = onFinishActivity,
                    )
                },
            ) { paddingValues ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(paddingValues)
                            .padding(horizontal = MainTheme.dimens.spacing16),
                    ) {
                        Column(modifier = Modifier) {
                            // The option that matches openingStyle is drawn checked with no
                            // onCheckedChange, so tapping it does nothing. The unchecked option
                            // stores its mode first and then recomputes the save button's enabled
                            // flag.
                            if (openingStyle == DoorPositionSensorMode.TILT) {
                                PelneTroCheckboxItem(
                                    text = stringResource(id = R.string.door_position_sensor_opening_style_tilt)
                                        .capitalizeFirst(),
                                    checkboxState = CheckboxState.CHECKED,
                                )
                            } else {
                                PelneTroCheckboxItem(
                                    text = stringResource(id = R.string.door_position_sensor_opening_style_tilt)
                                        .capitalizeFirst(),
                                    checkboxState = CheckboxState.UNCHECKED,
                                    onCheckedChange = { _: CheckboxState ->
                                        viewModel.updateOpeningModeState(DoorPositionSensorMode.TILT)
                                        viewModel.updateEnableSaveButton()
                                    },
                                )
                            }
                            // Same pattern for MAGNET. The two checks are independent, so if
                            // openingStyle is neither TILT nor MAGNET, both options appear
                            // unchecked and both stay tappable.
                            if (openingStyle == DoorPositionSensorMode.MAGNET) {
                                PelneTroCheckboxItem(
                                    text = stringResource(id = R.string.door_position_sensor_opening_style_magnet)
                                        .capitalizeFirst(),
                                    checkboxState = CheckboxState.CHECKED,
                                )
                            } else {
                                PelneTroCheckboxItem(
                                    text = stringResource(id = R.string.door_position_sensor_opening_style_magnet)
                                        .capitalizeFirst(),
                                    checkboxState = CheckboxState.UNCHECKED,
                                    onCheckedChange = { _: CheckboxState ->
                                        viewModel.updateOpeningModeState(DoorPositionSensorMode.MAGNET)
                                        viewModel.updateEnableSaveButton()
                                    },
                                )
                            }
                        }
                        // fillMaxHeight gives the ConstraintLayout the rest of the column's
                        // height. Linking the dock's bottom to the parent's bottom then pins the
                        // save button to the bottom of the screen instead of directly under the
                        // options.
                        ConstraintLayout(modifier = Modifier.fillMaxHeight()) {
                            val buttonDock = createRef()
                            PelneTroButtonDock(
                                modifier = Modifier.constrainAs(buttonDock) {
                                    bottom.linkTo(parent.bottom)
                                },
                            ) {
                                // Saving is possible only while enableSaveButton is true. The
                                // click passes true to updateDoorPositionSensorMode, and the
                                // result reaches this screen through a later uiState.
                                PelneTroPrimaryButton(
                                    text = stringResource(id = R.string.door_position_sensor_opening_style_save),
                                    enabled = enableSaveButton,
                                    onClick = {
                                        viewModel.updateDoorPositionSensorMode(true)
                                    },
                                )
                            }
                        }
                    }
                    // The spinner is the last child of the centred Box, so it draws over the
                    // options and the button dock while showSpinner is true.
                    if (showSpinner) {
                        PelneTroProgressSpinnerModal(stringResource(id = R.string.loading))
                    }
                }
            }
        }
    }
}

// Upper-cases the first character using the default locale
private fun String.capitalizeFirst(): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
