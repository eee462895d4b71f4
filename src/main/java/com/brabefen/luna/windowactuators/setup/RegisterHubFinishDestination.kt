/*
 * Renders the final hub registration screen and turns its four string callbacks into activity
 * actions. Hub online state and Omni Hub support come from the back stack entry's arguments, and
 * whether locks are involved comes from the activity's lockId. The multi-device intro and the OTA
 * update are launched through the activity's launchers, while adding a device and returning to the
 * house start activities directly.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute
import com.brabefen.luna.windowactuators.ota.WaOtaUpdateActivity
import com.brabefen.luna.windowactuators.setup.view.WASetupRegisterHubFinishScreen

class RegisterHubFinishDestination(
    private val activity: WindowActuatorSetupHubActivity, 
    private val controller: NavHostController
) {
    private fun launchMultiDeviceIntro(activity: WindowActuatorSetupHubActivity, systemId: String) {
        // Opens multi-device setup at its intro route for this system through setupFinishLauncher
        // rather than startActivity.
        activity.setupFinishLauncher.launch(
            WindowActuatorSetupMultiDeviceActivity.createIntent(activity, systemId, WindowActuatorSetupMultiDeviceRoute.MULTI_DEVICE_INTRO)
        )
    }
    
    private fun openAddDevice(activity: WindowActuatorSetupHubActivity, systemId: String) {
        activity.startActivity(AddDeviceActivityReskinned.createIntent(activity))
    }
    
    private fun clearStackToHouse(activity: WindowActuatorSetupHubActivity, houseId: String) {
        // Builds a task stack that leads to the given house and starts every activity in it at
        // once.
        LunaIntents.clearActivityStackToHouseTaskBuilder(activity, houseId).startActivities()
    }
    
    private fun launchOtaUpdate(activity: WindowActuatorSetupHubActivity, systemId: String) {
        activity.lockSetupLauncher.launch(
            WaOtaUpdateActivity.createIntent(activity, systemId)
        )
    }

    @Composable
    fun renderRegisterHubFinish(animatedVisibilityScope: AnimatedVisibilityScope, navBackStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // The true default applies only when the entry has no arguments at all; a Bundle without
        // this key returns false from getBoolean.
        val isHubOnline = navBackStackEntry.arguments?.getBoolean("wa_hub_online") ?: true
        val supportsOmniHub = navBackStackEntry.arguments?.getBoolean("support_Omni_Hub") ?: false
        // True whenever the activity holds a lock id, whatever its value.
        val hasLocks = activity.lockId != null

        val onAddDevicesAction: (String) -> Unit = { systemId -> launchMultiDeviceIntro(activity, systemId) }
        val onSkipOrAddAnotherAction: (String) -> Unit = { systemId -> openAddDevice(activity, systemId) }
        val onClearStackAction: (String) -> Unit = { houseId -> clearStackToHouse(activity, houseId) }
        val onSystemAction: (String) -> Unit = { systemId -> launchOtaUpdate(activity, systemId) }

        WASetupRegisterHubFinishScreen(
            viewModel = viewModel,
            isHubOnline = isHubOnline,
            supportsOmniHub = supportsOmniHub,
            hasLocks = hasLocks,
            navController = controller,
            onAddDevicesAction = onAddDevicesAction,
            onSkipOrAddAnotherAction = onSkipOrAddAnotherAction,
            onClearStackAction = onClearStackAction,
            onSystemAction = onSystemAction
        )
    }
}
