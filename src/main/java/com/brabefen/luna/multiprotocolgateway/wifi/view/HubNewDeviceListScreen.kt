/*
 * Shows the unconnected devices reported by HubSettingViewModel, lets the user pick one, and
 * continues to the network setting destination. On first composition the screen asks the view
 * model for the list. Each new viewState is then routed: a successful UnconnectedDeviceList fills
 * the local list and selection, and a failure sets failedType, which drives the error screen and
 * blocks system back. Closing the error screen asks for exit confirmation. Confirming exit calls
 * onNetworkError for network failures and pops the back stack otherwise. A negative banner tracks
 * the view model's BLE connect-failure flag.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.multiprotocolgateway.wifi.model.FailedType
import com.brabefen.luna.multiprotocolgateway.wifi.model.HubSettingException
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shared by the screen's processing and unknown-error log calls.
 */
private val logger: Logger = LoggerFactory.getLogger("HubNewDeviceListScreen")

/**
 * Owns all screen state locally and pushes only the chosen device back to the view model through
 * saveSelectedDevice. bgColor only tints the failure banner.
 */
@Composable
fun HubNewDeviceListScreen(
    model: HubSettingViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    bgColor: Int = 0xFFF0F0F0.toInt(),
    onNetworkError: () -> Unit = {}

) {
    // Every distinct value collected here restarts the LaunchedEffect keyed on viewState below.
    val viewState by model.viewState.collectAsState()

    //Set default state.
    var deviceList by remember { mutableStateOf(emptyList<AAEDevice>()) }
    // Saveable so the pick survives recreation. Null means nothing was picked, which hides the
    // Save button and makes disposal stop the BLE scan.
    var selectedDeviceId by rememberSaveable { mutableStateOf<String?>(null) }
    // Drives the banner's visibility. Dismissing the banner asks the view model to reset it.
    val connectDeviceError by model.isConnectBleDeviceFailed.collectAsState()
    // Starts true, so the empty-state message shows until the first UnconnectedDeviceList arrives,
    // including while the result is still Processing.
    var isEmpty by remember { mutableStateOf(true) }

    var failedType by remember { mutableStateOf<FailedType?>(null) }
    // Recomputed from failedType, so clearing or setting failedType is the only way to hide or
    // show the error screen and unblock back.
    val isShowingError by remember { derivedStateOf { failedType != null } }
    var isShowingExitConfirmation by remember { mutableStateOf(false) }

    val coroutineScope = rememberCoroutineScope()

    // Only the UnconnectedDeviceList state is handled; any other ViewState value leaves the screen
    // unchanged.
    fun handleViewState(data: HubSettingViewModel.ViewState) {
        if (data is HubSettingViewModel.ViewState.UnconnectedDeviceList) {
            // A fresh list clears any earlier failure, which hides the error screen after a
            // successful retry.
            failedType = null
            deviceList = data.devices
            isEmpty = deviceList.isEmpty()
            // The view model's selection replaces the local one, so a device saved earlier is
            // shown as picked again.
            selectedDeviceId = data.selectedDevice
        }
    }

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        model.getUnconnectedDeviceList()
    }

    DisposableEffect(Unit) {
        onDispose {
            // If user goes out before result, it's not select device
            if (selectedDeviceId == null) {
                // The check reads the current selection at disposal time. Leaving after picking a
                // device keeps the scan running for the next step.
                model.stopScanBleDevice()
            }
        }
    }

    //Render data only if ViewState is updated.
    LaunchedEffect(viewState) {
        // Processing only logs, so the last list stays on screen while a new result is pending.
        when (val result = viewState) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
            }

            is ViewModelResult.Success -> handleViewState(result.value)
            is ViewModelResult.Failure -> {
                // Only the two HubSettingException kinds map to a FailedType. Any other cause is
                // logged and shows no error screen.
                when (result.cause) {
                    is HubSettingException.NetworkError -> {
                        failedType = FailedType.NetworkError
                    }

                    is HubSettingException.OtherError -> {
                        failedType = FailedType.OtherError
                    }

                    else -> {
                        logger.error("Unknown error: $result")
                    }
                }
            }
        }
    }

    // Only system back is guarded; the top bar arrow below pops without checking isShowingError.
    BackHandler {
        // Going back is blocked while the error screen is shown.
        if (!isShowingError) {
            controller.popBackStack()
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                NewDeviceListTopBar {
                    controller.popBackStack()
                }
                if (isEmpty) {
                    EmptyListContent(
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // Tapping a row records its id locally and saves the matching device to the
                    // view model. If no device in the list has that id, null is saved.
                    Content(
                        modifier = Modifier.fillMaxSize(),
                        devices = deviceList,
                        selectedDevice = selectedDeviceId,
                        onItemSelected = {
                            selectedDeviceId = it
                            model.saveSelectedDevice(deviceList.firstOrNull { device -> device.id == it })
                        },
                        // Navigate to next page
                        onContinueClicked = { controller.navigate(DynamicDestination.NetworkSetting.route) }
                    )
                }
            }
        }
    }

    // Visibility comes only from isShowingError. The close action does not dismiss the screen; it
    // opens the exit dialog.
    ErrorScreen(
        title = stringResource(id = R.string.bc_wifi_nt_error_network_title),
        body = stringResource(id = R.string.bc_wifi_nt_error_something_went_wrong),
        primaryButtonText = stringResource(id = R.string.retry),
        isLoading = false,
        isVisible = isShowingError,
        onClose = {
            coroutineScope.launch {
                isShowingExitConfirmation = true
            }
        },

        onPrimaryButtonClick = {
            coroutineScope.launch {
                // Clearing failedType first hides the error screen before the list is fetched
                // again. A new failure sets it again.
                failedType = null
                model.getUnconnectedDeviceList()
            }
        }
    )

    // The left button and outside dismissal only close the dialog. The right button leaves the
    // screen.
    if (isShowingExitConfirmation) {
        PelneTroAlertDialog(
            title = stringResource(id = R.string.bc_wifi_nt_error_network_exit_title),
            body = stringResource(id = R.string.bc_wifi_nt_error_network_exit_body),
            primaryButtonText = stringResource(id = R.string.button_cancel),
            secondaryButtonText = stringResource(id = R.string.exit),
            onDismissRequest = {
                isShowingExitConfirmation = false
            },
            onRightClick = {
                isShowingExitConfirmation = false
                when (failedType) {
                    // Any failedType other than NetworkError, including null, simply pops the back
                    // stack.
                    FailedType.NetworkError -> onNetworkError.invoke()
                    else -> controller.popBackStack()
                }
            }
        )
    }

    PelneTroNegativeBanner(
        message = stringResource(id = R.string.bc_wifi_msg_connecting_device_with_network_failed_refresh_network), isVisible = connectDeviceError, backgroundColor = Color(bgColor), dismissible = true, onDismiss = { model.hideFailedBanner() }
    )
}

