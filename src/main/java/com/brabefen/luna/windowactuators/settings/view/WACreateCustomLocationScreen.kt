/*
 * Shows a page where the user types a name for a new custom location of a house, checks it through
 * a view model and hands the created location back to the page below. The entry composable gets
 * the view model built for the house id and collects its view state. It passes that state to
 * Content, which holds all local UI state and maps each Processing, Success or Failure result onto
 * the hint text, an error flag and a full error screen. Typing calls verifyLocationName on every
 * change, while submitting calls checkForCustomLocation. A CustomLocationSelected success stores
 * the location in the previous entry's saved state and pops this page. Back presses, the top bar
 * and the error screen's buttons can also pop this page or pop back through the DEVICE_LOCATION
 * route.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.SetCustomLocationError
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import com.brabefen.luna.windowactuators.settings.WADeviceSettingsActivity
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModel
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModelFactory
import com.brabefen.luna.windowactuators.setup.viewmodel.WASetupCreateLocationViewModel
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens
import kotlinx.coroutines.delay
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shared by the result helpers below and tagged with the screen's name.
 */
private val logger: Logger = LoggerFactory.getLogger("WACreateCustomLocationScreen")

@Composable
internal fun WACreateCustomLocationScreen(
    houseId: String,
    controller: NavController = rememberNavController()
) {
    // The view model is built through its assisted factory from houseId, so it is bound to this
    // one house. hiltViewModel hands back the same instance for this back stack entry across
    // recompositions.
    val wACreateCustomLocationViewModel = hiltViewModel<WACreateCustomLocationViewModel, WACreateCustomLocationViewModelFactory>(
        creationCallback = { factory ->
            factory.create(houseId)
        }
    )

    // Each new view state recomposes Content and restarts its LaunchedEffect keyed on the result.
    val viewState by wACreateCustomLocationViewModel.viewState.collectAsState()

    // returnLocation writes a UniversalDeviceLocation under "device_location" into the previous
    // entry's saved state before popping, so the page below can read it. If there is no previous
    // entry, the safe calls skip the write but the pop still runs.
    Content(
        model = wACreateCustomLocationViewModel,
        result = viewState,
        checkName = { newLocation -> wACreateCustomLocationViewModel.checkForCustomLocation(newLocation) },
        returnLocation = { locationId, locationName -> controller.previousBackStackEntry?.savedStateHandle?.set("device_location", UniversalDeviceLocation(locationId,locationName)); controller.popBackStack() },
        controller = controller,
    )

    // Both effects act only when the screen leaves composition: one asks the view model to clear
    // its job, the other asks it to reset.
    DisposableEffect(Unit) {
        onDispose {
            wACreateCustomLocationViewModel.clearJob()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            wACreateCustomLocationViewModel.reset()
        }
    }

}

@Preview(showBackground = true)
@Composable
internal fun WACreateCustomLocationScreenPreview() {
    WACreateCustomLocationScreen("fakeId")
}

