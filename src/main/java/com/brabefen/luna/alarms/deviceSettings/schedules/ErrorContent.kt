/*
 * Shows the error screen after a schedule delete or save fails, with the message chosen from the
 * view state that this class shares with the view model. The composable reads the state during
 * composition and renders ErrorScreen with the close and primary buttons shown. Both click
 * handlers clear the model's error and then pop the back stack.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.ui.common.ErrorScreen

class ErrorContent(
    val model: AlarmSchedulesViewModel,
    val navController: NavHostController,
    val viewState: State<AlarmScheduleViewState>
) {
    @Composable
    fun AnimatedVisibilityScope.content(navBackStackEntry: NavBackStackEntry) {
        val title = stringResource(id = com.brabefen.luna.R.string.msg_error)

        // The state is compared by equality against a new Error(DELETE). Any other state, whether
        // another error kind or not an error at all, gets the save message.
        val message = if (viewState.value == AlarmScheduleViewState.Error(
                AlarmScheduleError.DELETE
            )
        ) {
            stringResource(id = com.brabefen.luna.R.string.msg_error_message_delete_schedule)
        } else {
            stringResource(id = com.brabefen.luna.R.string.msg_error_message_save_schedule)
        }

        val buttonText = stringResource(id = com.brabefen.luna.R.string.action_try_again)
        // The error is cleared before popping, so the shared view state is reset before navigation
        // returns to the previous destination.
        val action: () -> Unit = {
            model.clearError()
            navController.popBackStack()
        }
        // This handler matches the primary action, but it is passed with showSecondaryButton set
        // to false.
        val secondaryAction: () -> Unit = {
            model.clearError()
            navController.popBackStack()
        }

        ErrorScreen(
            title = title,
            message = message,
            showBackButton = false,
            showCloseButton = true,
            showSecondaryButton = false,
            showPrimaryButton = true,
            buttonText = buttonText,
            onPrimaryButtonClick = action,
            onSecondaryButtonClick = secondaryAction
        )
    }
}
