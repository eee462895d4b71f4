/*
 * Builds the disconnect screen's top bar. Its title uses the reset wording only for
 * WINDOW_ACTUATOR_WA devices, and its back arrow runs a HandleBackReference that carries the
 * navigation controller and the confirmation state.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

class DisconnectTopBar(
    private val deviceType: AAEDeviceType,
    private val controller: NavController,
    private val isConfirmedState: MutableState<Boolean>,
) {
    @Composable
    fun topBar() {
        PelneTroTopBar(
            title =
                if (deviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                    stringResource(R.string.wa_settings_disconnectDeviceTitleReset)
                } else {
                    stringResource(R.string.wa_settings_disconnectDeviceTitle)
                },
            navigationIcon = Icons.ARROW_LEFT.resId,
            onNavigationClick = remember(controller) { HandleBackReference(controller, isConfirmedState) },
        )
    }
}
