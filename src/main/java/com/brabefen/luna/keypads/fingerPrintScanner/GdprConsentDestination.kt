/*
 * Renders the consent step, reached from both the current-user path and the guest path. Accepting
 * tells the view model to wait for the scan to complete and then pushes AddFingerprint. An error
 * is logged as a failed registration and opens the Error route with the type's enum name. Cancel
 * pops back to whichever screen pushed this one: Init or the guest instructions.
 */
package com.brabefen.luna.keypads.fingerPrintScanner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupEventType
import com.brabefen.luna.ui.common.universal.setup.fingerprint.PandoraFingerprintGDPRConsentScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.RegisterFingerPrintErrorType
import com.brabefen.luna.utils.BrabeFenUtils

class GdprConsentDestination(
    private val activity: FingerPrintScannerActivity,
    private val navController: NavHostController
) {
    @Composable
    fun renderGdprConsent(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        PandoraFingerprintGDPRConsentScreen(
            viewModel = activity.viewModel,
            onError = { errorType: RegisterFingerPrintErrorType ->
                navigateToError(activity, navController, errorType)
            },
            onAccepted = {
                startAddFingerprint(activity, navController)
            },
            onCancel = {
                popBackStack(navController)
            }
        )
    }

    private fun navigateToError(
        activity: FingerPrintScannerActivity,
        navController: NavHostController,
        errorType: RegisterFingerPrintErrorType
    ) {
        BrabeFenUtils.logPandoraSetupKibana(
            PandoraSetupEventType.AG_PANDORA_KEYPAD_FINGERPRINT_REGISTRATION_FAILED,
            activity.capabilitiesInput
        )
        navController.navigate("Error/${errorType.name}")
    }

    private fun startAddFingerprint(
        activity: FingerPrintScannerActivity,
        navController: NavHostController
    ) {
        // The wait starts before navigating, so the view model's wait is already under way when
        // AddFingerprint is composed.
        activity.viewModel.waitForScanningFingerprintCompleted()
        navController.navigate("AddFingerprint")
    }

    private fun popBackStack(navController: NavHostController) {
        navController.popBackStack()
    }
}
