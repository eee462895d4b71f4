/*
 * Shows that a sensor has paired with the hub, using the shared single-button information layout
 * with fixed strings and the caller's image URL. An empty back handler is installed alongside it,
 * so the continue callback is the intended way forward.
 */
package com.brabefen.luna.alarms.devices

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

@Composable
fun DeviceSuccessfullyConnectedToTheHubScreen(
    productImageUrl: String,
    onContinue: () -> Unit,
) {
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.sensor_successfully_paired_to_the_hub),
        subtitle = stringResource(id = R.string.proceed_to_the_setup),
        primaryButtonText = stringResource(id = R.string.core_ui_continue),
        onPrimaryButtonClick = onContinue,
        productImageUrl = productImageUrl
    )

    // Back presses are ignored on this screen
    BackHandler {}
}

@Composable
@Preview
fun DeviceSuccessfullyConnectedToTheHubScreenPreview() {
    // The preview passes an empty image URL and a no-op callback, so pressing continue in it does
    // nothing.
    DeviceSuccessfullyConnectedToTheHubScreen(
        productImageUrl = "",
        onContinue = {})
}
