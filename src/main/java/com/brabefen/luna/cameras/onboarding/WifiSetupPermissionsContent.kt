/*
 * Runs the permissions step before Wi-Fi provisioning. On entry it asks the view model for the
 * camera public key. It then routes the screen's actions to the scan screen, to manual SSID entry,
 * or back. onFallback is handed to the screen directly and is also used when back has nothing to
 * pop.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.cameras.onboarding.screens.WifiSetupPermissionsScreen

// ── Content models ───────────────────────────────────────────────────────────

class WifiSetupPermissionsContent constructor(
    private val cameraOnboardViewModel: CameraOnboardViewModel,
    private val onFallback: () -> Unit,
    private val navController: NavHostController
) {
    private fun navigateToScan(navController: NavHostController) {
        navController.navigate("scan_for_Camera")
    }

    private fun popOrFallback(
        navController: NavHostController,
        onFallback: () -> Unit
    ) {
        // popBackStack returns false when nothing could be popped. In that case onFallback handles
        // leaving the flow.
        if (!navController.popBackStack()) onFallback()
    }

    private fun navigateToSsidEntry(navController: NavHostController) {
        navController.navigate("wifi_setup_enter_ssid")
    }

    @Composable
    fun AnimatedVisibilityScope.Content(backStackEntry: NavBackStackEntry) {
        // Keyed on Unit, this runs once when the destination enters composition, not on
        // recompositions. A fresh visit to the destination requests the key again.
        LaunchedEffect(Unit) {
            cameraOnboardViewModel.getCameraPubKey()
        }

        WifiSetupPermissionsScreen(
            onFallback,
            onContinue = { navigateToScan(navController) },
            onNavigateBack = { popOrFallback(navController, onFallback) },
            onEnterManually = { navigateToSsidEntry(navController) }
        )
    }
}