@Composable
private fun Content(
    model: WACreateCustomLocationViewModel,
    result: ViewModelResult<WACreateCustomLocationViewModel.ViewState>,
    checkName: (String) -> Unit,
    returnLocation: (String, String) -> Unit,
    controller: NavController,
) {
    // fallbackName is the default hint text. The hint goes back to it after a success or after a
    // failure that is neither a duplicate nor a length error.
    val fallbackName = stringResource(R.string.dv_customlocation_name_default)
    val duplicateErrorMessage =
        stringResource(R.string.dv_customlocation_validation_local_error)
    val lengthErrorMessage =
        stringResource(R.string.dv_customlocation_validation_length_error)
    // name holds the hint shown in the field, not the typed text. It starts as fallbackName and is
    // swapped for a check message on a duplicate or length failure.
    var name by remember { mutableStateOf(fallbackName) }
    // isErrorVisible becomes true on any failure and false on any recognised success. While it is
    // true the submit button stays disabled.
    var isErrorVisible by remember { mutableStateOf(false) }
    // draftName is the text the user has typed. It starts empty, so a back press at once leaves
    // the page.
    var draftName by remember { mutableStateOf("") }

    // Focus
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    val focusRequesterSource = remember { MutableInteractionSource() }
    // isVisible mirrors whether the name field has focus. It is set from onFocusChanged and read
    // by the system back handler, so the first back press from a focused field only drops focus.
    var isVisible by remember { mutableStateOf(false) }
    var isDiscardDialogVisible by remember { mutableStateOf(false) }
    // isBackVisible drives the full error screen. Only an OtherError failure sets it to true.
    var isBackVisible by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var isAnimating by remember { mutableStateOf(false) }
    var numberOfCharacters = if (isAnimating) draftName.length else 0
    // These flags record which error screen button was pressed. The matching action waits until
    // the screen has finished hiding.
    var isPendingOnErrorClose by remember { mutableStateOf(false) }
    var isPendingOnErrorRetry by remember { mutableStateOf(false) }
    // The hint shows name while isAnimating is false and fallbackName otherwise.
    val currentName by remember {
        derivedStateOf {
            if (!isAnimating) name else fallbackName
        }
    }

    // The lambda is remembered only against focusManager and controller. It still sees current
    // values because the delegated state variables are read through their State objects each time
    // it runs.
    val onBackPress = remember(focusManager, controller) {
        { handleBackPress(
            isVisible,
            focusManager,
            isBackVisible,
            controller,
            draftName,
            { isDiscardDialogVisible = it }
        ) }
    }

    BackHandler(onBack = onBackPress)

    // Runs once on first composition. After 200 ms it moves focus into the name field and asks the
    // view model to check the still-empty draft.
    LaunchedEffect(Unit) {
        delay(200)
        focusRequester.requestFocus()
        model.verifyLocationName(draftName)
    }

    // Keyed on result, so it restarts only when the view state changes to a value that is not
    // equal to the last one.
    LaunchedEffect(result) {
        when (result) {
            is ViewModelResult.Processing -> {
                result.handleProcessing()
            }

            is ViewModelResult.Success -> {
                result.handleSuccess(fallbackName, returnLocation, nameSetter = { name = it }, isErrorVisibleSetter = { isErrorVisible = it })
            }

            is ViewModelResult.Failure -> {
                result.showFailure(
                    duplicateErrorMessage,
                    lengthErrorMessage,
                    fallbackName,
                    { isErrorVisible = it },
                    { name = it },
                    { isBackVisible = it }
                )
            }
        }
    }

    MainTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize(),
        ) {
            ScaffoldContent(
                focusManager,
                controller,
                isBackVisible,
                isVisible,
                isErrorVisibleSetter = { isVisible = it },
                focusRequester,
                model,
                focusRequesterSource,
                isDiscardDialogVisible,
                isDiscardDialogVisibleSetter = { isDiscardDialogVisible = it },
                isAnimating,
                isErrorVisible,
                currentName,
                { isBackVisible = it },
                checkName,
                draftName,
                { draftName = it }
            )
        }
        // The close and primary buttons only record a pending action and hide the screen. onHidden
        // then runs that action through onAnimatedEnd once the hide has finished.
        ErrorScreen(
            visible = isBackVisible,
            title = stringResource(R.string.dv_oops),
            description = stringResource(R.string.dv_device_add_error_not_found),
            showButton = true,
            showSecondaryButton = false,
            isLoading = false,
            primaryButtonText = stringResource(R.string.dv_action_close),
            onClose = {
                isPendingOnErrorClose = true
                isBackVisible = false
            },
            onHidden = { onAnimatedEnd(
                controller,
                checkName,
                isPending = isPendingOnErrorClose,
                isPendingRetry = isPendingOnErrorRetry,
                tryAgain = { isPendingOnErrorRetry = it },
                name = draftName,
                animationDisplay = { isPendingOnErrorClose = it }
            ) },
            onPrimaryButtonClick = {
                isPendingOnErrorRetry = true
                isBackVisible = false
            }
        )
    }
}

