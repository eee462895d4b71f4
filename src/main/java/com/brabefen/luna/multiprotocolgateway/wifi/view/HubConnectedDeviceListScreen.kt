/*
 * Shows the devices connected to a hub. On entering composition it asks the view model to fetch
 * them, then reacts to each view state: a ConnectedDevices success fills local BLE and Zigbee
 * lists through handleSuccess, and a fetch failure turns on an error screen whose retry fetches
 * again and whose primary button opens a confirm dialog that leads back. Content puts both lists
 * in one LazyColumn above a button dock, or shows a placeholder when both lists are empty. A
 * banner driven by the view model's banner message is laid over everything and cleared when the
 * screen leaves composition.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.multiprotocolgateway.wifi.model.ConnectedDevice
import com.brabefen.luna.multiprotocolgateway.wifi.model.HubSettingException
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

@Composable
fun HubConnectedDeviceListScreen(
    model: HubSettingViewModel = viewModel(),
    navController: NavController = rememberNavController(),
    statusBarColor: Int,
    onBack: () -> Unit = {}
) {
    val state = model.viewState.collectAsState()

    // Local copy of the BLE list, written only by handleSuccess, so it keeps its last value across
    // Processing and Failure states.
    val connectedDevices = remember { mutableStateOf<List<ConnectedDevice>>(emptyList()) }

    val bannerMessage = model.bannerMessage.collectAsState()
    // derivedStateOf makes readers recompose only when the message flips between empty and
    // non-empty, not on every new message text.
    val isShowBanner by remember { derivedStateOf { bannerMessage.value.isNotEmpty() } }

    val hasConnectedDevices by remember { derivedStateOf { connectedDevices.value.isNotEmpty() } }
    val aaeDevices = remember { mutableStateOf<List<AAEDevice>>(emptyList()) }

    val hasZigbeeDevices by remember { derivedStateOf { aaeDevices.value.isNotEmpty() } }

    // Starts true, so the empty placeholder shows until the first ConnectedDevices success
    // arrives, including while the fetch is still processing.
    val isEmpty = remember { mutableStateOf(true) }
    val isShowErrorScreen = remember { mutableStateOf(false) }
    val isDialogOpen = remember { mutableStateOf(false) }
    val composableScope = rememberCoroutineScope()


    // The Unit key runs the fetch once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        model.getHubConnectedDevices()
    }

    // Restarts on each new result value. Processing and Success hide the error screen; only
    // FetchConnectedDevicesFailedException shows it, and any other failure is only logged, leaving
    // the lists as they were.
    LaunchedEffect(state.value) {
        when (val result = state.value) {
            is ViewModelResult.Processing -> {
                isShowErrorScreen.value = false
            }
            is ViewModelResult.Success -> {
                isShowErrorScreen.value = false
                handleSuccess(isEmpty, connectedDevices, aaeDevices, result.value)
            }
            is ViewModelResult.Failure -> {
                if (result.cause is HubSettingException.FetchConnectedDevicesFailedException) {
                    isShowErrorScreen.value = true
                } else {
                    isShowErrorScreen.value = false
                    logger.error("Unknown error: $result")
                }
            }
        }
    }

    // Clears the message in the view model when this screen leaves composition, so it is not still
    // set there afterwards.
    DisposableEffect(Unit) {
        onDispose {
            model.clearBannerMessage()
        }
    }

    // Back navigation is blocked while the error screen is shown
    BackHandler {
        if (!isShowErrorScreen.value) {
            onBack()
        }
    }

    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Column {
                SettingTopBar(onBack = onBack)
                Content(
                    modifier = Modifier.weight(1f),
                    onBack = onBack,
                    onDeviceClick = { route -> navController.navigate(route) },
                    onAAEDeviceClick = { route -> navController.navigate(route) },
                    connectedDevices = connectedDevices.value,
                    zigbeeDevices = aaeDevices.value,
                    showConnectedDevices = hasConnectedDevices,
                    showZigbeeDevices = hasZigbeeDevices,
                    isEmpty = isEmpty.value
                )
            }
        }
        // Always composed, with visibility passed in through isVisible rather than by adding or
        // removing it.
        ErrorScreen(
            title = stringResource(id = R.string.lna_connected_devices_error_title),
            description = stringResource(id = R.string.lna_device_details_sync_description),
            retryText = stringResource(id = R.string.button_retry),
            onPrimaryButtonClick = {
                composableScope.launch {
                    isDialogOpen.value = true
                }
            },
            onRetry = {
                composableScope.launch {
                    // Hides the error screen before fetching again; if the new fetch fails the
                    // same way, the state effect sets it back to true.
                    isShowErrorScreen.value = false
                    model.getHubConnectedDevices()
                }
            },
            isVisible = isShowErrorScreen.value
        )
        // Composed only while the flag is set. Dismissing only closes it, while the primary action
        // closes it and also calls onBack.
        if (isDialogOpen.value) {
            PelneTroAlertDialog(
                heading = stringResource(id = R.string.lna_connected_devices_dialog_heading),
                body = stringResource(id = R.string.lna_connected_devices_dialog_body),
                leftButtonText = stringResource(id = com.pelnetro.design.R.string.main_alert_dialog_button_primary_label_default),
                rightButtonText = stringResource(id = com.pelnetro.design.R.string.main_alert_dialog_button_secondary_label_default),
                onDismissRequest = {
                    isDialogOpen.value = false
                },
                onPrimaryClick = {
                    isDialogOpen.value = false
                    onBack()
                }
            )
        }
        // Dismissing clears the message in the view model, which makes isShowBanner false on the
        // next collected value. The ARGB int from statusBarColor is turned into a Color for the
        // background.
        PelneTroPositiveBanner(
            onDismiss = { model.clearBannerMessage() },
            showBanner = isShowBanner,
            message = bannerMessage.value,
            backgroundColor = Color(statusBarColor)
        )
    }
}

/**
 * Copies a ConnectedDevices state into the three holders. For example, two BLE devices and no
 * Zigbee devices give isEmpty false, a two-item BLE list and an empty Zigbee list, so only the BLE
 * section is drawn. Any other ViewState is only logged and leaves all three holders unchanged.
 */
