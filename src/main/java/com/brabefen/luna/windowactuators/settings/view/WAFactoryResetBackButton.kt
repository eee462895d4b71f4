/*
 * Builds the factory reset screen's top bar. Its action pops the navigation back stack, except
 * while the shared factoryResetInProgress state is true; then a tap does nothing.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController

internal class WAFactoryResetBackButton(
    private val controller: NavController,
    private val factoryResetInProgress: MutableState<Boolean>,
    private val actionEnabled: MutableState<Boolean>
) {
    @Composable
    fun BackButton() {
        settingTopBar(
            action = {
                navigateBackIfIdle(controller, factoryResetInProgress)
            },
            title = stringResource(R.string.common_reset),
            disabled = actionEnabled.value
        )
    }

    companion object {
        private fun navigateBackIfIdle(
            controller: NavController,
            factoryResetInProgress: MutableState<Boolean>
        ) {
            // The flag is read when the tap happens, not when the bar is composed. A reset that
            // starts after the bar is drawn still blocks going back.
            if (!factoryResetInProgress.value) {
                controller.popBackStack()
            }
        }
    }
}
