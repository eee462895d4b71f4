/*
 * Shows a screen where the user types a name for a new location, checks the name through a view
 * model on every edit, and creates the location on submit. SetHouseIdForViewModel runs first and
 * passes the house id selected in the hub view model on to this screen's view model. The screen
 * then watches that view model's result states and sets local remembered flags. Those flags choose
 * the hint text and are handed to CreateLocationScreen, whose callbacks update the same flags. A
 * created location is written into the previous back stack entry under "device_location", and then
 * the screen pops.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.universal.location.CreateLocationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.SetCustomLocationError
import com.brabefen.luna.windowactuators.setup.viewmodel.WASetupCreateLocationViewModel
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One logger with a fixed name, shared by both composables below.
 */
private val logger: Logger = LoggerFactory.getLogger("WASetupCreateLocationScreen")

@Composable
fun WASetupCreateLocationScreen(activityViewModel: WindowActuatorSetupHubViewModel, navController: NavController = rememberNavController(),  onQuitSetup: () -> Unit) {
    // Comes from Hilt, so recomposition reuses the same instance and its state flow is not reset.
    val viewModel = hiltViewModel<WASetupCreateLocationViewModel>()

    // Called on every composition, but its effects start the house id request only once.
    SetHouseIdForViewModel(activityViewModel, viewModel)

    val viewState by viewModel.viewState.collectAsState()
    val showQuitDialog = remember { mutableStateOf(false) }
    val showErrorScreen = remember { mutableStateOf(false) }
    val processing = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val newLocationName = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val buttonInteractionSource = remember { MutableInteractionSource() }
    val isFocusRequested = remember { mutableStateOf(false) }
    val showDuplicateError = remember { mutableStateOf(false) }

    // The name is checked for emptiness first, so an empty field never shows the duplicate
    // warning. Example: empty and focused gives ltm; empty and unfocused gives entry; "Kitchen"
    // with the duplicate flag set gives warning_length; otherwise ltm. derivedStateOf recomputes
    // only when one of the three flags it reads changes.
    val displayMessageResId by remember {
        derivedStateOf {
            when {
                newLocationName.value.isEmpty() -> {
                    if (isFocusRequested.value) {
                        R.string.setup_create_location_ltm
                    } else {
                        R.string.setup_create_location_entry
                    }
                }
                showDuplicateError.value -> R.string.setup_create_location_warning_length
                else -> R.string.setup_create_location_ltm
            }
        }
    }

    // While the field has focus, back only drops focus. Without focus, a name with any non-blank
    // text opens the back dialog. A blank name such as "   " pops straight away with no prompt.
    fun handleSubmit(isFocused: Boolean) {
        if (isFocused) {
            focusManager.clearFocus() // This is change in control bar not Back button/Done in keyboard
        } else {
            if (newLocationName.value.isNotBlank()) {
                showErrorScreen.value = true
            } else {
                navController.popBackStack()
            }
        }
    }

    // Catches system back and passes it the current focus state, so the first back press only
    // closes editing.
    BackHandler {
        handleSubmit(isFocusRequested.value)
    }

    // Keyed on the state object, so this runs again only when the view model emits a different
    // value.
    LaunchedEffect(key1 = viewState) {
        when (val result = viewState) {
            is ViewModelResult.Processing -> {
                with(result) {
                    when (tag) {
                        "set_custom_device_location" -> {
                            logger.debug("Processing create custom location")
                        }
                        else -> { logger.warn("viewState processing with no tag in WACreateCustomLocationScreen") }
                    }
                }
            }

            is ViewModelResult.Success -> {
                with(result) {
                    // The safe calls skip handing the location back when there is no previous
                    // entry, but the pop still runs.
                    if (value is WASetupCreateLocationViewModel.ViewState.CustomLocationSelected) {
                        isLoading.value = false
                        // Hand the created location back to the previous screen
                        navController.previousBackStackEntry?.savedStateHandle?.set(
                            "device_location",
                            UniversalDeviceLocation(value.locationId, value.locationName)
                        )
                        navController.popBackStack()
                    } else if (value is WASetupCreateLocationViewModel.ViewState.LocationVerified) {
                        isLoading.value = false
                        // A verified name clears any earlier duplicate warning.
                        showDuplicateError.value = false
                    } else {
                        logger.warn("viewState success with no data in WACreateCustomLocationScreen")
                    }
                }
            }
            is ViewModelResult.Failure -> {
                val error = result.error
                logger.error("view model fail $error")
                // Every failure resets both flags first, so only a DuplicateError leaves the
                // warning showing. Causes other than duplicate or length set processing, which the
                // error page's retry and close callbacks clear again.
                isLoading.value = true
                showDuplicateError.value = false
                when (result.cause) {
                    is SetCustomLocationError.DuplicateError -> {
                        showDuplicateError.value = true
                    }
                    is SetCustomLocationError.LengthError -> {
                        logger.error("SetCustomLocationError.LengthError")
                    }
                    else -> {
                        processing.value = true
                    }
                }
            }
        }
    }

    // onNameChanged and onClickTrailing both ask the view model to verify the new value, so the
    // duplicate state follows each edit. Retry clears processing before it calls createNewLocation
    // again with the current name.
    CreateLocationScreen(nameValue = newLocationName.value,
        hint = stringResource(displayMessageResId),
        isNameEnabled = isLoading.value,
        isLoading = processing.value,
        isProcessing = showQuitDialog.value,
        showBackDialog = showErrorScreen.value,
        40,
        onQuitDialogClickQuit = onQuitSetup,
        onQuitDialogClickCancel = { showQuitDialog.value = false },
        onBackDialogClickExit = { navController.popBackStack() },
        onBackDialogClickCancel = { showErrorScreen.value = false },
        onErrorPageClickRetry = {
            processing.value = false
            viewModel.createNewLocation(newLocationName.value)
        },
        onErrorPageClickClose = { processing.value = false },
        handleBack = {
            // For UX entering blank space or nothing then done
            handleSubmit(false)
        },
        handleQuit = { showQuitDialog.value = true },
        onNameChanged = {
            newLocationName.value = it
            viewModel.verifyLocationName(newLocationName.value)
        },
        onClickTrailing = {
            newLocationName.value = ""
            viewModel.verifyLocationName(newLocationName.value)
        },
        onCreateLocation = {
            isLoading.value = false
            focusManager.clearFocus()
            viewModel.createNewLocation(newLocationName.value)
        },
        interactionSource = buttonInteractionSource,
        onFocusChanged = { isFocusRequested.value = it }
    )
}