/**
 * Lays out the device list above an optional Save button dock, and reports taps and continue
 * clicks through the two callbacks.
 */
@Composable
fun Content(
    modifier: Modifier,
    devices: List<AAEDevice>,
    selectedDevice: String?,
    onItemSelected: (String) -> Unit,
    onContinueClicked: () -> Unit
) {
    ConstraintLayout(
        modifier = modifier.fillMaxSize()
    ) {
        val (list, button) = createRefs()
        val spacing = MainTheme.dimens.spacing20

        //Main content
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .constrainAs(list) {
                    top.linkTo(parent.top)
                    // The list's bottom is tied to the top of the button dock with spacing20
                    // between them.
                    bottom.linkTo(button.top, margin = spacing)
                }
        ) {
            // Each row passes its device id to onItemSelected. The row itself does not mark the
            // picked device.
            items(devices) { device ->
                PelneTroParagraphMediumText(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onItemSelected(device.id) },
                    text = device.name
                )
            }
        }

        //Button content.
        if (!selectedDevice.isNullOrEmpty()) {
            // An empty-string selection counts as no selection, so the Save button appears only
            // for a non-empty id.
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(button) {
                    bottom.linkTo(parent.bottom)
                }
            ) {
                PelneTroPrimaryButton(
                    onClick = onContinueClicked,
                    text = stringResource(R.string.save)
                )
            }
        }
    }
}

/**
 * Centers a 64-unit exclamation icon above the no-device message inside the given modifier.
 */
@Composable
fun EmptyListContent(modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PelneTroIcon(
            modifier = Modifier.size(MainTheme.dimens.spacing64),
            img = Icons.EXCLAMATION_CIRCLE
        )
        PelneTroParagraphMediumText(
            modifier = Modifier
                .padding(horizontal = MainTheme.dimens.spacing16)
                .padding(top = MainTheme.dimens.spacing16),
            text = stringResource(R.string.no_device_found_body)
        )
    }
}

/**
 * The start arrow runs onClick, which the screen uses to pop the back stack.
 */
@Composable
private fun NewDeviceListTopBar(onClick: () -> Unit) {
    PelneTroTopBar(
        title = stringResource(R.string.bc_wifi_nt_title),
        startIcon = Icons.ARROW_LEFT.resId,
        onStartIconClick = onClick
    )
}

/**
 * Uses the default viewModel() and a fresh nav controller. Only the banner background is
 * overridden, with white.
 */
@Preview
@Composable
fun HubNewDeviceListScreenPreview() {
    HubNewDeviceListScreen(bgColor = Color.White.toArgb())
}
