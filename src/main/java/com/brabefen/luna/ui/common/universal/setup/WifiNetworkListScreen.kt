/*
 * Shows the Wi-Fi networks found by a setup view model and passes the chosen network to
 * onContinue, along with the device SSID and BSSID taken from the scan result.
 * WifiNetworkListScreen handles location permissions, the two dialogs and the scan side effects,
 * then passes callbacks to Content. Content picks a progress, error or list screen from the
 * ViewModelResult, and NetworkList draws the filtered, selectable list with pull-to-refresh and a
 * manual setup button. A scan starts only once both location permissions are held, either on first
 * composition or after the permission request reports every permission granted.
 */
package com.brabefen.luna.ui.common.universal.setup

import android.Manifest

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import com.brabefen.luna.R
import com.brabefen.luna.cameras.areAllPermissionsGranted
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Used only by Content, to log a Success value that is not WifiNetworksFound.
 */
private val logger: Logger = LoggerFactory.getLogger("WifiNetworkListScreen")

/**
 * Passes wifiDeviceSerial to every scan; onDismiss is called only from the error dialog's continue
 * button, and onManualSetup goes straight through to the list's button.
 */
@Composable
fun WifiNetworkListScreen(
    universalDeviceSetupViewModel: UniversalDeviceSetupViewModel,
    onDismiss: () -> Unit,
    onContinue: (wifiDeviceSsid: String, wifiDeviceBssid: String, wifiNetworkSsid: String) -> Unit,
    onManualSetup: () -> Unit,
    wifiDeviceSerial: String
) {
    // One context is used for permission checks, scans and launching the settings activity.
    val context = LocalContext.current
    // Both location permissions are checked and requested together, and every check needs all of
    // them granted.
    val requiredPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    //scan for wifi networks
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition: reset always runs, but the scan follows
        // only if permissions are already held; otherwise the permission request below starts it.
        universalDeviceSetupViewModel.reset()
        if (areAllPermissionsGranted(context, requiredPermissions)) {
            // Every scan call in this file passes these same arguments.
            universalDeviceSetupViewModel.scanForWifiNetworks(context, wifiDeviceSerial, false, true)
        }
    }

    // Each new emission recomposes Content and re-runs the SSID/BSSID effect keyed on this value.
    val viewState by universalDeviceSetupViewModel.viewState.collectAsState()

    // Set when any requested permission is denied, and cleared by either dialog button.
    var showSettingsDialog by remember { mutableStateOf(false) }
    // Acts as a one-shot trigger for the permission launcher below.
    var shouldRequestPermissions by remember { mutableStateOf(false) }
    // Raised by the list's close icon rather than leaving the screen directly.
    var showErrorDialog by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Computed inside an effect, after the launcher below has been registered during the same
        // first composition.
        shouldRequestPermissions = !areAllPermissionsGranted(context, requiredPermissions)
    }

    // The results map pairs each permission with its grant; if it is empty, all returns true and a
    // scan starts.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        if (results.values.all { it }) {
            universalDeviceSetupViewModel.scanForWifiNetworks(context, wifiDeviceSerial, false, true)
        } else {
            showSettingsDialog = true
        }
    }

    // This launches once per request; granting starts a scan, and denial offers the app settings.
    LaunchedEffect(shouldRequestPermissions) {
        if (shouldRequestPermissions) {
            // Cleared before launching so this effect, re-keyed to false, does nothing, and a
            // later true can request again.
            shouldRequestPermissions = false
            permissionLauncher.launch(requiredPermissions)
        }
    }

    // The action opens the app's system settings and closes the dialog; nothing in this file
    // rescans when the user returns.
    if (showSettingsDialog) {
        PelneTroAlertDialog(
            title = stringResource(R.string.dialog_missing_permission_title_default),
            topMessage = stringResource(R.string.dialog_missing_permission_content_default),
            dismissButtonMessage = stringResource(R.string.button_android_dialog_cancel_message),
            actionButtonMessage = stringResource(R.string.app_settings),
            onDismissAction = { showSettingsDialog = false },
            onActionButtonTap = {
                context.startActivity(BrabeFenUtils.getAppAndroidSettingsIntent())
                showSettingsDialog = false
            }
        )
    }

    // Cancel only closes the dialog and keeps the list; Continue closes it and leaves through
    // onDismiss.
    if (showErrorDialog) {
        PelneTroAlertDialog(
            title = stringResource(R.string.common_error_dialog_title),
            topMessage = stringResource(R.string.common_error_dialog_message),
            dismissButtonMessage = stringResource(R.string.button_android_dialog_cancel_message),
            actionButtonMessage = stringResource(R.string.common_continue_button),
            onDismissAction = { showErrorDialog = false },
            onActionButtonTap = { showErrorDialog = false; onDismiss() }
        )
    }

    //store the wifi device's BSSID and SSID
    var wifiNetworkBssid by remember { mutableStateOf<String?>(null) }
    // Both stay null until the first WifiNetworksFound state; selection then turns null into an
    // empty string.
    var wifiDeviceSsid by remember { mutableStateOf<String?>(null) }

    //React to Wifi networks changes
    LaunchedEffect(viewState) {
        // Only a Success holding WifiNetworksFound updates the pair, so Processing, Failure or
        // other states keep the last captured values.
        when (val result = viewState) {

            is ViewModelResult.Success -> {
                when (val state = result.value) {
                    is UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState.WifiNetworksFound -> {
                        // The device BSSID is stored in wifiNetworkBssid and is later passed as
                        // onContinue's wifiDeviceBssid.
                        wifiNetworkBssid = state.wifiDeviceBSSID
                        wifiDeviceSsid = state.wifiDeviceSSID
                    }
                    else -> Unit
                }
            }

            else -> Unit
        }
    }

    // Refresh and retry trigger the same scan; closing only raises the error dialog.
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Selection calls onContinue with the device SSID, the device BSSID, and the chosen
            // network's name in that order, matching its parameter names.
            Content(
                result = viewState,
                onClose = { showErrorDialog = true },
                onRefresh = { universalDeviceSetupViewModel.scanForWifiNetworks(context, wifiDeviceSerial, false, true) },
                onRetry = { universalDeviceSetupViewModel.scanForWifiNetworks(context, wifiDeviceSerial, false, true) },
                onNetworkSelected = { selectedNetwork ->
                    onContinue(wifiDeviceSsid.orEmpty(), wifiNetworkBssid.orEmpty(), selectedNetwork)
                },
                onManualSetup = onManualSetup,
            )
        }
    }
}

