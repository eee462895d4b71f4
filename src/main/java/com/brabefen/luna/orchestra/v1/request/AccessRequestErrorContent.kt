package com.brabefen.luna.orchestra.v1.request

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.brabefen.luna.orchestra.components.IHSErrorScreen
import com.brabefen.luna.orchestra.v1.request.screens.AccessDetailsRoutes

/**
 * The error destination of the access request detail: the error its route names, with the way back
 * that error allows.
 */
@Composable
fun AccessRequestErrorContent(activity: AccessRequestDetailActivity, controller: NavHostController) {
    val parsedError = activity.parseErrorFromArguments(controller.currentBackStackEntry?.arguments)
    val errStrings = activity.getErrorStrings(parsedError)

    when (parsedError) {
        // inclusive = false keeps the target route on top after the pop.
        // If that route is not on the back stack, popBackStack pops
        // nothing.
        AccessDetailsRoutes.Errors.SAVE_ERROR -> {
            // Save failures only: allow looping back to the lock instructions
            IHSErrorScreen(
                onPrimaryButton = {
                    controller.popBackStack(route = AccessDetailsRoutes.LOCK_INSTRUCTIONS.path, inclusive = false)
                },
                onSecondaryButton = {
                    controller.popBackStack(route = AccessDetailsRoutes.ACCESS_REQUEST_DETAILS.path, inclusive = false)
                },
                onQuitButton = {
                    activity.finish()
                },
                errorStrings = errStrings,
            )
        }
        else -> {
            // All other errors just leave the error screen
            IHSErrorScreen(
                onPrimaryButton = {
                    controller.popBackStack()
                },
                onQuitButton = {
                    controller.popBackStack()
                },
                errorStrings = errStrings,
            )
        }
    }
}
