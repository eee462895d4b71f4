/*
 * Shows a generic error screen with localized title, message and button text. The retry action
 * sets the caller-owned showErrorDialog flag to true. The cancel action pops one entry off the
 * navigation stack. Back presses are absorbed for as long as the screen is composed, so leaving
 * the screen goes through cancel.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen

class WrongDeviceTypeErrorScreenContent(
    private val controller: NavHostController,
    private val showErrorDialog: MutableState<Boolean>
) {
    @Composable
    fun Content(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        val modifier = Modifier
            .systemBarsPadding()
        val title = stringResource(R.string.get_serial_number)
        val textPrefix = stringResource(R.string.service_error_text_prefix)
        val buttonText = stringResource(R.string.button_cancel)
        // onTryAgain only sets showErrorDialog to true and never clears it, so whoever holds the
        // state must reset it to false after showing the dialog.
        ErrorScreen(
            modifier = modifier,
            title = title,
            message = textPrefix,
            showButton = true,
            buttonText = buttonText,
            onTryAgain = { showErrorDialog.value = true },
            onCancel = { controller.navigateUp() })
        // Back presses are swallowed while this error screen is shown
        BackHandler {
        }
    }
}
