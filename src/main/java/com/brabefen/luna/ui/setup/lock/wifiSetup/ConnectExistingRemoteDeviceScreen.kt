/*
 * Registers an already known remote device through a connect view model, shows progress meanwhile,
 * then reports success or shows an error. On first composition it starts the connection once, and
 * a second effect copies the product image URL from the device resource result into local state. A
 * third effect reacts to each new UI state: success calls onConnected with the bridge flag, that
 * image and a title resource, failure states set an error type, and a processing state clears it.
 * The stateless content composable draws the spinner screen and overlays an error screen whenever
 * an error type is set, and two mappers pick strings by device type.
 */
package com.brabefen.luna.ui.setup.lock.wifiSetup

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.multiprotocolgateway.wifi.model.LockConnectToRemoteDeviceException
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.utils.doNothing0
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.ProgressTitle
import com.pelnetro.design.composables.SpinnerCircle
import com.pelnetro.design.theme.MainTheme
import errors.ConnectErrorType

/**
 * Registers an existing remote device.
 * Also handles setting up a window actuator hub.
 */
@Composable
fun ConnectExistingRemoteDeviceScreen(
    connectToRemoteDeviceViewModel: LockConnectToRemoteDeviceViewModel,
    deviceResourceViewModel: DeviceResourceViewModel,
    onConnected: (isBridge: Boolean, productImageUrl: String, deviceRes: Int) -> Unit,
    onGetHelp: () -> Unit,
    onTryAgain: () -> Unit,
    onDismissSetup: () -> Unit,
) {
    // Collected with lifecycle awareness, so collection pauses while the lifecycle is below
    // started; each new value restarts the state effect below.
    val uiState by connectToRemoteDeviceViewModel.uiState.collectAsStateWithLifecycle()

    // Stays null until the LiveData emits; only a Success value is read.
    val deviceResourceModel by deviceResourceViewModel.deviceResource.observeAsState()

    // Stays empty if the success result carries no product image URL.
    var productImage by remember { mutableStateOf("") }

    // Null means no error; any non-null value makes the error screen visible and supplies its
    // message.
    var errorType by remember {
        mutableStateOf<ConnectErrorType?>(null)
    }

    // Set by the error screen's close action; while true the quit confirmation dialog is shown.
    var showQuitDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the connection is requested once when this screen enters composition, not
    // on every recomposition.
    LaunchedEffect(key1 = Unit, block = {
        connectToRemoteDeviceViewModel.connectToRemoteDevice()
    })

    // Restarts whenever the resource result changes; non-success results keep the last image.
    LaunchedEffect(key1 = deviceResourceModel, block = {
        if (deviceResourceModel is ViewModelResult.Success) {
            productImage =
                (deviceResourceModel as ViewModelResult.Success<DeviceResourcesResponse>).value.mainImageUrls?.productImage
                    ?: ""
        } else doNothing0
    })

    // control screen transition actions based on the UI state
    LaunchedEffect(key1 = uiState, block = {
        when (uiState.connectBleDeviceState) {
            // report the successful connection
            LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.SUCCESS -> {
                // Uses the image URL held at this moment, so if the resource result has not
                // arrived yet the callback gets an empty string. A null device type yields the
                // generic progress title from getDeviceTitleRes.
                onConnected(
                    uiState.deviceType == AAEDeviceType.BRIDGE,
                    productImage,
                    getDeviceTitleRes(uiState.deviceType)
                )
            }

            // show the error for a gateway that has reached its max connections to remote devices
            LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.BRIDGE_MAX_CONNECTIONS -> {
                errorType = ConnectErrorType.ReachMaxConnections
            }

            // Bridge and hub failures share one mapping: a NetworkError exception gives the
            // network message, while any other exception, or none, gives the register error.
            LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.BRIDGE_FAIL,
            LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.HUB_FAIL -> {
                errorType =
                    if (uiState.exception == LockConnectToRemoteDeviceException.NetworkError) {
                        ConnectErrorType.NetworkError
                    } else ConnectErrorType.RegisterError
            }

            LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.DEFAULT -> doNothing0
        }

        if (uiState.isProcessing) {
            // Runs after the when, so a processing state clears any error set in the same pass and
            // hides the error screen while a retry is under way.
            errorType = null
        }
    })

    // The action string from getDeviceActionRes fills the deviceTitleRes parameter, and window
    // actuator hubs are flagged so the help button can be hidden.
    ConnectExistingRemoteDeviceContent(
        productImage,
        getDeviceActionRes(uiState.deviceType),
        uiState.deviceType == AAEDeviceType.WINDOW_ACTUATOR_HUB,
        errorType,
        onTryAgain = onTryAgain,
        onGetHelp = onGetHelp,
        onDismissSetup = { showQuitDialog = true },
    )

    // onCancel only closes the dialog; onQuit hands control to the caller's dismissal.
    if (showQuitDialog) {
        QuitConfirmationAlertDialog.Compose(
            type = QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration,
            onCancel = { showQuitDialog = false },
            onQuit = onDismissSetup
        )
    }

    // An empty handler consumes system back presses, so leaving this screen goes through the close
    // icon and the quit dialog.
    BackHandler {}
}

