/*
 * Shows the instructions screen for the lock currently selected in the view model, either editable
 * or read-only depending on the loaded access request's status. If there is no selected lock, or
 * the request state is not a success, the screen shows nothing and navigates up instead. While
 * shown, it asks the view model whether the lock has active accesses and passes the collected flag
 * to the screen as isRemoteLock. Save and delete run as coroutines in the supplied scope, and each
 * result either opens an error route or pops back to the details screen.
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
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.util.simplified.LockInfo
import com.brabefen.luna.orchestra.v1.request.screens.AccessDetailsRoutes
import com.brabefen.luna.orchestra.v1.request.screens.LockInstructionVariant
import com.brabefen.luna.orchestra.v1.request.screens.LockInstructions
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LockInstructionsContent(
    private val activity: AccessRequestDetailActivity,
    private val state: State<ViewModelResult<AccessRequest>>,
    private val controller: NavHostController,
    private val scope: CoroutineScope
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val selectedLock by activity.getViewModel().selectedLockState.collectAsState()
        // The safe cast yields null for any non-Success state, which sends control into the
        // navigate-up branch below.
        val accessRequest = (state.value as? ViewModelResult.Success)?.value
        val status = accessRequest?.status
        // Without a selected lock and a loaded request there is nothing to show
        if (selectedLock == null || accessRequest == null) {
            // LaunchedEffect(Unit) makes navigateUp fire once for this composition, not on every
            // recomposition while the condition holds.
            LaunchedEffect(Unit) { controller.navigateUp() }
        } else {
            selectedLock?.run {
                // Keyed on the lock id, so the active-access query reruns only when a different
                // lock becomes selected.
                LaunchedEffect(id) { activity.getViewModel().hasActiveAccesses(id) }
                val hasActiveAccess by activity.getViewModel().lockHasActiveAccessRequests.collectAsState()

                // A pending request gets the editable variant built from the selected lock, and
                // every other status gets the read-only variant built from the request itself.
                val variant = if (status == AccessRequestStatus.STATUS_PENDING) {
                    // The !! is needed because a delegated property cannot be smart-cast after the
                    // null check above.
                    LockInstructionVariant.RW(selectedLock!!)
                } else {
                    LockInstructionVariant.RO(accessRequest)
                }

                LockInstructions(
                    onBack = { navigateUpAction(controller) },
                    onSave = {
                        launchSaveInstructions(scope, activity, controller, it)
                    },
                    onDelete = { launchDeleteInstructions(scope, activity, controller, it) },
                    lockInfo = selectedLock!!,
                    lockInstruction = variant,
                    isRemoteLock = hasActiveAccess
                )
            }
        }
    }

    companion object {
        private fun navigateUpAction(controller: NavHostController) {
            controller.navigateUp()
        }

        /**
         * The save suspends inside scope.launch and returns its Job, which the onSave callback
         * discards.
         */
        private fun launchSaveInstructions(
            scope: CoroutineScope,
            activity: AccessRequestDetailActivity,
            controller: NavHostController,
            lockinfo: LockInfo
        ) = scope.launch {
            val result = activity.getViewModel().saveLockInstructions(lockinfo)
            when (result) {
                is AuResult.Failure -> {
                    activity.analyticsLogger.logEvent("IHS_instructions_submitted_error")
                    // The error route is pushed above this screen, so backing out of it returns
                    // here.
                    controller.navigate(AccessDetailsRoutes.Errors.SAVE_ERROR.path)
                }
                is AuResult.Success -> {
                    activity.analyticsLogger.logEvent("IHS_instructions_submitted_success")
                    // Success pops back to details and keeps it, removing this screen and any
                    // screens between the two.
                    controller.popBackStack(AccessDetailsRoutes.ACCESS_REQUEST_DETAILS.path, false)
                }
            }
        }

        /**
         * Deletion is identified only by the lock id string from the screen's onDelete callback,
         * and its results map to routes the same way as saving.
         */
        private fun launchDeleteInstructions(
            scope: CoroutineScope,
            activity: AccessRequestDetailActivity,
            controller: NavHostController,
            lockId: String
        ) = scope.launch {
            val result = activity.getViewModel().deleteLockInstructions(lockId)
            when (result) {
                is AuResult.Failure -> {
                    activity.analyticsLogger.logEvent("IHS_instructions_deleted_error")
                    // The delete error route is pushed on top as well, so going back from it
                    // returns to these instructions.
                    controller.navigate(AccessDetailsRoutes.Errors.DELETE_ERROR.path)
                }
                is AuResult.Success -> {
                    activity.analyticsLogger.logEvent("IHS_instructions_deleted_success")
                    controller.popBackStack(AccessDetailsRoutes.ACCESS_REQUEST_DETAILS.path, false)
                }
            }
        }
    }
}
