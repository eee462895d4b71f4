/*
 * Builds the nested navigation graph for Wi-Fi setup. It starts at a location-permission request,
 * then lets the user pick a network from a list or type an SSID, then asks for a password and
 * starts the connection through wifiSetupSource. The SSID and whether it was typed by hand travel
 * between screens as route arguments. The password screen shows a blocking spinner from the
 * connect request until wifiSetupSource.connectionResult emits. In the shown code,
 * builtinPermission only chooses which tracking events the screens receive.
 */
package com.brabefen.luna.ui.setup.setupWifi

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.navigation
import com.brabefen.luna.R
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.utils.collectOnLifecycle
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import kotlinx.serialization.json.Json

/**
 * The route names the whole nested graph, so callers navigate to it as one unit. Inner screens
 * handle back by popping the back stack; the outer callbacks are passed through unchanged.
 */
fun NavGraphBuilder.wifiSetupHost(
    builtinPermission: Boolean,
    navController: NavHostController,
    route: String,
    wifiSetupSource: WifiSetupSource,
    onSetupCompleted: () -> Unit,
    onBackClicked: () -> Unit,
    onQuitClicked: () -> Unit,
    onGetHelpClicked: () -> Unit,
    onBackToHomepageClicked: () -> Unit,
) {
    // Navigating to the graph's route lands on the permission screen first.
    navigation(
        startDestination = "REQUEST_PERMISSION",
        route = route,
    ) {
        // Both continue paths stay inside this graph: one goes to the scanned network list, the
        // other to manual SSID entry.
        defaultTransitionComposable("REQUEST_PERMISSION") {
            RequestLocationPermissionScreen(
                onBackClicked = onBackClicked,
                onQuitClicked = onQuitClicked,
                onContinueClicked = { navController.navigate("WIFI_LIST") },
                onEnterManuallyClicked = { navController.navigate("ENTER_SSID") },
                event = if (builtinPermission) {
                    RequestLocationPermissionTrackingEvent.BuiltinPermissionEvent
                } else {
                    RequestLocationPermissionTrackingEvent.BridgePermissionEvent
                }
            )
        }
        // A picked SSID is URI-encoded and sent with the flag false, so "Home/Net" becomes
        // "Home%2FNet" and still fits the three-segment ENTER_PASSWORD pattern.
        defaultTransitionComposable("WIFI_LIST") {
            WifiListScreen(
                wifiSetupSource = wifiSetupSource,
                onBackClicked = navController::popBackStack,
                onQuitClicked = onQuitClicked,
                onNavigateToEnterPassword = { ssid -> navController.navigate("ENTER_PASSWORD/${Uri.encode(ssid)}/false") },
                onNavigateToEnterSsid = { navController.navigate("ENTER_SSID") },
                trackingEvent = if (builtinPermission) {
                    // A null here means the built-in permission flow sends no list tracking event.
                    null
                } else {
                    WifiListTrackingEvent.BridgeWifiListEvent
                }
            )
        }
        // A typed SSID is sent with the flag true, which later reaches connectToWifi as
        // isManuallyEnteredSsid.
        defaultTransitionComposable("ENTER_SSID") {
            EnterSsidScreen(
                onBackClicked = navController::popBackStack,
                onQuitClicked = onQuitClicked,
                onContinueClicked = { ssid -> navController.navigate("ENTER_PASSWORD/${Uri.encode(ssid)}/true") },
            )
        }
        defaultTransitionComposable(
            "ENTER_PASSWORD/{SSID}/{MANUALLY_ENTERED_SSID}",
            arguments = listOf(
                navArgument("SSID") { type = NavType.StringType },
                navArgument("MANUALLY_ENTERED_SSID") { type = NavType.BoolType },
            )
        ) { backStackEntry ->
            val ssid = backStackEntry.arguments?.getString("SSID") ?: ""
            // If arguments are missing, the SSID falls back to empty and the manual flag to false.
            val manuallyEnteredSsid = backStackEntry.arguments?.getBoolean("MANUALLY_ENTERED_SSID") ?: false

            // remember keeps the flag across recompositions of this destination. It starts false,
            // so the spinner is hidden when the screen first appears.
            val isConnecting = remember { mutableStateOf(false) }
            // Every value collected, whatever it holds, hides the spinner and reports completion;
            // the result is not inspected here.
            wifiSetupSource.connectionResult.collectOnLifecycle {
                isConnecting.value = false
                onSetupCompleted()
            }
            // Tapping outside cannot dismiss this dialog, so it stays up until a connection result
            // arrives.
            if (isConnecting.value) {
                //show loading
                PelneTroProgressSpinnerModal(
                    text = stringResource(id = R.string.status_connecting_ellipsis),
                    properties = DialogProperties(
                        dismissOnClickOutside = false,
                        usePlatformDefaultWidth = false,
                    ),
                )
            }

            // The flag is set before connectToWifi is called, so the spinner is already up when
            // the result is emitted.
            EnterPasswordScreen(
                ssid = ssid,
                onBackClicked = navController::popBackStack,
                onQuitClicked = onQuitClicked,
                onContinueClicked = { password ->
                    isConnecting.value = true
                    wifiSetupSource.connectToWifi(
                        ssid = ssid,
                        password = password,
                        isManuallyEnteredSsid = manuallyEnteredSsid,
                    )
                },
                eventSet = if (builtinPermission) {
                    null
                } else {
                    EnterPasswordTrackingEvent.BridgeEnterPasswordEvent
                }
            )
        }
        // The ERROR argument carries JSON text that is decoded into a WifiSetupError.
        expandBottomToTopTransitionComposable(
            "ERROR/{ERROR}",
            arguments = listOf(
                navArgument("ERROR") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            val error = Json.decodeFromString<WifiSetupError>(
                backStackEntry.arguments?.getString("ERROR") ?: ""
            )
            // Try again pops this screen, returning to the screen that led here.
            WifiSetupErrorScreen(
                error = error,
                onQuitClicked = onQuitClicked,
                onTryAgainClicked = navController::popBackStack,
                onGetHelpClicked = onGetHelpClicked,
                onBackToHomepageClicked = onBackToHomepageClicked,
            )
        }
    }
}
