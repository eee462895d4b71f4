/*
 * Hosts the hub settings as one Compose navigation graph inside a single activity. The caller
 * builds the intent with createIntent, which stores the system id, the lock id and the start route
 * as extras. The activity reads these lazily and picks the start destination through routesMap.
 * Every destination gets the same activity-scoped view model, so a device loaded or chosen on one
 * screen is still there on the next. Destinations for a device carry its id in the route path. The
 * fixed disconnect destination instead uses the lock id from the intent and reports success to the
 * caller with RESULT_OK.
 */
package com.brabefen.luna.multiprotocolgateway.wifi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.multiprotocolgateway.wifi.navroute.HubSettingsRoute
import com.brabefen.luna.multiprotocolgateway.wifi.view.DynamicDestination
import com.brabefen.luna.multiprotocolgateway.wifi.view.HubConnectedDeviceDetailScreen
import com.brabefen.luna.multiprotocolgateway.wifi.view.HubConnectedSucceededScreen
import com.brabefen.luna.multiprotocolgateway.wifi.view.HubConnectedDeviceListScreen
import com.brabefen.luna.multiprotocolgateway.wifi.view.HubConnectedZigbeeDeviceDetailScreen
import com.brabefen.luna.multiprotocolgateway.wifi.view.HubDeviceFactoryResetScreen
import com.brabefen.luna.multiprotocolgateway.wifi.view.HubDisconnectDeviceScreen
import com.brabefen.luna.multiprotocolgateway.wifi.view.HubNewDeviceListScreen
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModelFactory
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.brabefen.luna.utils.popBackTo
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * The settings of a lock's hub (the window actuator system's multi-protocol gateway): the devices connected to it,
 * their details, disconnecting a lock and resetting a Zigbee device. Opens on the route the caller asks for.
 */
@AndroidEntryPoint
class HubWifiSettingsActivity : ComponentActivity() {

    /**
     * Both ids are read from the intent extras on first use. A missing or null extra becomes an
     * empty string, so the view model and the screens get an empty id rather than null.
     */
    private val systemId by lazy { intent?.getStringExtra(EXTRA_SYSTEM_ID).orEmpty() }
    private val lockId by lazy { intent?.getStringExtra(EXTRA_LOCK_ID).orEmpty() }

