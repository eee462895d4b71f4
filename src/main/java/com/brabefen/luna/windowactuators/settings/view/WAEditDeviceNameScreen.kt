/*
 * Shows an edit screen for one device's name and saves the name through a view model created from
 * the system id, device id and device type. The typed text, supporting text, error flag and dialog
 * flags live in Compose state here, and two effects keep them in step with focus changes and with
 * results from the view model. Submitting clears focus and sends the current text to
 * saveDeviceName. A successful save updates originalName, and isNameChanged compares it with the
 * typed text. Back presses go through handleExit, which either clears focus, asks to discard
 * changes or leaves the screen.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.common.universal.setting.BannerState
import com.brabefen.luna.ui.common.universal.setting.EditDeviceNameScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.SaveDeviceNameError
import com.brabefen.luna.windowactuators.settings.viewmodel.WAEditDeviceNameViewModel
import com.brabefen.luna.windowactuators.settings.viewmodel.WAEditDeviceNameViewModelFactory
import com.pelnetro.design.composables.CursorSelection
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Used only to log view states that the screen does not act on, and failure causes.
 */
private val logger: Logger = LoggerFactory.getLogger("WAEditDeviceNameScreen")

@Composable
internal fun WAEditDeviceNameScreen(
    systemId: String,
    deviceId: String,
    deviceType: AAEDeviceType,
    controller: NavController = rememberNavController(),
    @StringRes topBarTitleResId: Int,
    initialDeviceName: String? = null,
) {
    /**
     * This callback is used to pass the parameters to the view model.
     */
    val onCreateSupplier: (WAEditDeviceNameViewModelFactory) -> WAEditDeviceNameViewModel = remember(systemId, deviceId, deviceType) {
        { factory -> factory.create(systemId, deviceId, deviceType) }
    }

    // The creation callback hands the factory the ids and type, so the view model gets these
    // values when it is built rather than reading them from navigation arguments.
    val viewModel: WAEditDeviceNameViewModel = hiltViewModel(creationCallback = onCreateSupplier)

    val viewState = viewModel.viewState.collectAsState()
    // These strings are read during composition and then copied into the state holders and effects
    // below.
    val resourceDefaultText = stringResource(id = R.string.wa_device_name_textfield_default_text)
    val resourceDuplicateErrorMessage = stringResource(id = R.string.wa_device_name_textfield_duplicate_error)
    val resourceNameErrorMessage = stringResource(id = R.string.wa_device_name_textfield_name_error)

    // Only the first composition sets the default text. After that, the focus effect and the
    // result effect change it.
    val supportingText = remember { mutableStateOf(resourceDefaultText) }
    val nameError = remember { mutableStateOf(false) }

    // Original name is the last saved device name
    val originalName = remember { mutableStateOf(initialDeviceName ?: "") }

    // Name represents the current value in the text field
    val currentName = remember { mutableStateOf(originalName.value) }

    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    // This is the same interaction source passed to EditDeviceNameScreen, so it reports the text
    // field's focus.
    val isFocused = interactionSource.collectIsFocusedAsState()
    val showUserExitConfirmationDialog = remember { mutableStateOf(value = false) }
    val networkError = remember { mutableStateOf(value = false) }
    val showProgress = remember { mutableStateOf(value = false) }
    val bannerState = viewModel.bannerState.collectAsState(initial = BannerState.NO_BANNER)

    // This value is recalculated only when either name changes. For example, with the saved name
    // "Kitchen", typing "Kitchen2" gives true, and deleting the "2" gives false again.
    val isNameChanged = remember {
        derivedStateOf { currentName.value != originalName.value }
    }

    // This effect runs again on each focus change. Gaining focus clears any error. Losing focus
    // with empty text shows the name error, and losing focus with non-empty text leaves the
    // current message as it is. It also runs on the first composition with focus false, so an
    // empty or null initialDeviceName shows the error right away.
    LaunchedEffect(key1 = isFocused.value) {
        if (isFocused.value) {
            nameError.value = false
            supportingText.value = resourceDefaultText
        } else if (currentName.value.isEmpty()) {
            nameError.value = true
            supportingText.value = resourceNameErrorMessage
        }
    }

    // This effect restarts each time viewState emits a value that differs from the last one. Only
    // a Processing result tagged "set_device_name" shows the progress dialog. Other Processing
    // results are only logged.
    LaunchedEffect(viewState.value) {
        when (val result = viewState.value) {
            is ViewModelResult.Processing -> {
                // Perform actions for processing, or no action
                if (result.tag == "set_device_name") {
                    logger.warn("viewState processing with tag SET_DEVICE_NAME in WAEditDeviceNameScreen")
                    showProgress.value = true
                } else {
                    logger.warn(
                        "viewState processing with no value in " +
                            "WAEditDeviceNameScreen",
                    )
                }
            }
            is ViewModelResult.Success -> {
                // Perform actions and access data for success
                when (val value = result.value) {
                    is WAEditDeviceNameViewModel.ViewState.SaveDeviceNameData -> {
                        supportingText.value = resourceDefaultText
                        nameError.value = false
                        showProgress.value = false
                        // After a save, isNameChanged becomes false while the text still matches
                        // the saved name, so backing out no longer asks to discard changes.
                        originalName.value = value.deviceName // Update original name on success
                    }
                    else ->
                        logger.warn(
                            "viewState success with no data in" +
                                " WAEditDeviceNameScreen",
                        )
                }
            }
            is ViewModelResult.Failure -> {
                // Perform actions for failure
                logger.warn("viewState failure with ${result.cause}")
                // The progress dialog is hidden for every failure before the cause is checked,
                // including causes that are not handled below.
                showProgress.value = false
                when (result.cause) {
                    is SaveDeviceNameError.DuplicateError -> {
                        supportingText.value = resourceDuplicateErrorMessage
                        nameError.value = true
                    }

                    is SaveDeviceNameError.DefaultError -> {
                        supportingText.value = resourceDefaultText
                        nameError.value = false
                    }

                    is SaveDeviceNameError.NetworkError -> {
                        // This only shows the network dialog and leaves the text and error flags
                        // unchanged. Retrying sends whatever text the field holds at that moment.
                        networkError.value = true
                    }

                    else ->
                        logger.debug(
                            "Types that do not need to be processed",
                        )
                }
            }
        }
    }
    val cursorSelection = CursorSelection.END
    // The system back press passes the real focus state, so while the field is focused the first
    // back press only clears focus, and a second one checks for unsaved changes.
    BackHandler {
        handleExit(
            focusManager = focusManager,
            controller = controller,
            isNameChanged = isNameChanged,
            showDiscardDialog = showUserExitConfirmationDialog,
            isFocused = isFocused.value,
        )
    }

    // The top bar back button passes isFocused as false, so it skips the focus step. The
    // isNameChanged argument here is true whenever the text is non-empty, which is not the same as
    // the saved-name comparison that handleExit uses. The positive dialog button pops the back
    // stack without saving.
    EditDeviceNameScreen(
        interactionSource = interactionSource,
        onBackButtonClick = {
            handleExit(
                focusManager = focusManager,
                controller = controller,
                isNameChanged = isNameChanged,
                showDiscardDialog = showUserExitConfirmationDialog,
                isFocused = false,
            )
        },
        bannerState = bannerState.value,
        topBarTitleResId = topBarTitleResId,
        currentName = currentName.value,
        supportingText = supportingText.value,
        onNameChange = { newName ->
            // Only update the name variable, not the original name
            currentName.value = newName
        },
        onClearText = {
            currentName.value = ""
        },
        nameError = nameError.value,
        onSubmit = {
            nameError.value = false
            focusManager.clearFocus()
            viewModel.saveDeviceName(currentName.value)
        },
        isNameChanged = currentName.value.isNotEmpty(),
        showDiscardDialog = showUserExitConfirmationDialog.value,
        showNetworkErrorDialog = networkError.value,
        onDismissNetworkDialog = { networkError.value = false },
        onRetryLastOperation = { viewModel.saveDeviceName(currentName.value) },
        showProgressDialog = showProgress.value,
        onPositiveButtonClick = { controller.popBackStack() },
        onNegativeButtonClick = {
            showUserExitConfirmationDialog.value = false
        },
        brightness = 40,
        onDismissBanner = { viewModel.clearBannerState() },
        cursorSelection = cursorSelection,
        )
}

/**
 * The checks run in order: first clear focus if the field is focused, then show the discard dialog
 * if the name differs from the last saved name, and otherwise navigate back.
 */
private fun handleExit(
    focusManager: FocusManager,
    controller: NavController,
    isNameChanged: State<Boolean>,
    showDiscardDialog: MutableState<Boolean>,
    isFocused: Boolean,
) {
    if (isFocused) {
        focusManager.clearFocus()
    } else if (isNameChanged.value) {
        showDiscardDialog.value = true
    } else {
        controller.popBackStack()
    }
}