/**
 * Holds no state of its own; the progress layout is always drawn and the error screen is overlaid
 * according to errorType.
 */
@Composable
fun ConnectExistingRemoteDeviceContent(
    productImage: String,
    @StringRes deviceTitleRes: Int,
    isWindowActuator: Boolean,
    errorType: ConnectErrorType?,
    onTryAgain: () -> Unit,
    onGetHelp: () -> Unit,
    onDismissSetup: () -> Unit,
) {
    // the help label is hidden for network errors and window actuators
    val getHelpTitle = if (errorType != ConnectErrorType.NetworkError && !isWindowActuator) {
        // For example, ReachMaxConnections or RegisterError on a non-hub device keeps this label,
        // because only NetworkError and hubs blank it.
        stringResource(id = 2132084958)
    } else ""

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(topBar = {}) { innerPadding ->
                Column(
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ProductImage(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        imageUrl = productImage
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
                        text = stringResource(
                            id = deviceTitleRes
                        )
                    )
                }
            }
        }
    }

    // Composed after the themed surface so it draws over it; visibility follows a non-null
    // errorType, the message comes from that type's resource, and the help button appears only
    // when getHelpTitle is not blank.
    ErrorScreen(
        errorTitle = stringResource(id = R.string.errorTitle),
        errorMessage = errorType?.let { stringResource(id = errorType.message) } ?: "",
        textAlign = TextAlign.Start,
        showPrimaryButton = true,
        isVisible = errorType != null,
        showCloseIcon = true,
        isLoading = false,
        showBackButton = false,
        showSecondaryButton = !getHelpTitle.isNullOrBlank(),
        primaryButtonText = stringResource(id = R.string.tryAgain),
        secondaryButtonText = getHelpTitle,
        onClose = onDismissSetup,
        onTryAgain = onTryAgain,
        onSecondaryButtonClick = onGetHelp,
    )
}

/**
 * Gives the title passed to onConnected: a hub gives the awning string, null the generic attach
 * title, and any other type the window string.
 */
@StringRes
fun getDeviceTitleRes(deviceType: AAEDeviceType?): Int {
    return when (deviceType) {
        AAEDeviceType.WINDOW_ACTUATOR_HUB -> R.string.wifi_setup_element_register_awning
        null -> R.string.connectProgressTitle_attachReadyDots

        else -> R.string.wifi_setup_element_register_window
    }
}

/**
 * Same branching as getDeviceTitleRes but for the header shown while connecting; null shares the
 * generic string with it, and any non-hub type gives the air relay header.
 */
@StringRes
fun getDeviceActionRes(deviceType: AAEDeviceType?): Int {
    return when (deviceType) {
        AAEDeviceType.WINDOW_ACTUATOR_HUB -> R.string.connectProgressHeader_setupAwningTitle
        null -> R.string.connectProgressTitle_attachReadyDots

        else -> R.string.connectProgressHeader_settingUpAirRelayTitle
    }
}
