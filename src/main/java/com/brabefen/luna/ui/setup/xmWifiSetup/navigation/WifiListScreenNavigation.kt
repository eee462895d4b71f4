/*
 * Registers the route for the Wi-Fi list step and adds a NavController extension that opens it.
 * The list composable gets the shared XmWifiSetupViewModel and the caller's callbacks. Each
 * outcome of the screen, whether choosing a network, manual entry, retry or an error, goes back to
 * the navigation host and is not handled here.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions

import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.xmWifiSetup.ConfigXmWifiErrorType
import com.brabefen.luna.ui.setup.xmWifiSetup.XmManuallyInputEntranceType
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiListScreen
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiSetupViewModel

const val XM_WIFI_LIST_SCREEN_ROUTE = "xm_wifi_list_screen_route"

/**
 * A null navOptions keeps NavController's default navigation behaviour.
 */
fun NavController.navigateToWifiListScreen(
    navOptions: NavOptions? = null
) {
    this.navigate(XM_WIFI_LIST_SCREEN_ROUTE, navOptions)
}

fun NavGraphBuilder.wifiListScreen(
    viewModel: XmWifiSetupViewModel,
    onCancelWifiConfigure: () -> Unit,
    onRetry: () -> Unit,
    onNavigateHouseLock: () -> Unit,
    clickContinue: (String) -> Unit,
    clickManualSetup: (XmManuallyInputEntranceType) -> Unit,
    onNavigateErrorScreen: (ConfigXmWifiErrorType) -> Unit
) {
    defaultTransitionComposable(
        route = XM_WIFI_LIST_SCREEN_ROUTE
    ) {
        // Two callbacks are forwarded under different names: clickContinue becomes onSsidSelected
        // and onCancelWifiConfigure becomes onConfirm, so renaming either side must keep this
        // mapping.
        XmWifiListScreen(
            viewModel = viewModel,
            onSsidSelected = clickContinue,
            onManualEntranceTypeSelected = { entranceType ->
                clickManualSetup(entranceType)
            },
            onConfirm = onCancelWifiConfigure,
            onRetry = onRetry,
            onNavigateHouseLock = onNavigateHouseLock,
            onNavigateErrorScreen = onNavigateErrorScreen
        )
    }
}
