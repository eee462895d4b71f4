/*
 * Shows the camera schedules error screen as a navigation destination. It picks the delete or save
 * message from the current view state. Every way out, whether system back, close or the OK button,
 * first clears the error in the view model and then pops the back stack.
 */
package com.brabefen.luna.cameras.settings.schedules

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

@Suppress("FunctionNaming")
class CameraSchedulesErrorContent(
    private val viewModel: CameraSchedulesViewModel,
    private val navController: NavHostController,
    private val viewState: State<CameraScheduleViewState>
) : @Composable (AnimatedVisibilityScope, NavBackStackEntry) -> Unit {

    /**
     * Clearing the error before popping resets the error state as this destination leaves the back
     * stack; the dismiss and confirm handlers below repeat the same two steps.
     */
    private fun onBackHandled(
        viewModel: CameraSchedulesViewModel,
        navController: NavHostController
    ) {
        viewModel.clearError()
        navController.popBackStack()
    }

    private fun onErrorDismissed(viewModel: CameraSchedulesViewModel, navController: NavHostController) {
        viewModel.clearError()
        navController.popBackStack()
    }

    private fun onErrorConfirmed(viewModel: CameraSchedulesViewModel, navController: NavHostController) {
        viewModel.clearError()
        navController.popBackStack()
    }

    @Composable
    override fun invoke(scope: AnimatedVisibilityScope, backStackEntry: NavBackStackEntry) {

        // Intercepts system back so that leaving this screen also clears the error, instead of
        // only popping.
        BackHandler {
            onBackHandled(
                viewModel = viewModel,
                navController = navController,
            )
        }

        val title = stringResource(R.string.ErrorTitle)
        // Only an Error carrying DELETE shows the delete message; any other state, including other
        // error kinds, falls through to the save message.
        val message = if (viewState.value ==
            CameraScheduleViewState.Error(CameraScheduleError.DELETE)) {
            stringResource(id = R.string.error_delete)
        } else {
            stringResource(id = R.string.error_save)
        }

        val positiveAction = stringResource(id = R.string.ok)
        ErrorScreen(
            title = title,
            body = message,
            primaryButtonText = positiveAction,
            onClose = {
                onErrorDismissed(viewModel, navController)
            },
            onPrimaryButtonClick = {
                onErrorConfirmed(viewModel, navController)
            },
        )
    }
}
