/*
 * Renders the setup guide of the window actuator hub flow and routes its outward actions through
 * the activity. The screen receives the shared view model, the nav controller and the activity's
 * serial number. Its back action quits setup, and permission-settings and web-page requests go to
 * companion functions that start activities.
 */
package com.brabefen.luna.windowactuators.setup

import android.content.Intent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.windowactuators.setup.view.WindowActuatorHubSetupGuideScreen

/**
 * Content of the setup-guide route of the window actuator hub setup flow.
 */
class SetupGuideRouteContent(
    private val activity: WindowActuatorSetupHubActivity,
    private val controller: NavHostController,
) {

    @Composable
    fun SetupGuideScreen(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val model = activity.viewModel
        // Fetched from the activity on each recomposition and handed to the screen's houseName
        // parameter.
        val serialNumber = activity.getSerialNumber()
        WindowActuatorHubSetupGuideScreen(
            model = model,
            controller = controller,
            houseName = serialNumber,
            onBackClick = activity::onQuitSetup,
            onOpenPermissionSetting = { openAppSettings(activity) },
            onWebPageIntent = { intent -> launchIntent(activity, intent) },
        )
    }

    companion object {
        fun openAppSettings(activity: WindowActuatorSetupHubActivity) {
            // Starts the app's Android settings intent built by BrabeFenUtils, which the screen
            // triggers through its permission-setting callback.
            activity.startActivity(BrabeFenUtils.getAppAndroidSettingsIntent())
        }

        fun launchIntent(activity: WindowActuatorSetupHubActivity, intent: Intent) {
            // Starts the intent exactly as the screen supplied it, with no changes or checks made
            // here.
            activity.startActivity(intent)
        }
    }
}
