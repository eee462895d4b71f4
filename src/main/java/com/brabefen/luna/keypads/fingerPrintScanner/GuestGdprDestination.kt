/*
 * Shows instructions to anyone who is not the current user before they reach consent. Continuing
 * pushes GDPRConsent on top, and closing pops back to the entry screen.
 */
package com.brabefen.luna.keypads.fingerPrintScanner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.ui.common.universal.setup.fingerprint.FingerPrintGDPRGuestInstructionsScreen

class GuestGdprDestination(
    private val navController: NavHostController
) {
    @Composable
    fun renderGuestInstructions(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        FingerPrintGDPRGuestInstructionsScreen(
            onGDPRInstructionsContinue = {
                navigateToConsent(navController)
            },
            onClose = {
                popBackStack(navController)
            }
        )
    }

    private fun navigateToConsent(navController: NavHostController) {
        // Continuing keeps this screen beneath GDPRConsent, so cancelling consent returns here and
        // not to Init.
        navController.navigate("GDPRConsent")
    }

    private fun popBackStack(navController: NavHostController) {
        navController.popBackStack()
    }
}
