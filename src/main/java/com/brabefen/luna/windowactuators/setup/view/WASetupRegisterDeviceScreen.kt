/*
 * Runs the device registration step of window actuator setup and shows a loading screen while it
 * works. The screen asks the view model for the registration resource, then reacts to each new
 * view model result. A SelectedDeviceImageUrl success starts registerDevice. A full or partial
 * synchronization then navigates to the finish route or the failure list route, and a failure
 * navigates to the failure route. The view model is reset when the screen leaves composition.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.ui.common.universal.setup.DeviceRegistrationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.RegisterDeviceError
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("WASetupRegisterDeviceScreen")

@Composable
fun WASetupRegisterDeviceScreen(
    activityViewModel: WindowActuatorSetupMultiDeviceViewModel,
    controller: NavController = rememberNavController(),
) {
    val viewState = activityViewModel.viewState.collectAsState()
    val imageUrl = remember { mutableStateOf("") }
    // Both messages are resolved here because stringResource needs a composable context, while
    // navigateOnRegisterError is a plain function that only receives the finished strings.
    val remoteNumberLimitInfo = stringResource(R.string.remoteError_registerDevice_failure_info)
    val waNumberLimitInfo = stringResource(R.string.wa_error_registerDevice_failure_info)
    // Keyed on Unit, so the resource request starts once when the screen enters composition and
    // not on each recomposition.
    LaunchedEffect(Unit) { activityViewModel.getRegistrationResourceForRegisteringDevice() }
    val result = viewState.getViewModelResult()
    // Keyed on the current result, so the effect restarts each time the collected state changes to
    // an unequal value, and each step is handled once.
    LaunchedEffect(result) {
        when (val result = viewState.getViewModelResult()) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> handleRegisterSuccess(activityViewModel, controller, imageUrl, result)
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
                navigateOnRegisterError(controller, waNumberLimitInfo, remoteNumberLimitInfo, result.error)
            }
        }
    }

    DeviceRegistrationScreen(
        scale = ContentScale.FillWidth,
        subtitle = stringResource(R.string.wa_setup_register_loading_info)
    )
    // onDispose runs on every exit from composition, including after any navigation above, so
    // reset follows each exit from this step.
    DisposableEffect(Unit) {
        onDispose {
            logger.warn("WASetupRegisterDeviceScreen leave composition")
            activityViewModel.reset()
        }
    }
}

/**
 * Picks the route from the type of the exception's cause. For example, a WANumberLimitError cause
 * yields DEVICE_REGISTER_FAILURE?error_info= followed by the actuator limit message, and any other
 * cause gets the route without that argument.
 */
fun navigateOnRegisterError(
    controller: NavController,
    waNumberLimitInfo: String,
    remoteNumberLimitInfo: String,
    error: ViewModelException
) {
    when (error.cause) {
        is RegisterDeviceError.WANumberLimitError ->
            controller.navigate("DEVICE_REGISTER_FAILURE?error_info=${waNumberLimitInfo}")
        is RegisterDeviceError.RemoteNumberLimitError ->
            controller.navigate("DEVICE_REGISTER_FAILURE?error_info=${remoteNumberLimitInfo}")
        else -> controller.navigate("DEVICE_REGISTER_FAILURE")
    }
}

fun handleRegisterSuccess(
    model: WindowActuatorSetupMultiDeviceViewModel,
    controller: NavController,
    imageUrl: MutableState<String>,
    success: ViewModelResult.Success<WindowActuatorSetupMultiDeviceViewModel.ViewState>
) {
    // Any state other than the three listed is only logged, so the screen stays on the loading
    // view.
    when (success.value) {
        is WindowActuatorSetupMultiDeviceViewModel.ViewState.SelectedDeviceImageUrl -> {
            imageUrl.setImageUrl(
                success.value.productImage
            )
            // Registration starts only after the image URL result arrives, so the two requests run
            // in sequence.
            model.registerDevice()
        }
        is WindowActuatorSetupMultiDeviceViewModel.ViewState.SynchronizedDeviceDatabase ->
            controller.navigate("DEVICE_REGISTER_FINISH")
        is WindowActuatorSetupMultiDeviceViewModel.ViewState.SynchronizedPartialDeviceDatabase ->
            controller.navigate("DEVICE_REGISTER_FAILURE_LIST")
        else -> logger.debug("handle success with no value in WASetupRegisterDeviceScreen")
    }
}

/**
 * Calling this during composition reads the state's value, so the caller recomposes when it
 * changes.
 */
fun State<out ViewModelResult<WindowActuatorSetupMultiDeviceViewModel.ViewState>>.getViewModelResult() =
    this.value

fun MutableState<String>.getImageUrl() = value
fun MutableState<String>.setImageUrl(value: String) {
    this.value = value
}
