/*
 * Renders the step where a fingerprint is added and turns its three outcomes into navigation on
 * the activity's NavHostController. Success pushes the Success route. An error pushes the Error
 * route, with the error type's enum name as its argument. Cancel swaps this screen for Quitting.
 * The screen is given the activity's view model, so any scan state it uses is held there and not
 * in this class.
 */
package com.brabefen.luna.keypads.fingerPrintScanner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.RegisterFingerPrintErrorType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.RegisterPandoraFingerprintAddFingerprintScreen

class AddFingerprintDestination(
    private val activity: FingerPrintScannerActivity,
    private val navController: NavHostController
) {
    @Composable
    fun renderAddFingerprint(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        RegisterPandoraFingerprintAddFingerprintScreen(
            activity.viewModel,
            null,
            onSuccess = {
                navigateToSuccess(navController)
            },
            onError = { errorType: RegisterFingerPrintErrorType ->
                navigateToError(navController, errorType)
            },
            onCancel = {
                popAndQuit(navController)
            }
        )
    }

    private fun navigateToSuccess(navController: NavHostController) {
        navController.navigate("Success")
    }

    private fun navigateToError(
        navController: NavHostController,
        errorType: RegisterFingerPrintErrorType
    ) {
        navController.navigate("Error/${errorType.name}")
    }

    private fun popAndQuit(navController: NavHostController) {
        // Popping first removes AddFingerprint, so the user cannot go back from Quitting to the
        // scan screen. Quitting's own action then pops back to Init.
        navController.popBackStack()
        navController.navigate("Quitting")
    }
}