// Ignored while the error screen is shown; otherwise clears focus, leaves, or asks before dropping typed text.
private fun handleBackPress(
    isAnimating: Boolean,
    focusManager: FocusManager,
    isBackVisible: Boolean,
    controller: NavController,
    draftName: String,
    controlVisibility: (Boolean) -> Unit
) {
    // From the system back handler the first flag is the field's focus state; from the top bar it
    // is isAnimating. Example: with the field unfocused and draftName "Attic", the text is not
    // blank, so the discard dialog opens. With draftName " ", the text is blank and the page pops
    // at once.
    if (isBackVisible) {
        return
    } else if (isAnimating) {
        focusManager.clearFocus()
    } else if (draftName.isBlank()) {
        controller.popBackStack()
    } else {
        controlVisibility(true)
    }
}

/**
 * Only the "set_custom_device_location" tag is expected while processing. Any other tag is logged
 * as a warning, and nothing on screen changes.
 */
private fun ViewModelResult.Processing<WACreateCustomLocationViewModel.ViewState>.handleProcessing() {
    when (tag) {
        "set_custom_device_location" -> {
            logger.debug("Processing create custom location")
        }

        else -> {
            logger.warn("viewState processing with no tag in WACreateCustomLocationScreen")
        }
    }
}

/**
 * Both recognised successes restore the fallback hint and clear the error flag, which re-enables
 * submit for a non-blank draft. Only CustomLocationSelected also returns the id and name and pops
 * this page. Any other success value is only logged.
 */
private fun ViewModelResult.Success<WACreateCustomLocationViewModel.ViewState>.handleSuccess(
    fallbackName: String,
    returnLocation: (String, String) -> Unit,
    nameSetter: (String) -> Unit,
    isErrorVisibleSetter: (Boolean) -> Unit
) {
    when (val data = value) {
        is WACreateCustomLocationViewModel.ViewState.CustomLocationSelected -> {
            nameSetter(fallbackName)
            isErrorVisibleSetter(false)
            returnLocation(data.locationId, data.locationName)
        }
        is WACreateCustomLocationViewModel.ViewState.LocationVerified -> {
            nameSetter(fallbackName)
            isErrorVisibleSetter(false)
        }
        else -> {
            logger.warn("viewState success with no data in WACreateCustomLocationScreen")
        }
    }
}

/**
 * Any failure sets the error flag and puts a message into the hint: duplicate and length causes
 * get their own text, and any other cause restores the fallback. Only OtherError also opens the
 * full error screen, so a LengthError changes just the hint and the button.
 */
private fun ViewModelResult.Failure<*>.showFailure(
    duplicateErrorMessage: String,
    lengthErrorMessage: String,
    fallbackName: String,
    errorSetter: (Boolean) -> Unit,
    nameSetter: (String) -> Unit,
    statusSetter: (Boolean) -> Unit
) {
    logger.error("view model fail $error")
    errorSetter(true)
    when (cause) {
        is SetCustomLocationError.DuplicateError -> {
            nameSetter(duplicateErrorMessage)
        }
        is SetCustomLocationError.LengthError -> {
            nameSetter(lengthErrorMessage)
        }
        else -> {
            nameSetter(fallbackName)
        }
    }
    if (cause is SetCustomLocationError.OtherError) {
        statusSetter(true)
    }
}

// Runs the action picked on the error screen once its closing animation has finished.
private fun onAnimatedEnd(
    controller: NavController,
    checkName: (String) -> Unit,
    isPending: Boolean,
    isPendingRetry: Boolean,
    tryAgain: (Boolean) -> Unit,
    name: String,
    animationDisplay: (Boolean) -> Unit
) {
    logger.debug("onAnimatedEnd")
    // Close wins if both flags are set. Closing pops back through the DEVICE_LOCATION route
    // inclusively, and getValue throws if routesMap has no entry for that route. Retry re-sends
    // the current draft through checkName. Each branch clears its own flag afterwards.
    when {
        isPending -> {
            logger.debug("isPendingOnErrorClose")
            controller.popBackStack(
                WADeviceSettingsActivity.routesMap.getValue(WADeviceSettingsRoute.DEVICE_LOCATION),
                inclusive = true
            )
            animationDisplay(false)
        }

        isPendingRetry -> {
            logger.debug("isPendingOnErrorRetry")
            checkName(name)
            tryAgain(false)
        }
    }
}

