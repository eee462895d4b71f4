/*
 * Composable screen for naming a new house during window actuator setup. It collects the view
 * model's result state, and a LaunchedEffect routes each Processing, Success or Failure to a
 * handler. Each handler sets local MutableState flags, and those flags drive the shared
 * CreateHouseScreen: the hint, the error state, the save button, the dialogs and the error page.
 * On first composition checkHouse is called, and a user without a house gets the name field
 * prefilled and verified. A created house has its id and name stored in the activity view model
 * before navigation to DEVICE_LOCATION, and leaving composition calls reset on the view model.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.common.universal.setup.CreateHouseScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.model.setup.CreateHouseError
import com.brabefen.luna.windowactuators.setup.viewmodel.WASetupCreateHouseViewModel
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Module-level logger shared by every handler below.
 */
private val log: Logger = LoggerFactory.getLogger("WASetupCreateHouseScreen")

@Composable
fun WASetupCreateHouseScreen(
    activityViewModel: WindowActuatorSetupHubViewModel,
    navController: NavController = rememberNavController(),
    showBackBtn: Boolean = false,
    onQuitSetup: () -> Unit
) {
    // hiltViewModel() ties this view model to the current ViewModelStoreOwner, so it outlives
    // recomposition and keeps its state across it.
    val viewModel: WASetupCreateHouseViewModel = hiltViewModel()

    // Each new value here restarts the LaunchedEffect keyed on it further down.
    val viewState = viewModel.viewState.collectAsState()
    val originalTitle = stringResource(R.string.WAS_createHouse_enterAHouseName)
    val errorTitle = stringResource(R.string.WAS_createHouse_errorTooLong)
    // Despite the name, this holds the hint text shown in the field, and it swaps between
    // originalTitle and errorTitle.
    val houseName = remember { mutableStateOf(originalTitle) }
    val hasError = remember { mutableStateOf(false) }

    val invitationTitle = originalTitle()

    // rememberSaveable keeps the typed name across configuration changes, while the flags below
    // use plain remember and start again from their initial values.
    val inputText: MutableState<String> = rememberSaveable {
        mutableStateOf("")
    }

    val localFocusManager = LocalFocusManager.current

    val interactionSource = remember { MutableInteractionSource() }
    // Read by handleBack, so the first back press only dismisses the keyboard focus.
    val isFocused = interactionSource.collectIsFocusedAsState()

    val showNetworkWarning = remember { mutableStateOf(false) }
    val showQuitDialog = remember { mutableStateOf(false) }
    val confirmToSkipCreationInProgress = remember { mutableStateOf(false) }
    // True while the error page is shown after a NetworkError; retry and close both clear it.
    val awaitNavigation = remember { mutableStateOf(false) }
    // Enables the save button; verification success sets it and a length error clears it.
    val hasHouseButton = remember { mutableStateOf(true) }

    // Order matters: focus is cleared before any navigation, and typed text triggers the
    // confirmation dialog instead of an immediate pop.
    fun handleBack() {
        if (isFocused.value) {
            localFocusManager.clearFocus()
        } else {
            if (showBackBtn) {
                // Whitespace-only input counts as empty, so the screen pops without asking.
                if (inputText.value.isNullOrBlank()) {
                    navController.popBackStack()
                } else {
                    // ask before dropping the typed name
                    confirmToSkipCreationInProgress.value = true
                }
            } else {
                log.warn("handleBack no action at WASetupCreateHouseScreen")
            }
        }
    }

    fun handleQuit() {
        showQuitDialog.value = true
    }

    // Routes the system back gesture through the same logic as the on-screen back icon.
    BackHandler(onBack = { handleBack() })

    fun handleSuccess(result: ViewModelResult.Success<WASetupCreateHouseViewModel.ViewState>) {
        when (val viewState = result.value) {
            is WASetupCreateHouseViewModel.ViewState.CreateHouseData -> {
                // pass house Id and name to main activity
                showNetworkWarning.value = false
                // Flags are reset before navigating so the screen shows no leftover dialog or
                // error state.
                houseName.value = originalTitle
                hasHouseButton.value = false
                hasError.value = false

                activityViewModel.setSelectedHouseId(viewState.houseId)
                activityViewModel.setSelectedHouseName(viewState.houseName)
                navController.navigate("DEVICE_LOCATION")
            }
            is WASetupCreateHouseViewModel.ViewState.HasHouse -> {
                // Create House Default name
                if (!viewState.hasHouse) {
                    // A user with no house gets the title prefilled, and verification runs at once
                    // so the hint and save button match the prefilled text.
                    inputText.value = invitationTitle
                    viewModel.verifyHouseName(inputText.value)
                } else {
                    log.warn("user has house, leave it as is")
                }
            }
            is WASetupCreateHouseViewModel.ViewState.HouseNameVerified -> {
                // A verified name restores the normal hint and re-enables save.
                houseName.value = originalTitle
                hasError.value = false
                hasHouseButton.value = true
            }
            else -> {
                log.warn("viewState success with no data in WASetupCreateHouseScreen")
            }
        }
    }

    fun handleFailure(result: ViewModelResult.Failure<*>) {
        // The hint is reset first, so any failure other than LengthError leaves the default hint
        // showing.
        houseName.value = originalTitle
        when (result.cause) {
            is CreateHouseError.LengthError -> {
                showNetworkWarning.value = false
                // For example, a failure caused by LengthError swaps the hint to errorTitle, marks
                // the field in error and disables save until a later verification succeeds.
                houseName.value = errorTitle
                hasError.value = true
                hasHouseButton.value = false
                log.warn("viewState failure with LengthError in WASetupCreateHouseScreen")
            }
            is CreateHouseError.NetworkError -> {
                showNetworkWarning.value = false
                // Shows the error page; its retry button calls createHouse again with the current
                // input.
                awaitNavigation.value = true
                log.warn("viewState failure with NetworkError in WASetupCreateHouseScreen")
            }
            else -> {
                log.warn("viewState failure with no type in WASetupCreateHouseScreen")
            }
        }
    }

    fun handleProcessing(result: ViewModelResult.Processing<WASetupCreateHouseViewModel.ViewState>) {
        when (result.tag) {
            "create_house" -> {
                log.warn("viewState processing with CREATE_HOUSE in WASetupCreateHouseScreen")
                showNetworkWarning.value = true
            }
            else -> {
                log.warn("viewState processing with no value in WASetupCreateHouseScreen")
            }
        }
    }

    // Keyed on the result, so the handlers run once for each distinct value, while a value equal
    // to the previous one doesn't restart the effect.
    LaunchedEffect(viewState.value) {
        when (val result = viewState.value) {
            is ViewModelResult.Processing -> handleProcessing(result)
            is ViewModelResult.Success -> handleSuccess(result)
            is ViewModelResult.Failure -> handleFailure(result)
        }
    }

    // The Unit key runs this once each time the screen enters composition.
    LaunchedEffect(Unit) {
        viewModel.checkHouse()
    }

    // Icons are mutually exclusive: the back icon shows when showBackBtn is true and the quit icon
    // shows otherwise.
    CreateHouseScreen(
        handleBack = ::handleBack,
        handleQuit = ::handleQuit,

        showQuitDialog = showQuitDialog.value,
        showBackIcon = showBackBtn,
        showQuitIcon = showBackBtn.not(),

        nameValue = inputText.value,
        hint = houseName.value,
        onNameChanged = {
            inputText.value = it
            viewModel.verifyHouseName(inputText.value)
        },
        onClickTrailing = {
            inputText.value = ""
            viewModel.verifyHouseName(inputText.value)
        },

        isFieldError = hasError.value,
        onSaveClicked = {
            localFocusManager.clearFocus()
            viewModel.createHouse(inputText.value)
        },
        isSaveEnabled = hasHouseButton.value,

        showBackDialog = confirmToSkipCreationInProgress.value,

        showErrorPage = awaitNavigation.value,

        showSavingDialog = showNetworkWarning.value,
        onSavingDialogDismiss = {
            showNetworkWarning.value = false
        },
        onQuitDialogClickQuit = onQuitSetup,
        onQuitDialogClickCancel = {
            showQuitDialog.value = false
        },
        onErrorPageClickRetry = {
            awaitNavigation.value = false
            viewModel.createHouse(inputText.value)
        },
        onErrorPageClickClose = {
            awaitNavigation.value = false
        },
        onBackDialogClickExit = {
            navController.popBackStack()
        },

        onBackDialogClickCancel = {
            confirmToSkipCreationInProgress.value = false
        },
        maxLength = 40
    )

    DisposableEffect(Unit) {
        onDispose {
            log.warn("WASetupCreateHouseScreen leave composition")
            // Runs when the screen leaves composition, for example after navigate or popBackStack.
            viewModel.reset()
        }
    }
}

// Title variant chosen by whether the current user has a first name.
@Composable
fun originalTitle(): String {
    // A null current user and a blank first name both select the generic title.
    val firstName = User.currentUser()?.firstName
    return if (!firstName.isNullOrEmpty()) {
        // The raw resource id is used with the first name as its format argument.
        stringResource(2132087609, firstName)
    } else {
        stringResource(2132087610)
    }
}
