package com.brabefen.luna.alarms.devices

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

/**
 * Back is shown and the single button is always enabled, so both actions come straight from the
 * caller's callbacks.
 */
@Composable
fun DeviceInstalledScreen(productImageUrl: String, onNavigateBack: () -> Unit, onContinue: () -> Unit) {
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.alarm_setup_hub_installed_title),
        subtitle = stringResource(id = R.string.alarm_setup_hub_installed_body),
        productImageUrl = productImageUrl,
        showBackIcon = true,
        primaryButtonText = stringResource(id = R.string.alarm_setup_hub_installed_button),
        onBackClick = onNavigateBack,
        onPrimaryButtonClick = onContinue
    )
}

/**
 * Preview uses no-op callbacks, so tapping back or continue does nothing.
 */
@Preview
@Composable
fun DeviceInstalledScreenPreview() {
    DeviceInstalledScreen(
        productImageUrl = "",
        onNavigateBack = {},
        onContinue = {}
    )
}
