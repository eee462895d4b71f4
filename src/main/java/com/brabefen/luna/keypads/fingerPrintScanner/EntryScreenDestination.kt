/*
 * Renders the entry screen for the Init route and handles its four callbacks. Setup goes to a
 * consent route, chosen by whether the view model reports the current user. Errors and skips are
 * logged as setup events with the activity's capabilitiesInput before they navigate or finish.
 * Finish is passed straight to the activity's quit handling. Skip does not move within the graph:
 * it ends the whole activity through completeSetup with a continue result.
 */
package com.brabefen.luna.keypads.fingerPrintScanner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupEventType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.RegisterFingerPrintErrorType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.RegisterPandoraFingerprintEntryScreen
import com.brabefen.luna.utils.BrabeFenUtils

class EntryScreenDestination(
    private val activity: FingerPrintScannerActivity,
    private val navController: NavHostController
) {
    @Composable
    fun renderEntryScreen(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        RegisterPandoraFingerprintEntryScreen(
            null,
            pandoraFintgerPrintViewModel = activity.viewModel,
            onSetup = {
                navigateToConsent(activity, navController)
            },
            onError = { errorType: RegisterFingerPrintErrorType ->
                navigateToError(activity, navController, errorType)
            },
            onSkip = {
                skipSetup(activity)
            },
            onFinish = activity::quitKeypadSetupFlow
        )
    }

    private fun navigateToConsent(
        activity: FingerPrintScannerActivity,
        navController: NavHostController
    ) {
        // Only the current user goes straight to the consent screen. Anyone else first sees the
        // guest instructions, which then push GDPRConsent themselves.
        if (activity.viewModel.isCurrentUser) {
            navController.navigate("GDPRConsent")
        } else {
            navController.navigate("GuestGDPRConsentInstructions")
        }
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
        // The enum name becomes the route argument that ErrorScreenDestination parses back with
        // valueOf.
        navController.navigate("Error/${errorType.name}")
    }

    private fun skipSetup(activity: FingerPrintScannerActivity) {
        BrabeFenUtils.logPandoraSetupKibana(
            PandoraSetupEventType.AG_PANDORA_KEYPAD_FINGERPRINT_REGISTRATION_SKIPPED,
            activity.capabilitiesInput
        )
        // This finishes the activity with RESULT_OK and a continue command, the same as after a
        // successful registration, so the caller cannot tell a skip from a success by the result
        // alone. The skip event is logged first.
        activity.completeSetup()
    }
}
