/*
 * Drives the single-device registration screen for window actuators. It collects the view model's
 * state, asks for the device's product image once on entry, and reacts to each state change. A
 * success carrying the image stores it and starts registration, while a synchronized-database
 * success navigates to the finish route. A failure stops the device search, then either stores an
 * error kind shown in an overlay error screen or navigates to the failure route. Three remembered
 * states hold the image URL, the error kind and a one-shot retry flag, and leaving composition
 * resets the view model.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.universal.setup.DeviceRegistrationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.RegisterDeviceError
import com.brabefen.luna.windowactuators.model.setup.SingleRegisterError
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WaSetupSingleRegisterDeviceScreen")

@Composable
fun WaSetupSingleRegisterDeviceScreen(
    activityViewModel: WindowActuatorSetupSingleDeviceViewModel,
    controller: NavController = rememberNavController(),
    onAttemptQuitRegistrationClicked: () -> Unit,
    onTryAgain: () -> Unit,
) {
    // Each new value from the view model's state recomposes this screen and restarts the effect
    // keyed on it.
    val viewState by activityViewModel.viewState.collectAsState()

    // Starts empty, so the registration screen gets an empty image URL until a
    // SelectedDeviceImageUrl success arrives.
    val registeredProductImageUrl = remember { mutableStateOf("") }
    val registerErrorCause = remember { mutableStateOf(SingleRegisterError.NONE) }
    // Starts false, so message clicks do nothing until onHidden has run once and set it true.
    val allowRetry = remember { mutableStateOf(false) }

    // Keyed on Unit, so the image request runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { activityViewModel.getRegistrationResourceForRegisteringDevice() }

    // Restarted only when viewState changes to an unequal value, so each distinct state is handled
    // once.
    LaunchedEffect(viewState) {
        when (val state = viewState) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> handleRegisterSuccess(
                activityViewModel,
                controller,
                registeredProductImageUrl,
                state,
            )
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${state.error}")
                handleRegisterFailure(activityViewModel, controller, registerErrorCause, state)
            }
        }
    }

    DeviceRegistrationScreen(
        registeredProductImageUrl.readProductImage(),
        ContentScale.FillWidth,
        stringResource(2132088007),
    )

    val titleString = stringResource(R.string.assa_title_error_unregister)
    // Only the two limit errors get their own text; DUPLICATE_NAME and NONE both fall through to
    // the generic try-again message.
    val errorTextString = when(registerErrorCause.getRegisterError()) {
        SingleRegisterError.WA_LIMIT -> stringResource(R.string.assa_wa_registration_limit)
        SingleRegisterError.REMOTE_LIMIT -> stringResource(R.string.assa_remote_registration_limit)
        else -> stringResource(R.string.assa_wa_registration_try_again)
    }
    // The error screen is visible exactly while the stored error kind is not NONE, so storing NONE
    // hides it.
    val hasError: Boolean = registerErrorCause.getRegisterError() != SingleRegisterError.NONE
    val buttonText = stringResource(R.string.universaldevicesetup_retry_registration)
    // The primary button calls the quit callback rather than retrying; retry is reached only
    // through a message click.
    ErrorScreen(
        title = titleString,
        isVisible = hasError,
        message = errorTextString,
        showPrimaryButton = true,
        showSecondaryButton = false,
        showTertiaryButton = false,
        isLoading = false,
        primaryButtonText = buttonText,
        onPrimaryButtonClick = { onAttemptQuitRegistrationClicked() },
        onMessageClick = {
            if (allowRetry.allowRetry()) {
                onTryAgain()
                // Non-repeatable event
                allowRetry.setRetryAllowed(false)
            }
        },
        onHidden = {
            // Allow the retry action to run once more.
            allowRetry.setRetryAllowed(true)
            registerErrorCause.setRegisterError(SingleRegisterError.NONE)
        }
    )

    // Reset the view model when this screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            logger.warn("WaSetupSingleRegisterDeviceScreen leave composition")
            // Pairs with the Unit-keyed effect above, which requests the image again on the next
            // entry into composition.
            activityViewModel.reset()
        }
    }
}

/**
 * Maps a failure's cause to an error kind for the error screen, after switching search off for
 * every cause. Example: a WANumberLimitError cause stores WA_LIMIT, which makes hasError true and
 * selects the WA limit message. Any other cause stores NONE, so no overlay shows, and navigates to
 * DEVICE_REGISTER_FAILURE instead.
 */
private fun handleRegisterFailure(
    activityViewModel: WindowActuatorSetupSingleDeviceViewModel,
    controller: NavController,
    registerErrorCause: MutableState<SingleRegisterError>,
    state: ViewModelResult.Failure<*>
) {
    // Stop searching for devices.
    activityViewModel.sendSearchOff()

    when(state.cause) {
        is RegisterDeviceError.DuplicateDeviceNameError -> {
            registerErrorCause.setRegisterError(SingleRegisterError.DUPLICATE_NAME)
        }
        is RegisterDeviceError.WANumberLimitError -> {
            registerErrorCause.setRegisterError(SingleRegisterError.WA_LIMIT)
        }
        is RegisterDeviceError.RemoteNumberLimitError -> {
            registerErrorCause.setRegisterError(SingleRegisterError.REMOTE_LIMIT)
        }
        else -> {
            registerErrorCause.setRegisterError(SingleRegisterError.NONE)
            controller.navigate("DEVICE_REGISTER_FAILURE")
        }
    }
}

/**
 * Chains the two success stages: an image URL result stores the image and calls registerDevice,
 * and a SynchronizedDeviceDatabase result navigates to DEVICE_REGISTER_FINISH. Any other success
 * value is only logged.
 */
private fun handleRegisterSuccess(
    activityViewModel: WindowActuatorSetupSingleDeviceViewModel,
    controller: NavController,
    registeredProductImageUrl: MutableState<String>,
    state: ViewModelResult.Success<WindowActuatorSetupSingleDeviceViewModel.ViewState>
) {
    when (state.value) {
        is WindowActuatorSetupSingleDeviceViewModel.ViewState.SelectedDeviceImageUrl -> {
            // Stored before registerDevice is called, so the registration screen shows the product
            // image while registration runs.
            registeredProductImageUrl.setProductImage(state.value.productImage)
            activityViewModel.registerDevice()
        }
        is WindowActuatorSetupSingleDeviceViewModel.ViewState.SynchronizedDeviceDatabase ->
            controller.navigate("DEVICE_REGISTER_FINISH")
        else -> logger.debug("handle success with no value in WaSetupSingleRegisterDeviceScreen")
    }
}

/**
 * These two Boolean helpers are public, while the helpers below are private to this file.
 */
fun MutableState<Boolean>.allowRetry() = value

fun MutableState<Boolean>.setRetryAllowed(allowRetry: Boolean) {
    this.value = allowRetry
}

private fun MutableState<String>.readProductImage() = value

// Set extension function
private fun MutableState<String>.setProductImage(registeredDeviceImageUrl: String) {
    this.value = registeredDeviceImageUrl
}

private fun MutableState<SingleRegisterError>.getRegisterError(): SingleRegisterError = this.value

private fun MutableState<SingleRegisterError>.setRegisterError(errorCause: SingleRegisterError) {
    this.value = errorCause
}
