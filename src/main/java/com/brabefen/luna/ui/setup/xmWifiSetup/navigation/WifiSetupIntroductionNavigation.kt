/*
 * Adds the introduction step of the Wi-Fi setup flow to a navigation graph and gives a
 * NavController extension that opens it by its fixed route. The destination wraps
 * XmWifiSetupIntroductionScreen in TrackPage, which is given this step's page event and duration
 * event. The shared view model and the three navigation callbacks pass straight through to the
 * screen.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions

import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent.SetUpWifiPage
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent.SetUpWifiPageDuration
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiSetupIntroductionScreen
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiSetupViewModel

/**
 * This string must match between navigateToWifiSetupIntroduction and the graph entry, because
 * navigation finds the destination by it.
 */
const val XM_WIFI_SETUP_INTRODUCTION_ROUTE = "xm_wifi_setup_introduction_route"

fun NavController.navigateToWifiSetupIntroduction(
    navOptions: NavOptions? = null
) {
    this.navigate(XM_WIFI_SETUP_INTRODUCTION_ROUTE, navOptions)
}

fun NavGraphBuilder.xmWifiSetupIntroductionScreen(
    viewModel: XmWifiSetupViewModel,
    onNavigateNextScreen: () -> Unit,
    onNavigateHouseLock: () -> Unit,
    finishActivity: () -> Unit
) {
    defaultTransitionComposable(
        route = XM_WIFI_SETUP_INTRODUCTION_ROUTE
    ) {
        // The duration event is passed as a function reference, not an instance, so TrackPage
        // creates it itself. The page event is constructed here with a null argument.
        TrackPage(
            trackEventOnResume = SetUpWifiPage(null),
            trackDurationEventOnStop = ::SetUpWifiPageDuration
        ) {
            XmWifiSetupIntroductionScreen(
                onNavigateNextScreen = onNavigateNextScreen,
                onNavigateHouseLock = onNavigateHouseLock,
                finishActivity = finishActivity,
                viewModel = viewModel
            )
        }
    }
}
