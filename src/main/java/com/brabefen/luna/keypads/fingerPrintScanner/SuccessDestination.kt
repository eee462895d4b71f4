/*
 * Shows the success screen for registration. When the user continues, it logs a
 * successful-registration event with the activity's capabilitiesInput and finishes through
 * completeSetup with a continue result. Get help uses the same activity link as the error screen.
 */
package com.brabefen.luna.keypads.fingerPrintScanner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupEventType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.RegisterPandoraFingerprintSuccessScreen
import com.brabefen.luna.utils.BrabeFenUtils

class SuccessDestination(private val activity: FingerPrintScannerActivity) {
    @Composable
    fun renderSuccess(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        RegisterPandoraFingerprintSuccessScreen(
            activity.viewModel,
            null,
            continueSetup = {
                completeAfterSuccess(activity)
            },
            onGetHelpClick = activity::onGetHelp
        )
    }

    private fun completeAfterSuccess(activity: FingerPrintScannerActivity) {
        BrabeFenUtils.logPandoraSetupKibana(
            PandoraSetupEventType.AG_PANDORA_KEYPAD_FINGERPRINT_REGISTRATION_SUCCESSFUL,
            activity.capabilitiesInput
        )
        // The success event must be logged before this call, because completeSetup finishes the
        // activity.
        activity.completeSetup()
    }
}
