package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.multiprotocolgateway.wifi.model.ConnectedDevice

/**
 * A class that encapsulates the structure of a scaffold for the settings screen.
 * This class is responsible for rendering the scaffold content, including the top bar
 * and the main content area, which is populated with devices and actions.
 *
 * @property onBack The callback to be invoked when the back navigation action is triggered.
 * @property navController The NavController used for navigation between composables.
 * @property connectedDevices A mutable state holding the list of connected devices.
 * @property aaeDevices A mutable state holding the list of AAE devices.
 * @property isSyncing A state indicating whether a synchronization process is ongoing.
 * @property isConnecting A state indicating whether a connection process is ongoing.
 * @property anyDialogShowing A state indicating whether any dialog is currently showing.
 */
class ConnectedDeviceListScaffoldContent(
    private val onBack: () -> Unit,
    private val navController: NavController,
    private val connectedDevices: MutableState<List<ConnectedDevice>>,
    private val aaeDevices: MutableState<List<AAEDevice>>,
    private val isSyncing: State<Boolean>,
    private val isConnecting: State<Boolean>,
    private val anyDialogShowing: MutableState<Boolean>
) {
    /**
     * Renders the scaffold content for the settings screen.
     * This method is annotated with `@Composable`, indicating that it is a composable function
     * meant to be used within the Jetpack Compose framework. It sets up the scaffold with a top bar
     * and a content area that allows for padding.
     */
    @Composable
    fun ScaffoldContent() {
        // Both slots create their helper objects on every composition. The helpers hold only the
        // state references and callbacks, so the device lists and flags are read later inside the
        // content, not here.
        Scaffold(
            topBar = {
                val topBarContent = TopBarNavigationContent(onBack)
                topBarContent.TopBarContent()
            },
            content = { padding ->
                val contentPadding = PaddedScreenContent(
                    navController = navController,
                    connectedDevices = connectedDevices,
                    aaeDevices = aaeDevices,
                    isSyncing = isSyncing,
                    isConnecting = isConnecting,
                    anyDialogShowing = anyDialogShowing
                )
                contentPadding.PaddedScreenContent(padding)
            },
        )
    }
}