    /**
     * The Hilt assisted factory builds the view model with systemId. Because viewModels is lazy,
     * the factory runs on the first access of viewModel, which happens inside the composition.
     * Later accesses, including after a configuration change, get the same instance from the
     * activity's ViewModelStore.
     */
    private val viewModel by viewModels<HubSettingViewModel>(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<HubSettingViewModelFactory> { factory ->
                factory.create(systemId)
            }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // createIntent stores the route enum as a Serializable extra. A missing extra, or one of
        // another type, falls back to the connected device list. For example, a route of
        // HUB_DISCONNECT_DEVICE starts on the disconnect screen for the intent's lock id.
        val startRoute = (intent?.getSerializableExtra(EXTRA_ROUTE) as? HubSettingsRoute) ?: HubSettingsRoute.HUB_CONNECTED_DEVICE_LIST

        setContent {
            val navController = rememberNavController()
            // The start destination must match one of the route strings registered below.
            // routesMap gives a string for each of the three routes, and a route absent from the
            // map starts on the list through the map's default.
            NavHost(navController = navController, startDestination = routesMap.getValue(startRoute)) {
                defaultTransitionComposable(routesMap.getValue(HubSettingsRoute.HUB_CONNECTED_DEVICE_LIST)) {
                    // The window's status bar color is passed to the screens as their background.
                    // Leaving either list closes the whole activity.
                    HubConnectedDeviceListScreen(viewModel, navController, window.statusBarColor, this@HubWifiSettingsActivity::finish)
                }
                defaultTransitionComposable(routesMap.getValue(HubSettingsRoute.HUB_UNCONNECTED_DEVICE_LIST)) {
                    HubNewDeviceListScreen(viewModel, navController, window.statusBarColor, this@HubWifiSettingsActivity::finish)
                }
                // Opened for the caller's lock: leaving or disconnecting ends the settings.
                defaultTransitionComposable(routesMap.getValue(HubSettingsRoute.HUB_DISCONNECT_DEVICE)) {
                    HubDisconnectDeviceScreen(
                        deviceId = lockId,
                        model = viewModel,
                        controller = navController,
                        backgroundColor = window.statusBarColor,
                        onBack = this@HubWifiSettingsActivity::finish,
                        onDisconnectWifiSuccess = {
                            setResult(RESULT_OK)
                            finish()
                        }
                    )
                }
                // This is the disconnect screen for a device picked inside the hub settings, with
                // its id taken from the path. Back pops only this screen. A successful disconnect
                // calls popBackTo with the connected device list route and does not close the
                // activity.
                defaultTransitionComposable(
                    "HUB_DISCONNECT_DEVICE/{deviceId}",
                    arguments = listOf(navArgument("deviceId") { type = NavType.StringType })
                ) { entry ->
                    HubDisconnectDeviceScreen(
                        deviceId = entry.arguments?.getString("deviceId").orEmpty(),
                        model = viewModel,
                        controller = navController,
                        backgroundColor = window.statusBarColor,
                        onBack = { navController.popBackStack() },
                        onDisconnectWifiSuccess = {
                            navController.popBackTo(routesMap.getValue(HubSettingsRoute.HUB_CONNECTED_DEVICE_LIST))
                        }
                    )
                }
                // Lock devices and Zigbee devices open different detail screens. Both read the id
                // from the path, and an absent argument becomes an empty string.
                defaultTransitionComposable(
                    "HUB_CONNECTED_DEVICE_DETAIL/{deviceId}",
                    arguments = listOf(navArgument("deviceId") { type = NavType.StringType })
                ) { entry ->
                    HubConnectedDeviceDetailScreen(viewModel, navController, entry.arguments?.getString("deviceId").orEmpty())
                }
                defaultTransitionComposable(
                    "HUB_CONNECTED_ZIGBEE_DEVICE_DETAIL/{deviceId}",
                    arguments = listOf(navArgument("deviceId") { type = NavType.StringType })
                ) { entry ->
                    HubConnectedZigbeeDeviceDetailScreen(viewModel, navController, entry.arguments?.getString("deviceId").orEmpty())
                }
                // deviceImage and deviceType are optional query arguments. A route without them
                // gets an empty image and the view model's unknown device type name, which
                // AAEDeviceType.fromString then parses. For example, HUB_RESET_ZIGBEE_DEVICE/abc
                // opens the reset screen for abc with no image.
                defaultTransitionComposable(
                    "HUB_RESET_ZIGBEE_DEVICE/{deviceId}?deviceImage={deviceImage}&deviceType={deviceType}",
                    arguments = listOf(
                        navArgument("deviceId") { type = NavType.StringType },
                        navArgument("deviceImage") { type = NavType.StringType; defaultValue = "" },
                        navArgument("deviceType") { type = NavType.StringType; defaultValue = HubSettingViewModel.unknownWindowActiatorDeviceType.name }
                    )
                ) { entry ->
                    HubDeviceFactoryResetScreen(
                        model = viewModel,
                        controller = navController,
                        backgroundColor = window.statusBarColor,
                        deviceId = entry.arguments?.getString("deviceId").orEmpty(),
                        deviceImage = entry.arguments?.getString("deviceImage").orEmpty(),
                        deviceType = AAEDeviceType.fromString(entry.arguments?.getString("deviceType").orEmpty()),
                        onGetHelp = {}
                    )
                }
                // The device chosen on the new device list is connected; a failure goes back to the list's banner.
                defaultTransitionComposable(DynamicDestination.NetworkSetting.route) {
                    // Both flows are collected so this destination recomposes as the connection
                    // moves on.
                    val state by viewModel.viewState.collectAsState()
                    val failed by viewModel.isConnectBleDeviceFailed.collectAsState()
                    // Because the key is Unit, the connection starts once when this destination
                    // enters the composition, not on every recomposition.
                    LaunchedEffect(Unit) { viewModel.connectSelectedDevice() }
                    // This reruns whenever the failure flag changes, and only a change to true
                    // pops this destination.
                    LaunchedEffect(failed) { if (failed) navController.popBackStack() }
                    // Only the ConnectBleDeviceSuccess state swaps in the success screen. Every
                    // other state keeps the progress screen, with its back button hidden.
                    if (state.successOrNull() == HubSettingViewModel.ViewState.ConnectBleDeviceSuccess) {
                        HubConnectedSucceededScreen("", navController)
                    } else {
                        ProgressScreen(title = stringResource(R.string.bc_wifi_nt_title), showBackButton = false)
                    }
                }
            }
        }
    }

    companion object {
        private const val EXTRA_SYSTEM_ID = "com.brabefen.system_id_extras_key"
        private const val EXTRA_LOCK_ID = "com.brabefen.lock_extras_key"
        private const val EXTRA_ROUTE = "com.brabefen.hub_settings_route"

        /** getValue gives the list for a route missing here. */
        val routesMap: Map<HubSettingsRoute, String> = hashMapOf(
            HubSettingsRoute.HUB_CONNECTED_DEVICE_LIST to "HUB_CONNECTED_DEVICE_LIST",
            HubSettingsRoute.HUB_UNCONNECTED_DEVICE_LIST to "HUB_UNCONNECTED_DEVICE_LIST",
            HubSettingsRoute.HUB_DISCONNECT_DEVICE to "HUB_DISCONNECT_DEVICE"
        ).withDefault { "HUB_CONNECTED_DEVICE_LIST" }

        /**
         * JvmStatic lets Java callers use createIntent as a static method of the activity. Null
         * ids are stored as null extras and read back as empty strings.
         */
        @JvmStatic
        fun createIntent(context: Context?, systemId: String?, lockId: String?, route: HubSettingsRoute): Intent =
            Intent(context, HubWifiSettingsActivity::class.java)
                .putExtra(EXTRA_SYSTEM_ID, systemId)
                .putExtra(EXTRA_LOCK_ID, lockId)
                .putExtra(EXTRA_ROUTE, route)
    }
}
