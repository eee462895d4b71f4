/*
 * Builds the Compose navigation graph for the Xm Wi-Fi setup flow. XmWifiSetupNavHost creates a
 * remembered NavHostController and passes it, with the shared view model and the caller's
 * callbacks, to buildNavGraph, which registers each screen's destination. Every screen gets the
 * same XmWifiSetupViewModel instance, so configuration state started on one screen is visible on
 * the next. Screens move only through the lambdas given here, which pair view model calls with
 * back-stack changes.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navOptions
import com.brabefen.luna.ui.setup.xmWifiSetup.XmManuallyInputEntranceType
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiSetupViewModel

@Composable
fun XmWifiSetupNavHost(
    xmWifiSetupViewModel: XmWifiSetupViewModel,
    onNavigateHouseLock: () -> Unit,
    startDestination: String = "xm_wifi_setup_introduction_route",
    onCompleteWifiConfigure: () -> Unit,
    useCompleteCallback: Boolean,
    finishActivity: () -> Unit,
    onGetHelp: () -> Unit
) {
    // rememberNavController returns the same controller across recompositions, so the back stack
    // is not reset when this composable recomposes.
    val navController = rememberNavController()
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // The NavHost lambda's NavGraphBuilder receiver is passed as navHost so destinations are
        // added to this graph, and startDestination must match one of the routes registered there.
        buildNavGraph(
            navController = navController,
            xmWifiSetupViewModel = xmWifiSetupViewModel,
            onNavigateHouseLock = onNavigateHouseLock,
            onCompleteWifiConfigure = onCompleteWifiConfigure,
            finishActivity = finishActivity,
            onGetHelp = onGetHelp,
            useCompleteCallback = useCompleteCallback,
            navHost = this
        )
    }
}

private fun buildNavGraph(
    navController: NavHostController,
    xmWifiSetupViewModel: XmWifiSetupViewModel,
    onNavigateHouseLock: () -> Unit,
    onCompleteWifiConfigure: () -> Unit,
    finishActivity: () -> Unit,
    onGetHelp: () -> Unit,
    useCompleteCallback: Boolean,
    navHost: NavGraphBuilder
) {
    navHost.apply {
        xmWifiSetupIntroductionScreen(
            xmWifiSetupViewModel,
            { navController.navigateToWifiListScreen() },
            onNavigateHouseLock,
            finishActivity
        )
        // Retry cancels the running configuration before initXMConfigure starts a new one, and it
        // leaves the back stack unchanged; continuing stops the Wi-Fi list refresh before the
        // password screen opens.
        wifiListScreen(
            xmWifiSetupViewModel,
            onCancelWifiConfigure = {
                xmWifiSetupViewModel.cancelWifiConfigure()
                navController.navigateUp()
            },
            onRetry = {
                xmWifiSetupViewModel.cancelWifiConfigure()
                xmWifiSetupViewModel.initXMConfigure()
            },
            onNavigateHouseLock = onNavigateHouseLock,
            clickContinue = { wifiName ->
                xmWifiSetupViewModel.cancelRefreshWifiList()
                navController.navigateToXmInputWiFiPasswordScreen(wifiName)
            },
            clickManualSetup = { entranceType: XmManuallyInputEntranceType ->
                navController.navigateToWifiManuallyInputScreen(entranceType)
            },
            onNavigateErrorScreen = { type ->
                navController.navigateToXmWifiSetupFailure(type)
            }
        )
        // The password and manual-input screens share the same configure call and the same
        // completion rule, so a change to one completion branch usually needs the same change in
        // the other.
        xmInputWiFiPasswordScreen(
            onBackPressed = { navController.popBackStack() },
            configureWifi = { wifiName, password ->
                xmWifiSetupViewModel.configXmWifiSetup(wifiName, password)
            },
            viewModel = xmWifiSetupViewModel,
            onNavigateErrorScreen = { type ->
                navController.navigateToXmWifiSetupFailure(type)
            },
            onCompleteWifiConfigure = {
                // Either hand completion back to the caller or show the complete screen
                if (useCompleteCallback) {
                    onCompleteWifiConfigure()
                } else {
                    navController.navigateToXmWifiSetupCompleteScreen()
                }
            }
        )
        xmWifiManuallyInputScreen(
            onBackPressed = { entranceType ->
                if (entranceType == XmManuallyInputEntranceType.NO_NEARBY_WIFI) {
                    // A manual-input screen entered because no nearby Wi-Fi was found goes back to
                    // the introduction instead of popping to the previous entry.
                    navController.navigateToWifiSetupIntroduction(
                        navOptions = navOptions {
                            // With inclusive set to true, the manual-input entry itself is
                            // removed, so Back from the introduction cannot return to it. The
                            // route string must match the manual-input destination's registered
                            // pattern, including the enterType placeholder.
                            popUpTo(route = "xm_wifi_manually_input_screen_route?enterType={enterType}") { inclusive = true }
                        }
                    )
                } else {
                    // For other entrance types, Back simply returns to whichever screen opened
                    // manual input.
                    navController.popBackStack()
                }
            },
            configureWifi = { wifiName, password ->
                xmWifiSetupViewModel.configXmWifiSetup(wifiName, password)
            },
            viewModel = xmWifiSetupViewModel,
            onNavigateErrorScreen = { type ->
                navController.navigateToXmWifiSetupFailure(type)
            },
            onCompleteWifiConfigure = {
                if (useCompleteCallback) {
                    onCompleteWifiConfigure()
                } else {
                    navController.navigateToXmWifiSetupCompleteScreen()
                }
            }
        )
        xmWifiSetupFailureScreen(
            onTryAgain = {
                xmWifiSetupViewModel.cancelWifiConfigure()
                navController.navigateToWifiListScreen(
                    navOptions {
                        // Everything above the introduction is cleared, such as the list, password
                        // and failure entries, while the introduction itself stays because
                        // inclusive is false. This leaves the new Wi-Fi list directly on top of
                        // it.
                        popUpTo("xm_wifi_setup_introduction_route") { inclusive = false }
                    }
                )
            },
            onGetHelp = onGetHelp,
            onNavigateHouseLock = onNavigateHouseLock
        )
        // The complete screen finishes through the same onCompleteWifiConfigure callback, so both
        // completion paths end with the caller's callback.
        xmWifiSetupCompleteScreen(
            onCompleted = onCompleteWifiConfigure
        )
    }
}
