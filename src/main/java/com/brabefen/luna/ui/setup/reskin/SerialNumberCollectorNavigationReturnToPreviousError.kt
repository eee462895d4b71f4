/*
 * Shows the error screen warning that leaving will quit setup. The primary button raises the
 * shared quit-dialog flag and the secondary button emits a return-to-previous-screen event. The
 * tertiary button is hidden, and no showSecondaryButton argument is passed, so ErrorScreen's
 * default decides whether the secondary button appears.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen

class SerialNumberCollectorNavigationReturnToPreviousError(
    private val onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit,
    private val quitDialogShown: MutableState<Boolean>
    ) {

    @Composable
    operator fun invoke(
        animatedVisibilityScope: androidx.compose.animation.AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        ErrorScreen(
            modifier = Modifier.systemBarsPadding(),
            title = stringResource(R.string.enter_serial_number_title),
            message = stringResource(R.string.enter_serial_modal_validation_will_quit_setup_message),
            tertiaryButtonText = stringResource(R.string.modal_dismiss_title),
            showCloseButton = true,
            showBackButton = false,
            isLoading = false,
            showTertiaryButton = false,
            onPrimaryButtonClicked = { SerialNumberCollectorNavigation.setQuitDialogShown(quitDialogShown, true) },
            onSecondaryButtonClicked = { onEvent(SerialNumberCollectorNavigation.ManualEntryScreenEvent.RequestToReturnToPreviousScreen) },
        )

        // Back presses are ignored on this screen
        BackHandler {}
    }
}
