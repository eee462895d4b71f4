/*
 * Lets the user name and create a house during device setup, using Jetpack Compose. A stateful
 * CreateHouseScreen keeps the name and the dialog flags in remembered MutableState. It asks
 * UniversalDeviceSetupViewModel to validate each new name and to create the house. Each collected
 * viewState goes through handleProcessing, handleSuccess or handleFailure, which write back into
 * that shared state. A stateless CreateHouseScreen overload only draws the field, hint, OK button,
 * top bar and dialogs from the values and callbacks it is given. Back and quit presses go through
 * handleBackPressed and quitUnsaved, which either open a confirmation dialog or call the caller's
 * callback at once.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

/**
 * Used by the result handlers to log processing, success and failure states that reach this
 * screen.
 */
private val logger = LoggerFactory.getLogger("CreateHouseScreen")

/**
 * Draws the form purely from its parameters and keeps only focus state of its own. Each show flag
 * controls one dialog on its own, so several can be on screen at once, and every button just
 * forwards to the matching callback.
 */
@Composable
fun CreateHouseScreen(
    handleBack: () -> Unit,
    handleQuit: () -> Unit,
    showBackIcon: Boolean,
    showQuitIcon: Boolean = true,
    nameValue: String,
    hint: String,
    onNameChanged: (String) -> Unit,
    onClickTrailing: () -> Unit,
    isFieldError: Boolean,
    onSaveClicked: () -> Unit,
    isSaveEnabled: Boolean,
    showSavingDialog: Boolean,
    showQuitDialog: Boolean,
    showErrorPage: Boolean,
    showBackDialog: Boolean,
    onSavingDialogDismiss: () -> Unit,
    onQuitDialogClickQuit: () -> Unit,
    onQuitDialogClickCancel: () -> Unit,
    onErrorPageClickRetry: () -> Unit,
    onErrorPageClickClose: () -> Unit,
    onBackDialogClickExit: () -> Unit,
    onBackDialogClickCancel: () -> Unit,
    maxLength: Int
) {
    // These are remembered so the same instances survive recomposition. isFocused is written by
    // onFocusChanged and, together with a non-empty value, decides whether the clear icon appears.
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    var isFocused by remember { mutableStateOf(false) }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                SettingTopBar(handleBack, handleQuit, showBackIcon, showQuitIcon)
                OutlinedTextField(
                    value = nameValue,
                    onValueChange = { value -> if (value.length <= maxLength) onNameChanged(value) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged { isFocused = it.isFocused },
                    singleLine = true,
                    isError = isFieldError,
                    interactionSource = interactionSource,
                    trailingIcon = {
                        // Clear button is only offered while the field is focused and not empty
                        if (isFocused && nameValue.isNotEmpty()) {
                            // Clearing is left to the caller; the stateful overload empties the
                            // name and marks it as not yet validated.
                            IconButton(onClick = onClickTrailing) {
                                Icon(painter = painterResource(Icons.XMARK.resId), contentDescription = null)
                            }
                        }
                    }
                )
                // The hint shows either the default help text or an error message chosen by the
                // stateful overload.
                Text(text = hint, modifier = Modifier.padding(horizontal = 16.dp))
                Button(
                    onClick = onSaveClicked,
                    enabled = isSaveEnabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                ) {
                    Text(text = stringResource(android.R.string.ok))
                }
            }
            // The saving dialog holds only a progress spinner. Dismissing it calls
            // onSavingDialogDismiss and does not by itself stop any work.
            if (showSavingDialog) {
                Dialog(onDismissRequest = onSavingDialogDismiss) {
                    CircularProgressIndicator()
                }
            }
            // The quit, error and back dialogs share one shape: OK runs the proceeding action,
            // while both Cancel and an outside dismissal run the cancelling one.
            if (showQuitDialog) {
                AlertDialog(
                    onDismissRequest = onQuitDialogClickCancel,
                    confirmButton = {
                        TextButton(onClick = onQuitDialogClickQuit) { Text(text = stringResource(android.R.string.ok)) }
                    },
                    dismissButton = {
                        TextButton(onClick = onQuitDialogClickCancel) { Text(text = stringResource(android.R.string.cancel)) }
                    }
                )
            }
            if (showErrorPage) {
                AlertDialog(
                    onDismissRequest = onErrorPageClickClose,
                    confirmButton = {
                        TextButton(onClick = onErrorPageClickRetry) { Text(text = stringResource(android.R.string.ok)) }
                    },
                    dismissButton = {
                        TextButton(onClick = onErrorPageClickClose) { Text(text = stringResource(android.R.string.cancel)) }
                    }
                )
            }
            if (showBackDialog) {
                AlertDialog(
                    onDismissRequest = onBackDialogClickCancel,
                    confirmButton = {
                        TextButton(onClick = onBackDialogClickExit) { Text(text = stringResource(android.R.string.ok)) }
                    },
                    dismissButton = {
                        TextButton(onClick = onBackDialogClickCancel) { Text(text = stringResource(android.R.string.cancel)) }
                    }
                )
            }
        }
    }
}

