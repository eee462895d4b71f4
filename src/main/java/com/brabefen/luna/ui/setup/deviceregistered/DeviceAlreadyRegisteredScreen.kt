/*
 * Fills the shared DynamicButtonInformationScreen with the already-registered title, body and
 * right-button text from string resources. It passes the three callbacks through unchanged as the
 * left-button, right-button and close handlers.
 */
package com.brabefen.luna.ui.setup.deviceregistered

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.brabefen.luna.R as CSR
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen

@Composable
fun DeviceAlreadyRegisteredScreen(
    onPrimaryAction: () -> Unit = {},
    onSecondaryAction: () -> Unit = {},
    deviceBrandedImageURL: String? = null,
    onTertiaryAction: () -> Unit = {},
){
    // No left-button title is supplied here, even though that button is made visible.
    DynamicButtonInformationScreen(
        titleText = stringResource(id = CSR.string.alert_header_registered),
        descriptionText = stringResource(id = CSR.string.alert_body_registered),
        isLeftSideButtonVisible = true,
        isRightSideButtonVisible = true,
        rightSideButtonTitle = stringResource(id = CSR.string.alert_button_what_do),
        deviceImage = deviceBrandedImageURL,
        onLeftSideButtonClicked = onPrimaryAction,
        onRightSideButtonClicked = onSecondaryAction,
        onCloseButtonClicked = onTertiaryAction)
}

/**
 * Renders with the default no-op callbacks and a null device image.
 */
@Preview
@Composable
fun DeviceAlreadyRegisteredScreenPreview(){
    DeviceAlreadyRegisteredScreen()
}
