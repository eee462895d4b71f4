/*
 * Shows the quit confirmation for fingerprint registration, reached from AddFingerprint's cancel
 * and from the error screen's Quit. Choosing to quit here does not end the activity. It pops back
 * to the entry screen, whose onFinish is wired to the activity's quit handling.
 */
package com.brabefen.luna.keypads.fingerPrintScanner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.RegisterPandoraFingerprintQuittingScreen

class QuittingDestination(
    private val activity: FingerPrintScannerActivity,
    private val navController: NavHostController
) {
    @Composable
    fun renderQuitting(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        RegisterPandoraFingerprintQuittingScreen(
            activity.viewModel,
            null,
            onQuitFingerprintRegistration = {
                popToInit(navController)
            },
            false
        )
    }

    private fun popToInit(navController: NavHostController) {
        navController.popBackStack(
            route = "Init",
            inclusive = false
        )
    }
}
