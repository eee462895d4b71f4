/*
 * Registers a nested navigation graph under the caller's route that takes the user through Wi-Fi
 * setup. It starts at an intro screen that checks location permission, then either lists scanned
 * networks or takes a typed network name. From there it collects a password and moves to a success
 * or error screen based on the view model's connection result. The view model is shared across
 * destinations, supplying scan results, connecting-dialog state, connection results and the
 * product image URL through its flows. The passed-in callbacks hand control back to the caller for
 * cancel, close, help, permission requests and completion.
 */
package com.brabefen.luna.wifi.setup

import android.net.Uri
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.navigation
import com.brabefen.luna.R
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.ui.common.universal.setup.InputWiFiNameScreen
import com.brabefen.luna.ui.common.universal.setup.InputWiFiPasswordScreen
import com.brabefen.luna.ui.common.universal.setup.WiFiSetupIntroScreen
import com.brabefen.luna.ui.common.universal.setup.WiFiSetupListScreen
import kotlinx.coroutines.flow.collectLatest

fun universalWifiSetupNavHost(
    navContext: NavGraphBuilder,
    navController: NavHostController,
    viewModel: WifiSetupViewModel,
    route: String,
    setupComplete: () -> Unit,
    setupCanceled: () -> Unit,
    launchHelpContent: () -> Unit,
    onCloseIcon: () -> Unit,
    requestFineLocationPermission: () -> Unit,
    hasFineLocationPermission: () -> Boolean,
    onNavigateBack: () -> Unit,
) {
    navContext.navigation(
        startDestination = "LOCATION_PERMISSION",
        route = route,
    ) {

        defaultTransitionComposable("LOCATION_PERMISSION") {
            WiFiSetupIntroScreen(
                onCancelWifi = setupCanceled,
                onOpenSettings = requestFineLocationPermission,
                onInternetConnected = {
                    if (hasFineLocationPermission()) {
                        // The scan only starts when fine location permission is already held, and
                        // it runs before navigating so the list screen can collect results.
                        // Without the permission, the callback only re-requests it and the user
                        // stays on this screen.
                        viewModel.scanAvailableNetworks()
                        navController.navigate("LIST_NETWORKS")
                    } else {
                        requestFineLocationPermission.invoke()
                    }
                },
                onNavigateBack = onNavigateBack,
                onNoOptionsFound = {
                    navController.navigate("ENTER_SSID_MANUALLY")
                }
            )
        }

        defaultTransitionComposable("LIST_NETWORKS") {
            // Because this is collected as state, the list recomposes each time the view model
            // publishes new scan results. Only SSIDs are kept, with no deduplication, so two
            // access points sharing a name show up as two entries.
            val wiFiNames = viewModel.availableNetworksState
                .collectAsState().value
                .map {
                    it.SSID
                }
            // The selected name is Uri-encoded before it goes into the route, so characters such
            // as "/" stay inside the single {WIFI_NAME_ARG} path segment instead of changing the
            // route's shape.
            WiFiSetupListScreen(
                networkList = wiFiNames,
                onClose = setupCanceled,
                onNetworkSelected = { wifiName -> navController.navigate("ENTER_PASSWORD/${Uri.encode(wifiName)}") },
                onNoOptionsFound = { navController.navigate("ENTER_SSID_MANUALLY") },
            )
        }

        defaultTransitionComposable("ENTER_SSID_MANUALLY") {
            // The remembered flag belongs to this destination's composition, and quitting only
            // raises the dialog. Dismissing the dialog clears the flag and cancels the whole
            // setup. Confirming only clears the flag and keeps the user on this screen.
            val dialogStatus = remember { mutableStateOf(false) }
            InputWiFiNameScreen(
                handleBack = { navController.popBackStack() },
                handleQuit = {
                    dialogStatus.value = true
                },
                onContinue = {   wifiName ->
                    navController.navigate("ENTER_PASSWORD/${Uri.encode(wifiName)}")
                },
                showDialog = dialogStatus.value,
                dismissAction = {
                    dialogStatus.value = false
                    setupCanceled.invoke()
                },
                confirmAction = {
                    dialogStatus.value = false
                }
            )
        }

        defaultTransitionComposable(
            "ENTER_PASSWORD/{WIFI_NAME_ARG}",
            arguments = listOf(
                navArgument("WIFI_NAME_ARG") {
                    type = NavType.StringType
                }
            )
        ) { backstackEntry ->
            // Moves on to the result screen once the connection attempt reports back
            LaunchedEffect(Unit) {
                // The effect is keyed on Unit, so it starts when this destination enters
                // composition and keeps collecting while it stays there. Each emitted result
                // triggers one navigation: true goes to SUCCESSFULLY_CONNECTED and false goes to
                // ERROR_CONNECTING.
                viewModel.connectionResultFlow.collectLatest { result ->
                    if (result) {
                        navController.navigate("SUCCESSFULLY_CONNECTED")
                    } else {
                        navController.navigate("ERROR_CONNECTING")
                    }
                }
            }
            val showConnectDialog = viewModel.showConnectingDialogState.collectAsState()
            // When the argument is absent, the generic error text is shown as the network name.
            // That same text is also what connectToNetwork would receive.
            val wifiName: String = backstackEntry.arguments?.getString("WIFI_NAME_ARG")
                ?: stringResource(id = R.string.error_generic)
            InputWiFiPasswordScreen(
                isLoading = showConnectDialog.value,
                wifiName = wifiName,
                onConnect = { wifiPassword ->
                    viewModel.connectToNetwork(wifiName, wifiPassword)
                },
                onBack = {
                    navController.popBackStack()
                },
                onClose = onCloseIcon
            )
        }

        defaultTransitionComposable("ERROR_CONNECTING") {
            // The primary action calls onTryAgain on the view model before popping this screen.
            // That returns the user to the entry below it, which is the password screen when this
            // screen was reached through a failed connection.
            ErrorScreen(
                title = stringResource(R.string.wifi_trouble_other_networks_title),
                message = stringResource(R.string.wifi_couldnt_connect_generic),
                showCloseIcon = true,
                primaryButtonText = stringResource(R.string.setup_on_another_network),
                tertiaryButtonText = stringResource(R.string.wifi_manually_add),
                onCloseIcon = onCloseIcon,
                onPrimaryAction = {
                    viewModel.onTryAgain()
                    navController.popBackStack()

                },
                onTertiaryButton = launchHelpContent
            )
        }

        defaultTransitionComposable("SUCCESSFULLY_CONNECTED") {
            // The image URL is collected as state, so the picture updates whenever the view model
            // emits a new value. The single button calls setupComplete and does no navigation of
            // its own.
            val resourceLink = viewModel.productImageUrl.collectAsState()
            SingleButtonInformationScreen(
                title = stringResource(R.string.setup_successfully_connected_title),
                infoMessage =
                                stringResource(R.string.setup_device_connected_to_wifi),
                primaryButtonText = stringResource(R.string.continue_action),
                onPrimaryButtonClick = {
                    setupComplete.invoke()
                },
                productImageUrl = resourceLink.value
            )
        }
    }
}
