/*
 * Shows the waiting screen for bridge registration, driven by the state flow that
 * BridgeSetupRegisterViewModel exposes. BridgeSetupRegisterScreen collects that state, passes
 * connection results up to the caller, and hands the state plus view-model callbacks to the
 * stateless BridgeSetupRegisterContent. The content draws the product image, a spinner and a
 * title, then a quit dialog and an error screen on top according to the state. Back presses and
 * quit buttons on the error screen call handleQuit(true), while the dialog's cancel calls
 * handleQuit(false), so the view model decides when isShowQuitConfirmation turns on or off.
 */
package com.brabefen.luna.ui.setup.bridgeV2

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brabefen.luna.R
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.bridge.model.SetupBridgeScanningPageEvents
import com.brabefen.luna.analytics.setup.bridge.model.SetupBridgeScanningPageEvents.SetupBridgeLoadingConnectBridgeDuration
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog.Type
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupRegisterError
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupRegisterUiState
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupRegisterViewModel
import com.brabefen.luna.utils.doNothing0
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.pelnetro.design.composables.ProgressTitle
import com.pelnetro.design.composables.SpinnerCircle
import com.pelnetro.design.theme.MainTheme

/**
 * The type parameter defaults to QuitDeviceSetupBeforeRegistration but may be passed as null. In
 * that case the content falls back to that same type when it shows the quit dialog.
 */
@Composable
fun BridgeSetupRegisterScreen(
    viewModel: BridgeSetupRegisterViewModel,
    productImageUrl: String?,
    type: Type? = Type.QuitDeviceSetupBeforeRegistration,
    onConnected: (deviceInfo: DeviceInfo, connectedDevice: ConnectedDevice) -> Unit,
    onQuit: () -> Unit,
    onGetHelp: () -> Unit,
    onUnknownErrorAction: () -> Unit
) {
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val state = uiState.value
    // Keying on the collected state restarts the effect for each new state value. If consecutive
    // states are all connected with both objects present, onConnected is called once for each of
    // them.
    LaunchedEffect(key1 = state) {
        if (uiState.value.isConnected
            && uiState.value.deviceInfo != null
            && uiState.value.connectedDevice != null
        ) {
            onConnected(uiState.value.deviceInfo!!, uiState.value.connectedDevice!!)
        }
    }
    // Wraps the content with page tracking using an exposure event instance and the duration
    // event's constructor reference.
    TrackPage(
        SetupBridgeScanningPageEvents.SetupBridgeLoadingConnectBridgeExposure(),
        ::SetupBridgeLoadingConnectBridgeDuration
    ) {
        // registerBridge is reused as the retry action, which runs when the primary button is
        // pressed on a server or network error.
        BridgeSetupRegisterContent(
            state = uiState.value,
            type = type,
            productImageUrl = productImageUrl,
            onRegister = viewModel::registerBridge,
            handleQuit = viewModel::handleQuitConfirmation,
            onQuit = onQuit,
            onGetHelp = onGetHelp,
            onUnknownErrorAction = onUnknownErrorAction
        )
    }
    // Back presses are consumed and ignored on this screen
    BackHandler {
    }
}

/**
 * Holds no state of its own: every decision comes from the state argument, and every action goes
 * out through the lambdas. This lets it be composed with any hand-built
 * BridgeSetupRegisterUiState.
 */
@Composable
fun BridgeSetupRegisterContent(
    state: BridgeSetupRegisterUiState,
    type: Type?,
    productImageUrl: String?,
    onRegister: () -> Unit,
    handleQuit: (quit: Boolean) -> Unit,
    onQuit: () -> Unit,
    onGetHelp: () -> Unit,
    onUnknownErrorAction: () -> Unit
) {
    MainTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {}
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ProductImage(
                    Modifier.align(Alignment.CenterHorizontally),
                    productImageUrl = productImageUrl
                )
                SpinnerCircle(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = MainTheme.dimens.spacing20)
                        .padding(horizontal = MainTheme.dimens.spacing16)
                        .padding(bottom = MainTheme.dimens.spacing16)
                )
                ProgressTitle(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(horizontal = MainTheme.dimens.spacing16),
                    text = stringResource(R.string.setup_bridge_register_title_finalizing_connection)
                )
            }
        }
        // The dialog is declared after the Scaffold inside MainTheme, so it is drawn over the
        // spinner content while the flag is set.
        if (state.isShowQuitConfirmation) {
            QuitConfirmationAlertDialog.Compose(
                type = type ?: Type.QuitDeviceSetupBeforeRegistration,
                onCancel = { handleQuit(false) },
                onQuit = onQuit
            )
        }
        // ErrorScreen is always composed and shown only while state.error is non-null. When the
        // error has no content resource, the message becomes an empty string.
        ErrorScreen(
            isVisible = state.error != null,
            title = stringResource(id = R.string.setup_bridge_register_error_screen_title),
            errorMessage = state.error?.content?.let { stringResource(id = it) } ?: "",
            primaryButtonText = when (state.error) {
                // Server and network errors both get a retry label, and the unknown error gets a
                // contact-support label. For example, NETWORK_ERROR shows the try-again text.
                BridgeSetupRegisterError.SERVER_ERROR,
                BridgeSetupRegisterError.NETWORK_ERROR -> stringResource(id = R.string.setup_bridge_register_try_again_button)
                BridgeSetupRegisterError.UNKNOWN_ERROR -> stringResource(id = R.string.setup_bridge_register_contact_support_button)
                // The null branch keeps the when exhaustive; it yields an empty label while the
                // screen is hidden.
                null -> ""
            },
            secondaryButtonText = stringResource(id = R.string.setup_bridge_register_quit_setup_button),
            onBackClick = { handleQuit(true) },
            onPrimaryButtonClick = {
                when (state.error) {
                    BridgeSetupRegisterError.SERVER_ERROR,
                    BridgeSetupRegisterError.NETWORK_ERROR -> onRegister()
                    BridgeSetupRegisterError.UNKNOWN_ERROR -> onUnknownErrorAction()
                    // With no error, pressing the primary button takes no action.
                    null -> doNothing0
                }
            },
            onSecondaryButtonClick = { handleQuit(true) }
        )
    }
}
