/*
 * Compose routes for entry code setup, plus a suspend effect that fills the MutableState holders
 * they read. The effect and every route get their view models with the activity as owner, so they
 * share one EntryCodeViewModel and one DeviceResourceViewModel. The effect waits for the first
 * usable view state and the first device resource value, then writes resource ids and the pattern
 * text. The input route navigates when the view state changes, and the error routes pop back to
 * the input. Routes move forward by name through context.navigateToRoute, so each name must match
 * a destination in the activity's NavHost.
 */
package com.brabefen.luna.ui.setup.setupSteps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.universal.setup.entryCode.CreateEntryCodeCompleteScreen
import com.brabefen.luna.ui.common.universal.setup.entryCode.CreateEntryCodeInputScreen
import com.brabefen.luna.ui.common.universal.setup.entryCode.CreateEntryCodeIntroScreen
import com.brabefen.luna.ui.common.universal.setup.entryCode.CreateEntryCodeSuccessScreen
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeException
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

/**
 * Fills the state holders of the entry code setup routes once the activity's view models have
 * loaded: each holder gets the text of the route that reads it (see the activity's NavHost), the
 * pattern holder the code's length ("6", or "4–8"), and the activity its device name (the setup
 * resources' device type, which picks the help page).
 */
suspend fun entryCodeSetupEffect(
    context: EntryCodeSetupActivity,
    deviceSerialNumberIdentifier: String?,
    codeStartPatternLength: MutableState<String>,
    titleCodeIntro: MutableIntState,
    titleCodeInput: MutableIntState,
    titleCodeSuccess: MutableIntState,
    titleCodeInputAgain: MutableIntState,
    titleCodeError: MutableIntState,
    successLogo: MutableIntState,
    errorLogo: MutableIntState,
    titleUnknownError: MutableIntState,
    titleInternetError: MutableIntState
) {
    // Cleared first so that deviceName stays blank unless the device resources below load
    // successfully.
    context.deviceName = ""
    // The activity is the owner here, so this returns the same view model instances that the
    // routes get through viewModel(viewModelStoreOwner = context).
    val provider = ViewModelProvider(context)
    val entryCodeViewModel = provider[EntryCodeViewModel::class.java]
    val deviceResourceViewModel = provider[DeviceResourceViewModel::class.java]

    // Suspends until a usable state arrives. mapNotNull drops loading states, and it also drops a
    // Success holding another ViewState type, because the as? cast yields null. A Failure maps to
    // Initialization, so the wait still ends, but no texts are taken from it.
    val setupData = entryCodeViewModel.viewState.asFlow().mapNotNull {
        when (it) {
            is ViewModelResult.Success -> it.value as? EntryCodeViewModel.ViewState.SetupPinCodeData
            is ViewModelResult.Failure -> EntryCodeViewModel.ViewState.Initialization
            else -> null
        }
    }.first()
    // Only setup data fills these holders and the pattern text; after a failure they keep whatever
    // values they held before.
    if (setupData is EntryCodeViewModel.ViewState.SetupPinCodeData) {
        // Read by the intro and input routes as their title.
        titleCodeIntro.intValue = setupData.setupScreenTitle
        // Read by the intro route as its description.
        titleCodeSuccess.intValue = setupData.setupIntroMessage
        // Read by the success route as its title and page name.
        titleCodeInput.intValue = setupData.codeSuccessScreenTitle
        titleUnknownError.intValue = setupData.codeSuccessMessage
        titleCodeError.intValue = setupData.unknownErrorMessage
        // The range's two ends become the pattern text. For example, (6, 6) gives "6", and (4, 8)
        // gives "4–8".
        val range = entryCodeViewModel.pinLengthRange
        codeStartPatternLength.value =
            if (range.first == range.second) "${range.first}" else "${range.first}–${range.second}"
    }
    // Read by the input route as the title of the second entry and as the mismatch message.
    successLogo.intValue = R.string.btn_re_enter_credential
    titleCodeInputAgain.intValue = R.string.btn_re_enter_credential
    errorLogo.intValue = R.string.toast_message_password_does_not_match
    // These fixed texts are set every time, even when the view state failed, unlike the ones taken
    // from the setup data.
    titleInternetError.intValue = R.string.error_title_no_internet
    // Only the identifier is logged, never the texts or the code.
    LOGGER.debug("entry code setup texts set for {}", deviceSerialNumberIdentifier)

    // Takes the first value the resource LiveData holds. Any result other than Success leaves
    // deviceName as cleared above.
    val resources = deviceResourceViewModel.deviceResource.asFlow().first()
    if (resources is ViewModelResult.Success) {
        // A null deviceType becomes an empty name.
        context.deviceName = resources.value.deviceType.orEmpty()
    }
}

/**
 * Shared by every function in this file; the logger is keyed by a fixed name, not by a class.
 */