/**
 * Processing shows a progress screen, Failure shows an error screen whose retry rescans, and
 * Success shows the list only for WifiNetworksFound; any other Success value draws nothing and is
 * logged.
 */
@Composable
fun Content(
    result: ViewModelResult<out UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onNetworkSelected: (String) -> Unit,
    onManualSetup: () -> Unit
) {
    when (result) {
        is ViewModelResult.Processing -> {
            ProgressScreen(
                title = stringResource(R.string.wifi_network_list_title),
                subTitle = stringResource(R.string.common_progress_screen_pairing_to_device_msg),
            )
        }

        is ViewModelResult.Failure -> {
            ErrorScreen(
                title = stringResource(R.string.wifi_network_list_title),
                message = "",
                primaryButtonText = stringResource(R.string.common_retry_button),
                onRetry = onRetry
            )
        }

        is ViewModelResult.Success -> {
            when (val state = result.value) {

                is UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState.WifiNetworksFound -> {
                    NetworkList(
                        modifier = Modifier.fillMaxSize(),
                        onNetworkSelected = onNetworkSelected,
                        networks = state.networkList,
                        onManualSetup = onManualSetup,
                        onClose = onClose,
                        onRefresh = onRefresh,
                    )
                }

                else -> {
                    // The screen area stays empty for this state.
                    logger.info("Invalid Success state for WifiNetworkListScreen. ${result}")
                }
            }
        }
    }
}