/**
 * Top bar for the setup screen. Passing false for a flag gives a null icon, which hides that icon,
 * while both click callbacks are still passed through.
 */
@Composable
fun SettingTopBar(
    onBack: () -> Unit,
    onQuit: () -> Unit,
    showBackIcon: Boolean,
    showQuitIcon: Boolean,
) {
    val title = stringResource(2132087597)
    PelneTroTopBar(
        title = title,
        backIcon = if (showBackIcon) Icons.ARROW_LEFT.resId else null,
        onBackClick = onBack,
        trailingIcon = if (showQuitIcon) Icons.XMARK.resId else null,
        onTrailingIconClick = onQuit
    )
}

/**
 * Picks the starting house name. A current user with a non-empty first name gets that name
 * formatted into create_home_title_text_value. No user, a null name or an empty name falls back to
 * the variant without a name.
 */
@Composable
private fun defaultHouseTitle(): String =
    User.currentUser()?.firstName
        ?.takeIf(String::isNotEmpty)
        ?.let { firstName -> stringResource(R.string.create_home_title_text_value, firstName) }
        ?: stringResource(R.string.create_home_title_text_value_without_name)

/**
 * Stateful entry point that owns all screen state in remembered MutableStates and feeds it to the
 * stateless overload. The state survives recomposition but is lost when the screen leaves
 * composition.
 */