private fun handleSuccess(
    isEmpty: MutableState<Boolean>,
    connectedDevices: MutableState<List<ConnectedDevice>>,
    aaeDevices: MutableState<List<AAEDevice>>,
    viewState: HubSettingViewModel.ViewState
) {
    if (viewState is HubSettingViewModel.ViewState.ConnectedDevices) {
        isEmpty.value = viewState.bleDevices.isEmpty() && viewState.zigbeeDevices.isEmpty()
        connectedDevices.value = viewState.bleDevices
        aaeDevices.value = viewState.zigbeeDevices
    } else {
        logger.info("handleSuccess: $viewState")
    }
}

@Composable
@Preview
fun HubConnectedDeviceListScreenPreview() {
    // Uses the default viewModel() and a fresh nav controller, so the preview starts the same
    // fetch as the real screen.
    HubConnectedDeviceListScreen(statusBarColor = Color.White.toArgb())
}

@Composable
fun SettingTopBar(
    onBack: () -> Unit,
) {
    // The back arrow calls onBack directly and does not check whether the error screen is shown.
    PelneTroTopBar(
        title = stringResource(R.string.lna_connected_devices_title),
        navigationIcon = Icons.ARROW_LEFT.resId,
        onNavigationClick = onBack
    )
}

/**
 * Stateless layout: it draws only the lists and flags it is given, and sends navigation routes out
 * through the click callbacks.
 */
@Composable
fun Content(
    modifier: Modifier,
    onBack: () -> Unit = {},
    onDeviceClick: (String) -> Unit,
    onAAEDeviceClick: (String) -> Unit,
    connectedDevices: List<ConnectedDevice>,
    zigbeeDevices: List<AAEDevice>,
    showConnectedDevices: Boolean = false,
    showZigbeeDevices: Boolean = false,
    isEmpty: Boolean = true
) {
    ConstraintLayout(
        modifier = modifier
            .fillMaxSize()
    ) {
        val (body, footer) = createRefs()
        val paddingHorizontal = MainTheme.dimens.spacing16

        // The body is stretched from the top of the parent to the top of the footer. With
        // fillToConstraints, the list gets exactly the height left above the dock and scrolls
        // inside it.
        val bodyModifier = Modifier.constrainAs(body) {
            top.linkTo(parent.top)
            bottom.linkTo(footer.top)
            height = Dimension.fillToConstraints
        }

        // isEmpty wins over the show flags: when it is true, neither list is drawn, whatever the
        // flags say.
        if (isEmpty) EmptyListContent(
            modifier = bodyModifier
        ) else LazyColumn(
            modifier = bodyModifier
        ) {
            // When both flags are true, the BLE devices come first and the Zigbee devices follow
            // in the same scrolling column.
            if (showConnectedDevices) {
                items(connectedDevices) { device ->
                    ConnectedDeviceItem(device = device, onClick = onDeviceClick)
                }
            }

            if (showZigbeeDevices) {
                items(zigbeeDevices) { device ->
                    AAEDeviceItem(device = device, onClick = onAAEDeviceClick)
                }
            }
        }

        // The dock is pinned to the bottom with a spacing16 margin on both sides, and the body's
        // bottom constraint is attached to it.
        PelneTroButtonDock(
            modifier = Modifier
                .constrainAs(footer) {
                    start.linkTo(parent.start, margin = paddingHorizontal)
                    end.linkTo(parent.end, margin = paddingHorizontal)
                    bottom.linkTo(parent.bottom)
                }
        ) {
            // The dock's primary button uses the same onBack callback as the top bar.
            PrimaryButtonContent(onClick = onBack)
        }
    }
}

/**
 * Private at file level, so handleSuccess and the failure branch of the screen share one logger.
 */
private val logger = LoggerFactory.getLogger("HubConnectedDeviceListScreen")
