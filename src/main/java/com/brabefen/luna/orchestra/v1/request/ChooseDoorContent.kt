/*
 * Shows the door-picking screen as a navigation destination: it implements the composable
 * (AnimatedContentScope, NavBackStackEntry) function type, so an instance can be handed straight
 * to a route as its content. It takes the view model's lockable doors grouped by house and
 * pre-selects either the caller's selected lock or the last used one. Choosing a door stores it in
 * the view model and returns to the access request details screen.
 */
package com.brabefen.luna.orchestra.v1.request

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.orchestra.util.simplified.LockInfo
import com.brabefen.luna.orchestra.v1.request.screens.AccessDetailsRoutes
import com.brabefen.luna.orchestra.v1.request.screens.ChooseDoor

internal class ChooseDoorContent(
    private val activity: AccessRequestDetailActivity,
    private val controller: NavHostController,
    private val selectedLock: State<LockInfo?>
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Keyed on Unit, so the bridge refresh runs once each time this destination enters
        // composition, not on every recomposition.
        LaunchedEffect(Unit) { activity.getViewModel().refreshBridgeInfo() }
        val locks by activity.getViewModel().locksByHouse.collectAsState()

        // When selectedLock holds null, the screen falls back to the view model's last used lock
        // for its initial info.
        ChooseDoor(
            onBack = { navigateUpAction(controller) },
            onContinue = { onDoorSelected(activity, controller, it) },
            availableLocks = locks,
            info = selectedLock.value ?: activity.getViewModel().getLastUsedLock()
        )
    }

    companion object {
        private fun navigateUpAction(controller: NavHostController) {
            controller.navigateUp()
        }

        private fun onDoorSelected(
            activity: AccessRequestDetailActivity,
            controller: NavHostController,
            lock: LockInfo
        ) {
            activity.analyticsLogger.logEvent("IHS_selected_door")
            activity.getViewModel().setSelectedLock(lock)
            // With inclusive set to false, the details route stays on the stack and becomes the
            // top, so this screen and anything above details are removed.
            controller.popBackStack(AccessDetailsRoutes.ACCESS_REQUEST_DETAILS.path, false)
        }
    }
}