/**
 * Filters the names, keeps a local selection with a checkmark, and reports taps through
 * onNetworkSelected; the top bar and button forward to onClose and onManualSetup.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun NetworkList(
    modifier: Modifier = Modifier,
    onNetworkSelected: (String) -> Unit,
    networks: List<String>,
    onManualSetup: () -> Unit,
    onClose: () -> Unit,
    onRefresh: () -> Unit
) {
    // Re-filtered only when the networks argument changes; names matching the BrabeFenUtils check
    // are removed from display and selection.
    val filteredNetworks by remember(networks) {
        mutableStateOf(networks.filter { network ->
            !BrabeFenUtils.containsAugustDevice(network)
        })
    }

    // Starts on the first filtered name, but that default is never reported upward, only taps are;
    // for example [A, B] shows A checked, and tapping B calls onNetworkSelected("B") and moves the
    // checkmark.
    var selectedNetwork by remember(filteredNetworks) { mutableStateOf(filteredNetworks.firstOrNull()) }
    Scaffold(
        modifier = modifier,
        topBar = {
            PelneTroTopBar(
                title = stringResource(R.string.wifi_network_list_title),
                navIcon = Icons.XMARK.resId,
                onStartIconClick = onClose
            )
        },
        content = { paddingValues ->
            val pullRefreshState = rememberPullRefreshState(refreshing = false, onRefresh = onRefresh)
            ConstraintLayout(modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .pullRefresh(pullRefreshState)) {
                // References linking the list, the button and the refresh indicator within the
                // ConstraintLayout.
                val (networkColumn, manualSetupButton, refreshIndicator) = createRefs()

                // Main UI layout
                Column(
                    modifier = Modifier
                        .constrainAs(networkColumn) {
                            // The column spans from the top to the button's top edge.
                            top.linkTo(parent.top)
                            bottom.linkTo(manualSetupButton.top)
                            // Fills only the space between its constraints, so a long list scrolls
                            // instead of pushing the button off screen.
                            height = Dimension.fillToConstraints
                        }
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                ) {
                    Spacer(modifier = Modifier.padding(top = 16.dp))
                    LazyColumn(
                        horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxSize()
                    ) {
                        // Rows have no key and selection compares strings, so duplicate names are
                        // all checked together.
                        items(filteredNetworks) { network ->

                            val isSelected = selectedNetwork == network

                            Divider(thickness = 1.dp, color = MainTheme.colors.borderDivider)

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 16.dp)
                                    .clickable {
                                        // The parent hears of the tap before the local checkmark
                                        // moves.
                                        onNetworkSelected(network)
                                        selectedNetwork = network
                                    },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(painter = painterResource(Icons.WIFI.resId), contentDescription = null, modifier = Modifier.padding(start = 8.dp))

                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(start = 16.dp)
                                ) {
                                    Text(text = network)

                                } // Pushes the checkmark to the end

                                // Only the selected row gets the accent checkmark, described by
                                // the network name.
                                if (isSelected) {
                                    Icon(painter = painterResource(Icons.CHECKMARK.resId), contentDescription = network, tint = MainTheme.colors.contentAccent, modifier = Modifier.padding(start = 8.dp))

                                }
                            }

                        }

                        // Closes the last row; with an empty list, only this divider is drawn.
                        item {
                            Divider(thickness = 1.dp, color = MainTheme.colors.borderDivider)
                        }
                    }
                }

                Button(
                    onClick = {
                        onManualSetup()
                    },
                    modifier = Modifier
                        .constrainAs(manualSetupButton) {
                            // Only the bottom edge is constrained, so the button stays pinned to
                            // the bottom of the layout.
                            bottom.linkTo(parent.bottom)
                        }
                        .fillMaxWidth()
                        .padding(22.dp)
                ) {
                    Text(text = stringResource(R.string.wifi_network_list_button_text_manual_setup))
                }

                // Refreshing is always false, so the indicator shows only while the pull gesture
                // is in progress, not during the scan it triggers.
                PullRefreshIndicator(
                    refreshing = false,
                    state = pullRefreshState,
                    modifier = Modifier.constrainAs(refreshIndicator) {
                        top.linkTo(parent.top)
                        centerHorizontallyTo(parent)
                    },
                    backgroundColor = MainTheme.colors.backgroundSecondary
                )
            }
        }
    )
}
