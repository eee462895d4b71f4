/*
 * Shows an information screen for a camera that is already onboarded, with its serial number in
 * the message and one dismiss button that calls onDismissSetup.
 */
package com.brabefen.luna.cameras.onboarding.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

@Composable
fun CameraAlreadySetupScreen(
        productImageUrl: String,
        serialNumber: String,
        onDismissSetup: () -> Unit
)
{
    // serialNumber fills the format argument of the camera_already_onboarded_info string.
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.device_already_onboarded),
        infoMessage = stringResource(R.string.camera_already_onboarded_info, serialNumber),
        primaryButtonText = stringResource(id = R.string.dismiss),
        onPrimaryButtonClick = onDismissSetup,
        productImageUrl = productImageUrl
    )
}
