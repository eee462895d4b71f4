/*
 * Hosts the access-request detail flow as a loading overlay plus a navigation host with four
 * routes. Content shows a modal spinner while loading is true or the result is still Processing,
 * then builds a nav graph whose destinations all share the same result and lock state holders,
 * activity, coroutine scope and controller. Because they share these states, a change made from
 * one screen is seen by the others when they recompose.
 */
package com.brabefen.luna.orchestra.v1.request

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.util.simplified.LockInfo
import com.brabefen.luna.orchestra.v1.request.screens.AccessDetailsRoutes
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal

import kotlinx.coroutines.CoroutineScope

class AccessRequestDetailContent(
    private val loading: State<Boolean>,
    private val result: State<ViewModelResult<AccessRequest>>,
    private val controller: NavHostController,
    private val lockInfo: State<LockInfo?>,
    private val activity: AccessRequestDetailActivity,
    private val scope: CoroutineScope
) {
    @Composable
    fun Content() {
        // The spinner is emitted before the NavHost, so it sits over the current destination
        // instead of replacing it; reading both states here makes the overlay recompose when
        // either changes.
        if (loading.value || result.value is ViewModelResult.Processing) {
            PelneTroProgressSpinnerModal(
                message = stringResource(R.string.access_details_screen_loading)
            )
        }

        // ACCESS_REQUEST_DETAILS has no nav arguments, so its path is just the constant's name.
        NavHost(
            navController = controller,
            startDestination = AccessDetailsRoutes.ACCESS_REQUEST_DETAILS.path,
            builder = {
                buildNavGraph(
                    result,
                    lockInfo,
                    activity,
                    scope,
                    controller,
                    this
                )
            }
        )
    }

    /**
     * navHost is the NavGraphBuilder receiver handed in by the NavHost builder lambda; the other
     * parameters are the same objects held by this class.
     */
    private fun buildNavGraph(
        result: State<ViewModelResult<AccessRequest>>,
        lockInfo: State<LockInfo?>,
        activity: AccessRequestDetailActivity,
        scope: CoroutineScope,
        controller: NavHostController,
        navHost: NavGraphBuilder
    ) {
        navHost.composable(AccessDetailsRoutes.ACCESS_REQUEST_DETAILS.path) {
            // A screen object is built on each composition and then invoked with the destination
            // lambda's receiver scope and its back stack entry.
            AccessRequestDetailScreen(
                resultState = result,
                lockInfoState = lockInfo,
                activity = activity,
                scope = scope,
                controller = controller,
            )(this, it)
        }

        // The shared lock state is passed as selectedLock, so the door chooser and the details
        // screen read the same LockInfo.
        navHost.composable(AccessDetailsRoutes.CHOOSE_DOOR.path) {
            ChooseDoorContent(
                activity = activity,
                controller = controller,
                selectedLock = lockInfo
            )(this, it)
        }

        navHost.composable(AccessDetailsRoutes.LOCK_INSTRUCTIONS.path) {
            LockInstructionsContent(
                activity = activity,
                state = result,
                controller = controller,
                scope = scope
            )(this, it)
        }

        // The route is registered as a pattern with an {errorType} placeholder, so a concrete path
        // built by Errors.path matches it.
        navHost.composable(AccessDetailsRoutes.ACCESS_REQUEST_ERROR.path, AccessDetailsRoutes.ACCESS_REQUEST_ERROR.navArgs) {
            AccessRequestErrorContent(
                activity = activity,
                controller = controller
            )
        }
    }
}
