/*
 * Hosts the hub's network switch as one navigation graph, starting at GUIDE. All screens share the
 * activity's WaWifiSwitchViewModel and move on by calling navController themselves. Routes carry
 * the chosen network name and a failure type code as arguments. createIntent puts in the system,
 * hub and access point extras under the view model's own keys, plus the current network name this
 * activity reads.
 */
package com.brabefen.luna.windowactuators.wifiswitch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import com.brabefen.luna.windowactuators.wifiswitch.view.WaWifiSwitchGuideScreen
import com.brabefen.luna.windowactuators.wifiswitch.view.WaWifiSwitchInputWifiPasswordScreen
import com.brabefen.luna.windowactuators.wifiswitch.view.WaWifiSwitchIntroScreen
import com.brabefen.luna.windowactuators.wifiswitch.view.WaWifiSwitchWifiFailureScreen
import com.brabefen.luna.windowactuators.wifiswitch.view.WaWifiSwitchWifiListScreen
import com.brabefen.luna.windowactuators.wifiswitch.view.WaWifiSwitchWifiNameScreen
import com.brabefen.luna.windowactuators.wifiswitch.viewmodel.WaWifiSwitchViewModel
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Moves a window actuator hub to another home network: the guide to the hub's pairing mode, the permission, the
 * network (picked from a scan or typed in) and its password; a refused network shows why. RESULT_OK once the hub
 * took the new network.
 */
@AndroidEntryPoint
class WaWifiSwitchActivity : ComponentActivity() {

    /**
     * Scoped to the activity, so every destination sees the same state; the extras from
     * createIntent reach its SavedStateHandle.
     */
    val viewModel: WaWifiSwitchViewModel by viewModels()

    /**
     * Read once on first use; a missing extra gives "".
     */
    private val currentNetworkName: String by lazy { intent?.getStringExtra(CURRENT_NETWORK).orEmpty() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberAnimatedNavController()
            // Opens this app's page in system settings, where a refused location permission can be
            // granted.
            val openSettings = {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
            AnimatedNavHost(navController = navController, startDestination = "GUIDE") {
                defaultTransitionComposable("GUIDE") {
                    // Leaving the guide ends the switch without a result.
                    WaWifiSwitchGuideScreen(viewModel, onBack = { finish() }, onAction = { navController.navigate("INTRO") })
                }
                defaultTransitionComposable("INTRO") {
                    // Back from the intro finishes the activity; the current network name is shown
                    // there.
                    WaWifiSwitchIntroScreen(viewModel, navController, { finish() }, openSettings, currentNetworkName)
                }
                defaultTransitionComposable("WIFI_LIST") {
                    // Back from the list returns to the previous destination instead of ending the
                    // switch.
                    WaWifiSwitchWifiListScreen(viewModel, navController, { navController.popBackStack() }, openSettings)
                }
                defaultTransitionComposable("WIFI_NAME") {
                    WaWifiSwitchWifiNameScreen(viewModel, navController, onQuit = { finish() })
                }
                // The name is URL-decoded as UTF-8, so it must arrive encoded: a raw '/' would not
                // match the route, and a raw '+' would turn into a space.
                defaultTransitionComposable("INPUT_PASSWORD/{ssid}") {
                    WaWifiSwitchInputWifiPasswordScreen(
                        viewModel,
                        navController,
                        networkName = URLDecoder.decode(it.arguments?.getString("ssid").orEmpty(), StandardCharsets.UTF_8.name()),
                        onBackPressed = { finish() },
                    )
                }
                // A missing or non-numeric type code falls back to WIFI_OTHER_ERROR's value.
                defaultTransitionComposable("WIFI_FAILURE/{type}") {
                    WaWifiSwitchWifiFailureScreen(
                        navController,
                        WifiFailureType.from(it.arguments?.getString("type")?.toIntOrNull() ?: WifiFailureType.WIFI_OTHER_ERROR.value),
                        onUserQuitWifiSetup = { finish() },
                    )
                }
                // The hub is on the new network: back to its settings.
                defaultTransitionComposable("WIFI_SUCCESS") {
                    // Runs once when this destination first composes; RESULT_OK is set before
                    // finish so the caller receives it.
                    LaunchedEffect(Unit) {
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Only this activity reads this extra; the other three keys belong to the view model.
         */
        private const val CURRENT_NETWORK = "wa_current_network"

        /** The hub [serialNumber] of system [systemId], whose access point has the address [macAddress], is on [currentNetworkName]. */
        @JvmStatic
        fun createIntent(
            context: Context,
            systemId: String,
            serialNumber: String,
            macAddress: String,
            currentNetworkName: String,
        ): Intent = Intent(context, WaWifiSwitchActivity::class.java)
            .putExtra(WaWifiSwitchViewModel.SYSTEM_ID, systemId)
            .putExtra(WaWifiSwitchViewModel.SERIAL_NUMBER, serialNumber)
            .putExtra(WaWifiSwitchViewModel.AP_MAC_ADDRESS, macAddress)
            .putExtra(CURRENT_NETWORK, currentNetworkName)
    }
}
