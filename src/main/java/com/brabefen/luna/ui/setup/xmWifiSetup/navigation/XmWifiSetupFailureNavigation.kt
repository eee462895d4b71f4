/*
 * Registers the Wi-Fi setup failure destination with a bottom-to-top transition, and provides the
 * call that opens it with the error type as an optional query argument. The error type is written
 * as its toString text and parsed back with Gson into the value the failure screen shows. The
 * three button callbacks reach the screen unchanged.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.ui.setup.xmWifiSetup.ConfigXmWifiErrorType
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWiFiSetupFailureScreen
import com.google.gson.Gson

const val FAILURE_TYPE = "failureType"
const val XM_WIFI_SETUP_FAILURE_ROUTE_BASE = "xm_wifi_setup_failure_route"
const val XM_WIFI_SETUP_FAILURE_ROUTE = "$XM_WIFI_SETUP_FAILURE_ROUTE_BASE?$FAILURE_TYPE={$FAILURE_TYPE}"

fun NavController.navigateToXmWifiSetupFailure(
    xmWifiFailureType: ConfigXmWifiErrorType
) {
    navigate("$XM_WIFI_SETUP_FAILURE_ROUTE_BASE?$FAILURE_TYPE=${xmWifiFailureType}")
}

fun NavGraphBuilder.xmWifiSetupFailureScreen(
    onTryAgain: () -> Unit,
    onGetHelp: () -> Unit,
    onNavigateHouseLock: () -> Unit
) = expandBottomToTopTransitionComposable(
    route = XM_WIFI_SETUP_FAILURE_ROUTE,
    arguments = listOf(navArgument(FAILURE_TYPE) { type = NavType.StringType })
) { backStackEntry ->
    val failureTypeJson = backStackEntry.arguments?.getString(FAILURE_TYPE)
    // A missing argument makes Gson return null, and the !! then throws as soon as this
    // destination composes, so navigation here needs navigateToXmWifiSetupFailure.
    val errorType: ConfigXmWifiErrorType = Gson().fromJson(failureTypeJson, ConfigXmWifiErrorType::class.java)!!
    XmWiFiSetupFailureScreen(
        type = errorType,
        tryAgainClick = onTryAgain,
        getHelpClick = onGetHelp,
        quitClick = onNavigateHouseLock
    )
}
