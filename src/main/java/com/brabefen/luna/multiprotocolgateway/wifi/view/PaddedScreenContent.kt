package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.multiprotocolgateway.wifi.HubWifiSettingsActivity
import com.brabefen.luna.multiprotocolgateway.wifi.model.ConnectedDevice
import com.brabefen.luna.multiprotocolgateway.wifi.navroute.HubSettingsRoute

/**
 * A class that represents the content of a padded screen within a scaffold.
 *
 * This class is responsible for rendering the content area of the screen, providing
 * padding and managing navigation to various device detail screens based on user interactions.
 *
 * @property navController The NavController used for navigation between composables.
 * @property connectedDevices A mutable state holding the list of connected devices.
 * @property aaeDevices A mutable state holding the list of AAE devices.
 * @property isSyncing A state indicating whether a synchronization process is ongoing.
 * @property isConnecting A state indicating whether a connection process is ongoing.
 * @property anyDialogShowing A state indicating whether any dialog is currently showing.
 */
class PaddedScreenContent(
    private val navController: NavController,
    private val connectedDevices: MutableState<List<ConnectedDevice>>,
    private val aaeDevices: MutableState<List<AAEDevice>>,
    private val isSyncing: State<Boolean>,
    private val isConnecting: State<Boolean>,
    private val anyDialogShowing: MutableState<Boolean>
) {
    /**
     * Renders the padded screen content using the provided padding values.
     * This method is annotated with `@Composable`, indicating that it is a composable function
     * meant to be used within the Jetpack Compose framework. It displays the main content of the
     * screen, providing navigation to different device detail screens.
     * @param paddingValues The padding values to be applied to the screen content.
     */
    @Composable
    fun PaddedScreenContent(paddingValues: PaddingValues) {
        // The Scaffold supplies this padding, so applying it keeps the content clear of the top
        // bar.
        val modifier = Modifier.padding(paddingValues)
        // Reading .value here ties this composable to all five states, so a change to any of them
        // recomposes it. Content receives plain values, not the state holders.
        Content(
            modifier = modifier,
            onAddDeviceClick = {
                navigateToUnconnectedList(navController)
            },
            onConnectedDeviceClick = { deviceId ->
                navigateToConnectedDeviceDetail(navController, deviceId)
            },
            onAAEDeviceClick = { deviceId ->
                navigateToZigbeeDeviceDetail(navController, deviceId)
            },
            connectedDevices = connectedDevices.value,
            aaeDevices = aaeDevices.value,
            isSyncing = isSyncing.value,
            isConnecting = isConnecting.value,
            anyDialogShowing = anyDialogShowing.value
        )
    }

    /**
     * These helpers need only a NavController, so they can be called without an instance.
     */
    companion object {
        /**
         * Navigates to the screen displaying a list of unconnected devices.
         *
         * @param navController The NavController used for navigation.
         */
        fun navigateToUnconnectedList(navController: NavController) {
            // getValue throws NoSuchElementException if the route has no entry in routesMap.
            navController.navigate(HubWifiSettingsActivity.routesMap.getValue(HubSettingsRoute.HUB_UNCONNECTED_DEVICE_LIST))
        }

        /**
         * Navigates to the detail screen of a specific connected device.
         *
         * @param navController The NavController used for navigation.
         * @param deviceId The ID of the connected device to be viewed in detail.
         */
        fun navigateToConnectedDeviceDetail(navController: NavController, deviceId: String) {
            // The id is inserted as-is, e.g. "abc" gives "HUB_CONNECTED_DEVICE_DETAIL/abc". The
            // prefix must match the route pattern registered for this destination.
            navController.navigate("HUB_CONNECTED_DEVICE_DETAIL/$deviceId")
        }

        /**
         * Navigates to the detail screen of a specific AAE device.
         *
         * @param navController The NavController used for navigation.
         * @param deviceId The ID of the AAE device to be viewed in detail.
         */
        fun navigateToZigbeeDeviceDetail(navController: NavController, deviceId: String) {
            // This uses a literal route rather than a routesMap lookup, so renaming the
            // destination means editing this string too.
            navController.navigate("HUB_CONNECTED_ZIGBEE_DEVICE_DETAIL/$deviceId")
        }
    }
}
