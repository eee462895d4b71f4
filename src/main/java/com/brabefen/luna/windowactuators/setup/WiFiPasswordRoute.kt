/*
 * Renders the Wi-Fi password input screen for the network named in the navigation arguments,
 * URL-decoding that name before passing it with the view model, controller and quit handler.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.windowactuators.setup.view.WindowActuatorInputWiFiPasswordScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

class WiFiPasswordRoute(
    private val activity: WindowActuatorSetupHubActivity,
    private val controller: NavHostController,

    ) {
    @Composable
    fun renderWiFiPasswordInput(scope: AnimatedVisibilityScope, backStackEntry: NavBackStackEntry) {
        // Missing arguments or a missing key fall back to an empty string, which decodes to an
        // empty name.
        val encodedNetworkName = backStackEntry.arguments?.getString("wa_network_name") ?: ""
        // "Home%20Net" and "Home+Net" both decode to "Home Net"; a malformed escape such as "%zz"
        // throws IllegalArgumentException.
        val networkName = URLDecoder.decode(encodedNetworkName, StandardCharsets.UTF_8.name())

        val viewModel = activity.viewModel
        WindowActuatorInputWiFiPasswordScreen(
            viewModel,
            controller,
            networkName,
            activity::onQuitSetup,
        )
    }
}
