package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.brabefen.luna.model.AAEDevice

/**
 * Purpose: Scaffold wrapper for the hub new device list screen.
 * Inputs: NavController, selection state, dismiss-gate flag, and mutable device list state.
 * Outputs: Renders top bar and delegates main content.
 * Lifecycle: Called by HubNewDeviceListScreen.
 * Failure modes: None; state-driven.
 */
class ScreenScaffold(
    private val navController: NavController,
    private val selectedDeviceState: MutableState<String>,
    private val dismissFlagState: MutableState<Boolean>,
    private val devicesState: MutableState<List<AAEDevice>>
) {
    @Composable
    fun Render() {
        // Both wrappers are rebuilt on every recomposition. They hold only references to the
        // passed-in states, so rebuilding loses nothing. The content gets the scaffold padding so
        // the top bar doesn't cover it.
        Scaffold(
            topBar = { BackButtonContent(navController = navController).Render() },
            content = { padding ->
                ScreenContent(
                    selectedDeviceState = selectedDeviceState,
                    navController = navController,
                    dismissFlagState = dismissFlagState,
                    devicesState = devicesState
                ).Render(paddingValues = padding)
            }
        )
    }
}