@Composable
fun CreateHouseScreen(
    model: UniversalDeviceSetupViewModel = hiltViewModel(),
    showBackIcon: Boolean = true,
    showQuitIcon: Boolean = true,
    onHouseSaved: (String, String) -> Unit,
    onBackPressed: () -> Unit,
    onNameChanged: ((String) -> Unit)? = null,
    maxLength: Int = 40,
    onAttemptQuitRegistrationClicked: () -> Unit,
    isSaving: Boolean = false,
    dialogType: QuitConfirmationAlertDialog.Type? = null,
    isLoading: Boolean = true
) {
    // Hint and error texts are resolved here during composition because the result handlers run
    // inside effects, where the composable stringResource cannot be called.
    val defaultHintMessage = stringResource(2132087517)
    val houseExistsMessage = stringResource(2132087532)
    val lengthErrorMessage = stringResource(2132087533)
    val showDialog = remember { mutableStateOf(false) }
    val invalidNameLength = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val expectedDefaultHouseNameValue = defaultHouseTitle()
    // The default title is read once, as the starting value; later recompositions do not overwrite
    // text already held here.
    val houseNameStringInput = remember { mutableStateOf(expectedDefaultHouseNameValue) }
    val houseNameErrorMessageValue = remember { mutableStateOf(defaultHintMessage) }
    val showNetworkErrorPage = remember { mutableStateOf(false) }
    val showBackDialog = remember { mutableStateOf(false) }
    // isHouseNameAccepted is set by the view model's validation results. isHouseNameValid starts
    // true and is cleared on every edit or clear, and together the two decide whether OK is
    // enabled.
    val isHouseNameAccepted = remember { mutableStateOf(false) }
    val isCreatingHouse = remember { mutableStateOf(false) }
    val isHouseNameValid = remember { mutableStateOf(true) }
    // derivedStateOf re-evaluates only when the valid flag or the input changes. This part is true
    // while the starting name is untouched and non-empty; at the call site it is combined with
    // isHouseNameAccepted.
    val saveEnabled by remember { derivedStateOf { isSaveEnabled(isHouseNameValid, houseNameStringInput) } }
    val viewState by model.viewState.collectAsState()
    val focusRequester = remember { FocusRequester() }
    val isSaveOnKeyboardEnabled = isHouseNameValid.value
    val isSaveNavigationEnabled = remember(isSaveOnKeyboardEnabled, isLoading) { !isHouseNameValid.value && isLoading }

    val houseName = houseNameStringInput.value
    val validatedHouseName = isHouseNameValid.value

    // Keyed on the text and the valid flag, so each edit cancels the previous run and asks the
    // view model to validate the new text. The answer comes back through viewState.
    LaunchedEffect(houseName, validatedHouseName) {
        model.validateHouseName(houseNameStringInput.value)
    }

    // Each new viewState is sent to a handler by its result type. The explicit casts are needed
    // because a delegated property like viewState cannot be smart-cast.
    LaunchedEffect(viewState) {
        when (viewState) {
            is ViewModelResult.Processing -> {
                handleProcessing(isCreatingHouse, viewState as ViewModelResult.Processing<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>)
            }
            is ViewModelResult.Success -> {
                handleSuccess(
                    defaultHintMessage,
                    onHouseSaved,
                    houseExistsMessage,
                    invalidNameLength,
                    isCreatingHouse,
                    houseNameErrorMessageValue,
                    isHouseNameAccepted,
                    viewState as ViewModelResult.Success<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>
                )
            }
            is ViewModelResult.Failure -> {
                handleFailure(
                    defaultMessage = defaultHintMessage,
                    lengthErrorMessage = lengthErrorMessage,
                    houseNameErrorMessageValue = houseNameErrorMessageValue,
                    isHouseNameValid = isHouseNameValid,
                    invalidNameLength = invalidNameLength,
                    isHouseNameAccepted = isHouseNameAccepted,
                    showNetworkErrorPage = showNetworkErrorPage,
                    isCreatingHouse = isCreatingHouse,
                    viewModelResult = viewState as ViewModelResult.Failure
                )
            }
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Editing or clearing the name sets the valid flag to false, which also re-keys the
            // validation effect. Saving first clears focus so the keyboard closes. The spinner
            // appears only once the view model reports Processing with the create_house tag. Retry
            // on the error dialog hides it and calls createHouse again with the current text.
            CreateHouseScreen(
                handleBack = { handleBackPressed(isSaving, onBackPressed, houseNameStringInput, showBackDialog) },
                handleQuit = { quitUnsaved(dialogType, showDialog, onAttemptQuitRegistrationClicked) },
                showBackIcon = showBackIcon,
                showQuitIcon = showQuitIcon,
                nameValue = houseNameStringInput.value,
                hint = houseNameErrorMessageValue.value,
                onNameChanged = { name ->
                    houseNameStringInput.value = name
                    isHouseNameValid.value = false
                    onNameChanged?.invoke(name)
                },
                onClickTrailing = {
                    houseNameStringInput.value = ""
                    isHouseNameValid.value = false
                },
                isFieldError = invalidNameLength.value,
                onSaveClicked = {
                    focusManager.clearFocus()
                    model.createHouse(houseNameStringInput.value)
                },
                isSaveEnabled = saveEnabled || isHouseNameAccepted.value,
                showSavingDialog = isCreatingHouse.value,
                showQuitDialog = showDialog.value,
                showErrorPage = showNetworkErrorPage.value,
                showBackDialog = showBackDialog.value,
                onSavingDialogDismiss = { isCreatingHouse.value = false },
                onQuitDialogClickQuit = {
                    showDialog.value = false
                    onAttemptQuitRegistrationClicked()
                },
                onQuitDialogClickCancel = { showDialog.value = false },
                onErrorPageClickRetry = {
                    showNetworkErrorPage.value = false
                    model.createHouse(houseNameStringInput.value)
                },
                onErrorPageClickClose = { showNetworkErrorPage.value = false },
                onBackDialogClickExit = {
                    showBackDialog.value = false
                    onBackPressed()
                },
                onBackDialogClickCancel = { showBackDialog.value = false },
                maxLength = maxLength
            )
        }
    }

    // System back follows the same rule as the top bar's back icon, so either one can open the
    // back dialog.
    BackHandler {
        handleBackPressed(isSaving, onBackPressed, houseNameStringInput, showBackDialog)
    }
}

/**
 * Only the create_house tag raises the saving spinner; processing under any other tag is just
 * logged and leaves the UI unchanged.
 */
private fun handleProcessing(isCreatingHouse: MutableState<Boolean>, viewModelResult: ViewModelResult.Processing<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>) {
    when (viewModelResult.tag) {
        "create_house" -> {
            logger.warn("viewState processing with CREATE_HOUSE in CreateHouseScreen")
            isCreatingHouse.value = true
        }
        else -> {
            logger.warn("viewState processing with no value in CreateHouseScreen")
        }
    }
}

