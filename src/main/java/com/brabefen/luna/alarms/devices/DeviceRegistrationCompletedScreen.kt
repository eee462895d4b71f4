/*
 * Shows that a device registration has finished, handing fixed string resources and the caller's
 * product image URL to the shared single-button information layout, whose only button runs the
 * caller's continue callback.
 */
package com.brabefen.luna.alarms.devices

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

@Composable
fun DeviceRegistrationCompletedScreen(productImageUrl: String, onContinueClicked: () -> Unit) {
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.device_registration_completed),
        subtitle = stringResource(id = R.string.register_another_device_description),
        primaryButtonText = stringResource(id = R.string.core_ui_continue),
        onPrimaryButtonClick = onContinueClicked,
        productImageUrl = productImageUrl
    )

}
