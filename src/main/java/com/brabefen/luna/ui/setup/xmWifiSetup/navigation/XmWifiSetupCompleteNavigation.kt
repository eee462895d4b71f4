/*
 * Registers the completion destination at a fixed route with no arguments, and provides the call
 * that navigates to it; the screen gets only the onCompleted callback.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiSetupCompleteScreen

const val XM_WIFI_SETUP_COMPLETE_ROUTE = "xm_wifi_setup_complete_route"

fun NavController.navigateToXmWifiSetupCompleteScreen(navOptions: NavOptions? = null) {
    // With the default null navOptions, navigation uses the controller's defaults.
    navigate(XM_WIFI_SETUP_COMPLETE_ROUTE, navOptions)
}

fun NavGraphBuilder.xmWifiSetupCompleteScreen(onCompleted: () -> Unit) = defaultTransitionComposable(
    route = XM_WIFI_SETUP_COMPLETE_ROUTE
) {
    XmWifiSetupCompleteScreen(
        onCompleted
    )
}
