/*
 * Runs a keypad-to-lock connection as a chain of view-model steps driven from a Compose screen.
 * Each new view state restarts an effect, and the success handler maps that state to the next
 * view-model call: selected lock, connect API, handshake key, BLE connection, then completion. A
 * failure is routed by its wrapped cause to a named error route. The visible UI is only a product
 * image, a spinner and an optional delayed message, and back presses are swallowed so the chain
 * cannot be left halfway.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.constants.SetupResourcesDeviceVersions
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger

/**
 * Shown while the keypad is being connected to the lock.
 * This composable observes the view state and drives the connection flow step by step:
 * - On each successful step the next step is started (see [handleSuccess]).
 * - On failure it navigates to the matching error route (see [navigateOnError]).
 * - Once the keypad is connected, device version 1 invokes [onConnectKeypadToLockCompleted],
 *   other versions navigate to the success route.
 */

@Composable
fun AddKeypadToLockScreen(
    setupResourcesResponse: SetupResourcesResponse,
    viewModel: KeypadConnectToLockViewModel,
    navController: NavController,
    LOG: Logger,
    onConnectKeypadToLockCompleted: () -> Unit
) {
    // The delayed-text flag is collected from a state flow, while the view state is observed from
    // LiveData, so the two update independently.
    val shouldShowDelayedText by viewModel.shouldShowDelayedText.collectAsState()
    val viewState = viewModel.viewState.observeAsState()
    // A keypad whose serial is recognised as a Mercury keypad gets the device lock title; every
    // other serial gets the generic add-keypad title.
    val title: String = if (SerialNumberCollectorUtil.isMercuryKeypad(viewModel.keypad.serial)) stringResource(id = R.string.device_lock_screen_title) else stringResource(id = R.string.add_keypad_to_lock_title)

    // Keyed on the current value, so the block runs again only when the view model posts a value
    // not equal to the previous one; re-posting an equal state does not retrigger a step.
    LaunchedEffect(viewState.value) {
        // Any value that is neither Success nor Failure, including a null value from the observer,
        // ends in the exception below.
        when (val state = viewState.value) {
            is ViewModelResult.Success -> {
                // This is where the chain advances: each success state leads handleSuccess to
                // start the next view-model step.
                handleSuccess(
                    viewModel = viewModel,
                    setupResourcesResponse = setupResourcesResponse,
                    onConnectKeypadToLockCompleted = onConnectKeypadToLockCompleted,
                    navController = navController,
                    LOG = LOG,
                    state = state
                )
            }
            is ViewModelResult.Failure -> {
                // Only the error's cause decides the destination; see navigateOnError.
                navigateOnError(navController, state.error)
            }
            else -> {
                throw IllegalStateException("Illegal View State: Should not reach the current ViewState")
            }
        }
    }

    MainTheme {
        Surface {
            Scaffold(
                topBar = { PelneTroTopBar(text = title) },
                content = { paddingValues ->
                    Column(
                        modifier = Modifier
                            .padding(paddingValues = paddingValues)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    )
                    {
                        ProductImage(
                            modifier = Modifier.padding(bottom = MainTheme.dimens.spacing20),
                            imageUrl = setupResourcesResponse.deviceBrandedImageURL,
                            contentScale = ContentScale.Fit
                        )

                        PelneTroProgressSpinner(label = stringResource(id = R.string.add_keypad_to_lock_waiting_for_setup))

                        // The flag is owned by the view model; the screen just reflects it, so the
                        // message appears without interrupting the spinner.
                        if (shouldShowDelayedText) {
                            PelneTroParagraphMediumText(
                                modifier = Modifier.padding(top = MainTheme.dimens.spacing20),
                                text = stringResource(id = R.string.add_keypad_to_lock_waiting_description)
                            )
                        }
                    }
                }
            )
        }
    }

    // An empty handler consumes the back press, keeping the user on this screen until a success or
    // error route is reached.
    BackHandler {
        // disable back button
    }
}

fun navigateOnError(
    controller: NavController,
    e: ViewModelException
) {
    // Matches on the wrapped cause, not on the exception itself. Causes other than these four,
    // including a null cause, navigate nowhere and leave the screen on its spinner.
    when (e.cause) {
        is KeypadConnectToLockViewModel.KeypadConnectToLockError.NetworkError -> controller.navigate(
            "ErrorCommunicationFailedRoute"
        )
        is KeypadConnectToLockViewModel.KeypadConnectToLockError.BleConnectionError -> {
            controller.navigate("ErrorBleCommunicationFailedRoute")
        }
        is KeypadConnectToLockViewModel.KeypadConnectToLockError.HandshakeError -> {
            controller.navigate(
                "ErrorConnectingKeypadToLockRoute")
        }
        is KeypadConnectToLockViewModel.KeypadConnectToLockError.LockNotFoundError -> controller.navigate(
            "ErrorLockNotFoundRoute"
        )
        else -> Unit
    }
}

fun handleSuccess(
    viewModel: KeypadConnectToLockViewModel,
    setupResourcesResponse: SetupResourcesResponse,
    onConnectKeypadToLockCompleted: () -> Unit,
    navController: NavController,
    LOG: Logger,
    state: ViewModelResult.Success<KeypadConnectToLockViewModel.ViewState>
) {
    // Copying the value into a local val lets each branch smart-cast it and read fields such as
    // keypadId.
    val innerState = state.value
    when (innerState) {
        is KeypadConnectToLockViewModel.ViewState.LockSelectedByUser -> {
            viewModel.connectLockToKeypad()
        }
        is KeypadConnectToLockViewModel.ViewState.ConnectToLockAPISuccess -> {
            // The keypad id returned by the connect API is the input for fetching the handshake
            // key.
            viewModel.getKeypadHandshakeKey(innerState.keypadId)
        }
        is KeypadConnectToLockViewModel.ViewState.GetHandShakeKeySuccess -> {
            // The handshake keys response is handed on unchanged to open the BLE connection.
            viewModel.openKeypadBLEConnection(innerState.keypadHandshakeKeysResponse)
        }
        is KeypadConnectToLockViewModel.ViewState.ConnectKeypadToLockCompleted -> {
            // The version is compared with the constant's version value. For example, a response
            // whose deviceVersion equals KEYPAD_VERSION_1.version runs the callback, while any
            // other value, including an unknown one, goes to the success route.
            when (setupResourcesResponse.deviceVersion) {
                SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version -> {
                    onConnectKeypadToLockCompleted()
                }
                else -> {
                    navController.navigate(route = "AddKeypadToLockSuccessRoute")
                }
            }
        }
        else -> {
            // Other success states are only logged; nothing navigates, so the screen stays on its
            // spinner.
            LOG.error("Illegal State for Handle Success in Keypad Connect to Lock ${state.value}")
        }
    }
}