private val LOGGER = org.slf4j.LoggerFactory.getLogger("EntryCodeSetupRoutes")

/** The device's picture from its setup resources, empty until they have come. */
@Composable
private fun productImageUrl(context: EntryCodeSetupActivity): String {
    // Uses the activity-scoped instance, so the image follows the same resource load that the
    // effect waits on.
    val deviceResourceViewModel: DeviceResourceViewModel = viewModel(viewModelStoreOwner = context)
    val resources by deviceResourceViewModel.deviceResource.observeAsState()
    // observeAsState starts at null. Until a Success arrives, or if the image url is null, this
    // returns an empty string.
    return (resources as? ViewModelResult.Success)?.value?.mainImageUrls?.productImage.orEmpty()
}

/**
 * The primary button stays disabled while codeLengthPatternText is empty. Pressing it opens the
 * input route, and skipping hands off to the activity's onSkip.
 */
@Composable
fun EntryCodeIntroRoute(
    context: EntryCodeSetupActivity,
    deviceSerialNumberIdentifier: String?,
    navController: NavHostController,
    titleText: MutableIntState,
    checkIconColor: MutableIntState,
    codeLengthPatternText: MutableState<String>
) {
    CreateEntryCodeIntroScreen(
        deviceSerialNumber = deviceSerialNumberIdentifier.orEmpty(),
        titleRes = titleText.intValue,
        descriptionRes = checkIconColor.intValue,
        productImageUrl = productImageUrl(context),
        onClickPrimary = { context.navigateToRoute(navController, "EntryCodeSetupInputRoute") },
        onSkip = context::onSkip,
        isPrimaryEnabled = codeLengthPatternText.value.isNotEmpty()
    )
}

/**
 * Takes the code twice and saves it on the lock through the activity's entry code view model;
 * the model's answer picks the next route.
 */
@Composable
fun EntryCodeInputRoute(
    context: EntryCodeSetupActivity,
    deviceSerialNumberIdentifier: String?,
    navController: NavHostController,
    titleCodeInput: MutableIntState,
    titleCodeInputAgain: MutableIntState,
    entryCode: MutableState<String>,
    titlerCodeError: MutableIntState
) {
    // This is the same instance the effect read, so the answer to saveEntryCode arrives through
    // this viewState.
    val entryCodeViewModel: EntryCodeViewModel = viewModel(viewModelStoreOwner = context)
    val viewState by entryCodeViewModel.viewState.observeAsState()
    // The state the route was (re-)entered with is an earlier answer; only newer ones pick the route.
    val enteredState = remember { entryCodeViewModel.viewState.value }

    // Keyed on the state, so the effect runs again for each new value the LiveData emits.
    LaunchedEffect(viewState) {
        // This is a reference check against the remembered state. For example, after a Bluetooth
        // failure, retry pops back here while that Failure is still the current value; without
        // this check the route would jump straight back to the Bluetooth error.
        if (viewState === enteredState) return@LaunchedEffect
        // A Success only navigates when it holds SaveEntryCode, and other success states keep the
        // user on the input screen. Any failure cause not listed here goes to the unknown error
        // route.
        when (val state = viewState) {
            is ViewModelResult.Success ->
                if (state.value is EntryCodeViewModel.ViewState.SaveEntryCode) {
                    context.navigateToRoute(navController, "EntryCodeSetupSuccessRoute")
                }
            is ViewModelResult.Failure -> when (state.cause) {
                is EntryCodeException.BluetoothException ->
                    context.navigateToRoute(navController, "EntryCodeSetupBluetoothErrorRoute")
                is EntryCodeException.EntryCodeSaveNetworkException ->
                    context.navigateToRoute(navController, "EntryCodeSetupInternetErrorRoute")
                // The input screen shows these itself.
                is EntryCodeException.EntryCodeLengthException,
                is EntryCodeException.EntryCodeScopeLengthException,
                is EntryCodeException.CodeEnteredAlreadyExists,
                is EntryCodeException.EntryCodeIsSameAsKeypadResetCode -> Unit
                else -> context.navigateToRoute(navController, "EntryCodeSetupUnknownErrorRoute")
            }
            else -> Unit
        }
    }
    // The digits shown are the upper end of pinLengthRange once the lock is initialized (8 for a
    // 4–8 range), and DEFAULT_PIN_LENGTH before that. onSubmit keeps the code in entryCode for the
    // success route, then starts the save; the answer comes back through the effect above.
    CreateEntryCodeInputScreen(
        viewModel = entryCodeViewModel,
        titleRes = titleCodeInput.intValue,
        confirmTitleRes = titleCodeInputAgain.intValue,
        mismatchErrorRes = titlerCodeError.intValue,
        codeLength = if (entryCodeViewModel.isLockInitialized()) entryCodeViewModel.pinLengthRange.second
        else EntryCodeViewModel.DEFAULT_PIN_LENGTH,
        onSubmit = { code: String ->
            LOGGER.debug("entry code entered for {}", deviceSerialNumberIdentifier)
            entryCode.value = code
            entryCodeViewModel.saveEntryCode(code)
        },
        onBack = { navController.popBackStack() }
    )
}

