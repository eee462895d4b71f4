/*
 * Draws a full-screen themed page with a top bar, an instruction paragraph and a primary button
 * docked at the bottom. The page holds no state of its own. It acts only through the two
 * callbacks: the close icon calls finishActivity, and the button calls navigateToManualFlow.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.windowactuators.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Adding devices to a window actuator system: the devices are found by the system's hub, in the
 * multi-device setup ([navigateToManualFlow]); the close icon leaves.
 */
@Composable
fun WAAddDeviceScreen(
    navController: NavController,
    navigateToManualFlow: () -> Unit,
    finishActivity: () -> Unit,
) {
    // MainTheme wraps everything, so the dimens and design components below read their values from
    // it.
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                PelneTroTopBar(
                    title = stringResource(R.string.container_dashboard_add_actuator),
                    navIcon = Icons.XMARK.resId,
                    onNavClick = finishActivity,
                )
                PelneTroParagraphMediumText(
                    modifier = Modifier.padding(MainTheme.dimens.spacing16),
                    text = stringResource(R.string.window_actuator_dashboard_window_actuator_config_instruction),
                )
                // The weighted Spacer takes all the height the Column has left over. This keeps
                // the button dock at the bottom whatever the length of the instruction text.
                Spacer(modifier = Modifier.weight(1f))
                PelneTroButtonDock {
                    PelneTroPrimaryButton(
                        modifier = Modifier.fillMaxWidth(),
                        text = stringResource(R.string.window_dashboard_empty_add_device_bt),
                        onClick = navigateToManualFlow,
                    )
                }
            }
        }
    }
}
