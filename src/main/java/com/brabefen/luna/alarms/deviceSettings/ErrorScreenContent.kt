/*
 * Shows the shared error screen inside the inner NavHost with two exits: the primary button pops
 * back to the main hub settings route and keeps it on the stack, and the secondary button pops one
 * entry.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.brabefen.luna.ui.common.ErrorScreen

internal class ErrorScreenContent(private val controller: NavHostController) {

    @Composable
    fun Content() {
        ErrorScreen(
            title = stringResource(2132084924),
            message = stringResource(2132087614),
            showPrimaryButton = true,
            showSecondaryButton = true,
            buttonText = stringResource(2132087429),
            onPrimaryButtonClick = {
                controller.popBackStack(AlarmHubSettingsFragment.Routes.HubSettingsMain.name, false)
            },
            onSecondaryButtonClick = controller::popBackStack
        )
    }
}
