/*
 * A Compose screen that loads the bridges and hubs available for remote access from the view
 * model, lets the user pick one, and then navigates to the connecting route. On first entry it
 * asks the model for the list. Each new uiState is copied into local state: the processing flag,
 * the banner kind and text, the error flag, and the hub and bridge lists, with the first online
 * bridge (or else the first online hub) preselected. Every selection change is sent to the model
 * through setSelectRemoteDeviceIdAndType. While an error is set, the list and bottom bar are
 * hidden and ErrorScreen offers a retry or a refresh dialog.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.multiprotocolgateway.wifi.LockConnectToRemoteDeviceActivity
import com.brabefen.luna.multiprotocolgateway.wifi.navroute.LockConnectToRemoteDeviceRoute
import com.brabefen.luna.multiprotocolgateway.wifi.model.LockConnectToRemoteDeviceException
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModelFactory
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.windowactuators.model.BannerState
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One logger shared by this file, used for debug traces of state changes and back presses and for
 * the not-found error.
 */
private val logger: Logger = LoggerFactory.getLogger("ExistRemoteDeviceListScreen")

/**
 * bannerColor is an ARGB Int turned into a Color for the failure banner. onSetupNewNavigate runs
 * when the lock or house is not found and when the refresh dialog is confirmed. onBackEventListen
 * runs from the top bar arrow, and from system back only when there is no error.
 */
