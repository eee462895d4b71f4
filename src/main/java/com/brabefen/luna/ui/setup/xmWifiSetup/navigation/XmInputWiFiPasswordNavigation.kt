/*
 * Sets up the password-entry step, which receives the chosen network name through its route.
 * navigateToXmInputWiFiPasswordScreen builds the route from the base string and the encoded name.
 * The graph entry declares that name as a string argument, reads it back from the back stack entry
 * and shows the password screen inside TrackPage. The name becomes the screen's ssid, and
 * configuring, completion and errors are reported through the caller's callbacks.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup.navigation

import android.net.Uri
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.navArgument

import com.brabefen.luna.R
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent.EnterPasswordPage
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent.EnterPasswordPageDuration
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.xmWifiSetup.ConfigXmWifiErrorType
import com.brabefen.luna.ui.setup.xmWifiSetup.XmInputWiFiPasswordScreen
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiSetupViewModel

const val XM_INPUT_WIFI_PASSWORD_ROUTE_BASE = "xm_input_wifi_password_route"
const val XM_WIFI_NAME = "xmWifiName"

/**
 * This is the route pattern the graph registers. Its {xmWifiName} placeholder is filled from the
 * query value written in navigateToXmInputWiFiPasswordScreen, so both must use XM_WIFI_NAME as the
 * key.
 */
const val XM_INPUT_WIFI_PASSWORD_ROUTE = "$XM_INPUT_WIFI_PASSWORD_ROUTE_BASE?$XM_WIFI_NAME={$XM_WIFI_NAME}"

fun NavController.navigateToXmInputWiFiPasswordScreen(wifiName: String) {
    // The network name is URI-encoded into the route, e.g. "Home" gives
    // "xm_input_wifi_password_route?xmWifiName=Home".
    this.navigate(
        route = "$XM_INPUT_WIFI_PASSWORD_ROUTE_BASE?$XM_WIFI_NAME=${Uri.encode(wifiName)}"
    )
}

fun NavGraphBuilder.xmInputWiFiPasswordScreen(
    onBackPressed: () -> Unit,
    configureWifi: (String, String) -> Unit,
    viewModel: XmWifiSetupViewModel,
    onNavigateErrorScreen: (ConfigXmWifiErrorType) -> Unit,
    onCompleteWifiConfigure: () -> Unit
) {
    // If the arguments bundle is null or holds no name, the localized R.string.unknown text is
    // used as the ssid instead. stringResource can be called here only because this content lambda
    // is composable.
    defaultTransitionComposable(
        route = XM_INPUT_WIFI_PASSWORD_ROUTE,
        arguments = listOf(
            navArgument(name = XM_WIFI_NAME){ type = NavType.StringType }
        )
    ) { navBackStackEntry ->
        val xmWiFiName = navBackStackEntry.arguments?.getString(XM_WIFI_NAME) ?: stringResource(id = R.string.unknown)
        TrackPage(
            trackEventOnResume = EnterPasswordPage(null),
            trackDurationEventOnStop = ::EnterPasswordPageDuration
        ) {
            XmInputWiFiPasswordScreen(
                onBackPressed = onBackPressed,
                ssid = xmWiFiName,
                configureWifi = configureWifi,
                viewModel = viewModel,
                onNavigateErrorScreen = onNavigateErrorScreen,
                onCompleteWifiConfigure = onCompleteWifiConfigure
            )
        }
    }
}
