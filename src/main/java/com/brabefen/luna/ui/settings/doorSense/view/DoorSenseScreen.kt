/*
 * Draws the door sensor offer as a themed full-screen column. A top bar with a close icon sits
 * above a padded block holding the install message, a primary "enable" button and a secondary
 * instructions button. Each of the three actions only calls back to its caller, and the screen
 * itself keeps no state.
 */
package com.brabefen.luna.ui.settings.doorSense.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.MainTheme

/**
 * For a lock whose door sensor is not set up: turning it on (the lock's calibration), the
 * sensor's installation instructions, or closing.
 */
@Composable
fun DoorSenseScreen(
    onEnableDoorSense: () -> Unit,
    onInstallationInstructions: () -> Unit,
    onClose: () -> Unit,
) {
    // The colours and spacings read below come from MainTheme, so they must be read inside this
    // wrapper.
    MainTheme {
        Column(Modifier.fillMaxSize().background(MainTheme.colors.backgroundPrimary)) {
            // The title uses the same string as the primary button, and the close icon calls
            // onClose.
            PelneTroTopBar(title = stringResource(R.string.enable_door_sense), navIcon = R.drawable.ic_close, onNavClick = onClose)
            // The content is padded by spacing16 on all sides, with the same spacing16 gap between
            // the message and each button.
            Column(
                Modifier.padding(MainTheme.dimens.spacing16),
                verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing16),
            ) {
                PelneTroParagraphMediumText(text = stringResource(R.string.setup_devices_install_door_sense_message))
                PelneTroPrimaryButton(text = stringResource(R.string.enable_door_sense), onClick = onEnableDoorSense)
                // The secondary button leads to the installation guide and leaves turning the
                // sensor on to the primary button.
                PelneTroSecondaryButton(
                    text = stringResource(R.string.setup_devices_install_door_sense_button_text_redesign),
                    onClick = onInstallationInstructions,
                )
            }
        }
    }
}