@Composable
fun ExistRemoteDeviceListScreen(
    model: LockConnectToRemoteDeviceViewModel = hiltViewModel<LockConnectToRemoteDeviceViewModel, LockConnectToRemoteDeviceViewModelFactory>(
        creationCallback = { factory ->
            factory.create("")
        }
    ),
    navController: NavController = rememberNavController(),
    bannerColor: Int,
    onSetupNewNavigate: () -> Unit = {},
    onBackEventListen: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below STARTED. The collected value is the key of
    // the effect that syncs local state below.
    val uiState = model.uiState.collectAsStateWithLifecycle()
    // hubs and bridges are local copies that change only when uiState carries no exception, so an
    // error state keeps the last lists it received.
    var hubs by remember {
        mutableStateOf(
            emptyList<WindowActuatorHub>()
        )
    }
    var bridges by remember {
        mutableStateOf(
            emptyList<Bridge>()
        )
    }
    // rememberSaveable keeps the selection across configuration changes. The uiState effect can
    // still overwrite it when it runs again.
    var selectedDeviceId by rememberSaveable {
        mutableStateOf<String?>(
            null
        )
    }
    // True only from the error screen's primary button until the dialog is confirmed or dismissed.
    var showDialog by remember {
        mutableStateOf(
            false
        )
    }
    // Coroutines launched here are cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()
    var bannerState by remember {
        mutableStateOf(
            BannerState.NO_BANNER
        )
    }
    // This single flag decides whether the bottom bar and list are drawn, whether system back is
    // forwarded, and whether ErrorScreen is shown.
    var isError by remember {
        mutableStateOf(
            false
        )
    }
    // A string resource id. R.string.unknown is the fallback for every connect state that has no
    // dedicated text.
    var bannerContent by remember {
        mutableStateOf(
            R.string.unknown
        )
    }
    // Starts as true so the Done button shows progress until the first uiState arrives.
    var isProcessing by remember {
        mutableStateOf(
            true
        )
    }

    // The Unit key runs this once per entry into composition. Later reloads come only from the
    // error screen's retry button.
    LaunchedEffect(Unit) {
        model.getExistRemoteDeviceList()
    }

    // Keyed on the whole state value, so any unequal new state restarts this block and cancels the
    // previous run.
    LaunchedEffect(uiState.value) {
        logger.debug(
            "get the uiState is ${uiState.value}"
        )
        if (uiState.value.isProcessing) {
            logger.debug(
                "uiState ${uiState.value.connectBleDeviceState} is Processing"
            )
        }
        isProcessing = uiState.value.isProcessing
        // The three failure states raise the banner. SUCCESS and DEFAULT hide it.
        bannerState = when (uiState.value.connectBleDeviceState) {
            LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.HUB_FAIL, LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.BRIDGE_FAIL, LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.BRIDGE_MAX_CONNECTIONS -> BannerState.BANNER_FAILURE
            LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.SUCCESS, LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.DEFAULT -> BannerState.NO_BANNER
        }
        // For example, BRIDGE_MAX_CONNECTIONS gives a failure banner with the max-connections
        // text. HUB_FAIL also shows the banner, but with the unknown text, because it falls to
        // else.
        bannerContent = when (uiState.value.connectBleDeviceState) {
            LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.BRIDGE_FAIL -> R.string.bridge_fail
            LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState.BRIDGE_MAX_CONNECTIONS -> R.string.maximum_bridge_connections_reached
            else -> R.string.unknown
        }
        // A not-found exception leaves the screen for the setup flow without touching isError.
        // Network and other errors set isError and keep the current lists.
        uiState.value.exception?.let {
            when (it) {
                is LockConnectToRemoteDeviceException.NotFoundLockException, is LockConnectToRemoteDeviceException.NotFoundHouseException -> {
                    logger.error("not found hub or house,error:$it")
                    onSetupNewNavigate()
                }

                is LockConnectToRemoteDeviceException.NetworkError, is LockConnectToRemoteDeviceException.OtherError -> isError = true
            }
        } ?: run {
            // With no exception, the error is cleared and the lists are replaced. The preselection
            // below then runs again on every such state, so a manual pick is replaced by the first
            // online device.
            isError = false
            hubs = uiState.value.hubs
            bridges = uiState.value.bridges
            // Preselect the first online bridge, otherwise the first online hub.
            bridges.firstOrNull { it.isOnline }?.let {
                selectedDeviceId = it.id
                model.setSelectRemoteDeviceIdAndType(selectedDeviceId, it.serial)
            } ?: run {
                // isOnline is nullable here, so only an explicit true counts; null is treated as
                // offline. If no bridge or hub is online, selectedDeviceId keeps its previous
                // value.
                hubs.firstOrNull { it.isOnline == true }?.let {
                    selectedDeviceId = it.systemId
                    model.setSelectRemoteDeviceIdAndType(selectedDeviceId, it.serialNumber)
                }
            }
        }
    }

    // Registering this handler consumes system back. While an error is showing, the press is
    // swallowed, but the top bar arrow still calls onBackEventListen.
    BackHandler {
        logger.debug("click BackHandler isError: $isError")
        if (!isError) {
            onBackEventListen()
        }
    }

    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Scaffold(
                topBar = {
                    TopBar(
                        onBackClick = {
                            onBackEventListen()
                        }
                    )
                },
                bottomBar = {
                    if (!isError) {
                        Column(
                            modifier = Modifier.padding(
                                horizontal = MainTheme.dimens.spacing24,
                                vertical = MainTheme.dimens.spacing8
                            ),
                            verticalArrangement = Arrangement.spacedBy(
                                space = MainTheme.dimens.spacing16,
                                alignment = Alignment.CenterVertically
                            ),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The button is enabled only while at least one bridge or hub is
                            // online. On click it sends the current selection again, resolving the
                            // serial from the bridges first and then from the hubs by systemId,
                            // and then navigates to the connecting route taken from routesMap.
                            WindowPrimaryButton(
                                enabled = bridges.any { it.isOnline } || hubs.any { it.isOnline == true },
                                modifier = Modifier.fillMaxWidth(),
                                text = stringResource(id = R.string.done),
                                isProcessing = isProcessing,
                                onClick = {
                                    model.setSelectRemoteDeviceIdAndType(
                                        selectedDeviceId!!,
                                        bridges.firstOrNull { it.id == selectedDeviceId }?.serial
                                            ?: hubs.firstOrNull { it.systemId == selectedDeviceId }?.serialNumber!!
                                    )
                                    navController.navigate(
                                        LockConnectToRemoteDeviceActivity.routesMap.getValue(LockConnectToRemoteDeviceRoute.CONNECTING_AND_SUCCESS)
                                    )
                                }
                            )
                        }
                    }
                }
            ) { paddingValues ->
                val context = LocalContext.current
                // The whole content is skipped while in error. ErrorScreen, drawn after this
                // Scaffold, takes its place.
                if (!isError) Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(paddingValues),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The list is shown when either collection is non-empty; otherwise the
                    // placeholder is shown.
                    if (bridges.isNotEmpty() || hubs.isNotEmpty()) {
                        PelneTroParagraphMediumText(
                            text = stringResource(R.string.select_devices_for_remote_access),
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            color = MainTheme.colors.textOnCardNormal
                        )
                        Spacer(
                            modifier = Modifier.height(MainTheme.dimens.spacing32)
                        )
                        // The lazy list sits inside a vertically scrolling Column, so it needs a
                        // bounded max height. Here that is the screen height in dp minus
                        // spacing250, which leaves room for the text and bars.
                        LazyColumn(
                            modifier =
                                Modifier
                                    .heightIn(
                                        max = context.resources.configuration.screenHeightDp.dp - MainTheme.dimens.spacing250
                                    ),
                        ) {
                            // Bridges are listed before hubs. Both card types compare against the
                            // same selectedDeviceId (bridge.id or hub.systemId), so only one
                            // device across both lists looks selected.
                            items(bridges) { bridge ->
                                RemoteBridgeDeviceCard(
                                    title = bridge.name,
                                    description = bridge.host.orEmpty(),
                                    status = bridge.isOnline,
                                    isSelected = bridge.id == selectedDeviceId,
                                    onClick = {
                                        selectedDeviceId = bridge.id
                                        model.setSelectRemoteDeviceIdAndType(selectedDeviceId, bridge.serial)
                                    }
                                )
                                Spacer(
                                    modifier = Modifier.height(MainTheme.dimens.spacing16)
                                )
                            }
                            // A hub's card shows its serial number as the description. Like the
                            // online check above, status treats a null isOnline as offline.
                            items(hubs) { hub ->
                                RemoteHubDeviceCard(
                                    title = hub.hubName,
                                    description = hub.serialNumber.orEmpty(),
                                    status = hub.isOnline == true,
                                    isSelected = hub.systemId == selectedDeviceId,
                                    onClick = {
                                        selectedDeviceId = hub.systemId
                                        model.setSelectRemoteDeviceIdAndType(selectedDeviceId, hub.serialNumber)
                                    }
                                )
                                Spacer(
                                    modifier = Modifier.height(MainTheme.dimens.spacing16)
                                )
                            }
                        }
                    } else {
                        // Only vertical padding is applied, so the placeholder keeps the column's
                        // centered alignment.
                        EmptyRemoteDeviceList(
                            modifier = Modifier.padding(
                                horizontal = 0.dp,
                                vertical = MainTheme.dimens.spacing16
                            )
                        )
                    }
                }
            }
        }
    }
    // ErrorScreen is placed after MainTheme so that it draws over the Scaffold. Its primary button
    // opens the confirmation dialog, and the tertiary button asks the model for the list again.
    ErrorScreen(
        isShow = isError,
        title = stringResource(
            id = R.string.unable_to_access_the_network
        ),
        description = stringResource(
            id = R.string.the_lock_will_not_work_remotely_until_the_access_is_resolved
        ),
        buttonText = stringResource(
            id = R.string.refresh
        ),
        onPrimaryButtonClick = {
            scope.launch {
                // Only flips local state, so the dialog appears on the next recomposition.
                showDialog = true
            }
        },
        onTertiaryButton = {
            scope.launch {
                // The result comes back through uiState. A response without an exception clears
                // isError in the effect above.
                model.getExistRemoteDeviceList()
            }
        }
    )
    // Confirming does not reload here. It closes the dialog and hands off to the setup flow
    // through onSetupNewNavigate.
    if (showDialog) PelneTroAlertDialog(
        title = stringResource(id = R.string.refresh_access),
        message = stringResource(
            id = R.string.refresh_will_lock_the_device_to_the_current_network_connection_temporarily
        ),
        negativeText = stringResource(
            R.string.cancel
        ),
        positiveText = stringResource(
            R.string.confirm
        ),
        onConfirm = {
            showDialog = false
            onSetupNewNavigate()
        },
        onDismiss = {
            showDialog = false
        }
    )
    // The banner is visible only in the failure state. Dismissing it resets the model's connect
    // state and hides the banner locally right away, without waiting for the next uiState.
    PelneTroNegativeBanner(
        text = stringResource(
            id = bannerContent
        ),
        isVisible = (bannerState == BannerState.BANNER_FAILURE),
        backgroundColor = Color(
            bannerColor
        ),
        onDismiss = {
            model.resetConnectBleDeviceFailed()
            bannerState = BannerState.NO_BANNER
        }
    )
}

/**
 * A top bar with a fixed remote-access title and a left-arrow icon that calls onBackClick.
 */
@Composable
private fun TopBar(onBackClick: () -> Unit) {
    PelneTroTopBar(
        title = stringResource(
            id = R.string.remote_access
        ),
        navIcon = Icons.ARROW_LEFT.resId,
        onNavClick = onBackClick
    )
}

// Placeholder shown when no bridge or hub is available.
@Composable
fun EmptyRemoteDeviceList(modifier: Modifier) {
    // A centered column with a spacing64 exclamation icon above the no-device message. The message
    // has spacing16 padding on both sides and on top.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PelneTroIcon(
            Modifier.size(MainTheme.dimens.spacing64),
            Icons.EXCLAMATION_CIRCLE
        )
        PelneTroParagraphMediumText(
            Modifier
                .padding(horizontal = MainTheme.dimens.spacing16)
                .padding(top = MainTheme.dimens.spacing16),
            stringResource(id = R.string.no_remote_device_found)
        )
    }
}
