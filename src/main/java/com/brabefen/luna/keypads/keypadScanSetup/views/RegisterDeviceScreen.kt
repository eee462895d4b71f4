/*
 * Wraps DynamicButtonInformationScreen for the device-registration step: the caller supplies
 * title, message, primary label and image, while the second button's label is a fixed string
 * resource.
 */
package com.brabefen.luna.keypads.keypadScanSetup.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen

@Composable
fun RegisterDeviceScreen(
    title: String,
    infoMessage: String,
    primaryButtonText: String,
    onPrimaryButton: () -> Unit,
    onTertiaryButton: () -> Unit,
    onCloseIcon: () -> Unit,
    productImageUrl: String,
) {
    // The tertiary action fills the generic screen's secondary-button slot, so onTertiaryButton
    // fires from that button.
    val tertiaryButtonText = stringResource(R.string.setup_complete_tertiary_button)

    // Both flags are fixed true, so the second button always shows and the primary button cannot
    // be disabled here.
    DynamicButtonInformationScreen(
        title = title,
        infoMessage = infoMessage,
        primaryButtonText = primaryButtonText,
        showSecondaryButton = true,
        secondaryButtonText = tertiaryButtonText,
        primaryButtonEnabled = true,
        imageUrl = productImageUrl,
        onNavigateBack = onCloseIcon,
        onPrimaryButtonClick = onPrimaryButton,
        onSecondaryButtonClick = onTertiaryButton,
    )

    // Back presses are swallowed on this screen.
    BackHandler { }
}
