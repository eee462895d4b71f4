/*
 * Shows the failure screen for the Error route. It reads the error type's enum name from the
 * back-stack argument and picks a message string for it. On Try again, it asks the shared view
 * model to retry the matching step and then pops the stack. How much is popped depends on the
 * type, so a retry returns either to the screen that failed or all the way back to Init. Get help
 * uses the activity's help link, and Quit goes to the Quitting route.
 */
package com.brabefen.luna.keypads.fingerPrintScanner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.RegisterFingerPrintErrorType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.PandoraFingerprintErrorScreen

/** The error screen's message for [type]. */
internal fun errorDescription(type: RegisterFingerPrintErrorType): Int = when (type) {
    // Several types share one message. Any type not listed, such as LockConnectionOtherError or
    // ScanningFingerprintError, falls through to the general text.
    RegisterFingerPrintErrorType.EntryResourceNetworkFailure,
    RegisterFingerPrintErrorType.EntryPinsNetworkFailure -> R.string.pandora_fingerprint_error_description_network
    RegisterFingerPrintErrorType.EntryPandoraConnectionError,
    RegisterFingerPrintErrorType.FingerprintStateError -> R.string.pandora_fingerprint_error_description_wifi
    RegisterFingerPrintErrorType.LockConnectionBluetoothError -> R.string.pandora_fingerprint_cannot_access_description_bluetooth
    else -> R.string.pandora_fingerprint_cannot_access_description_general
}

class ErrorScreenDestination(
    private val activity: FingerPrintScannerActivity,
    private val navController: NavHostController
) {
    @Composable
    fun renderErrorScreen(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The graph already gives the route argument a default of LockConnectionOtherError. This
        // fallback uses the same name when the arguments bundle or the key is absent.
        val errorType =
            backStackEntry.arguments?.getString("fingerprint_scanner_error_type")
                ?: "LockConnectionOtherError"
        // valueOf throws IllegalArgumentException unless the string is exactly one constant's
        // name, so every navigation to Error must pass errorType.name.
        val type = RegisterFingerPrintErrorType.valueOf(errorType)
        PandoraFingerprintErrorScreen(
            description = activity.getString(errorDescription(type)),
            onTryAgain = {
                handleErrorAction(type, activity, navController)
            },
            onGetHelp = activity::onGetHelp,
            onQuit = { navigateToQuitting(navController) }
        )
    }

    private fun handleErrorAction(
        errorType: RegisterFingerPrintErrorType,
        activity: FingerPrintScannerActivity,
        navController: NavHostController
    ) {
        when (errorType) {
            RegisterFingerPrintErrorType.EntryResourceNetworkFailure -> {
                activity.viewModel.tryAgainOnResourceFailure()
                navController.popBackStack()
            }

            RegisterFingerPrintErrorType.LockConnectionOtherError,
            RegisterFingerPrintErrorType.LockConnectionBluetoothError -> {
                activity.viewModel.tryAgainOnSyncLockError()
                navController.popBackStack()
            }

            RegisterFingerPrintErrorType.EntryPinsNetworkFailure,
            RegisterFingerPrintErrorType.EntryPandoraConnectionError -> {
                activity.viewModel.setupTryOnPandoraConnectionError()
                navController.popBackStack()
            }

            RegisterFingerPrintErrorType.ScanningFingerprintError,
            RegisterFingerPrintErrorType.FingerprintStateError -> {
                activity.viewModel.tryAgainOnScanFingerError()
                // Popping to Init with inclusive false keeps the entry screen and removes every
                // route above it, so a scan retry starts again from the beginning of the flow.
                navController.popBackStack(
                    route = "Init",
                    inclusive = false
                )
            }

            else -> {
                // Any other type only logs here and leaves the back stack as it is.
                FingerPrintScannerActivity.LOG.error("This is an invalid state for Pandora Fingerprint ")
            }
        }
    }

    private fun navigateToQuitting(navController: NavHostController) {
        navController.popBackStack()
        navController.navigate("Quitting")
    }
}
