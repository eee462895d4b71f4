package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

/**
 * Purpose: Top app bar with back navigation.
 * Inputs: NavController.
 * Outputs: Renders TopBar with back action.
 * Lifecycle: Composed inside ScreenScaffold.
 */
class BackButtonContent(
    private val navController: NavController
) {
    @Composable
    fun Render() {
        // Keyed on navController, so TopBar keeps the same callback across recompositions and gets
        // a new one only when the controller changes.
        val onBack = remember(navController) { { popBack(navController) } }
        TopBar(onBack = onBack)
    }

    private fun popBack(controller: NavController) {
        controller.popBackStack()
    }
}
