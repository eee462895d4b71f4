/*
 * Shows the detail screen for one access request and turns the user's approve, deny, revoke, retry
 * and navigation taps into view-model calls, analytics events and navigation. Two Compose State
 * holders supply the shown request and lock info, and reading them inside RenderScreen makes the
 * screen recompose when either changes. Each network action runs in the given coroutine scope. On
 * success it logs an event and finishes the activity; on failure it logs an error event and sends
 * the NavHostController to a matching error route.
 */
package com.brabefen.luna.orchestra.v1.request

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.util.simplified.LockInfo
import com.brabefen.luna.orchestra.v1.request.screens.AccessDetailsRoutes
import com.brabefen.luna.orchestra.v1.request.screens.AccessRequestDetails
import com.brabefen.luna.orchestra.v1.util.OrchestraViewModelError
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: what it shows comes from the two injected State objects, and every
 * side effect goes through the activity, scope and controller passed in.
 */
class AccessRequestDetailScreen(
    private val resultState: State<ViewModelResult<AccessRequest>>,
    private val lockInfoState: State<LockInfo?>,
    private val activity: AccessRequestDetailActivity,
    private val scope: CoroutineScope,
    private val controller: NavHostController
) {

    /**
     * Lets an instance be passed where a composable destination taking (AnimatedContentScope,
     * NavBackStackEntry) is expected. Both arguments are forwarded, but RenderScreen does not use
     * them.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        RenderScreen(animatedContentScope, navBackStackEntry)
    }

    @Composable
    fun RenderScreen(animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        // The delegated reads subscribe this composable to both states, so a new value in either
        // one triggers recomposition with the new request or lock info.
        val state: ViewModelResult<AccessRequest> by resultState
        val lockInfo: LockInfo? by lockInfoState

        AccessRequestDetails(
            onBack = {
                activity.finish()
            },
            onApprove = {
                scope.launch {
                    // The approve call suspends inside the launched coroutine rather than on the
                    // composition. Its result is kept so that a failure can be routed by its error
                    // code.
                    when (val result = activity.getViewModel().approveRequest()) {
                        is AuResult.Failure -> {
                            activity.analyticsLogger.logEvent("IHS_details_approve_access_error")
                            // The safe cast yields null for errors that are not
                            // OrchestraViewModelError. Those errors go to the general error route,
                            // as does any code other than 4.
                            val errorCode = (result.error as? OrchestraViewModelError)?.errorCode
                            // error code 4 means the lock is offline
                            if (errorCode == 4) {
                                controller.navigate(AccessDetailsRoutes.Errors.APPROVE_ERROR_LOCK_OFFLINE.path)
                            } else {
                                controller.navigate(AccessDetailsRoutes.Errors.APPROVE_ERROR_GENERAL.path)
                            }
                        }
                        is AuResult.Success -> {
                            activity.analyticsLogger.logEvent("IHS_details_approve_access_success")
                            activity.finish()
                        }
                    }
                }
            },
            onDeny = {
                scope.launch {
                    // Unlike approve, deny and revoke ignore the failure details, and each always
                    // uses its single error route.
                    when (activity.getViewModel().denyRequest()) {
                        is AuResult.Failure -> {
                            activity.analyticsLogger.logEvent("IHS_details_deny_access_error")
                            controller.navigate(AccessDetailsRoutes.Errors.DENY_ERROR.path)
                        }
                        is AuResult.Success -> {
                            activity.analyticsLogger.logEvent("IHS_details_deny_access_success")
                            activity.finish()
                        }
                    }
                }
            },
            onRevoke = {
                scope.launch {
                    when (activity.getViewModel().revokeRequest()) {
                        is AuResult.Failure -> {
                            activity.analyticsLogger.logEvent("IHS_details_revoke_access_error")
                            controller.navigate(AccessDetailsRoutes.Errors.REVOKE_ERROR.path)
                        }
                        is AuResult.Success -> {
                            activity.analyticsLogger.logEvent("IHS_details_revoke_access_success")
                            activity.finish()
                        }
                    }
                }
            },
            onProviderUrl = { url ->
                activity.openExternalLink(url)
            },
            onSelectDoor = {
                activity.analyticsLogger.logEvent("IHS_details_select_door_pressed")
                controller.navigate(AccessDetailsRoutes.CHOOSE_DOOR.path)
            },
            onAddInstructions = {
                activity.analyticsLogger.logEvent("IHS_details_instructions_pressed")
                controller.navigate(AccessDetailsRoutes.LOCK_INSTRUCTIONS.path)
            },
            onContinue = {
                activity.analyticsLogger.logEvent("IHS_details_continue_pressed")  //the continue button is the same as 'select door'
                controller.navigate(AccessDetailsRoutes.CHOOSE_DOOR.path)
            },
            onRetry = {
                scope.launch {
                    // The return value is not used here. An updated request has to arrive through
                    // resultState before the screen changes.
                    activity.getViewModel().reloadAccessRequest()
                }
            },
            accessRequest = state,
            lockInfo = lockInfo
        )
    }
}