@Composable
private fun SettingTopBar(
    onBackClicked: () -> Unit,
    onCloseClicked: () -> Unit
) {
    // The left arrow acts as back and the trailing close mark acts as close. The caller supplies
    // both actions.
    PelneTroTopBar(
        title = stringResource(R.string.dv_customlocation),
        leftIconResId = Icons.ARROW_LEFT.resId,
        onLeftIconClicked = onBackClicked,
        trailingIcon = Icons.XMARK.resId,
        onTrailingClick = onCloseClicked
    )
}

/**
 * The page under its top bar: the description, the name field (its hint carries the check's message) and the
 * submit button, with the question asked before typed text is dropped. Back goes through [handleBackPress];
 * the close mark leaves the location pages.
 */
@Composable
private fun ScaffoldContent(
    focusManager: FocusManager,
    controller: NavController,
    isErrorScreenVisible: Boolean,
    isFocused: Boolean,
    isErrorVisibleSetter: (Boolean) -> Unit,
    focusRequester: FocusRequester,
    model: WACreateCustomLocationViewModel,
    interactionSource: MutableInteractionSource,
    isDiscardDialogVisible: Boolean,
    isDiscardDialogVisibleSetter: (Boolean) -> Unit,
    isAnimating: Boolean,
    isErrorVisible: Boolean,
    hint: String,
    errorScreenSetter: (Boolean) -> Unit,
    onSubmit: (String) -> Unit,
    draftName: String,
    draftNameSetter: (String) -> Unit,
) {
    Scaffold(
        topBar = {
            SettingTopBar(
                onBackClicked = {
                    handleBackPress(isAnimating, focusManager, isErrorScreenVisible, controller, draftName, isDiscardDialogVisibleSetter)
                },
                onCloseClicked = {
                    controller.popBackStack(
                        WADeviceSettingsActivity.routesMap.getValue(WADeviceSettingsRoute.DEVICE_LOCATION),
                        inclusive = true
                    )
                },
            )
        },
    ) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = dimens().spacing16, top = dimens().spacing28, end = dimens().spacing16)
            ) {
                PelneTroParagraphMediumText(text = stringResource(R.string.wa_create_custom_description))
                // Every change updates the draft and asks the view model to verify it, and
                // MaxLengthFilter caps the text at MAX_LOCATION_NAME_LENGTH. The clear action
                // empties the draft and verifies the empty string. Focus changes go to
                // isErrorVisibleSetter, which Content maps onto its focus flag.
                PelneTroNameInputWithHint(
                    modifier = Modifier
                        .focusRequester(focusRequester)
                        .padding(top = dimens().spacing24)
                        .onFocusChanged { isErrorVisibleSetter(it.isFocused) },
                    value = draftName,
                    onValueChange = {
                        draftNameSetter(it)
                        model.verifyLocationName(it)
                    },
                    interactionSource = interactionSource,
                    filters = mutableListOf(MaxLengthFilter(WASetupCreateLocationViewModel.MAX_LOCATION_NAME_LENGTH)),
                    hint = hint,
                    onClick = {
                        draftNameSetter("")
                        model.verifyLocationName("")
                    },
                )
            }
            PelneTroButtonDock {
                // Enabled only for a non-blank draft while no check has failed, so "   " keeps it
                // disabled. Clicking clears focus first, which also sets the field's focus flag to
                // false, then submits the draft through onSubmit.
                PelneTroPrimaryButton(
                    title = stringResource(id = R.string.wa_create_custom_submit),
                    enabled = draftName.isNotBlank() && !isErrorVisible,
                    onClick = {
                        focusManager.clearFocus()
                        onSubmit(draftName)
                    },
                )
            }
        }
    }
    // Staying keeps the typed name; leaving drops it with this page.
    if (isDiscardDialogVisible) {
        // Confirm and dismiss only hide the dialog. The negative button hides it and pops this
        // page.
        PelneTroAlertDialog(
            title = stringResource(R.string.f_settings_primary_field_error),
            message = stringResource(R.string.f_settings_primary_field_error_details),
            confirmText = stringResource(R.string.f_ok),
            dismissText = stringResource(R.string.f_cancel),
            onConfirm = { isDiscardDialogVisibleSetter(false) },
            onDismissRequest = { isDiscardDialogVisibleSetter(false) },
            onNegativeButtonClick = {
                isDiscardDialogVisibleSetter(false)
                controller.popBackStack()
            },
        )
    }
}