/**
 * Shows the saved code from entryCode. When context.skipCodeCompleteScreen is set, the screen may
 * finish through entryCodeSetupFinish; continue opens the complete route instead.
 */
@Composable
fun EntryCodeSuccessRoute(
    context: EntryCodeSetupActivity,
    deviceSerialNumberIdentifier: String?,
    navController: NavHostController,
    titleText: MutableIntState,
    enabledLogo: MutableIntState,
    codeLengthPatternText: MutableState<String>,
    entryCode: MutableState<String>
) {
    // The pattern text can be a range such as "4–8", so the logged digit count is not always a
    // single number.
    LOGGER.debug("entry code of {} digits set", codeLengthPatternText.value)
    CreateEntryCodeSuccessScreen(
        deviceSerialNumber = deviceSerialNumberIdentifier.orEmpty(),
        titleText = titleText.intValue,
        pageNameRes = enabledLogo.intValue,
        productImageUrl = productImageUrl(context),
        entryCode = entryCode.value,
        skipLastScreen = context.skipCodeCompleteScreen,
        onSkipLastScreen = context::entryCodeSetupFinish,
        onContinue = { context.navigateToRoute(navController, "EntryCodeSetupCompleteRoute") },
        onGetHelp = context::onGetHelp
    )
}

/**
 * The last screen of the flow: it either opens guest access setup or finishes through
 * entryCodeSetupFinish.
 */
@Composable
fun EntryCodeCompleteRoute(
    context: EntryCodeSetupActivity,
    codeLengthPatternText: MutableState<String>
) {
    LOGGER.debug("entry code setup complete ({} digits)", codeLengthPatternText.value)
    CreateEntryCodeCompleteScreen(
        productImageUrl = productImageUrl(context),
        onGotoGuestAccess = context::setUpGuestAccess,
        onDone = context::entryCodeSetupFinish
    )
}

/** A failure the lock or the cloud gave while saving: retry goes back to the code's input. */
@Composable
fun EntryCodeUnknownErrorRoute(
    context: EntryCodeSetupActivity,
    deviceSerialNumberIdentifier: String?,
    navController: NavHostController,
    openQuitDialog: MutableState<Boolean>
) {
    // popBackStack returns to whichever route lies below. That is the input route when this route
    // was reached from it.
    context.EntryCodeErrorScreen(
        deviceSerialNumberIdentifier = deviceSerialNumberIdentifier.orEmpty(),
        errorMessage = stringResource(id = R.string.common_error_generic_message),
        onRetry = { navController.popBackStack() },
        onGetHelp = context::onGetHelp
    )
}

@Composable
fun EntryCodeInternetErrorRoute(
    context: EntryCodeSetupActivity,
    deviceSerialNumberIdentifier: String?,
    navController: NavHostController,
    openQuitDialog: MutableState<Boolean>
) {
    // Both connection errors share one layout; they differ only in the title and message strings.
    EntryCodeConnectionErrorRoute(
        context, deviceSerialNumberIdentifier, navController, openQuitDialog,
        stringResource(id = R.string.error_title_no_internet), stringResource(id = R.string.error_message_no_internet)
    )
}

@Composable
fun EntryCodeBluetoothErrorRoute(
    context: EntryCodeSetupActivity,
    deviceSerialNumberIdentifier: String?,
    navController: NavHostController,
    openQuitDialog: MutableState<Boolean>
) {
    // The same string serves as both title and message.
    EntryCodeConnectionErrorRoute(
        context, deviceSerialNumberIdentifier, navController, openQuitDialog,
        stringResource(id = R.string.bluetooth_error), stringResource(id = R.string.bluetooth_error)
    )
}

/** Retry goes back to the code's input; the close icon asks whether to quit the setup. */
@Composable
private fun EntryCodeConnectionErrorRoute(
    context: EntryCodeSetupActivity,
    deviceSerialNumberIdentifier: String?,
    navController: NavHostController,
    openQuitDialog: MutableState<Boolean>,
    title: String,
    message: String
) {
    // The log records the identifier and the title only.
    LOGGER.debug("entry code not saved for {}: {}", deviceSerialNumberIdentifier, title)
    // The close icon only sets openQuitDialog; showing the dialog is left to whatever reads that
    // state.
    ErrorScreen(
        title = title,
        message = message,
        showCloseButton = true,
        onClose = { openQuitDialog.value = true },
        primaryButtonText = stringResource(id = R.string.try_again_button_label),
        onPrimaryButtonClick = { navController.popBackStack() },
        showSecondaryButton = true,
        secondaryButtonText = stringResource(id = R.string.get_help),
        onSecondaryButtonClick = context::onGetHelp
    )
}
