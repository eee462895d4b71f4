/*
 * Lays out a two-button prompt in which the primary button continues, while the secondary button
 * and the system back action both dismiss. The title string is also used as the primary button's
 * label.
 */
package com.brabefen.luna.alarms.devices

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen

@Composable
fun SetUpAnotherDeviceScreen(
    onDismissSetup: () -> Unit,
    onContinue: () -> Unit,
    productImageUrl: String
) {
    DoubleButtonInformationScreen(
        title = stringResource(R.string.dialog_partner_lock_up_setup_additional_title),
        message = stringResource(R.string.dialog_partner_lock_up_setup_additional_description),
        primaryButtonText = stringResource(R.string.dialog_partner_lock_up_setup_additional_title),
        secondaryButtonText = stringResource(com.brabefen.luna.R.string.button_not_now),
        onPrimaryButtonClick = onContinue,
        onSecondaryButtonClick = onDismissSetup,
        productImageUrl = productImageUrl,
    )
    // Sends back presses through the same dismiss callback as the secondary button, so leaving
    // this way still runs the post-setup navigation.
    BackHandler { onDismissSetup() }
}
