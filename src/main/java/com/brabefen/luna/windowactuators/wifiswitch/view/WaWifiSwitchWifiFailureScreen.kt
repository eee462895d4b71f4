/*
 * Renders the shared Wi-Fi setup failure screen for the given failure type, where one action pops
 * this controller's back stack and the quit action is forwarded unchanged to the caller.
 */
package com.brabefen.luna.windowactuators.wifiswitch.view

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.ui.common.universal.setup.WiFiSetupFailureScreen
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType

/**
 * The default is a new controller made here, so popping it won't leave the caller's navigation;
 * callers must pass the host's controller.
 */
@Composable
fun WaWifiSwitchWifiFailureScreen(
    controller: NavController = rememberNavController(),
    failureType: WifiFailureType,
    onUserQuitWifiSetup:() -> Unit
) {
    // Arguments are positional, so their order must match this screen's parameter list.
    WiFiSetupFailureScreen(
        failureType,
        { controller.popBackStack() },
        {},
        false,
        onUserQuitWifiSetup
    )
}
