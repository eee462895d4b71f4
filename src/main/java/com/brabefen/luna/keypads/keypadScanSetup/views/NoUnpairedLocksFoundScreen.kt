/*
 * Shows a fixed-text screen saying no unpaired locks were found, with a rescan button and a close
 * button; every text comes from string resources and each callback passes unchanged into
 * DoubleButtonInformationScreen, which draws the layout.
 */
package com.brabefen.luna.keypads.keypadScanSetup.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen

@Composable
fun NoUnpairedLocksFoundScreen(
    onPrimaryButton: () -> Unit,
    onSecondaryButton: () -> Unit,
    onCloseIcon: () -> Unit,
    productImageUrl: String,
) {
    // Each string is resolved during composition, so it follows the current locale.
    val title = stringResource(R.string.title_no_unpaired_locks_found)
    val infoText =
        stringResource(R.string.message_no_unpaired_locks_found)
    val secondaryMessage =
        stringResource(R.string.additional_instructions_no_unpaired_locks_found)
    val primaryButtonText = stringResource(R.string.button_scan_for_unpaired_locks)
    val secondaryButtonText = stringResource(R.string.tertiary_button_close_pane)

    // The close icon goes to onNavigateBack, so it stays usable while the system back gesture is
    // handled separately below.
    DoubleButtonInformationScreen(
        title = title,
        message = infoText,
        primaryButtonText = primaryButtonText,
        secondaryButtonText = secondaryButtonText,
        onNavigateBack = onCloseIcon,
        onPrimaryButtonClick = onPrimaryButton,
        onSecondaryButtonClick = onSecondaryButton,
        productImageUrl = productImageUrl,
    )

    // Back presses are swallowed on this screen.
    BackHandler { }
}
