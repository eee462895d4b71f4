/*
 * Shows the hub QR scan error screen for the error type carried in the navigation arguments.
 * Dismissing ends the whole activity with the back-to-QR result code, and any intent the screen
 * produces is started from the activity.
 */
package com.brabefen.luna.windowactuators.setup

import android.content.Intent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.windowactuators.model.setup.ScanErrorType
import com.brabefen.luna.windowactuators.setup.view.WindowActuatorHubScanErrorScreen

class ScanErrorDestination(
    private val activity: WindowActuatorSetupHubActivity, 
    private val controller: NavHostController
) {
    private fun finishWithResult(activity: WindowActuatorSetupHubActivity) {
        // The result has to be set before finish() so that the calling activity receives this
        // code.
        activity.setResult(WindowActuatorSetupHubActivity.WINDOW_ACTUATOR_HUB_SETUP_BACK_QR_ACTION)
        activity.finish()
    }
    
    private fun startActivityFromIntent(activity: WindowActuatorSetupHubActivity, intent: Intent) {
        activity.startActivity(intent)
    }

    @Composable
    fun renderScanError(animatedVisibilityScope: AnimatedVisibilityScope, navBackStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // A missing key, missing arguments or a value of another type all give null from the safe
        // cast, so the screen falls back to NO_FOUND.
        val errorType = navBackStackEntry.arguments?.getSerializable("scan_error_type") as? ScanErrorType ?: ScanErrorType.NO_FOUND
        
        val onFinishAction: () -> Unit = { finishWithResult(activity) }
        val onIntentAction: (Intent) -> Unit = { intent -> startActivityFromIntent(activity, intent) }

        WindowActuatorHubScanErrorScreen(
            model = viewModel,
            controller = controller,
            type = errorType,
            onDismiss = onFinishAction,
            onIntent = onIntentAction
        )
    }
}
