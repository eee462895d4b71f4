/*
 * Shows the confirmation after a new opening style has been applied. The internal overload reads
 * the product image URL from the shared sensor view model and passes it, with the caller's title
 * and message, to a private stateless overload. That overload picks the button label and draws a
 * single-button information screen. Back presses are swallowed, so the button's onSuccess is the
 * only way out.
 */
package com.brabefen.luna.doorpositionsensors.openingstyle.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

/**
 * Displays information when a new opening style has been set successfully
 */
@Composable
internal fun DoorPositionSensorOpeningStyleSuccessScreen(
    doorPositionSensorViewModel: DoorPositionSensorViewModel,
    onSuccess: () -> Unit,
    useAlternateButton: Boolean,
    title: String,
    infoMessage: String
) {
    // collectAsState recomposes this screen whenever the view model publishes a new image URL.
    val productImageUrl = doorPositionSensorViewModel.productImageUrl.collectAsState()
    DoorPositionSensorOpeningStyleSuccessScreen(
        productImageUrl.value,
        onSuccess,
        useAlternateButton,
        title,
        infoMessage
    )
    // Back navigation is ignored on this screen
    BackHandler(true) { }
}

@Composable
private fun DoorPositionSensorOpeningStyleSuccessScreen(
    productImageUrl: String,
    onSuccess: () -> Unit,
    useAlternateButton: Boolean,
    title: String,
    infoMessage: String
) {
    // With useAlternateButton true the label is the done text, otherwise the next text; onSuccess
    // runs in both cases.
    val buttonText = stringResource(
        id = if (useAlternateButton) R.string.LS_DPS_SettingsTunnelView_DoneButton else R.string.LS_DPS_SettingsRadialRunWayView_NextButton
    )
    SingleButtonInformationScreen(
        title = title,
        infoMessage = infoMessage,
        primaryButtonText = buttonText,
        onPrimaryButtonClick = { onSuccess() },
        productImageUrl = productImageUrl
    )
}