/**
 * Reads the house id from the hub view model and passes it to the screen view model. Only a
 * success carrying SelectedHouseId calls setHouseId. Other success types and failures are only
 * logged.
 */
@Composable
fun SetHouseIdForViewModel(activityViewModel: WindowActuatorSetupHubViewModel, viewModel: WASetupCreateLocationViewModel){
    // Retrieve the selected houseId.
    val houseIdViewState by activityViewModel.viewState.collectAsState()

    // Kick off the data retrieval
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it asks once each time this enters composition, not on every
        // recomposition.
        activityViewModel.getSelectedHouseId()
    }

    // Restarts whenever the hub emits a new state, so a later selection is also forwarded to
    // setHouseId.
    LaunchedEffect(key1 = houseIdViewState) {
        when (val result = houseIdViewState) {
            is ViewModelResult.Processing -> logger.debug("Processing")

            is ViewModelResult.Success -> {
                with(result) {
                    when (value) {
                        is WindowActuatorSetupHubViewModel.ViewState.SelectedHouseId -> viewModel.setHouseId(
                            value.selectedHouseId
                        )
                        else -> logger.debug("Types that do not need to be processed")
                    }
                }
            }

            is ViewModelResult.Failure -> {
                val error = result.error
                logger.error("view model fail $error")
            }
        }
    }
}