private fun handleSuccess(
    defaultMessage: String,
    onHouseSaved: (String, String) -> Unit,
    houseExistsMessage: String,
    invalidNameLength: MutableState<Boolean>,
    isCreatingHouse: MutableState<Boolean>,
    errorMessageValue: MutableState<String>,
    isHouseNameAccepted: MutableState<Boolean>,
    viewModelResult: ViewModelResult.Success<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>
) {
    // Every success first clears the length error and the spinner, whatever its value, so a
    // finished validation also hides a spinner that is still showing.
    invalidNameLength.value = false
    isCreatingHouse.value = false

    // HouseCreated resets the hint and passes id and name to onHouseSaved. HouseNameValidated
    // resets the hint and enables OK. HouseExists switches the hint to the exists message and
    // withdraws acceptance.
    when (viewModelResult.value) {
        is UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState.HouseCreated -> {
            errorMessageValue.value = defaultMessage
            isHouseNameAccepted.value = false
            onHouseSaved(
                viewModelResult.value.houseId,
                viewModelResult.value.houseName
            )
        }
        is UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState.HouseNameValidated -> {
            errorMessageValue.value = defaultMessage
            isHouseNameAccepted.value = true
        }
        is UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState.HouseExists -> {
            errorMessageValue.value = houseExistsMessage
            isHouseNameAccepted.value = false
        }
        else -> {
            logger.warn("viewState success with no data in CreateHouseScreen")
        }
    }
}

private fun handleFailure(
    defaultMessage: String,
    lengthErrorMessage: String,
    houseNameErrorMessageValue: MutableState<String>,
    isHouseNameValid: MutableState<Boolean>,
    invalidNameLength: MutableState<Boolean>,
    isHouseNameAccepted: MutableState<Boolean>,
    showNetworkErrorPage: MutableState<Boolean>,
    isCreatingHouse: MutableState<Boolean>,
    viewModelResult: ViewModelResult.Failure<*>
) {
    // The hint is reset before the cause is examined, so any failure, including a network one,
    // removes an earlier exists or length message.
    houseNameErrorMessageValue.value = defaultMessage

    when (viewModelResult.cause) {
        is CreateHouseException.InvalidLength -> {
            // The length message and field error appear only after the user has edited the name. A
            // failing untouched default title keeps the default hint, but acceptance is still
            // withdrawn.
            if (!isHouseNameValid.value) {
                houseNameErrorMessageValue.value = lengthErrorMessage
                invalidNameLength.value = true
            }
            isHouseNameAccepted.value = false
            logger.warn("viewState failure with LengthError in CreateHouseScreen")
        }
        is CreateHouseException.NetworkError -> {
            // A network failure swaps the spinner for the error dialog, whose OK retries
            // createHouse with the current text.
            showNetworkErrorPage.value = true
            isCreatingHouse.value = false
            logger.warn("viewState failure with NetworkError in CreateHouseScreen")
        }
        else -> {
            logger.warn("viewState failure with no type in CreateHouseScreen")
        }
    }
}

// Asks for confirmation before leaving when a house name has been entered, otherwise goes back directly
private fun handleBackPressed(
    isSaving: Boolean,
    onBackPressed: () -> Unit,
    houseNameStringInput: MutableState<String>,
    showBackDialog: MutableState<Boolean>
) {
    // Example: with isSaving true and the name "Home", the back dialog opens and onBackPressed
    // waits for its OK. With isSaving false, or a name made only of spaces, the caller's back runs
    // at once.
    if (isSaving && houseNameStringInput.value.isNotBlank()) {
        showBackDialog.value = true
        return
    }
    onBackPressed()
}

/**
 * A non-null dialog type only opens the quit dialog, whose OK then calls
 * onAttemptQuitRegistrationClicked; a null type quits straight away. The type's actual value is
 * not used here.
 */
private fun quitUnsaved(type: QuitConfirmationAlertDialog.Type?, quitUnsavedState: MutableState<Boolean>, onAttemptQuitRegistrationClicked: () -> Unit) {
    if (type != null) {
        quitUnsavedState.value = true
    } else {
        onAttemptQuitRegistrationClicked()
    }
}

/**
 * The first argument is the isHouseNameValid state. The result is true only when that flag is set
 * and the text is non-empty, so an emptied field always makes this part false.
 */
private fun isSaveEnabled(isSaveNavigationEnabled: MutableState<Boolean>, houseNameStringInput: MutableState<String>): Boolean {
    return isSaveNavigationEnabled.value && houseNameStringInput.value.isNotEmpty()
}
